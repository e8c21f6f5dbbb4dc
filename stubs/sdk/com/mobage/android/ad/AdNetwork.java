/* Stand-in for the ad networks' app-launch notice (CPI). No ad service is reached: it only logs. */
package com.mobage.android.ad;

import android.content.Context;
import android.util.Log;

public class AdNetwork {

    public static void notifyAppLaunch(Context context) {
        Log.i("AdNetwork", "app launch: " + context.getPackageName());
    }
}
