/*
 * Contract for a view whose snapshot can be removed and whose snapshotting switches on or off.
 */
package org.qtproject.qt5.android.bindings;

public interface IPokerView {
    void removeSnapshot();
    void enableSnapshooting(boolean isEnabled);
}
