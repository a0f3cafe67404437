/*
 * Drives MainActivity under Robolectric and checks three things: its WebView through
 * ShadowWebView, its menu and started activities through ShadowActivity, and its print jobs
 * through PrintManagerShadow. Each test starts from a freshly set-up activity built in start().
 * The install helpers register fake activities with the shadow package manager, so intents for
 * Termux, a browser or a store can resolve. Tests call WebViewClient and WebChromeClient callbacks
 * directly and advance the main looper by hand so delayed work runs.
 */
package com.welnonex.welnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintManagerShadow.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowActivity app;
    private ShadowWebView web;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf(activity);
        web = shadowOf(activity.webView);
        // lastJobName is static, so without this reset a print from an earlier test would leak
        // into this one.
        PrintManagerShadow.lastJobName = null;
    }

    /**
     * Makes the shadow package manager resolve the given intent to a fabricated activity in
     * packageName, named packageName plus ".Main".
     */
    private void install(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void installTermux() {
        // Registers a launcher activity restricted to com.termux, the form a launch-intent lookup
        // for that package queries.
        install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.termux"), "com.termux");
    }

    /**
     * True only when the named page is shipped in the app's html asset folder.
     */
    private boolean packed(String page) throws Exception {
        return Arrays.asList(activity.getAssets().list("html")).contains(page);
    }

    @Test
    public void startShowsLoadingAndHomePage() {
        assertEquals(activity.findViewById(R.id.mWebView), activity.webView);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        // The first load is the bundled index page with a load query.
        assertEquals("file:///android_asset/html/index.html?load", web.getLastLoadedUrl());
    }

    @Test
    public void menuReloadsLoadsPagesAndPrints() throws Exception {
        assertEquals(6, app.getOptionsMenu().size());
        assertEquals("Termux", app.getOptionsMenu().findItem(R.id.mTermux).getTitle());
        // clickMenuItem returns whether the activity handled the item, and Reload reaches the
        // WebView exactly once.
        assertTrue(app.clickMenuItem(R.id.mReload));
        assertEquals(1, web.getReloadInvocations());
        app.clickMenuItem(R.id.mSettings);
        assertEquals(activity.settingsUrl, web.getLastLoadedUrl());
        app.clickMenuItem(R.id.mAbout);
        assertEquals(activity.aboutUrl, web.getLastLoadedUrl());
        app.clickMenuItem(R.id.mHome);
        assertEquals(activity.homeUrl, web.getLastLoadedUrl());
        // The page URLs point into android_asset, so the home page must exist in the assets.
        assertTrue(packed("index.html"));
        app.clickMenuItem(R.id.mPrint);
        // The job name only arrives here because the shadow intercepts PrintManager.print.
        assertEquals("Welnonex Welnonex Print", PrintManagerShadow.lastJobName);
    }

    @Test
    public void termuxOpensWhenInstalledElseItsStorePage() {
        app.clickMenuItem(R.id.mTermux);
        // With nothing installed the activity shows a toast and starts the market URI;
        // Robolectric's default of not checking activities lets that start succeed.
        assertEquals("Termux is not installed in your Android.", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("market://details?id=com.termux"), app.getNextStartedActivity().getData());

        // With activity checks on, an unresolvable start throws, so the market URI fails and the
        // activity falls through to the web store page, which install makes resolvable.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.termux"));
        install(page, "com.android.browser");
        app.clickMenuItem(R.id.mTermux);
        assertEquals(page.getData(), app.getNextStartedActivity().getData());

        // Checks go off again so that only Termux being installed decides the branch.
        shadowOf(activity.getApplication()).checkActivities(false);
        installTermux();
        app.clickMenuItem(R.id.mTermux);
        assertEquals("com.termux", app.getNextStartedActivity().getPackage());
    }

    @Test
    public void pageFinishedSetsTitleGoesBackPrintsAndRunsRememberMe() {
        WebViewClient client = web.getWebViewClient();
        String title = activity.webView.getTitle();
        // A local login page copies its title, injects a script that saves the user field into
        // localStorage, and neither goes back nor prints.
        client.onPageFinished(activity.webView, "http://127.0.0.1:8080/login");
        assertEquals(title, activity.getTitle());
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(web.getLastLoadedUrl().contains("localStorage.setItem('_user',user.value)"));
        assertEquals(0, web.getGoBackInvocations());
        assertNull(PrintManagerShadow.lastJobName);

        web.setCanGoBack(true);
        // Once history can go back, finishing a WhatsApp send URL triggers one goBack.
        client.onPageFinished(activity.webView, "https://api.whatsapp.com/send?phone=1");
        assertEquals(1, web.getGoBackInvocations());
        // A print path on the local server starts a print job.
        client.onPageFinished(activity.webView, "http://127.0.0.1:8080/print/7");
        assertEquals("Welnonex Welnonex Print", PrintManagerShadow.lastJobName);
    }

    @Test
    public void localLoadErrorStartsTermuxAndRetriesOtherErrorsToast() throws Exception {
        installTermux();
        WebViewClient client = web.getWebViewClient();
        String local = "http://127.0.0.1:8080/";
        // Code -6 is WebViewClient.ERROR_CONNECT; a failure on the local server loads error.html
        // with the description and failing URL as edes and efurl parameters.
        client.onReceivedError(activity.webView, -6, "net::ERR_CONNECTION_REFUSED", local);
        assertEquals(activity.errorUrl + "?edes=net::ERR_CONNECTION_REFUSED&efurl=" + local, web.getLastLoadedUrl());
        assertTrue(packed("error.html"));
        assertEquals("Open Termux", ShadowToast.getTextOfLatestToast());
        // After 2000 ms Termux has been started while the error page is still showing; after 1000
        // ms more the failing URL is reloaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("com.termux", app.getNextStartedActivity().getPackage());
        assertTrue(web.getLastLoadedUrl().startsWith(activity.errorUrl));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(local, web.getLastLoadedUrl());

        // Code -2 is ERROR_HOST_LOOKUP; a failure on a non-local URL only toasts its description
        // and starts nothing, even after 3000 ms.
        client.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.org/");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void appLinksOpenTheirAppOrFallbackOrToast() throws Exception {
        WebViewClient client = web.getWebViewClient();
        String market = "market://details?id=com.termux";
        // Registers a browsable handler for the market URI so that starting it resolves.
        install(Intent.parseUri(market, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), "com.android.vending");
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, market));
        assertEquals(Uri.parse(market), app.getNextStartedActivity().getData());

        // No activity handles the scheme, so the decoded browser_fallback_url loads in the WebView
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                "intent://open#Intent;scheme=nothere;S.browser_fallback_url=https%3A%2F%2Fexample.org%2F;end"));
        assertEquals("https://example.org/", web.getLastLoadedUrl());
        assertNull(app.getNextStartedActivity());

        // An intent URI that cannot be parsed gets a toast and false, so the WebView keeps the
        // navigation.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "intent:#Intent;S.x=1;nonsense"));
        assertEquals("Unknown Link, unable to handle", ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/next"));
    }

    @Test
    public void loadingShowsUntilProgressIsComplete() {
        // Progress 100 hides the loading view, and any lower value shows it again.
        web.getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        web.getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        web.setCanGoBack(true);
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends both a down and an up event, so the press arrives whether the activity reacts to key
     * down or key up.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
