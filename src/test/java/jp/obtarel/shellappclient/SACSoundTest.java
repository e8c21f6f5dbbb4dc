/*
 * Robolectric tests of the sound commands a page sends through bridge: MUSIC_ commands drive one
 * MediaPlayer and SOUNDEFFECT_PLAY drives a SoundPool. ShadowMediaPlayer is configured before
 * launch so that every source reports a 1000 ms length and every created player is recorded. The
 * tests step time with idle so that a fade can be checked halfway. The last test pins down that
 * music paused by the activity returns only when the activity is both resumed and focused, and
 * never while the page itself has paused it.
 */
package jp.obtarel.shellappclient;

import static jp.obtarel.shellappclient.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SACSoundTest {

    /**
     * Filled by the create listener with one entry per MediaPlayer made, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private HttpServer server;
    private ActivityController<ShellAppClientActivity> controller;
    private ShellAppClientActivity activity;

    @Before
    public void startAndSignIn() throws Exception {
        server = serve();
        // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
        // prepare completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Set before launch, so players made during launch or sign-in are recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = launch();
        activity = controller.get();
        signIn("alice");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private MediaPlayer playBgm() {
        // duration=0 asks for no fade-in, and loop=1 is checked below as isLooping.
        bridge(activity, "MUSIC_PLAY?musicId=bgm.mp3&duration=0&loop=1");
        idle(0);
        // Exactly one player must exist, so a second player made for the same request fails here.
        assertEquals(1, players.size());
        return players.get(0);
    }

    @Test
    public void musicPlaysLoopingUntilItFadesOut() {
        MediaPlayer player = playBgm();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // A one-second fade-out: after 500 ms the left volume is expected at 0.5, half of full,
        // and the player still runs, and after the second 500 ms it is released, which is
        // ShadowMediaPlayer's END state.
        bridge(activity, "MUSIC_STOP?duration=1");
        idle(500);
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.01f);
        assertTrue(player.isPlaying());
        idle(500);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void soundEffectPlaysOnceLoadedAndAnUnknownOneIsIgnored() {
        // An unknown id must be ignored without throwing, and it must not disturb the known one
        // sent next.
        bridge(activity, "SOUNDEFFECT_PLAY?soundId=nosuch.mp3");
        bridge(activity, "SOUNDEFFECT_PLAY?soundId=click.mp3");
        // Read by reflection under its field name, so renaming mSoundPool breaks this test.
        SoundPool pool = ReflectionHelpers.getField(SACSound.getInstance(activity), "mSoundPool");
        // Play waits for the load: nothing plays until the load-complete callback fires, and then
        // click plays.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));
        shadowOf(pool).notifyResourceLoaded(R.raw.click, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void musicPausedByTheActivityResumesWithFocusAndResume() {
        MediaPlayer player = playBgm();
        controller.pause();
        assertFalse(player.isPlaying());
        // Focus alone is not enough while paused.
        controller.windowFocusChanged(true);
        assertFalse("not while paused", player.isPlaying());
        // Resume alone is not enough without focus, so focus is dropped first and then resume is
        // called.
        controller.windowFocusChanged(false).resume();
        assertFalse("not without focus", player.isPlaying());
        controller.windowFocusChanged(true);
        assertTrue(player.isPlaying());

        // A pause asked for by the page outlives a full pause, resume and focus cycle, and only
        // MUSIC_RESUME ends it.
        bridge(activity, "MUSIC_PAUSE?duration=0");
        controller.pause().resume().windowFocusChanged(true);
        assertFalse("the page's pause stays", player.isPlaying());
        bridge(activity, "MUSIC_RESUME?duration=0");
        assertTrue(player.isPlaying());

        // Finishing the application releases the player.
        activity.applicationFinish();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
