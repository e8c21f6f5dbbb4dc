/* Stand-in for the platform SDK's push payload (see RemoteNotification.java). */
package com.mobage.android.social.common;

import java.util.HashMap;
import java.util.Map;

public class RemoteNotificationPayload {

    String message;
    String collapseKey;
    String style;
    String iconUrl;
    final Map<String, String> extras = new HashMap<String, String>();

    public String getMessage() {
        return message;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getStyle() {
        return style;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
