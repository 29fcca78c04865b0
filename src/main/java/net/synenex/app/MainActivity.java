/*
 * Hosts a bundled web app in a full-screen WebView and connects it to Android features. Requests
 * for the site's /__app/ path are answered from the APK's www assets. Links to the site go back to
 * the app script as "link" events, and foreign links leave for other apps. The script calls native
 * code through the Bridge registered as "Android", and native code answers by evaluating
 * window.__native(type, arg) through emit. A second WebView, page, is built on demand over the app
 * for site pages, laid out from a CSS-pixel top offset plus the system insets, and destroyed on
 * close.
 */
package net.synenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * WebView shell. The app's HTML/CSS/JS ships in the APK assets and is
 * served under the site's /__app/ path; site pages open in a second
 * WebView over the app.
 */
public class MainActivity extends Activity {
    static final String HOST = "newsportal.example";
    /**
     * ours still treats OLD as one of the app's own hosts. It also serves the move page, which
     * runs until the stored "moved" flag is set.
     */
    static final String OLD = "oldportal.example";
    static final String ORIGIN = "https://" + HOST;
    /**
     * AppClient intercepts every URL under APP and serves it from assets, so the app's pages share
     * the site's origin.
     */
    static final String APP = ORIGIN + "/__app/";
    static final int NAVY = 0xFF0B1626;
    static final int BG = 0xFFF4F5F8;
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * route accepts this custom action only with a "path" extra starting with "/prayer".
     */
    static final String OPEN = "net.synenex.app.OPEN";

    /** Page CSS injected into site pages to hide the site's own chrome. */
    static final String HIDE_CSS =
        ".hd-top,.hd-main,.hd-nav,.hd-breaking,.footer,.mnav,.push-pop,.ad,.crumbs,"
        + "[data-install]{display:none!important}body{padding-bottom:0!important}";

    /**
     * lightIcons is the page's request for light status-bar icons. themed stays false until the
     * first theme call, so that call is never skipped.
     */
    private boolean dark, lightIcons, themed;
    /**
     * The insets are physical pixels from the window. pageTopCss is in CSS pixels and is converted
     * with the display density in layoutPage.
     */
    private int insetTop, insetBottom, insetLeft, insetRight, pageTopCss;
    /**
     * Stays "1" when the package lookup fails. It feeds the user-agent suffix and the bridge's
     * version().
     */
    private String version = "1";

    private FrameLayout root;
    /**
     * web always holds the bundled app. page is null whenever no site page is open, and most page
     * code checks that first.
     */
    private WebView web, page;
    private View fullView;
    /**
     * Set only while a fullscreen video view is shown. While it is set, bars adds the immersive
     * flags and back leaves fullscreen first.
     */
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Each pending WebView callback is kept until its result arrives: code 7 for files, code 8 for
     * location.
     */
    private ValueCallback<Uri[]> fileCallback;
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    private TextToSpeech tts;
    /**
     * ttsReady turns true only after a successful engine init. Until then speak parks its text in
     * ttsPending, keeping only the latest.
     */
    private boolean ttsReady;
    private String ttsPending;
    /**
     * Index of the last chunk of the current reading, so only its completion reports "end". It is
     * -1 before anything is spoken.
     */
    private int ttsLast = -1;

    @Override
    @SuppressWarnings("SetJavaScriptEnabled")
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            // versionName is read before setup runs, so both WebViews carry it in the user agent.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        // The first theme comes from the system night mode until the script calls theme.
        dark = systemDark();

        root = new FrameLayout(this);
        root.setBackgroundColor(dark ? NAVY : BG);

        web = new WebView(this);
        setup(web);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebViewClient(new AppClient());
        web.setWebChromeClient(new Chrome());
        // The app WebView fills the root, and the page WebView added later sits above it in the
        // same FrameLayout.
        root.addView(web, new FrameLayout.LayoutParams(MATCH, MATCH));
        setContentView(root);

