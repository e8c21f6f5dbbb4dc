/*
 * Stand-in for the platform SDK's Mobage class, which no registry serves. It is not the SDK: it
 * only lets the app run. A user signs in through a plain dialog with a user-id field, and the
 * signed-in user is kept in the app's preferences. The consumer key and secret are not used.
 */
package com.mobage.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

public class Mobage {

    public enum Region {JP, US}

    public enum ServerMode {SANDBOX, PRODUCTION}

    public interface PlatformListener {
        void onLoginRequired();
        void onLoginComplete(String userId);
        void onLoginCancel();
        void onLoginError(Error error);
        void onSplashComplete();
    }

    public interface OnLogoutComplete {
        void onSuccess();
        void onCancel();
    }

    private static final String USER_ID = "userId";

    private static Activity sActivity;
    private static PlatformListener sListener;

    public static void initialize(Region region, ServerMode serverMode, String consumerKey,
            String consumerSecret, String appId, Activity activity, boolean unused) {
        sActivity = activity;
    }

    /** The activity given to initialize, on which the stand-in's screens are shown. */
    public static Activity getActivity() {
        return sActivity;
    }

    public static void registerTick() {}
    public static void onCreate() {}
    public static void onStart() {}
    public static void onPause() {}
    public static void onResume() {}
    public static void onStop() {}
    public static void onRestart() {}
    public static void onDestroy() {}

    public static void setPlatformListener(PlatformListener listener) {
        sListener = listener;
    }

    public static void checkLoginStatus() {
        String userId = preferences().getString(USER_ID, null);
        if (userId == null) {
            sListener.onLoginRequired();
        } else {
            sListener.onLoginComplete(userId);
        }
    }

    public static void showLoginDialog() {
        final EditText userIdField = new EditText(sActivity);
        userIdField.setHint("User id");
        new AlertDialog.Builder(sActivity)
                .setTitle("Login")
                .setView(userIdField)
                .setCancelable(false)
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String userId = userIdField.getText().toString().trim();
                        if (userId.isEmpty()) {
                            sListener.onLoginError(new Error("no user id"));
                        } else {
                            preferences().edit().putString(USER_ID, userId).apply();
                            sListener.onLoginComplete(userId);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sListener.onLoginCancel();
                    }
                })
                .show();
    }

    public static void showLogoutDialog(OnLogoutComplete callback) {
        preferences().edit().remove(USER_ID).apply();
        callback.onSuccess();
        sListener.onLoginRequired();
    }

    private static SharedPreferences preferences() {
        return sActivity.getSharedPreferences("mobage_stand_in", Activity.MODE_PRIVATE);
    }
}
