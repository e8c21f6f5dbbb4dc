/*
 * Keeps one process-wide player through getInstance, built on the application context, until
 * release drops it. Sound effects are loaded into a four-stream SoundPool on first use and cached
 * by name. Music runs on one MediaPlayer at a time, and runnables on a main-thread Handler step
 * its volume to fade it in and out. mVolume follows the last step applied, so a fade-out starts
 * from wherever a fade-in had reached. onPause and onResume track whether the activity, not the
 * game, paused the music.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sound effects (SoundPool) and one music track at a time (MediaPlayer), from res/raw by name.
 */
public class SACSound {

    private static final String TAG = SACSound.class.getSimpleName();
    private static final int FADE_STEPS = 10;

    private static SACSound sInstance = null;

    private final Context mContext;
    private final Handler mFadeHandler = new Handler(Looper.getMainLooper());
    private final SoundPool mSoundPool;
    /**
     * Name to SoundPool id; names with no raw resource are never added, so each call for them
     * looks up and logs again.
     */
    private final Map<String, Integer> mSoundIds = new HashMap<String, Integer>();
    private MediaPlayer mPlayer = null;
    private float mVolume = 1f;
    private boolean mPausedByActivity = false;

    private SACSound(Context context) {
        mContext = context;
        mSoundPool = new SoundPool.Builder().setMaxStreams(4).build();
        // A sound effect plays once it has loaded the first time.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
                if (status == 0) {
                    // Status 0 means the load worked; playSE itself does not play on the call that
                    // loads.
                    soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
                }
            }
        });
    }

    public static synchronized SACSound getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SACSound(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * stopMusic(0) also cancels pending fade steps before the pool is freed; the next getInstance
     * builds a fresh player.
     */
    public static synchronized void release() {
        if (sInstance != null) {
            sInstance.stopMusic(0);
            sInstance.mSoundPool.release();
            sInstance = null;
        }
    }

    public void playSE(String name) {
        Integer soundId = mSoundIds.get(name);
        if (soundId != null) {
            mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
            return;
        }
        int resId = findRawResource(name);
        if (resId != 0) {
            mSoundIds.put(name, mSoundPool.load(mContext, resId, 1));
        }
    }

    /**
     * Replaces the current track; loop not 0 repeats it. It fades in over duration seconds.
     */
    public void playMusic(String name, float duration, int loop) {
        int resId = findRawResource(name);
        if (resId == 0) {
            return;
        }
        // Stops and frees any current track first, without a fade.
        stopMusic(0);
        mPlayer = MediaPlayer.create(mContext, resId);
        if (mPlayer == null) {
            Log.e(TAG, "cannot play music: " + name);
            return;
        }
        mPlayer.setLooping(loop != 0);
        // The steps are posted to the Handler and run later on the main thread; a duration of 0
        // posts all eleven at once, ending at full volume.
        fade(0f, 1f, duration, null);
        mPlayer.start();
    }

    /**
     * Fades out over duration seconds, then stops and frees the player; 0 stops at once.
     */
    public void stopMusic(float duration) {
        if (mPlayer == null) {
            return;
        }
        if (duration > 0) {
            // The stop runs as the fade's end action, posted after the last step that sets volume
            // 0.
            fade(mVolume, 0f, duration, new Runnable() {
                @Override
                public void run() {
                    stopMusic(0);
                }
            });
            return;
        }
        // Drops any fade still pending, so no later step touches a freed player.
        mFadeHandler.removeCallbacksAndMessages(null);
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        // A stopped track must not be restarted by onResume.
        mPausedByActivity = false;
    }

    public void pauseMusic() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void resumeMusic() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    /**
     * Pauses music that is playing; onResume() resumes only music paused here.
     */
    public void onPause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPausedByActivity = true;
        }
    }

    public void onResume() {
        if (mPausedByActivity) {
            mPausedByActivity = false;
            mPlayer.start();
        }
    }

    private int findRawResource(String name) {
        int resId = mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
        if (resId == 0) {
            Log.e(TAG, "no sound named " + name);
        }
        return resId;
    }

    private void fade(float from, float to, float seconds, Runnable end) {
        // A new fade cancels the previous one, its end action included.
        mFadeHandler.removeCallbacksAndMessages(null);
        // Example: 2 seconds gives 200 ms per step, and steps 0 to 10 at 0, 200, ... 2000 ms set
        // 0.0, 0.1, ... 1.0 for a fade-in.
        long stepMs = (long) (seconds * 1000 / FADE_STEPS);
        for (int i = 0; i <= FADE_STEPS; i++) {
            final float volume = from + (to - from) * i / FADE_STEPS;
            mFadeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVolume = volume;
                    if (mPlayer != null) {
                        mPlayer.setVolume(volume, volume);
                    }
                }
            }, stepMs * i);
        }
        if (end != null) {
            mFadeHandler.postDelayed(end, stepMs * FADE_STEPS);
        }
    }
}
