package jp.obtarel.shellappclient;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import gameserver.DomainListServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does, under Robolectric, signs in as -Duser and prints what the
 * screen then holds (see README). The tests drive the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Child indices in the column; the web view frame is child 1.
     */
    static final int HEADER = 0;
    static final int FOOTER = 2;

    @Test
    public void start() throws Exception {
        // The server runs only for this test and is stopped even when a step fails.
        HttpServer server = serve();
        try {
            ShellAppClientActivity activity = launch().get();
            signIn(System.getProperty("user", "player"));
            System.out.println("Loaded URL: " + shadowOf(webView(activity)).getLastLoadedUrl());
            System.out.println("Header: " + describe(bar(activity, HEADER)));
            System.out.println("Footer: " + describe(bar(activity, FOOTER)));
            if (latestTitle() != null) {
                System.out.println("Dialog: " + latestTitle());
            }
        } finally {
            server.stop(0);
        }
    }

    static HttpServer serve() throws IOException {
        // Serves at the URL the app reads from its own resources, so the app fetches its list from
        // here.
        return DomainListServer.start(RuntimeEnvironment.getApplication().getString(R.string.config_domain_list_url));
    }

    /** Starts the activity as in a new process; the domain list is being fetched ("Now Loading"). */
    static ActivityController<ShellAppClientActivity> create() {
        // Static state survives between tests in one JVM. Clearing the policy and the sound
        // singleton makes each start behave like a new process.
        ReflectionHelpers.setStaticField(WebViewBridgePolicy.class, "webViewBridgePolicy", null);
        SACSound.release();
        return Robolectric.buildActivity(ShellAppClientActivity.class).setup();
    }

    /** Waits for the domain list to arrive or fail: the "Now Loading" dialog goes. */
    static void awaitDomainList(final Dialog loading) {
        waitFor(() -> !loading.isShowing());
    }

    /** Starts the activity, lets the splash time pass and waits for the domain list. */
    static ActivityController<ShellAppClientActivity> launch() {
        ActivityController<ShellAppClientActivity> controller = create();
        // Taken right after create, while "Now Loading" is still the latest dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        // Advances the main looper's clock 2 s, past the splash.
        idle(2000);
        awaitDomainList(loading);
        return controller;
    }

    static void signIn(String userId) {
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(userId);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    static String latestTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no alert dialog is showing, so a dismissed dialog does not give its old title.
        return dialog instanceof AlertDialog && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : null;
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper.
        idle(0);
    }

    /** The page asks the app: a shellapp:///shellapp/ URL reaches the web view's client. */
    static boolean bridge(ShellAppClientActivity activity, String command) {
        MobageWebView webView = webView(activity);
        // Returns the client's answer: true when the URL was taken over.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "shellapp:///shellapp/" + command);
    }

    /** A page finishes loading; returns the bridge script the web view then runs. */
    static String script(ShellAppClientActivity activity) {
        MobageWebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8765/game/");
        return shadowOf(webView).getLastLoadedUrl();
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 10 ms real time, about 5 s, for the fetch thread. Returns quietly on
        // timeout, so callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
    }

    /** The app's own content: header, web view frame and footer, one above the other. */
    static ViewGroup column(ShellAppClientActivity activity) {
        // The content frame's first child is the controller's FrameLayout, whose child 0 is the
        // column and child 1 the community button.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static ViewGroup bar(ShellAppClientActivity activity, int which) {
        return (ViewGroup) column(activity).getChildAt(which);
    }

    static MobageWebView webView(ShellAppClientActivity activity) {
        return (MobageWebView) ((ViewGroup) column(activity).getChildAt(1)).getChildAt(0);
    }

    static String describe(ViewGroup bar) {
        // A hidden bar is marked "(hidden)"; each button follows as "Label[tag]".
        StringBuilder text = new StringBuilder(bar.getVisibility() == View.VISIBLE ? "" : "(hidden)");
        for (int i = 0; i < bar.getChildCount(); i++) {
            Button button = (Button) bar.getChildAt(i);
            text.append(" ").append(button.getText()).append("[").append(button.getTag()).append("]");
        }
        return text.toString().trim();
    }
}
