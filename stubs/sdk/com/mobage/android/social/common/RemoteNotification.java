/*
 * Stand-in for the platform SDK's push notifications, which no registry serves. No push service
 * is reached: receive() is where a push arrives, and it goes to the listener while push is enabled.
 */
package com.mobage.android.social.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mobage.android.Error;

public class RemoteNotification {

    public interface RemoteNotificationListener {
        void handleReceive(Context context, Intent intent);
    }

    public interface OnSetRemoteNotificationsEnabledComplete {
        void onSuccess();
        void onError(Error error);
    }

    private static final String CHANNEL_ID = "push";

    private static RemoteNotificationListener sListener;
    private static boolean sEnabled;

    public static void setListener(RemoteNotificationListener listener) {
        sListener = listener;
    }

    public static void setRemoteNotificationsEnabled(boolean enabled,
            OnSetRemoteNotificationsEnabledComplete callback) {
        sEnabled = enabled;
        callback.onSuccess();
    }

    /** A push received by the device: its data are the intent's extras. */
    public static void receive(Context context, Intent intent) {
        if (sEnabled && sListener != null) {
            sListener.handleReceive(context, intent);
        }
    }

    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = extras.getString(key);
                if (value == null) {
                    continue;
                }
                if (key.equals("message")) {
                    payload.message = value;
                } else if (key.equals("collapseKey")) {
                    payload.collapseKey = value;
                } else if (key.equals("style")) {
                    payload.style = value;
                } else if (key.equals("iconUrl")) {
                    payload.iconUrl = value;
                } else {
                    payload.extras.put(key, value);
                }
            }
        }
        return payload;
    }

    /** Posts the push's message in the status bar; a tap opens the launcher activity with the push's extras. */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open.putExtras(intent);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        manager.notify(CHANNEL_ID, 0, notification);
    }
}
