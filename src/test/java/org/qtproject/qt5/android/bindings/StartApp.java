/*
 * Runs the app once as a JUnit test without asserting anything. It builds MainActivity with a view
 * intent for the url system property and prints the URL the web view loaded. Then it plays the
 * engine's page-finished event through the view's WebViewClient.
 */
package org.qtproject.qt5.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app under Robolectric: mvn -q test -Dtest=StartApp -Durl=<url>
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // The URL must come from -Durl; otherwise getProperty returns null.
        String url = System.getProperty("url");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
        // the web engine's part: the page finishes loading
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }
}
