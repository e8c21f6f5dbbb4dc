/*
 * Robolectric tests of how a push delivered through RemoteNotification.receive reaches the app.
 * While the activity is in the foreground, the push's payload is expected in the script the
 * activity hands to its page, and no status-bar notification is posted. Once the activity is
 * paused, the push becomes a notification whose tap reopens ShellAppClientActivity with the push's
 * extras. Every test starts from a running server and a launched activity signed in as alice, and
 * the server is stopped afterwards.
 */
package jp.obtarel.shellappclient;

import static jp.obtarel.shellappclient.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.mobage.android.social.common.RemoteNotification;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {

    /**
     * Robolectric's application for the test, used both to deliver pushes and to read back the
     * notifications they post.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<ShellAppClientActivity> controller;

    @Before
    public void startAndSignIn() throws Exception {
        server = serve();
        controller = launch();
        // receive drops a push unless a listener is set and push is enabled, and the tests rely on
        // the signed-in activity having done both.
        signIn("alice");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Of these extras, message and collapseKey become payload fields in extractPayloadFromIntent,
     * while event is not a known key and lands in the payload's extras map.
     */
    private static Intent push(String message) {
        return new Intent().putExtra("message", message).putExtra("collapseKey", "news").putExtra("event", "raid");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushReachesTheBridgeAndTheStatusBarOnlyWhilePaused() {
        RemoteNotification.receive(app, push("hello"));
        String js = script(controller.get());
        // js doubles as the failure message, so a mismatch prints the whole script; "event" must
        // appear under "extras", not beside message.
        assertTrue(js, js.contains("{\"message\":\"hello\",\"collapseKey\":\"news\"") && js.contains("\"extras\":{\"event\":\"raid\"}"));
        assertTrue(notifications().isEmpty());

        controller.pause();
        RemoteNotification.receive(app, push("again"));
        // Index 0 is safe because the list was checked empty before the pause.
        Notification notification = notifications().get(0);
        assertEquals("again", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ShellAppClientActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the push's extras because displayStatusBarNotification copies
        // them onto the launch intent.
        assertEquals("raid", tap.getStringExtra("event"));
    }

    @Test
    public void newIntentWithExtrasHandsItsPayloadOnAndOneWithoutKeepsIt() {
        controller.newIntent(push("tapped"));
        assertTrue(script(controller.get()).contains("\"message\":\"tapped\""));
        // An intent without extras must not clear the earlier payload, so the script still holds
        // "tapped".
        controller.newIntent(new Intent());
        assertTrue(script(controller.get()).contains("\"message\":\"tapped\""));
    }
}
