/*
 * Takes and releases a non-blocking exclusive lock on one file through a Java NIO file channel.
 * tryLock opens the file and asks for the lock, and unlock releases and closes whatever is held.
 * The open file and the lock are kept as fields, and unlock checks each for null, so it can run
 * when nothing is held.
 */
package org.qtproject.qt5.android.bindings;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

// Exclusive Unix record lock on a lock file, so that the C++ side never reads a half-written snapshot
public class UnixFileLocker {
    private String m_lockFilePath;
    private RandomAccessFile m_file;
    private FileLock m_lock;

    public UnixFileLocker(String lockFilePath) {
        m_lockFilePath = lockFilePath;
    }

    // >= 0 when the lock is taken, negative when anyone else holds it or the file can't be opened
    public int tryLock() {
        try {
            // Mode "rw" creates the lock file when it is missing, so the first caller needs no
            // file on disk.
            m_file = new RandomAccessFile(m_lockFilePath, "rw");
            m_lock = m_file.getChannel().tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            m_lock = null;
        }
        if (m_lock == null) {
            // Closes the file opened above when the lock was refused, so no handle is left open.
            unlock();
            return -1;
        }
        return 0;
    }

    public void unlock() {
        try {
            if (m_lock != null) {
                m_lock.release();
            }
            if (m_file != null) {
                m_file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_lock = null;
        m_file = null;
    }
}
