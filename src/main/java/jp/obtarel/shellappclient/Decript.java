package jp.obtarel.shellappclient;

import android.content.Context;

/**
 * Holds the platform SDK's consumer key and secret. They are kept as resources and are handed
 * on as they are.
 */
public class Decript {

    private static Decript sInstance;
    private final Context mContext;

    private Decript(Context context) {
        mContext = context;
    }

    public static Decript getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton holds no activity; contexts passed
            // on later calls are ignored.
            sInstance = new Decript(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getConsumerKey() {
        return mContext.getString(R.string.consumer_key);
    }

    public String getConsumerSecret() {
        return mContext.getString(R.string.consumer_secret);
    }
}
