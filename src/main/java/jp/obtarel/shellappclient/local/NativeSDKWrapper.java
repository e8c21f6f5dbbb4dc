/*
 * Funnels the activity's calls into the static Mobage SDK through one instance that holds the
 * activity. Each lifecycle method forwards to the Mobage method of the same name, so each is to be
 * called from the matching activity callback. initialize must run before getInstance returns
 * anything but null. Only getMarketCode and notifyAppLaunchForAdnetCPI use the stored activity.
 */
package jp.obtarel.shellappclient.local;

import android.app.Activity;

import com.mobage.android.Mobage;
import com.mobage.android.ad.AdNetwork;
import com.mobage.android.social.common.Service;

import java.util.Locale;

import jp.obtarel.shellappclient.Log;
import jp.obtarel.shellappclient.R;

/**
 * The app's way to the platform SDK: lifecycle, listener, documents and the market code.
 */
public class NativeSDKWrapper {

    private static final String TAG = NativeSDKWrapper.class.getSimpleName();

    private static NativeSDKWrapper sInstance;
    private final Activity mActivity;

    private NativeSDKWrapper(Activity activity) {
        mActivity = activity;
    }

    public static void initialize(Activity activity) {
        sInstance = new NativeSDKWrapper(activity);
    }

    public static NativeSDKWrapper getInstance() {
        return sInstance;
    }

    public void onCreate() {
        Mobage.onCreate();
    }

    public void onStart() {
        Mobage.onStart();
    }

    public void onPause() {
        Mobage.onPause();
    }

    public void onResume() {
        Mobage.onResume();
    }

    public void onStop() {
        Mobage.onStop();
    }

    public void onRestart() {
        Mobage.onRestart();
    }

    public void onDestroy() {
        Mobage.onDestroy();
    }

    public void setPlatformListener(Mobage.PlatformListener listener) {
        Mobage.setPlatformListener(listener);
    }

    public String getMarketCode() {
        return mActivity.getString(R.string.config_market_code);
    }

    /**
     * Opens the page's document: "contact", "legal" or "agreement".
     */
    public void openDocument(String pageType) {
        Service.DocumentType type;
        try {
            // Locale.US keeps the case mapping independent of the device language, so "legal"
            // always becomes LEGAL.
            type = Service.DocumentType.valueOf(pageType.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // A name with no matching DocumentType is logged and opens nothing.
            Log.e(TAG, "unknown document: " + pageType);
            return;
        }
        // Dismissal is only logged; nothing waits on it.
        Service.openDocument(type, new Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
                Log.i(TAG, "openDocument onDismiss");
            }
        });
    }

    public void notifyAppLaunchForAdnetCPI() {
        AdNetwork.notifyAppLaunch(mActivity);
    }
}
