/*
 * Robolectric tests for MainActivity, which hosts the bundled app in one WebView, can lay a second
 * WebView over it for site pages, and exposes a bridge named "Android" to the page script. The
 * Recorder shadow logs each event the activity sends through window.__native, interleaved with
 * WebView pause and resume, so tests assert both content and order; ParseResult supplies
 * FileChooserParams.parseResult. launch and app build the activity, call invokes bridge methods by
 * reflection and then drains the main looper, and the helpers read the root layout, whose child 0
 * is the app WebView and child 1 an open site page. The "moved" preference decides whether the
 * first load is the move page or the app index.
 */
package net.synenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Both shadows apply to every test here; Recorder's event list is static, so it is cleared before
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Recorder.class, MainActivityTest.ParseResult.class})
public class MainActivityTest {
    // Start page once moved. A route is appended as #open= with the path percent-encoded, so
    // /news/12 becomes #open=%2Fnews%2F12.
    static final String INDEX = MainActivity.APP + "index.html";

    /** Keeps, in order, each event sent to the app script and each WebView pause or resume. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        /**
         * Static because each WebView gets its own shadow instance, so the app view and a site
         * page both write into this one list.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            String prefix = "window.__native&&window.__native(";
            // Only calls through the native hook are logged. The prefix and the closing
            // parenthesis are stripped, leaving the argument list:
            // window.__native&&window.__native("tts","start") is kept as "tts","start".
            if (script.startsWith(prefix))
                events.add(script.substring(prefix.length(), script.length() - 1));
            // Still delegates, so the shadow keeps the last script and its callback, which the
            // back-button test reads and answers by hand.
            super.evaluateJavascript(script, callback);
        }
        /**
         * These markers let the lifecycle test check that the pause event reaches the script
         * before the WebView pauses, and that the resume event comes only after it resumes.
         */
        @Implementation @Override protected void onPause() { events.add("onPause"); super.onPause(); }
        @Implementation @Override protected void onResume() { events.add("onResume"); super.onResume(); }
    }

    /** Stands in for the WebView provider, which Robolectric lacks, in FileChooserParams.parseResult. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ParseResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the one picked URI for RESULT_OK with data, and null otherwise.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout root;
    private WebView web;

    @Before public void clearEvents() { Recorder.events.clear(); }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the first load has
        // already happened; a null intent launches with Robolectric's default intent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The content view's first child is the activity's FrameLayout. The app WebView is its
        // first child, and a site page is added after it.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
    }

    private void moved() {
        // commit() writes synchronously, so the next launch already sees the flag and loads INDEX
        // instead of the move page.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("app", 0).edit().putBoolean("moved", true).commit();
    }

    /** A later start, after the move. */
    private void app() { moved(); launch(null); Recorder.events.clear(); }

    /** Calls the Bridge as the page's script does: only methods the WebView exposes. */
    private Object call(String name, Object... args) throws Exception {
        // Looks up the object registered as "Android" and matches methods on name, argument count
        // and @JavascriptInterface only. Argument types are not checked; boxed values such as 56
        // are unboxed by invoke.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length
                || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            // Lets reflection invoke the method even when the bridge class itself is not public.
            m.setAccessible(true);
            Object result = m.invoke(bridge, args);
            // The bridge may post its work to the main thread, so draining the looper makes events
            // and view changes visible before the caller asserts.
            shadowOf(Looper.getMainLooper()).idle();
            return result;
        }
        // A method without the annotation is unreachable from the page, so when no method matches
        // the test fails instead of calling it.
        throw new NoSuchMethodException(name);
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl is answered and every other method returns null. A call by the code under
        // test to a method with a primitive return type, such as isForMainFrame, would therefore
        // throw.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class},
            (proxy, m, args) -> "getUrl".equals(m.getName()) ? Uri.parse(url) : null);
    }

    // Only valid while a site page is open; otherwise there is no child at index 1.
    private WebView page() { return (WebView) root.getChildAt(1); }

    // Each call consumes one started activity, so tests read them in order; it returns null when
    // none is left.
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    // Assumes the activity paints the root with a ColorDrawable; the cast fails otherwise.
    private int background() { return ((ColorDrawable) root.getBackground()).getColor(); }

    private int barFlags() { return activity.getWindow().getDecorView().getSystemUiVisibility(); }

    // Expected link event, with slashes written as \/ as in the JSON text the activity sends:
    // /news/9?x=1 gives "link","\/news\/9?x=1".
    private static String linkEvent(String path) { return "\"link\",\"" + path.replace("/", "\\/") + "\""; }

    /** Another app that handles action on scheme, for tests that make unhandled intents fail. */
    private void handler(String action, String scheme) {
        // Registers a fake activity in another package with DEFAULT and BROWSABLE categories.
        // Combined with checkActivities(true), only intents this filter resolves can start and all
        // others throw, which drives the activity onto its fallbacks.
        ComponentName c = new ComponentName("other.app", "other.app.Handler" + scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    // ---- 1, 2: start and move handover ----

    @Test public void startsOnMovePageUntilMoved() {
        launch(null);
        System.out.println("MainActivity loaded " + shadowOf(web).getLastLoadedUrl());
        // Not yet moved, so the first start loads the move page and not the app.
        assertEquals("https://oldportal.example/__app/move.html", shadowOf(web).getLastLoadedUrl());
        moved();
        launch(null);
        System.out.println("MainActivity loaded " + shadowOf(web).getLastLoadedUrl());
        assertEquals(INDEX, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void moveOutLoadsAppAtStartRouteAndMoveInGivesTokenOnce() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://newsportal.example/news/12")));
        // moveOut switches to the app while keeping the route of the launching link. moveIn then
        // returns the page's token once, and an empty string after that.
        call("moveOut", "{\"k\":\"v\"}");
        assertEquals(INDEX + "#open=%2Fnews%2F12", shadowOf(web).getLastLoadedUrl());
        assertEquals("{\"k\":\"v\"}", call("moveIn"));
        assertEquals("", call("moveIn"));
    }

    // ---- 3: serving the bundled app ----

    @Test public void servesBundledPagesFromAssets() throws Exception {
        app();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The bare APP URL maps to index.html, which is served from assets with an explicit type
        // and encoding.
        WebResourceResponse index = client.shouldInterceptRequest(web, request(MainActivity.APP));
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        assertEquals("utf-8", index.getEncoding());
        assertTrue(new String(index.getData().readAllBytes(), StandardCharsets.UTF_8).contains("__native"));
        // The move page is also served locally, even when requested on the www variant of the old
        // host.
        WebResourceResponse move = client.shouldInterceptRequest(web,
            request("https://www.oldportal.example/__app/move.html"));
        assertEquals("text/html", move.getMimeType());
        assertTrue(new String(move.getData().readAllBytes(), StandardCharsets.UTF_8).contains("moveOut"));
    }

    @Test public void answers404ForMissingOrEscapingNamesAndLeavesTheRestToTheNetwork() {
        app();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A missing asset and a name that climbs out with ../ both get 404 instead of a network
        // load.
        assertEquals(404, client.shouldInterceptRequest(web, request(MainActivity.APP + "gone.js")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web,
            request(MainActivity.APP + "../www/index.html")).getStatusCode());
        // Returning null lets the WebView fetch the URL normally: another host, plain http, or a
        // path outside __app.
        assertNull(client.shouldInterceptRequest(web, request("https://other.example/__app/index.html")));
        assertNull(client.shouldInterceptRequest(web, request("http://newsportal.example/__app/index.html")));
        assertNull(client.shouldInterceptRequest(web, request("https://newsportal.example/news/1")));
    }

    // ---- 4: deep links and routed intents ----

    @Test public void deepLinkStartsAppAtItsRouteAndTheManifestSendsItHere() {
        moved();
        // A link on the www variant of the old host is also accepted as a deep link, and once
        // moved its route goes straight into INDEX.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.oldportal.example/news/12"));
        launch(link);
        assertEquals(INDEX + "#open=%2Fnews%2F12", shadowOf(web).getLastLoadedUrl());
        // Resolving the link with BROWSABLE checks that the manifest filter sends such links to
        // MainActivity.
        ActivityInfo handler = activity.getPackageManager()
            .resolveActivity(link.addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo;
        assertEquals(MainActivity.class.getName(), handler.name);
    }

    @Test public void newIntentClosesPageAndOpensItsRoute() throws Exception {
        app();
        // A site page is open, so the OPEN intent must first close it (pageClosed) and then send
        // the prayer path as an open event.
        call("openPage", "/about", 56);
        controller.newIntent(new Intent(MainActivity.OPEN).putExtra("path", "/prayer/fajr"));
        assertEquals(Arrays.asList("\"pageClosed\",null", "\"open\",\"\\/prayer\\/fajr\""), Recorder.events);
        assertEquals(1, root.getChildCount());
    }

    @Test public void onlyOwnNewsLinksAndPrayerPathsGiveARoute() {
        moved();
        // None of these yields a route: a foreign host, plain http, a site path that is not news,
        // an OPEN carrying a news path instead of a prayer path, and an OPEN without a path. Each
        // launch loads INDEX with no route.
        for (Intent i : new Intent[]{
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/news/12")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://newsportal.example/news/12")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://newsportal.example/about")),
                new Intent(MainActivity.OPEN).putExtra("path", "/news/12"),
                new Intent(MainActivity.OPEN)}) {
            launch(i);
            assertEquals(INDEX, shadowOf(web).getLastLoadedUrl());
        }
        Recorder.events.clear();
        // On an already running activity, an OPEN without a path sends nothing to the script.
        controller.newIntent(new Intent(MainActivity.OPEN));
        assertEquals(List.of(), Recorder.events);
    }

    // ---- 5: links from the app ----

    @Test public void ownLinksGoToTheScriptAndForeignLinksLeave() throws Exception {
        app();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false keeps the app's own page loading in its WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request(INDEX)));
        // An own-site news link is kept out of the WebView and handed to the script as a link
        // event carrying the path and query.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://newsportal.example/news/9?x=1")));
        assertEquals(List.of(linkEvent("/news/9?x=1")), Recorder.events);
        // Any other host leaves the app through a BROWSABLE VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/a")));
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://other.example/a", out.getDataString());
        // The open bridge method maps tel: to DIAL and mailto: to SENDTO.
        call("open", "tel:123");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        call("open", "mailto:a@b.example");
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
    }

    @Test public void intentLinksFallBackToHttpsAndUnopenableLinksToast() throws Exception {
        app();
        shadowOf(activity.getApplication()).checkActivities(true);
        handler(Intent.ACTION_VIEW, "https");
        // The target package cannot be resolved, so the activity falls back to the decoded
        // browser_fallback_url, which the registered https handler accepts.
        call("open", "intent://scan/#Intent;scheme=reader;package=none.app;"
            + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end");
        assertEquals("https://fallback.example/", started().getDataString());
        // Without a fallback, and for a geo: link that no app handles, the activity shows its
        // failure toast and starts nothing.
        call("open", "intent://scan/#Intent;scheme=reader;end");
        assertEquals("تعذّر فتح الرابط", ShadowToast.getTextOfLatestToast());
        // Reset so that the next toast assertion cannot pass on the earlier toast.
        ShadowToast.reset();
        call("open", "geo:0,0");
        assertEquals("تعذّر فتح الرابط", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    // ---- 6: in-app site page ----

    @Config(qualifiers = "xxhdpi")
    @Test public void openPageLaysOutLoadsAndRevealsTheSitePage() throws Exception {
        app();
        // xxhdpi gives density 3. The system insets are in pixels: left 6, top 60, right 9, bottom
        // 48.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setSystemWindowInsets(Insets.of(6, 60, 9, 48)).build());
        // The path is given without a leading slash, yet it loads under ORIGIN as /news/5; 56 is
        // the top offset in dp.
        call("openPage", "news/5", 56);
        WebView page = page();
        assertEquals(MainActivity.ORIGIN + "/news/5", shadowOf(page).getLastLoadedUrl());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.getLayoutParams();
        // Top margin is 56 dp × 3 = 168 px, without the 60 px top inset added. Bottom and sides
        // are the raw insets of 48, 6 and 9 px.
        assertArrayEquals(new int[]{168, 48, 6, 9}, new int[]{lp.topMargin, lp.bottomMargin, lp.leftMargin, lp.rightMargin});
        // The page stays hidden while it loads.
        assertEquals(View.INVISIBLE, page.getVisibility());
        // pageTop moves the offset afterwards: 80 dp × 3 = 240 px.
        call("pageTop", 80);
        assertEquals(240, ((FrameLayout.LayoutParams) page.getLayoutParams()).topMargin);

        Recorder.events.clear();
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, "https://newsportal.example/news/5", null);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
        // Progress on the app's own WebView must produce no page event. Only the site page's
        // clients report start, progress and done, the last with the page title.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        client.onPageFinished(page, "https://newsportal.example/news/5");
        assertEquals(Arrays.asList("\"page\",{\"state\":\"start\"}", "\"page\",{\"state\":\"progress\",\"p\":50}",
            "\"page\",{\"state\":\"done\",\"title\":" + JSONObject.quote(page.getTitle()) + "}"), Recorder.events);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(".hd-top"));
        // The reveal is delayed, so the looper is advanced 100 ms before the page becomes visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, page.getVisibility());

        call("closePage");
        // Removal is delayed as well: after 200 ms the page is gone from the root and destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, root.getChildCount());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test public void pageClientKeepsSitePagesInsideAndSendsArticlesAndOtherHostsOut() throws Exception {
        app();
        call("openPage", "/about", 56);
        WebView page = page();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Other pages of the own site stay inside the page view.
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://newsportal.example/about/team")));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://other.example/x")));
        assertEquals("https://other.example/x", started().getDataString());
        // A download is handed out as a VIEW of the file URL.
        shadowOf(page).getDownloadListener().onDownloadStart("https://cdn.example/f.pdf", "", "", "application/pdf", 1);
        assertEquals("https://cdn.example/f.pdf", started().getDataString());
        // An article on the own site closes the page and is opened by the app script instead.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://newsportal.example/news/7")));
        assertEquals(Arrays.asList("\"pageClosed\",null", linkEvent("/news/7")), Recorder.events);
        assertEquals(1, root.getChildCount());
    }

    // ---- 7: theme, bars, insets, version ----

    @Test public void themeRebuildsBarsOnFirstCallAndOnChangeOnly() throws Exception {
        app();
        // Clearing the background to 0 shows whether the next theme call repaints; repeating
        // identical arguments must leave it at 0.
        root.setBackgroundColor(0);
        call("theme", false, false);
        assertEquals(MainActivity.BG, background());
        assertTrue((barFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        root.setBackgroundColor(0);
        call("theme", false, false);
        assertEquals(0, background());
        // Dark mode puts NAVY behind both the root and the app WebView and leaves neither bar
        // light.
        call("theme", true, false);
        assertEquals(MainActivity.NAVY, background());
        assertEquals(MainActivity.NAVY, shadowOf(web).getBackgroundColor());
        assertEquals(0, barFlags() & (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        // With these arguments the status bar drops its light flag while the navigation bar keeps
        // its own.
        call("theme", false, true);
        assertEquals(0, barFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertTrue((barFlags() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);
    }

    @Config(qualifiers = "night-xxhdpi")
    @Test public void reportsNightModeInsetsAndVersion() throws Exception {
        app();
        // In system night mode the app starts dark without any theme call.
        assertEquals(MainActivity.NAVY, background());
        assertEquals(true, call("systemDark"));
        // A configuration change reports the dark state to the script as a system event, before
        // the insets event below.
        controller.configurationChange(activity.getResources().getConfiguration());
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setSystemWindowInsets(Insets.of(0, 63, 3, 42)).build());
        // Insets reach the script in dp at density 3: top 63/3 = 21, bottom 42/3 = 14, right 3/3 =
        // 1, left 0.
        String insets = "{\"t\":21,\"b\":14,\"l\":0,\"r\":1}";
        assertEquals(Arrays.asList("\"system\",{\"dark\":true}", "\"insets\"," + insets), Recorder.events);
        assertEquals(insets, call("insets"));
        assertEquals("1.0", call("version"));
        // The user agent ends with the app tag and the same version string that version returns.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" SyneNexApp/1.0"));
    }

    // ---- 8, 9, 11: share, keep the screen on, toast ----

    @Test public void shareStartsAChooserForPlainText() throws Exception {
        app();
        call("share", "Title", "https://newsportal.example/news/1");
        // Sharing wraps a plain-text SEND in a chooser; the text is the title, a newline, then the
        // URL.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Title\nhttps://newsportal.example/news/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void keepOnSetsAndClearsTheScreenFlag() throws Exception {
        app();
        call("keepOn", true);
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        call("keepOn", false);
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test public void toastShowsTheMessage() throws Exception {
        app();
        call("toast", "مرحبا");
        assertEquals("مرحبا", ShadowToast.getTextOfLatestToast());
    }

    // ---- 10: read aloud ----

    @Test public void speakReadsArabicInChunksAndReportsStartAndEnd() throws Exception {
        app();
        // Arabic must be available; otherwise speaking reports nolang instead.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        // Each sentence is 2000 characters: 1999 letters and a period.
        String sentence = "ب".repeat(1999) + ".";
        // Speech is requested before the engine has initialised; nothing is spoken until onInit
        // reports SUCCESS.
        call("speak", sentence + " " + sentence + " خبر");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // The text is split after the first sentence and the space between the sentences is
        // dropped. The second chunk is the second sentence plus the final word, 2004 characters.
        assertEquals(Arrays.asList(sentence, sentence + " خبر"), shadowOf(tts).getSpokenTextList());
        assertEquals("ar", shadowOf(tts).getCurrentLanguage().getLanguage());
        assertEquals(Arrays.asList("\"tts\",\"start\"", "\"tts\",\"end\""), Recorder.events);
    }

    @Test public void longTextWithoutSentenceEndsIsCutAtSpacesThenHard() throws Exception {
        app();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        // The only sentence end comes right at the start, so the first cut falls at the space
        // instead. The space stays on the first chunk, giving 2 + 2000 + 1 = 2003 characters, and
        // 1500 remain.
        String early = "أ." + "ب".repeat(2000) + " " + "ج".repeat(1500);
        // A 3500-character run with no space or sentence end is cut hard into 3001 and 499
        // characters.
        String solid = "د".repeat(3500);
        call("speak", early);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        call("speak", solid);
        // Both speak calls use the same engine, so the spoken list holds the chunks of both texts
        // in order.
        assertEquals(Arrays.asList("أ." + "ب".repeat(2000) + " ", "ج".repeat(1500),
            "د".repeat(3001), "د".repeat(499)), shadowOf(tts).getSpokenTextList());
    }

    @Test public void speechErrorsMissingArabicAndStopAreReported() throws Exception {
        app();
        call("speak", "نص");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Stopping before initialisation drops the queued text: after SUCCESS the engine is
        // stopped and has spoken nothing.
        call("stopSpeak");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(List.of(), shadowOf(tts).getSpokenTextList());
        // Arabic was never made available in this test, so this speak reports nolang.
        call("speak", "نص");
        assertEquals(List.of("\"tts\",\"nolang\""), Recorder.events);
        // An utterance error reaches the script once the main looper runs.
        shadowOf(tts).getUtteranceProgressListener().onError("u0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"tts\",\"error\"", Recorder.events.get(1));

        // A fresh launch gets a new engine, and an init ERROR is reported as error.
        app();
        call("speak", "نص");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("\"tts\",\"error\""), Recorder.events);
    }

    // ---- 12: prayer reminders from the page ----

    @Test public void adhanSetArmsAlarmAndAsksForNotificationsOnlyForARealList() throws Exception {
        app();
        // An empty list returns ask without requesting any permission.
        assertEquals("ask", call("adhanSet", "[]"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        long t = System.currentTimeMillis() + 3_600_000;
        // A real list arms an alarm at the item's time and requests POST_NOTIFICATIONS under
        // request code 9, while still returning ask.
        assertEquals("ask", call("adhanSet", "[{\"t\":" + t + "}]"));
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        assertEquals(t, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant is passed to the script as notif true; afterwards notifOk is true and adhanSet
        // returns ok.
        activity.onRequestPermissionsResult(9, asked.requestedPermissions, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("\"notif\",true"), Recorder.events);
        assertEquals(true, call("notifOk"));
        assertEquals("ok", call("adhanSet", "[]"));
    }

    @Test public void notifSettingsOpensAppNotificationsElseAppDetails() throws Exception {
        app();
        // Without activity checking, the first choice is the app notification settings screen for
        // this package.
        call("notifSettings");
        Intent settings = started();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("net.synenex.app", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // With only the app-details handler registered, the first intent fails and the fallback
        // opens app details through a package: URI.
        shadowOf(activity.getApplication()).checkActivities(true);
        handler(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        call("notifSettings");
        assertEquals("package:net.synenex.app", started().getDataString());
    }

    // ---- 14, 17: fullscreen video and back ----

    @Test public void fullscreenVideoCoversTheAppInLandscapeAndIsUndone() {
        app();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        // The video view goes on top of everything in the root, locks sensor landscape and hides
        // the bars.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, root.getChildAt(root.getChildCount() - 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((barFlags() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // A second fullscreen request while one is showing is refused at once: its own callback
        // fires and the first video stays.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertFalse(hidden[0]);
        assertTrue(hidden[1]);
        // Hiding calls the first callback, removes the view, and restores both orientation and
        // bars.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, barFlags() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test public void backLeavesFullscreenThenPageHistoryThenPageThenAsksTheScript() throws Exception {
        app();
        call("openPage", "/about", 56);
        WebView page = page();
        View video = new View(activity);
        shadowOf(page).getWebChromeClient().onShowCustomView(video, () -> {});
        // Back first leaves the fullscreen video inside the page.
        activity.onBackPressed();
        assertNull(video.getParent());
        shadowOf(page).setCanGoBack(true);
        // pageBack steps back in the page history when the page can go back.
        call("pageBack");
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        // With no history left, back closes the page.
        activity.onBackPressed();
        assertEquals(List.of("\"pageClosed\",null"), Recorder.events);
        assertEquals(1, root.getChildCount());
        // With nothing of its own open, back asks the script through appBack; the expression
        // yields false when window.appBack is missing.
        activity.onBackPressed();
        assertEquals("window.appBack?appBack():false", shadowOf(web).getLastEvaluatedJavascript());
        // The answer "true" keeps the app in front; the answer null sends the task to the
        // background.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    // ---- 15, 16: location and file picking ----

    @Test public void locationIsGrantedToTheOwnHostOnly() {
        app();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Boolean[] allowed = new Boolean[1];
        // A foreign origin is denied without asking.
        chrome.onGeolocationPermissionsShowPrompt("https://oldportal.example", (o, allow, keep) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        allowed[0] = null;
        // The own host with www asks Android for location under request code 8 and holds the
        // answer until the result arrives.
        chrome.onGeolocationPermissionsShowPrompt("https://www.newsportal.example", (o, allow, keep) -> allowed[0] = allow);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8, asked.requestCode);
        assertNull(allowed[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location alone (fine -1, coarse 0) is enough to allow.
        activity.onRequestPermissionsResult(8, asked.requestedPermissions, new int[]{-1, 0});
        assertTrue(allowed[0]);
        allowed[0] = null;
        // Once permission is granted, the bare host is allowed at once without a new request.
        chrome.onGeolocationPermissionsShowPrompt("https://newsportal.example", (o, allow, keep) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }

    @Test public void fileChooserHandsThePickedFileToThePage() {
        app();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        List<Uri[]> results = new ArrayList<>();
        // Both requests are accepted, and a picker is started under request code 7.
        assertTrue(chrome.onShowFileChooser(web, results::add, params));
        assertTrue(chrome.onShowFileChooser(web, results::add, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, chooser.requestCode);
        Uri file = Uri.parse("content://files/1");
        // ParseResult turns RESULT_OK with data into a one-URI array. The earlier callback ends
        // with null, and only the later one receives the file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertArrayEquals(new Uri[]{file}, results.get(1));
    }

    // ---- 18: lifecycle ----

    @Test public void pauseResumeAndDestroyKeepTheScriptInStep() throws Exception {
        app();
        // speak creates the engine, so the test can check that destroy shuts it down.
        call("speak", "نص");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.pause().resume();
        // The script hears pause before the WebView pauses, and resume only after the WebView
        // resumes.
        assertEquals(Arrays.asList("\"pause\",null", "onPause", "onResume", "\"resume\",null"), Recorder.events);
        Recorder.events.clear();
        // Destroy shuts down speech, destroys the app WebView and empties the root.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(0, root.getChildCount());
        Recorder.events.clear();
        // A configuration change that arrives after destroy must send nothing to the script.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), Recorder.events);
    }
}
