/*
 * Robolectric tests of ShellAppClientActivity from launch to sign-in and of the controls the page
 * drives. Both the splash and the domain-list fetch must finish before the Login dialog appears,
 * and sign-in loads ENDPOINT. Dialog buttons lead either to quitting or back to Login. Bridge
 * commands switch or hide the header and footer bars, and the back key walks web history or asks
 * to quit. Each test gets a fresh local server on setup, and one test replaces it with its own so
 * it can hold the domain-list reply back.
 */
package jp.obtarel.shellappclient;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
import static jp.obtarel.shellappclient.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellAppClientActivityTest {

    /**
     * The page loaded after sign-in, on the same host and port the test server binds.
     */
    private static final String ENDPOINT = "http://127.0.0.1:8765/game/";
    private HttpServer server;

    @Before
    public void serveDomainList() throws Exception {
        server = serve();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Tests mask single bits out of this flags word.
     */
    private static int windowFlags(ShellAppClientActivity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void signInAfterSplashAndDomainListLoadsTheEndpoint() {
        ShellAppClientActivity activity = create().get();
        // Hardware acceleration is on by default.
        assertNotEquals(0, windowFlags(activity) & FLAG_HARDWARE_ACCELERATED);
        awaitDomainList(ShadowDialog.getLatestDialog());
        // The domain list is already in at this point, yet no titled dialog may appear until 2000
        // ms of splash have passed.
        assertNull("no sign-in before the splash is done", latestTitle());
        idle(2000);
        assertEquals("Login", latestTitle());
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        // The version cookie must be set for the host before any page loads.
        assertEquals("SP_SDK_SHELLAPP_VERSION=1.0", CookieManager.getInstance().getCookie("http://127.0.0.1"));

        signIn("alice");
        assertEquals(ENDPOINT, shadowOf(webView(activity)).getLastLoadedUrl());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Content's second child is the splash image (see the splash test), which is hidden after
        // sign-in.
        assertEquals(View.INVISIBLE, content.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) content.getChildAt(0)).getChildAt(1).getVisibility());
        assertEquals(0, windowFlags(activity) & FLAG_FULLSCREEN);
    }

    @Test
    public void domainListArrivingAfterTheSignInDialogShowsNoSecondOne() throws Exception {
        // The default server must release port 8765 before this one binds it.
        server.stop(0);
        final CountDownLatch splashDone = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/domainlist.json", exchange -> {
            try {
                // The reply is held on the server thread until the splash is over; the interrupt
                // is wrapped because handle may only throw IOException.
                splashDone.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = "[\"127.0.0.1\"]".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShellAppClientActivity activity = create().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // After the splash time, Login shows while the domain list is still held back.
        idle(2000);
        Dialog login = ShadowDialog.getLatestDialog();
        splashDone.countDown();
        awaitDomainList(loading);
        // The list arriving later must not open a second Login dialog.
        assertSame(login, ShadowDialog.getLatestDialog());
        signIn("alice");
        assertEquals(ENDPOINT, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void modelListedWithAccelerationOffStartsWithoutIt() {
        ShadowBuild.setModel("SC-02B");
        assertEquals(0, windowFlags(create().get()) & FLAG_HARDWARE_ACCELERATED);
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-land-mdpi")
    public void splashInJapanPicksTheFirstImageAsWideAsTheDisplay() {
        ViewGroup content = create().get().findViewById(android.R.id.content);
        ImageView splash = (ImageView) content.getChildAt(1);
        assertEquals(R.drawable.mobage_splash_landscape_1280x720, shadowOf(splash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelledSignInAsksToQuitAndItsCancelAsksAgain() {
        ShellAppClientActivity activity = launch().get();
        // Cancel on Login leads to Quit, and cancel on Quit returns to Login. The third cancel
        // reaches Quit again, where the positive button finishes the activity.
        click(BUTTON_NEGATIVE);
        assertEquals("Quit", latestTitle());
        click(BUTTON_NEGATIVE);
        assertEquals("Login", latestTitle());
        click(BUTTON_NEGATIVE);
        click(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInWithoutUserIdCannotConnectAndQuits() {
        ShellAppClientActivity activity = launch().get();
        // An empty id makes the sign-in dialog report an error instead of completing, which the
        // activity shows as "Unable to connect".
        signIn("");
        assertEquals("Unable to connect", latestTitle());
        click(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameUserAgainKeepsThePageAndAnotherReloadsIt() {
        ShellAppClientActivity activity = launch().get();
        signIn("alice");
        webView(activity).loadUrl("http://127.0.0.1:8765/game/room");
        // SHOW_LOGOUT_DIALOG clears the stored user and asks for sign-in again. The same user
        // keeps the current page, while another user gets ENDPOINT reloaded.
        bridge(activity, "SHOW_LOGOUT_DIALOG");
        signIn("alice");
        assertEquals("http://127.0.0.1:8765/game/room", shadowOf(webView(activity)).getLastLoadedUrl());
        bridge(activity, "SHOW_LOGOUT_DIALOG");
        signIn("bob");
        assertEquals(ENDPOINT, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void headerButtonsActByTheirTag() {
        ShellAppClientActivity activity = launch().get();
        signIn("alice");
        ViewGroup header = bar(activity, HEADER);
        shadowOf(webView(activity)).setCanGoBack(true);
        // Children follow the order describe prints, so index 1 is Back and index 4 is Help.
        header.getChildAt(1).performClick();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        header.getChildAt(4).performClick();
        assertEquals(ENDPOINT + "?url=http%3A%2F%2F127.0.0.1%3A8765%2Fhelp", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageSwitchesHidesAndRestoresTheBars() {
        ShellAppClientActivity activity = launch().get();
        signIn("alice");
        bridge(activity, "SET_FULL_SCREEN?isFullScreen=true");
        // Full screen hides the header but keeps its buttons, while the footer goes GONE.
        assertEquals("(hidden) Top[top] Back[back] Forward[forward] Reload[reload] Help[http://127.0.0.1:8765/help]",
                describe(bar(activity, HEADER)));
        assertEquals(View.GONE, bar(activity, FOOTER).getVisibility());
        bridge(activity, "SET_FULL_SCREEN?isFullScreen=false");
        assertEquals(View.VISIBLE, bar(activity, FOOTER).getVisibility());

        bridge(activity, "SET_HEADER_LAYOUT?name=game");
        assertEquals("Top[top] Coins[showBankUI]", describe(bar(activity, HEADER)));
        // An unknown layout name leaves the header unchanged, whereas the name "undefined" hides
        // it.
        bridge(activity, "SET_HEADER_LAYOUT?name=nosuch");
        assertEquals("Top[top] Coins[showBankUI]", describe(bar(activity, HEADER)));
        bridge(activity, "SET_HEADER_LAYOUT?name=undefined");
        assertEquals(View.GONE, bar(activity, HEADER).getVisibility());
        bridge(activity, "SET_FOOTER_LAYOUT?name=menu");
        assertEquals("Reload[reload] Page top[javascript:window.scrollTo(0, 0);]", describe(bar(activity, FOOTER)));
        // A footer request without a name hides the footer.
        bridge(activity, "SET_FOOTER_LAYOUT");
        assertEquals(View.GONE, bar(activity, FOOTER).getVisibility());
    }

    @Test
    public void backKeyGoesBackInHistoryElseAsksToQuit() {
        ShellAppClientActivity activity = launch().get();
        signIn("alice");
        shadowOf(webView(activity)).setCanGoBack(true);
        // A null event is passed, so the back-key path must not read it.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertNull(latestTitle());

        LayoutController layout = ReflectionHelpers.getField(activity, "mLayoutController");
        // Setting backkeyToExit makes back ask to quit even when history exists, so goBack stays
        // at 1.
        layout.getSACLayout().webview.backkeyToExit = true;
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertEquals("Quit", latestTitle());
        Dialog quit = ShadowDialog.getLatestDialog();
        click(BUTTON_NEGATIVE);

        layout.getSACLayout().webview.backkeyToExit = false;
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        // With no history, back shows the earlier Quit dialog again instead of going back.
        assertTrue(quit.isShowing());
    }
}
