/*
 * A WebView that loads pages for the native side and reports load results, link clicks, page
 * commands and window-close requests through JavaToCPPCalls, each call keyed by the view's tag
 * cast to int, so a tag must be set before any page loads. Visibility requests are recorded and
 * applied when loading completes. Hiding can save a PNG snapshot on a background thread and
 * remembers the URL, so showing again reloads only a URL requested while hidden. In banner mode a
 * JavaScript bridge captures the page HTML, and touches open its first link in an external
 * browser. A layout listener detects the soft keyboard, and the next onDraw then moves and resizes
 * the view.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PokerWebView extends WebView implements IPokerView {
    private boolean m_isBanner;
    private MainActivity m_activity;
    private boolean m_isEnabledSnapshooting;
    /**
     * When false, a VISIBLE request is only stored in m_visibility; finishing a load sets it true
     * and reapplies the stored value.
     */
    private boolean m_allowSetVisible;
    /**
     * The most recently requested visibility, reapplied after loading and also read in
     * onCreateInputConnection.
     */
    private int m_visibility;
    /**
     * The last string passed to loadUrl, compared with m_urlOnHide when the view is shown again.
     */
    private String m_requestedUrl;
    private String m_urlOnHide;
    /**
     * HTML delivered by the injected script through showHTML; it stays empty until then, and while
     * empty, banner touches get normal WebView handling.
     */
    private String m_html;
    /**
     * True once the view has been shown and until it is next hidden, so the snapshot and URL
     * capture run once per shown-to-hidden change. It starts false, so the first show does no
     * reload.
     */
    private boolean m_firstHideView;
    /**
     * Size of the last non-empty clip bounds seen in onDraw, used as the snapshot bitmap size.
     */
    private int m_contentWidth;
    private int m_contentHeight;
    private boolean m_isKeyboardShown;
    /**
     * Set by the layout listener and consumed once by the next onDraw, which then applies the
     * keyboard layout.
     */
    private boolean m_layoutChanged;
    /**
     * Original top and layout height, captured on the first drawn frame while m_viewActualHeight
     * is still 0, and restored when the keyboard hides.
     */
    private int m_viewActualY;
    private int m_viewActualHeight;
    /**
     * Layout height after the last keyboard adjustment; a change from it forces a new layout
     * height.
     */
    private int m_viewPrevHeight;

    class PokerJavaScriptInterface {
        private WebView m_webView;

        public WebView getWebView() {
            return m_webView;
        }

        public PokerJavaScriptInterface(WebView webView){
            m_webView = webView;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            m_html = html;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void sendPokerCommand(String cmd){
            JavaToCPPCalls.webViewLinkClicked((int)m_webView.getTag(), cmd);
        }
    }

    private PokerJavaScriptInterface m_webInterface;
    private static String TAG = "PokerView";

    public PokerWebView(Context context, final MainActivity activity) {
        super(context);
        m_activity = activity;
        m_isBanner = false;
        m_allowSetVisible = true;
        m_isEnabledSnapshooting = false;
        m_requestedUrl = new String();
        m_urlOnHide = new String();
        m_html = new String();
        m_isKeyboardShown = false;
        m_layoutChanged = false;
        m_viewActualHeight = 0;
        m_viewPrevHeight = 0;

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setScrollbarFadingEnabled(false);
        // JavaScript must stay enabled for the bridge and the injected banner scripts to work.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);
        // Local files may load, but scripts from file URLs get no access to other files or
        // origins.
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setDomStorageEnabled(true);

        // Alpha 1 of 255 makes the background black but almost fully transparent.
        setBackgroundColor(Color.argb(1, 0, 0, 0));

        // Connect Javascript to Android native code
        m_webInterface = new PokerJavaScriptInterface(this);
        // The name must match window.PokerInterface used in the injected scripts.
        addJavascriptInterface(m_webInterface, "PokerInterface");

        CookieManager.getInstance().setAcceptThirdPartyCookies(m_webInterface.getWebView(), true);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100% the view is made showable again, and the visibility requested during
                // loading is applied.
                if (newProgress == 100) {
                    m_allowSetVisible = true;
                    view.setVisibility(m_visibility); // restore the visibility that was requested most recently
                    // The first script sends the whole document back through showHTML. The second
                    // sets the first iframe to the view's current layout-params height and width.
                    if (m_isBanner) {
                        // extract banner HTML code so we can process it later (for example, when user clicks on banner link)
                        view.loadUrl("javascript:window.PokerInterface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                        // Do resize for iframes
                        view.loadUrl("javascript:(function() { "
                                + "var iframe = document.getElementsByTagName('iframe')[0]; "
                                + "if(iframe && iframe.nodeType) { "
                                + "iframe.style.height = '" + view.getLayoutParams().height + "'; "
                                + "iframe.style.width = '" + view.getLayoutParams().width + "'; "
                                + "}"
                                + "})()");
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Window-close requests from page script go to the native side under this view's
                // tag.
                JavaToCPPCalls.webViewWindowCloseRequested((int)window.getTag());
                super.onCloseWindow(window);
            }
        });
        // Every load outcome reaches webViewLoadingFinished: true from onPageFinished, and false
        // for a load error, an SSL error or an HTTP auth request.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // see the comments to onProgressChanged
                m_allowSetVisible = true;
                view.setVisibility(m_visibility);
                if (m_isBanner) {
                    view.loadUrl("javascript:window.PokerInterface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
                JavaToCPPCalls.webViewLoadingFinished((int)view.getTag(), true);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                JavaToCPPCalls.webViewLoadingFinished((int)view.getTag(), false);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                JavaToCPPCalls.webViewLoadingFinished((int)view.getTag(), false);
                // After reporting failure, the decision on the SSL error is left to the base
                // class.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
                JavaToCPPCalls.webViewLoadingFinished((int)view.getTag(), false);
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating by itself. Every link is handed
                // to the native side, which decides whether to call loadUrl.
                JavaToCPPCalls.webViewLinkClicked((int)view.getTag(), url);
                return true;
            }
        });

        // Compares the visible display height with its value on the previous layout pass. The
        // first pass only records it, because lastVisibleDecorViewHeight starts at 0.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // detects the soft keyboard by watching the visible display height
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {
                // Retrieve visible rect since the remaining space is divided into
                // the statusbar and the activity
                getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);

                // Get the height that this layout covers.
                int displayHeight = windowVisibleDisplayFrame.height();
                // Check layout height gets bigger on keyboard close
                if (lastVisibleDecorViewHeight != 0) {
                    double keyboardHeightRatio = 0.15;
                    // Ignores changes smaller than 15% of the decor height. With a decor height of
                    // 2000, the threshold is 300: going from 1900 to 1000 means the keyboard is
                    // shown, and going from 1000 back to 1900 means it is hidden.
                    int keyboardHeightThreshold = (int)(m_activity.getWindow().getDecorView().getHeight() * keyboardHeightRatio);

                    if (lastVisibleDecorViewHeight > displayHeight + keyboardHeightThreshold) {
                        m_isKeyboardShown = true;
                        m_layoutChanged = true;
                        // Redraws so that onDraw applies the new keyboard layout.
                        invalidate();
                    } else if (lastVisibleDecorViewHeight + keyboardHeightThreshold < displayHeight) {
                        m_isKeyboardShown = false;
                        m_layoutChanged = true;
                        invalidate();
                    }
                }

                // Save the current state the next time this method runs.
                lastVisibleDecorViewHeight = displayHeight;
            }
        });

        requestLayout();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // If the base class gives an input connection while the last requested visibility is not
        // VISIBLE and history exists, the view goes back one page.
        if ((inputConnection != null) &&
                (m_webInterface.getWebView().canGoBack() && m_visibility != VISIBLE)) {
            // navigate back when an input connection is created while the view is hidden
            m_webInterface.getWebView().goBack();
        }

        return inputConnection;
    }

    /**
     * In banner mode with captured HTML, each touch is handled here and never reaches the page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_isBanner) {
            if (m_html.isEmpty() == false) {
                String link = new String();
                // Only single-quoted href values match, and only the first one is used. group(0)
                // is the whole match, so href='abc' becomes abc once the prefix and quotes are
                // stripped.
                Pattern pattern = Pattern.compile("href='([^']*)'");
                Matcher matcher = pattern.matcher(m_html);

                if (matcher.find()) {
                    link = matcher.group(0).replace("href=", "").replaceAll("'", "");
                }
                if (link.isEmpty() == false) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    m_activity.startActivity(browserIntent);
                }
                // Returns false even when no link was found, so the event is not consumed and the
                // WebView does not process it.
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setIsBanner(boolean isBanner) {
        m_isBanner = isBanner;
    }

    @Override
    public void loadUrl(String url) {
        // Stores every string passed to loadUrl, including the javascript: calls made from the
        // callbacks.
        m_requestedUrl = url;
        super.loadUrl(url);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While the clip bounds are empty, nothing is drawn and no size or layout change is
        // recorded.
        int cwidth = canvas.getClipBounds().width();
        int cheight = canvas.getClipBounds().height();
        if (cwidth > 0 && cheight > 0) {
            m_contentWidth = cwidth;
            m_contentHeight = cheight;

            // next step makes the black/white status bar transparent. Do it only once
            if(( m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS ) == 0 ) {
                //add LayoutParams.FLAG_TRANSLUCENT_STATUS flag to the window
                m_activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            }

            Rect visibleBounds = new Rect();
            m_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleBounds);
            int displayTop = visibleBounds.top;
            int dh = m_activity.getWindow().getDecorView().getHeight();
            int dw = m_activity.getWindow().getDecorView().getWidth();
            // Equals the decor height minus the visible bottom. With dh 2000, top 60 and a visible
            // height of 1140, it is 800, so dh minus this value (1200) is the visible bottom.
            int statusTopBarHeight = dh - visibleBounds.height() - displayTop;
            if (m_viewActualHeight == 0) {
                m_viewActualY = getTop();
                m_viewActualHeight = getLayoutParams().height;
                m_viewPrevHeight = getLayoutParams().height;
            }
            int viewHeight = m_viewActualHeight;
            // Width of the drawn area as a percentage of the decor width; 1060 of 1080 gives 98,
            // which counts as full width.
            int viewDisplayWidth = cwidth * 100 / dw;
            boolean isFullScreenWidth = viewDisplayWidth >= 98;
            // True when a full-width view, plus the space below the visible area, would extend
            // past the decor. For example, 1900 + 800 > 2000.
            boolean changeViewHeight = isFullScreenWidth && (viewHeight + statusTopBarHeight > dh);
            int viewHeightNew = viewHeight;
            int viewHeightOld = m_viewPrevHeight;

            if (m_layoutChanged) {
                m_layoutChanged = false;

                if (m_isKeyboardShown) {
                    // While the keyboard is shown, the target height runs from the decor top to
                    // the visible bottom.
                    viewHeightNew = dh - statusTopBarHeight;
                    if (changeViewHeight) {
                        // on full screen devices move the view to the top of the visible display
                        // while the keyboard is shown
                        if (isFullScreenWidth) {
                            setY(displayTop);
                        }
                    } else {
                        // Moves the view down by the gap between the target height and its
                        // original height. For example, 1200 - 400 puts it at y 800.
                        setY(viewHeightNew - viewHeight);
                    }
                } else {
                    viewHeightNew = viewHeight;
                    // With the keyboard hidden, the original height and top are restored.
                    setY(m_viewActualY);
                }

                boolean isVisualHeightChanged = viewHeightOld != viewHeightNew;
                // The layout height is replaced only if it differs from the previous one or the
                // view overflows.
                if (changeViewHeight || isVisualHeightChanged) {
                    getLayoutParams().height = viewHeightNew;
                }

                requestLayout();
                // Recorded after the change so that the next keyboard event compares against it.
                m_viewPrevHeight = getLayoutParams().height;
            }

            super.onDraw(canvas);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Every request is recorded, and anything other than VISIBLE becomes INVISIBLE.
        m_visibility = visibility;
        if (visibility == VISIBLE && m_allowSetVisible) {
            super.setVisibility(VISIBLE);

            if (m_firstHideView == false) { // no refresh on first visibility setting
                if (m_requestedUrl != null && !m_requestedUrl.isEmpty()) {
                    // m_urlOnHide holds the requested URL from when the view was hidden, so this
                    // reload happens only if loadUrl was called while hidden.
                    if (m_requestedUrl.equals(m_urlOnHide) == false) { // no needs to reload URL if it will be the same
                        loadUrl(m_requestedUrl);
                        m_urlOnHide = new String(); // erase remembered URL
                    }
                }
            }
            m_firstHideView = true;
        } else {
            if (m_firstHideView) {
                // Runs only on the first hide after a show; further hide calls skip the snapshot
                // and keep the remembered URL.
                setSnapshot(); // save current web view state to internal cache
                m_firstHideView = false;
                m_urlOnHide = m_requestedUrl; // remember the URL
            }
            super.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns without a file when snapshooting is off or nothing has been drawn yet. Otherwise it
     * draws the current page through WebView's own onDraw, skipping this class's resizing. PNG
     * writing happens on a new thread, so the caller is not blocked.
     */
    private void setSnapshot() { // take screen snapshot and save it to internal cache
        if (m_isEnabledSnapshooting == false || m_contentWidth <= 0 || m_contentHeight <= 0) {
            return;
        }

        final Bitmap bitmapActual = Bitmap.createBitmap(m_contentWidth, m_contentHeight, Bitmap.Config.ARGB_8888);
        // The tag is read before the thread starts and captured as a final int.
        final int tag = (int)getTag();
        final Canvas canvasActual = new Canvas(bitmapActual);
        canvasActual.setBitmap(bitmapActual);
        super.onDraw(canvasActual);

        Runnable snapshotCreationRunnable = new Runnable() {
            @Override
            public void run() {
                FileOutputStream bitmapAsStream;

                try {
                    String internalStoragePath = m_activity.getFilesDir().getAbsolutePath();

                    if (!internalStoragePath.endsWith("/"))
                        internalStoragePath += "/";

                    // The path is the files dir, plus pokerViewsSnapshotsDir, the prefix and the
                    // tag; the .lock and .png files share this base.
                    final String bitmapFilePath = internalStoragePath + m_activity.pokerViewsSnapshotsDir +
                            m_activity.webViewSnapshotFilePrefix + String.valueOf(tag);
                    final String lockFilePath = bitmapFilePath + ".lock";
                    final String snapshotStorageName = bitmapFilePath + ".png";

                    UnixFileLocker unixLocker = new UnixFileLocker(lockFilePath);
                    // If the lock is not acquired (a negative result), this snapshot is dropped
                    // and nothing is retried.
                    if (unixLocker.tryLock() >= 0) {
                        bitmapAsStream = new FileOutputStream(snapshotStorageName);
                        // PNG is lossless, so the quality value of 100 has no effect.
                        bitmapActual.compress(Bitmap.CompressFormat.PNG, 100, bitmapAsStream);
                        try {
                            bitmapAsStream.close();
                        } catch (IOException e0) {
                            e0.printStackTrace();
                        }

                        unixLocker.unlock();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        };

        Thread webViewScreenshotThread = new Thread(snapshotCreationRunnable);
        webViewScreenshotThread.start();
    }

    /**
     * Builds the same .png path as setSnapshot, using the tag's string form. The file is deleted
     * without taking the lock, and a missing file is ignored.
     */
    @Override
    public void removeSnapshot() { // delete saved snapshot from internal cache
        String internalStoragePath = m_activity.getFilesDir().getAbsolutePath();

        if (!internalStoragePath.endsWith("/"))
            internalStoragePath += "/";

        String snapshotStorageName = internalStoragePath + m_activity.pokerViewsSnapshotsDir
                + m_activity.webViewSnapshotFilePrefix + getTag().toString() + ".png";

        File snapshotFile = new File(snapshotStorageName);
        if (snapshotFile.exists()) {
            snapshotFile.delete();
        }
    }

    @Override
    public void enableSnapshooting(boolean isEnabled) { // establish internal flag
        m_isEnabledSnapshooting = isEnabled;
    }
}
