/*
 * Reads the title's settings from string resources each time a getter is called, through one
 * application-context instance. initialize must run first, since getInstance returns null before
 * it.
 */
package jp.obtarel.shellappclient.local;

import android.content.Context;

import com.mobage.android.Mobage;

import jp.obtarel.shellappclient.R;

/**
 * The title's settings, from res/values/config.xml.
 */
public class Config {

    private static Config sInstance;
    private final Context mContext;

    private Config(Context context) {
        mContext = context;
    }

    public static void initialize(Context context) {
        sInstance = new Config(context.getApplicationContext());
    }

    public static Config getInstance() {
        return sInstance;
    }

    public Mobage.Region getRegion() {
        // valueOf needs the resource to spell an enum constant exactly, case included, or it
        // throws IllegalArgumentException; getServerMode works the same way.
        return Mobage.Region.valueOf(mContext.getString(R.string.config_region));
    }

    public Mobage.ServerMode getServerMode() {
        return Mobage.ServerMode.valueOf(mContext.getString(R.string.config_server_mode));
    }

    public String getAppId() {
        return mContext.getString(R.string.config_app_id);
    }

    public String getEndpointURL() {
        return mContext.getString(R.string.config_endpoint_url);
    }

    public String getDomainContainer() {
        return mContext.getString(R.string.config_domain_container);
    }

    /**
     * DomainListTask fetches the host list from this URL.
     */
    public String getDomainListURL() {
        return mContext.getString(R.string.config_domain_list_url);
    }
}
