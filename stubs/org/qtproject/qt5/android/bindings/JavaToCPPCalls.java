// Stand-in for the app's C++ side: in the app these calls go over JNI to C++, which is not here.
// Each call prints one line with its name and arguments.
package org.qtproject.qt5.android.bindings;

public class JavaToCPPCalls {
    public static void webViewLinkClicked(int tag, String url) {
        System.out.println("webViewLinkClicked " + tag + " " + url);
    }

    public static void webViewLoadingFinished(int tag, boolean ok) {
        System.out.println("webViewLoadingFinished " + tag + " " + ok);
    }

    public static void webViewWindowCloseRequested(int tag) {
        System.out.println("webViewWindowCloseRequested " + tag);
    }
}
