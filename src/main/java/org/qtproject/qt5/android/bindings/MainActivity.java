/*
 * Starts the app by making the snapshot folder under the app's files directory. It then fills the
 * screen with one PokerWebView tagged 0 and loads the URL the launching intent carries, if it
 * carries one.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

public class MainActivity extends Activity {
    public String pokerViewsSnapshotsDir = "pokerViewsSnapshots/";
    public String webViewSnapshotFilePrefix = "webViewSnapshot_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new File(getFilesDir(), pokerViewsSnapshotsDir).mkdirs();

        PokerWebView webView = new PokerWebView(this, this);
        webView.setTag(Integer.valueOf(0));
        setContentView(webView);
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getDataString());
        }
    }
}