        // Each inset change resizes the open page and tells the script. Consuming the insets keeps
        // them from the children, which draw edge to edge and pad themselves from the "insets"
        // event or Bridge.insets.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            insetTop = ins.getSystemWindowInsetTop();
            insetBottom = ins.getSystemWindowInsetBottom();
            insetLeft = ins.getSystemWindowInsetLeft();
            insetRight = ins.getSystemWindowInsetRight();
            layoutPage();
            emit("insets", insetsJson());
            return ins.consumeSystemWindowInsets();
        });
        // bars uses root, so it runs only after the content view is set.
        bars();

        // Kept in a field because moveOut later loads the app with the same hash.
        startRoute = route(getIntent());
        // Example: with "moved" true and a deep link to /news/12, the app loads APP +
        // "index.html#open=%2Fnews%2F12".
        SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
        /* Until the move page has handed over its data, start on the old host's move page. */
        if (p.getBoolean("moved", false)) web.loadUrl(APP + "index.html" + startRoute);
        else web.loadUrl("https://" + OLD + "/__app/move.html");
    }

    // ---- WebView ----

    @SuppressWarnings("SetJavaScriptEnabled")
    private void setup(WebView w) {
        // Shared by both WebViews, so the app and site pages get the same JavaScript, storage,
        // zoom and user-agent settings.
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A fixed text zoom keeps the system font scale from resizing a layout measured in CSS
        // pixels.
        s.setTextZoom(100);
        s.setGeolocationEnabled(true);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Appends a marker such as " SyneNexApp/2.3" to the stock user agent.
        s.setUserAgentString(s.getUserAgentString() + " SyneNexApp/" + version);
        w.setBackgroundColor(dark ? NAVY : BG);
    }

    /** In-app browsing: a site page opens in a second WebView over the app,
     *  below the app header, with its own back history. One page at a time;
     *  the app is told when it closes ("pageClosed"). */
    private void openPage(String url, int topCss) {
        // The WebView is built once and reused if openPage runs again before a close. Its
        // downloads are sent out through external.
        if (page == null) {
            page = new WebView(this);
            setup(page);
            page.setWebViewClient(new PageClient());
            page.setWebChromeClient(new Chrome());
            page.setDownloadListener((u, ua, cd, mime, len) -> external(Uri.parse(u)));
            root.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));
        }
        pageTopCss = topCss;
        // Stays hidden until revealPage runs for the new load, so stale or blank content is not
        // seen during the switch.
        pageShown = false;
        page.setVisibility(View.INVISIBLE);
        layoutPage();
        page.loadUrl(url);
    }

    /**
     * Called on open, on inset changes and from pageTop. It does nothing without a page.
     */
    private void layoutPage() {
        if (page == null) return;
        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.getLayoutParams();
        // Example: topCss 56 on a density 3.0 screen gives a 168 px top margin, leaving the app
        // header visible above the page.
        lp.topMargin = Math.round(pageTopCss * density);
        /* bottom/left/right: keep the page clear of the system bars and cutouts. */
        lp.bottomMargin = insetBottom;
        lp.leftMargin = insetLeft;
        lp.rightMargin = insetRight;
        page.setLayoutParams(lp);
    }

    /**
     * notify is false when the script asked for the close or the activity is being destroyed. It
     * is true when native navigation closed the page.
     */
    private void closePage(boolean notify) {
        if (page == null) return;
        WebView p = page;
        // Clearing the field first makes a pending reveal, layoutPage and progress reports ignore
        // this WebView while it fades.
        page = null;
        p.stopLoading();
        // A visible page fades for 150 ms before removal. A hidden one, or any page during finish,
        // is removed and destroyed at once.
        if (p.getVisibility() == View.VISIBLE && !isFinishing()) {
            p.animate().alpha(0f).setDuration(150)
                .withEndAction(() -> { root.removeView(p); p.destroy(); }).start();
        } else {
            root.removeView(p);
            p.destroy();
        }
        if (notify) emit("pageClosed", "null");
    }

    /**
     * pageShown keeps the second of the two callbacks from revealing again. openPage resets it for
     * each new load.
     */
    private boolean pageShown;
    /** Reveal the page once it has painted: onPageCommitVisible signals the
     *  first visible frame, onPageFinished is a fallback. */
    private void revealPage() {
        if (page == null || pageShown) return;
        pageShown = true;
        WebView p = page;
        /* Reveal a beat after the first paint, with a short fade-in. */
        p.postDelayed(() -> {
            // The page may have been closed or replaced during the 90 ms delay, in which case
            // nothing is shown.
            if (page != p) return;
            p.setAlpha(0f);
            p.setVisibility(View.VISIBLE);
            p.animate().alpha(1f).setDuration(180).start();
        }, 90);
    }

    // ---- system bars ----

    private boolean systemDark() {
        // True only when the night bits of uiMode say yes, so an undefined mode counts as light.
        return (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Rebuilds every bar flag from dark, lightIcons and fullView. Callers change those fields and
     * call it again.
     */
    private void bars() {
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
        /* Dark status-bar icons unless the theme is dark or the page asks for
         * light icons over an image; on API 26+ dark navigation icons on the
         * light theme. */
        boolean lightStatus = !dark && !lightIcons;
        // These layout flags let content draw under the bars, while the insets listener reports
        // how much to avoid.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= 26) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            w.setNavigationBarColor(Color.TRANSPARENT);
            if (!dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            // Below API 26 the navigation bar gets solid navy instead of transparency and light
            // icons.
            w.setNavigationBarColor(NAVY);
        }
        if (lightStatus) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // While a fullscreen video shows, both bars are hidden and a swipe reveals them only
        // briefly.
        if (fullView != null) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        w.getDecorView().setSystemUiVisibility(flags);
        // On API 30+ the same icon choice is also set through the insets controller, looked up by
        // reflection. The first bit follows lightStatus and the second the light theme. The mask
        // covers both, so each call also clears them. A failure is ignored, leaving the flags set
        // above.
        if (Build.VERSION.SDK_INT >= 30) try {
            Object ic = Window.class.getMethod("getInsetsController").invoke(w);
            if (ic != null) ic.getClass().getMethod("setSystemBarsAppearance", int.class, int.class)
                .invoke(ic, (lightStatus ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                    | (!dark ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0),
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } catch (Exception ignored) {}
        // Keeps the area behind the WebViews in the theme color.
        root.setBackgroundColor(dark ? NAVY : BG);
    }

    private String insetsJson() {
        // Converts pixels to CSS pixels. Example: a 63 px top inset at density 2.625 becomes
        // "t":24.
        float density = getResources().getDisplayMetrics().density;
        return "{\"t\":" + Math.round(insetTop / density) + ",\"b\":" + Math.round(insetBottom / density)
            + ",\"l\":" + Math.round(insetLeft / density) + ",\"r\":" + Math.round(insetRight / density) + "}";
    }

    // ---- JS ↔ native ----

    private void emit(String type, String jsonArg) {
        // Posted to the UI thread because bridge calls and TTS callbacks arrive on other threads.
        // After onDestroy web is null and events are dropped. jsonArg must already be a JavaScript
        // value such as "null", a quoted string or an object literal.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(
            "window.__native&&window.__native(" + JSONObject.quote(type) + "," + jsonArg + ")", null); });
    }

    /**
     * Only two launch shapes give a route. Anything else gives "", and the app opens on its start
     * page.
     */
    private String route(Intent i) {
        String r = "";
        if (i != null) {
            if (OPEN.equals(i.getAction())) {
                String path = i.getStringExtra("path");
                if (path != null && path.startsWith("/prayer")) r = "#open=" + Uri.encode(path);
            } else if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
                Uri u = i.getData();
                String path = u.getPath();
                if (ours(u) && path != null && path.startsWith("/news/")) r = "#open=" + Uri.encode(path);
            }
        }
        return r;
    }

    private static boolean ours(Uri u) {
        String host = u == null ? null : u.getHost();
        if (host != null && host.startsWith("www.")) host = host.substring(4);
        return u != null && "https".equals(u.getScheme())
            && (HOST.equals(host) || OLD.equals(host));
    }

    /**
     * These methods run on a WebView background thread, so any work on views or the window is
     * posted with runOnUiThread.
     */
    private class Bridge {
        /**
         * Stores the token and marks the move done so later starts skip the move page, then loads
         * the bundled app.
         */
        @JavascriptInterface public void moveOut(String token) {
            getSharedPreferences("app", MODE_PRIVATE).edit()
                .putString("moveData", token == null ? "" : token)
                .putBoolean("moved", true).apply();
            runOnUiThread(() -> web.loadUrl(APP + "index.html" + startRoute));
        }
        /**
         * Returns the stored move data once and deletes it, so only the first read sees it.
         * Returns "" when there is none.
         */
        @JavascriptInterface public String moveIn() {
            SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
            String t = p.getString("moveData", "");
            if (!t.isEmpty()) p.edit().remove("moveData").apply();  // one-shot
            return t;
        }
        @JavascriptInterface public String insets() { return insetsJson(); }
        @JavascriptInterface public String version() { return version; }
        @JavascriptInterface public boolean systemDark() { return MainActivity.this.systemDark(); }

        /**
         * The script reports its theme and whether the top of its view needs light icons.
         */
        @JavascriptInterface public void theme(boolean isDark, boolean heroLightIcons) {
            runOnUiThread(() -> {
                /* Re-apply the bars only when something actually changed. */
                if (themed && dark == isDark && lightIcons == heroLightIcons) return;
                themed = true;
                dark = isDark;
                lightIcons = heroLightIcons;
                if (web != null) web.setBackgroundColor(dark ? NAVY : BG);
                bars();
            });
        }

        /**
         * Sends the title as subject and the title plus URL as text through the system chooser.
         */
        @JavascriptInterface public void share(String title, String url) {
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
                startActivity(Intent.createChooser(i, "مشاركة"));
            });
        }

        @JavascriptInterface public void open(String url) {
            runOnUiThread(() -> external(Uri.parse(url)));
        }

        /**
         * The screen-on flag lives on the window, so it is changed on the UI thread.
         */
        @JavascriptInterface public void keepOn(boolean on) {
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        /**
         * Example: "news/5" and "/news/5" both open ORIGIN + "/news/5". Only paths on the site can
         * be opened this way.
         */
        @JavascriptInterface public void openPage(String path, int topCss) {
            runOnUiThread(() -> {
                String p = path.startsWith("/") ? path : "/" + path;
                MainActivity.this.openPage(ORIGIN + p, topCss);
            });
        }

        /**
         * Lets the script move the page's top edge, for example when its header height changes.
         */
        @JavascriptInterface public void pageTop(int topCss) {
            runOnUiThread(() -> { pageTopCss = topCss; layoutPage(); });
        }

        @JavascriptInterface public void closePage() {
            runOnUiThread(() -> MainActivity.this.closePage(false));
        }

        /**
         * Goes through onBackPressed, so the page walks back its own history before closing.
         */
        @JavascriptInterface public void pageBack() {
            runOnUiThread(() -> MainActivity.this.onBackPressed());
        }

        @JavascriptInterface public void speak(String text) {
            runOnUiThread(() -> MainActivity.this.speak(text));
        }
        @JavascriptInterface public void stopSpeak() {
            // Clearing ttsPending also cancels text still waiting for the engine to start.
            runOnUiThread(() -> { if (tts != null) tts.stop(); ttsPending = null; });
        }

        @JavascriptInterface public void toast(String msg) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show());
        }

        /** Saves the Adhan schedule; asks for the notification permission when it is missing. */
        @JavascriptInterface public String adhanSet(String json) {
            // The schedule is saved before the permission check, so it is kept even if
            // notifications are denied.
            AdhanReceiver.save(MainActivity.this, json);
            if (notifOk()) return "ok";
            // Example: "{}" or "[]" (length 2) is saved without a prompt. A real schedule prompts
            // with code 9, which onRequestPermissionsResult turns into a "notif" event.
            if (json != null && json.length() > 2)
                runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9));
            return "ask";
        }
        @JavascriptInterface public boolean notifOk() {
            return MainActivity.this.notifOk();
        }
        @JavascriptInterface public void notifSettings() {
            try {
                // Opens the app's notification settings. Where that screen is missing, the app
                // details screen is used instead.
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            }
        }
    }

    /** Route from the launch intent, appended as a hash to the app's start URL. */
    private String startRoute = "";

    private class AppClient extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Handles only own-host URLs under /__app/. Returning null lets every other request go
            // to the network.
            if (!ours(u) || u.getPath() == null || !u.getPath().startsWith("/__app/")) return null;
            String name = u.getPath().substring("/__app/".length());
            if (name.isEmpty()) name = "index.html";
            Map<String, String> noCache = new HashMap<>();
            // no-cache on every answer makes the WebView revalidate rather than reuse stored
            // copies.
            noCache.put("Cache-Control", "no-cache");
            // Any name containing ".." gets an empty 404 instead of an asset lookup.
            if (name.contains("..")) return new WebResourceResponse("text/plain", "utf-8",
                404, "Not Found", noCache, empty());
            try {
                InputStream in = getAssets().open("www/" + name);
                // .woff2 and .png files get no charset, and all other types are declared UTF-8.
                return new WebResourceResponse(mime(name), name.endsWith(".woff2") || name.endsWith(".png") ? null : "utf-8",
                    200, "OK", noCache, in);
            } catch (IOException e) {
                // A missing asset gets an empty 404 rather than falling through to the network.
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", noCache, empty());
            }
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            Uri u = Uri.parse(url);
            // Loads of the app itself and of the move page stay in this WebView.
            if (url.startsWith(APP) || url.startsWith("https://" + OLD + "/__app/move.html")) return false;
            // Other own-site links are not loaded here. The script gets the path and query, such
            // as "/news/12?x=1", and decides how to show it.
            if (ours(u)) emit("link", JSONObject.quote(u.getPath()
                + (u.getQuery() != null ? "?" + u.getQuery() : "")));
            else external(u);
            return true;
        }
    }

    /** In-app page: other sites open externally; /news/ and /__app links
     *  close the page and go back to the app; other site links keep
     *  navigating inside the page. */
    private class PageClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            Uri u = Uri.parse(url);
            // Any other host leaves the app.
            if (!ours(u)) { external(u); return true; }
            String path = u.getPath() == null ? "/" : u.getPath();
            // Site pages other than articles and app paths keep navigating inside the page,
            // building its own history.
            if (!path.startsWith("/news/") && !path.startsWith("/__app")) return false;
            // The page closes with a "pageClosed" event before the "link" event is sent.
            closePage(true);
            emit("link", JSONObject.quote(path));
            return true;
        }

        @Override public void onPageStarted(WebView v, String url, Bitmap favicon) {
            // Start, progress and done events let the app show loading state for the page.
            emit("page", "{\"state\":\"start\"}");
        }

        @Override public void onPageCommitVisible(WebView v, String url) {
            // Both callbacks inject the CSS and try to reveal. revealPage acts only on the first,
            // and hide adds nothing once its style element exists.
            hide(v);
            revealPage();
        }

        @Override public void onPageFinished(WebView v, String url) {
            hide(v);
            revealPage();
            emit("page", "{\"state\":\"done\",\"title\":" + JSONObject.quote(
                v.getTitle() == null ? "" : v.getTitle()) + "}");
        }

        /**
         * The script looks for the id "tp-app", so each document gets one style element.
         * JSONObject.quote turns HIDE_CSS into a JavaScript string literal.
         */
        private void hide(WebView v) {
            v.evaluateJavascript("(function(){if(document.getElementById('tp-app'))return;"
                + "var s=document.createElement('style');s.id='tp-app';s.textContent="
                + JSONObject.quote(HIDE_CSS) + ";(document.head||document.documentElement)"
                + ".appendChild(s)})()", null);
        }
    }

    private class Chrome extends WebChromeClient {
        @Override public Bitmap getDefaultVideoPoster() {
            // A 1x1 bitmap replaces the WebView's default poster shown before a video plays.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        /** Reports the in-app page's load progress to the app. */
        @Override public void onProgressChanged(WebView v, int p) {
            // Progress is reported only for the in-app page, not for the app's own WebView.
            if (v == page) emit("page", "{\"state\":\"progress\",\"p\":" + p + "}");
        }

        @Override public void onShowCustomView(View view, CustomViewCallback cb) {
            // Only one fullscreen view is shown at a time, and a second request is dismissed at
            // once.
            if (fullView != null) { cb.onCustomViewHidden(); return; }
            fullView = view; fullCallback = cb;
            view.setBackgroundColor(Color.BLACK);
            root.addView(view, new FrameLayout.LayoutParams(MATCH, MATCH));
            // Fullscreen video is held in landscape, either way round by the sensor, until
            // exitFull frees the orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            bars();
        }

        @Override public void onHideCustomView() { exitFull(); }

        @Override public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback cb) {
            Uri o = origin == null ? null : Uri.parse(origin);
            String host = o == null ? null : o.getHost();
            // Only https on the main host or its www form may ask. The old host and other origins
            // are refused without a prompt.
            if (o != null && "https".equals(o.getScheme())
                    && (HOST.equals(host) || ("www." + HOST).equals(host))) {
                // If either location permission is already granted, access is given without
                // retaining it, so the WebView asks again next time.
                if (located()) { cb.invoke(origin, true, false); return; }
                /* Deny a still-pending request before asking again. */
                if (geoCallback != null) geoCallback.invoke(geoOrigin, false, false);
                geoCallback = cb;
                geoOrigin = origin;
                // The answer returns in onRequestPermissionsResult with code 8.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 8);
            } else cb.invoke(origin, false, false);
        }

        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                FileChooserParams params) {
            // A chooser still pending receives null before the new callback is kept, so its page
            // is not left waiting.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            try {
                startActivityForResult(params.createIntent(), 7);
                return true;
            } catch (ActivityNotFoundException e) {
                // With no app to pick files, the callback is dropped and false tells the WebView
                // no chooser was shown.
                fileCallback = null;
                return false;
            }
        }
    }

    /**
     * Code 9 reports notification permission as a "notif" event. Code 8 answers the saved
     * geolocation prompt. Other codes get the default handling.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == 9) emit("notif", notifOk() ? "true" : "false");
        else if (code == 8 && geoCallback != null) {
            // Access is granted if either fine or coarse location is now allowed, rechecked rather
            // than read from res.
            geoCallback.invoke(geoOrigin, located(), false);
            geoCallback = null;
        } else super.onRequestPermissionsResult(code, perms, res);
    }

    private boolean located() {
        // Either permission counts as enough.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean notifOk() {
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        return Build.VERSION.SDK_INT < 33
            || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Code 7 is the chooser started in onShowFileChooser. parseResult gives null when the user
        // cancels.
        if (req == 7 && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCallback = null;
        } else super.onActivityResult(req, res, data);
    }

    /**
     * Undoes onShowCustomView: removes the view, tells the WebView it is hidden, frees the
     * orientation and restores the bar flags.
     */
    private void exitFull() {
        if (fullView == null) return;
        root.removeView(fullView);
        fullView = null;
        if (fullCallback != null) fullCallback.onCustomViewHidden();
        fullCallback = null;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        bars();
    }

    // ---- lifecycle / input ----

    @Override public void onBackPressed() {
        // Back order: leave fullscreen, then step back in the page or close it, then ask the app
        // script.
        if (fullView != null) { exitFull(); return; }
        if (page != null) {
            if (page.canGoBack()) page.goBack();
            else closePage(true);
            return;
        }
        // appBack returns true when the script handled back itself. Any other result, including no
        // appBack at all, sends the task to the background instead of finishing.
        web.evaluateJavascript("window.appBack?appBack():false", v -> {
            if (!"true".equals(v)) moveTaskToBack(true);
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current with the newest intent.
        setIntent(intent);
        String route = route(intent);
        if (!route.isEmpty()) {
            // A routed intent closes any open page, then the script gets the decoded path:
            // "#open=%2Fnews%2F12" becomes "/news/12".
            closePage(true);
            emit("open", JSONObject.quote(Uri.decode(route.substring("#open=".length()))));
        }
    }

    /** Hands a link to another app; "intent:" links may only reach browsable activities. */
    private void external(Uri u) {
        // Any failure, such as a malformed intent URI or no app for the link, ends in a short
        // error toast.
        try {
            String scheme = u.getScheme() == null ? "" : u.getScheme();
            if ("intent".equals(scheme)) {
                Intent i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                // The parsed intent is forced browsable and stripped of component and selector, so
                // it resolves only through browsable activities.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // When nothing handles it, the link's browser_fallback_url is opened, but only
                    // if it is https. Without one, the failure goes on to the error toast.
                    String fallback = i.getStringExtra("browser_fallback_url");
                    if (fallback != null && fallback.startsWith("https://"))
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
                    else throw e;
                }
            } else {
                Intent i;
                // tel opens the dialer with the number filled in rather than calling. mailto opens
                // a compose screen.
                if ("tel".equals(scheme)) i = new Intent(Intent.ACTION_DIAL, u);
                else if ("mailto".equals(scheme)) i = new Intent(Intent.ACTION_SENDTO, u);
                else {
                    i = new Intent(Intent.ACTION_VIEW, u);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                }
                startActivity(i);
            }
        } catch (Exception e) {
            Toast.makeText(this, "تعذّر فتح الرابط", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The script hears "pause" before the WebViews pause, and "resume" only after they run again.
     */
    @Override protected void onPause() { super.onPause(); emit("pause", "null"); web.onPause(); if (page != null) page.onPause(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); if (page != null) page.onResume(); emit("resume", "null"); }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Only reports the new night mode. The colors change once the script calls theme.
        emit("system", systemDark() ? "{\"dark\":true}" : "{\"dark\":false}");
    }

    @Override protected void onDestroy() {
        // closePage(false) skips the event because the app is going away. web is nulled so later
        // emits do nothing.
        if (tts != null) tts.shutdown();
        closePage(false);
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // ---- native TTS ----

    private void speak(String text) {
        // The engine is created on first use and initializes asynchronously, so the text waits in
        // ttsPending and the init callback speaks it.
        if (tts == null) {
            ttsPending = text;
            tts = new TextToSpeech(this, status -> {
                // A failed init leaves ttsReady false, so later calls only replace the pending
                // text.
                if (status != TextToSpeech.SUCCESS) { emit("tts", "\"error\""); return; }
                ttsReady = true;
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) {
                        // Utterance ids run "u0" to "uN", and only the last chunk ends the
                        // reading, so "end" fires once per speak.
                        if (id.equals("u" + ttsLast)) emit("tts", "\"end\"");
                    }
                    @Override public void onError(String id) { emit("tts", "\"error\""); }
                });
                // The pending text is replayed through speak, which now passes the ready check.
                if (ttsPending != null) { String p = ttsPending; ttsPending = null; speak(p); }
            });
            return;
        }
        if (!ttsReady) { ttsPending = text; return; }
        // Arabic is set on every call. Missing data or no support reports "nolang" and speaks
        // nothing.
        int r = tts.setLanguage(new Locale("ar"));
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            emit("tts", "\"nolang\""); return;
        }
        List<String> chunks = chunks(text, 3000);
        ttsLast = chunks.size() - 1;
        for (int i = 0; i < chunks.size(); i++) {
            Bundle b = new Bundle();
            // The first chunk flushes whatever was being read, and the rest queue after it.
            tts.speak(chunks.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, b, "u" + i);
        }
        emit("tts", "\"start\"");
    }

    /** Splits text into pieces of at most max + 1 chars, preferring sentence, comma or line ends. */
    private static List<String> chunks(String text, int max) {
        List<String> out = new ArrayList<>();
        String rest = text.trim();
        // Example with max 3000: if the last '.', '،' or newline at or before index 3000 is at
        // 2500, the first piece is characters 0 to 2500 (2501 chars). The trimmed rest is split
        // again.
        while (rest.length() > max) {
            int cut = Math.max(rest.lastIndexOf('.', max),
                Math.max(rest.lastIndexOf('،', max), rest.lastIndexOf('\n', max)));
            // A break point in the first half would make the piece too short, so the last space is
            // used instead. With no break at all, the cut falls at max, giving max + 1 chars.
            if (cut < max / 2) cut = rest.lastIndexOf(' ', max);
            if (cut < 1) cut = max;
            out.add(rest.substring(0, cut + 1));
            rest = rest.substring(cut + 1).trim();
        }
        // Because pieces are trimmed, whitespace-only text yields no pieces.
        if (!rest.isEmpty()) out.add(rest);
        return out;
    }

    private static InputStream empty() {
        // Each 404 response gets its own new empty stream.
        return new ByteArrayInputStream(new byte[0]);
    }

    private static String mime(String name) {
        // The type is chosen by file ending, and anything unlisted is served as
        // application/octet-stream.
        return name.endsWith(".html") ? "text/html"
            : name.endsWith(".css") ? "text/css"
            : name.endsWith(".js") ? "text/javascript"
            : name.endsWith(".svg") ? "image/svg+xml"
            : name.endsWith(".woff2") ? "font/woff2"
            : name.endsWith(".png") ? "image/png"
            : name.endsWith(".json") ? "application/json"
            : "application/octet-stream";
    }
}
