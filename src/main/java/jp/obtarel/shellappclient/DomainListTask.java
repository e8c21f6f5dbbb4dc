/*
 * Runs one HTTP GET of the domain list URL from Config on a background thread and turns the body,
 * a JSON array of strings, into a list of hosts. doInBackground returns either that list or the
 * exception it hit. onPostExecute, on the main thread, closes the dialog opened in onPreExecute
 * and routes the result to doResponse or onFailed. Subclasses supply the dialog and both outcomes.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.obtarel.shellappclient.local.Config;

/**
 * Fetches the domain list, a JSON array of host names, from the URL in Config off the main
 * thread, and hands the hosts or the error back on the main thread.
 */
public abstract class DomainListTask extends AsyncTask<Void, Void, Object> {

    private static final int TIMEOUT_MS = 10000;

    public DomainListTask(Context context) {
    }

    protected abstract void showDialog();

    protected abstract void dismissDialog();

    protected abstract void onFailed(Throwable e);

    protected abstract void doResponse(ArrayList<String> domainList);

    @Override
    protected void onPreExecute() {
        showDialog();
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Any failure, from opening the URL to parsing the JSON, is returned rather than thrown,
        // so the main thread still hears of it.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Config.getInstance().getDomainListURL()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // A status other than 200, such as 404, is failed like a network error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("domain list: HTTP " + connection.getResponseCode());
                }
                JSONArray hosts = new JSONArray(Utils.readStream(connection.getInputStream()));
                ArrayList<String> domainList = new ArrayList<String>();
                for (int i = 0; i < hosts.length(); i++) {
                    domainList.add(hosts.getString(i));
                }
                return domainList;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        dismissDialog();
        if (result instanceof Throwable) {
            onFailed((Throwable) result);
        } else {
            doResponse((ArrayList<String>) result);
        }
    }
}
