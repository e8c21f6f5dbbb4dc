/*
 * Parses sac_layout.json from assets, in one call to load, into a plain data object. It holds the
 * web view's width, height and back-key flag, and two maps from bar name to its ordered button
 * list. Every key read is required, so a missing or mistyped value throws JSONException out of
 * load and no partial layout is returned.
 */
package jp.obtarel.shellappclient;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The layout data from assets/sac_layout.json: the web view's size and back key, and the named
 * header and footer bars, each a row of buttons.
 */
public class SACLayout {

    private static final String FILE_NAME = "sac_layout.json";

    public static class WebViewLayout {
        public int width;
        public int height;
        public boolean backkeyToExit;
    }

    public static class Button {
        public String label;
        public String tag;
    }

    public final WebViewLayout webview = new WebViewLayout();
    public final Map<String, List<Button>> headers = new HashMap<String, List<Button>>();
    public final Map<String, List<Button>> footers = new HashMap<String, List<Button>>();

    /**
     * The asset is read whole into a string before parsing; a missing asset gives the IOException.
     */
    public static SACLayout load(Context context) throws IOException, JSONException {
        JSONObject json = new JSONObject(Utils.readAsset(context, FILE_NAME));
        SACLayout layout = new SACLayout();
        JSONObject webview = json.getJSONObject("webview");
        layout.webview.width = webview.getInt("width");
        layout.webview.height = webview.getInt("height");
        layout.webview.backkeyToExit = webview.getBoolean("backkeyToExit");
        readBars(json.getJSONObject("header"), layout.headers);
        readBars(json.getJSONObject("footer"), layout.footers);
        return layout;
    }

    private static void readBars(JSONObject json, Map<String, List<Button>> bars) throws JSONException {
        // Each key of the header or footer object names a bar; its value must be an array of
        // objects that each carry label and tag strings.
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray array = json.getJSONArray(name);
            List<Button> buttons = new ArrayList<Button>();
            for (int i = 0; i < array.length(); i++) {
                Button button = new Button();
                button.label = array.getJSONObject(i).getString("label");
                button.tag = array.getJSONObject(i).getString("tag");
                buttons.add(button);
            }
            // An empty array gives a bar with no buttons.
            bars.put(name, buttons);
        }
    }
}
