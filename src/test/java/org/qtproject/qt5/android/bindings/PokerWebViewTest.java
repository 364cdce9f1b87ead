/*
 * Drives a PokerWebView under Robolectric inside a real MainActivity started with a view intent.
 * It checks what reaches the C++ side by capturing standard output, where the JavaToCPPCalls stub
 * prints one line per call. A WebView shadow adds the input connection and load counter that
 * Robolectric lacks. Helpers feed page events through the shadow's WebViewClient and
 * WebChromeClient, call the script bridge by reflection and draw into bitmaps. start builds a new
 * activity and output buffer for every test, and restoreOutput puts System.out back afterwards.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PokerWebViewTest.EngineWebView.class)
public class PokerWebViewTest {
    /**
     * Used both as the intent's data and as the URL handed to onPageFinished, so last-loaded
     * checks compare against it.
     */
    private static final String URL = "https://poker.example/lobby";

    // the web engine's part that Robolectric's WebView lacks: an input connection, and a count of loads
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        /**
         * Static and never reset, so tests read it before and after an action and compare the
         * difference, not the absolute count.
         */
        static int loads;

        @Implementation
        protected void loadUrl(String url) {
            loads++;
            super.loadUrl(url);
        }

        @Implementation
        protected InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // A wrapper with a null target only makes onCreateInputConnection return non-null,
            // which typingIntoAHiddenViewGoesBack asserts.
            return new InputConnectionWrapper(null, false);
        }
    }

    private final ByteArrayOutputStream cppCalls = new ByteArrayOutputStream();
    private PrintStream stdout;
    private MainActivity activity;
    private PokerWebView webView;

    @Before
    public void start() {
        stdout = System.out;
        // Autoflush is on, so each printed C++ call is in the buffer as soon as it is printed.
        System.setOut(new PrintStream(cppCalls, true));
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup().get();
        // setContentView puts the PokerWebView as the only child of the content frame, so child 0
        // is the view under test.
        webView = (PokerWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    private String cpp() {
        return cppCalls.toString();
    }

    // as the engine does, page script reaches only the methods marked @JavascriptInterface
    private void callFromPage(String name, String arg) throws Exception {
        // getMethod sees only public methods, and the annotation check then rejects public ones
        // the engine would still hide from script.
        Object pokerInterface = shadowOf(webView).getJavascriptInterface("PokerInterface");
        Method method = pokerInterface.getClass().getMethod(name, String.class);
        assertTrue(name + " is not reachable from the page", method.isAnnotationPresent(JavascriptInterface.class));
        method.invoke(pokerInterface, arg);
    }

    private void draw(int width, int height) {
        // onDraw runs directly, with no layout pass, on a bitmap canvas of the given size.
        webView.onDraw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    private void pageFinished() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
    }

    private File snapshot() {
        // Tag 0 gives the name ending "0.png"; its lock file is the same path ending ".lock".
        return new File(activity.getFilesDir(), activity.pokerViewsSnapshotsDir + activity.webViewSnapshotFilePrefix + "0.png");
    }

    @Test
    public void startShowsTheViewLoadingTheIntentUrl() {
        assertTrue(new File(activity.getFilesDir(), activity.pokerViewsSnapshotsDir).isDirectory());
        // MainActivity tags the view with Integer 0, the number that appears in every C++ call
        // line.
        assertTrue(webView.getTag() instanceof Integer);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // a file page, with script and the bridge on, reads no other file and no other origin
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertNotNull(shadowOf(webView).getJavascriptInterface("PokerInterface"));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageIsReportedAndKeepsTheRequestedVisibility() {
        webView.setVisibility(View.INVISIBLE);
        pageFinished();
        assertTrue(cpp().contains("webViewLoadingFinished 0 true"));
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void eachLoadFailureIsReported() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", URL);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler(), null);
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler(), "poker.example", "lobby");
        // With limit -1, split keeps trailing empty strings, so the count is parts minus one:
        // three reports give four parts, hence 3.
        assertEquals(3, cpp().split("webViewLoadingFinished 0 false", -1).length - 1);
        // No "true" anywhere means none of the three failures was reported as a success.
        assertFalse(cpp().contains("true"));
    }

    @Test
    public void linksAndCommandsGoToCpp() throws Exception {
        // True means the view takes the link itself; the last loaded URL still being URL shows it
        // did not navigate.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://poker.example/table/7"));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        callFromPage("sendPokerCommand", "fold");
        assertTrue(cpp().contains("webViewLinkClicked 0 https://poker.example/table/7"));
        assertTrue(cpp().contains("webViewLinkClicked 0 fold"));
    }

    @Test
    public void closingTheWindowIsReported() {
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        assertTrue(cpp().contains("webViewWindowCloseRequested 0"));
    }

    /**
     * A lone ACTION_UP at (10, 10) with equal down and event times; the return value is whether
     * the view consumed it.
     */
    private boolean touch() {
        long now = SystemClock.uptimeMillis();
        return webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void touchingABannerOpensItsLink() throws Exception {
        // The banner size is 300 by 250, which the resize script must carry.
        webView.setLayoutParams(new FrameLayout.LayoutParams(300, 250));
        webView.setIsBanner(true);
        // At progress 100 a banner loads a javascript: URL that sizes its iframe from the layout
        // params.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        String resize = shadowOf(webView).getLastLoadedUrl();
        assertTrue(resize.contains("iframe.style.height = '250'") && resize.contains("iframe.style.width = '300'"));
        pageFinished();
        // Once the page finishes, the banner pulls the page's HTML back through the showHTML
        // bridge method.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.PokerInterface.showHTML("));

        callFromPage("showHTML", "<html><a href='https://ads.example/offer'><img src='b.png'></a></html>");
        // The tap is not consumed; the link in the HTML opens instead as a VIEW activity.
        assertFalse(touch());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.example/offer", opened.getDataString());
    }

    @Test
    public void bannerWithoutLinkOrHtmlOpensNothing() throws Exception {
        webView.setIsBanner(true);
        // Tapping before any HTML arrived, then tapping after HTML with no anchor, must both start
        // nothing.
        touch();
        assertNull(shadowOf(activity).getNextStartedActivity());
        callFromPage("showHTML", "<html><p>no link</p></html>");
        assertFalse(touch());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showingAgainReloadsOnlyAnotherUrl() {
        pageFinished();
        webView.setVisibility(View.GONE);
        // GONE is turned into INVISIBLE.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        int loads = EngineWebView.loads;
        webView.setVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Showing again with the same URL already loaded triggers no load.
        assertEquals(loads, EngineWebView.loads);

        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl("https://poker.example/cashier");
        // Read after loadUrl, so any load that call made is excluded; showing must then add
        // exactly one load of the new URL.
        loads = EngineWebView.loads;
        webView.setVisibility(View.VISIBLE);
        assertEquals(loads + 1, EngineWebView.loads);
        assertEquals("https://poker.example/cashier", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void hidingWritesTheSnapshotUnderItsLock() throws Exception {
        webView.enableSnapshooting(true);
        pageFinished();
        draw(200, 100);
        webView.setVisibility(View.INVISIBLE);
        Bitmap written = null;
        // The snapshot is written off the test thread, so this polls up to 100 times 50 ms, 5 s in
        // all; decodeFile gives null until a readable PNG exists.
        for (int i = 0; i < 100 && written == null; i++) {
            Thread.sleep(50);
            written = BitmapFactory.decodeFile(snapshot().getPath());
        }
        assertEquals(200, written.getWidth());
        assertEquals(100, written.getHeight());
        // The lock file is left in place after the write.
        assertTrue(new File(snapshot().getPath().replace(".png", ".lock")).exists());

        webView.removeSnapshot();
        assertFalse(snapshot().exists());
    }

    @Test
    public void noSnapshotWhenOffOrLockedByAnother() throws Exception {
        pageFinished();
        draw(200, 100);
        // Snapshotting is still off here, so hiding must write nothing.
        webView.setVisibility(View.INVISIBLE);

        webView.enableSnapshooting(true);
        webView.setVisibility(View.VISIBLE);
        UnixFileLocker other = new UnixFileLocker(snapshot().getPath().replace(".png", ".lock"));
        // This locker holds the lock first; in one JVM the view's own tryLock then fails with
        // OverlappingFileLockException and returns -1.
        assertTrue(other.tryLock() >= 0);
        webView.setVisibility(View.INVISIBLE);
        // Gives any writer half a second before checking that no snapshot appeared.
        Thread.sleep(500);
        other.unlock();
        assertFalse(snapshot().exists());
    }

    @Test
    public void keyboardMovesAFullWidthViewToTheVisibleTopAndBack() {
        View decor = activity.getWindow().getDecorView();
        // Full decor width and 100 px short, with top 50, leaving 50 px above and below.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(decor.getWidth(), decor.getHeight() - 100);
        webView.setLayoutParams(params);
        // the engine sets the view's frame, which Robolectric's WebView leaves at 0
        webView.setTop(50);
        webView.setBottom(50 + params.height);
        draw(decor.getWidth(), params.height);
        // The activity window draws under a translucent status bar.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        Display display = ShadowDisplay.getDefaultDisplay();
        int fullHeight = display.getHeight();
        // One layout pass runs at full display height before the display shrinks and a second pass
        // runs.
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        // Shrinks the display to 60 % as a keyboard would; multiplying first truncates once, so an
        // 800 px display gives 480.
        shadowOf(display).setHeight(fullHeight * 6 / 10);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        draw(decor.getWidth(), params.height);
        // With the keyboard up, the view sits at y 0 and is as tall as the visible display.
        assertEquals(0, (int) webView.getY());
        assertEquals(fullHeight * 6 / 10, webView.getLayoutParams().height);

        shadowOf(display).setHeight(fullHeight);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        draw(decor.getWidth(), params.height);
        // With the keyboard gone, the view returns to y 50 and its original height.
        assertEquals(50, (int) webView.getY());
        assertEquals(decor.getHeight() - 100, webView.getLayoutParams().height);
    }

    @Test
    public void typingIntoAHiddenViewGoesBack() {
        webView.setVisibility(View.INVISIBLE);
        // With history available, asking a hidden view for an input connection must call goBack
        // exactly once.
        shadowOf(webView).setCanGoBack(true);
        assertNotNull(webView.onCreateInputConnection(new EditorInfo()));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
