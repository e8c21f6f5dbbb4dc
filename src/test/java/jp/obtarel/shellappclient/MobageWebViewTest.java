/*
 * Drives the real activity under Robolectric with a local domain-list server to check how
 * MobageWebView and the bridge behave. Each test starts its own server, or none, through AppStart
 * helpers, and stopServer shuts it down after the test. The checks cover a failed domain list,
 * where URLs load, the loading dialog and bridge script, and a set of bridge commands.
 */
package jp.obtarel.shellappclient;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static jp.obtarel.shellappclient.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import gameserver.DomainListServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobageWebViewTest {

    /**
     * Null when a test runs with no server, so stopServer then has nothing to stop.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the app and waits for the domain list, before the splash is done and sign-in asks. */
    private static void assertNetworkDialogQuits() {
        // The domain list is awaited without idling through the splash time, so the error shows
        // before any sign-in dialog.
        ShellAppClientActivity activity = create().get();
        awaitDomainList(ShadowDialog.getLatestDialog());
        assertEquals("Network error", latestTitle());
        // Pressing OK on the error dialog is expected to finish the activity.
        click(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void domainListFailureShowsNetworkDialogWhoseOkQuits() throws Exception {
        // First with no server at all, so the connection fails.
        assertNetworkDialogQuits();
        // Then with a server whose body is a JSON object, not an array, so parsing the list fails
        // the same way.
        server = DomainListServer.start(RuntimeEnvironment.getApplication().getString(R.string.config_domain_list_url),
                "{\"hosts\": [\"127.0.0.1\"]}".getBytes("UTF-8"));
        assertNetworkDialogQuits();
    }

    @Test
    public void listedHostsLoadInsideAndOthersOpenOutside() throws Exception {
        server = serve();
        ShellAppClientActivity activity = launch().get();
        MobageWebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the web view loads the URL itself; the port does not matter, only the host.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/game/room"));
        // Case in the scheme and host is ignored.
        assertFalse(client.shouldOverrideUrlLoading(webView, "HTTPS://Game.Localhost/news"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // notlocalhost is not under any listed host, so it goes out as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://notlocalhost/"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://notlocalhost/", outside.getDataString());
    }

    @Test
    public void loadingDialogShowsWhileAPageLoadsThenTheBridgeScriptRuns() throws Exception {
        server = serve();
        Application app = RuntimeEnvironment.getApplication();
        // A known ANDROID_ID with phone-state permission withheld; the script is later checked for
        // this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        ActivityController<ShellAppClientActivity> controller = launch();
        ShellAppClientActivity activity = controller.get();
        signIn("alice");
        MobageWebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1:8765/game/", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Pausing the activity must close the loading dialog.
        controller.pause();
        assertFalse(loading.isShowing());

        // Finishing a page makes the web view load the bridge script as a javascript: URL.
        String js = script(activity);
        assertTrue(js.startsWith("javascript:"));
        for (String fact : new String[] {"getHeight = function() {     return 416;", "getWidth = function() {     return 320;",
                "return '1.0';", "return 'a1b2c3d4';", "getVersionCode = function() {     return 1;", "return '1.0.0';", "return 'GOOGLE_PLAY';"}) {
            assertTrue(fact, js.contains(fact));
        }
    }

    @Test
    public void bridgeCommandsReachTheirScreens() throws Exception {
        server = serve();
        ShellAppClientActivity activity = launch().get();
        signIn("alice");
        Application app = RuntimeEnvironment.getApplication();
        // A javascript: URL passed to OPEN_URL_WITH_BROWSER starts nothing, while an http one
        // starts ACTION_VIEW.
        bridge(activity, "OPEN_URL_WITH_BROWSER?url=javascript%3Aalert(1)");
        assertNull(shadowOf(app).getNextStartedActivity());
        bridge(activity, "OPEN_URL_WITH_BROWSER?url=http%3A%2F%2Fexample.com%2F");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/", browser.getDataString());

        bridge(activity, "OPEN_USER_PROFILE?userId=x:123");
        assertEquals("User profile: 123", latestTitle());
        bridge(activity, "OPEN_DOCUMENT?pageType=legal");
        assertEquals("Document: LEGAL", latestTitle());
        bridge(activity, "SHOW_BANK_UI");
        assertEquals("Bank", latestTitle());
        Dialog bank = ShadowDialog.getLatestDialog();
        // An unknown command is still consumed but opens no new dialog.
        assertTrue(bridge(activity, "NO_SUCH_COMMAND"));
        assertSame(bank, ShadowDialog.getLatestDialog());

        // Index 1 of the root frame is the community button that LayoutController adds.
        View communityButton = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        bridge(activity, "HIDE_COMMUNITY_BUTTON");
        assertEquals(View.GONE, communityButton.getVisibility());
        bridge(activity, "SHOW_COMMUNITY_BUTTON");
        communityButton.performClick();
        assertEquals("Community", latestTitle());
    }
}
