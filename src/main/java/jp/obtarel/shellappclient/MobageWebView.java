/*
 * Wraps a WebView with JavaScript on and a client that decides where each navigation goes. The
 * policy set by setWebViewBridgePolicy is asked first, then the host list from setDomainList.
 * Anything left is sent to the system as an ACTION_VIEW intent. A single progress dialog is shown
 * while a page loads and dismissed when it finishes, after which the policy's preset script is
 * loaded into the page.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The game's web view. Bridge URLs go to the policy, pages on the domain list's hosts load
 * inside, and every other URL opens outside. After each page the bridge script is run.
 */
public class MobageWebView extends WebView {

    /**
     * Empty until setDomainList runs, so until then every URL the policy does not take opens
     * outside.
     */
    private ArrayList<String> mDomainList = new ArrayList<String>();
    private WebViewBridgePolicy mPolicy = null;
    private ProgressDialog mLoadingDialog = null;

    public MobageWebView(final Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself.
                if (mPolicy != null && mPolicy.handleUrl(context, view, url)) {
                    return true;
                }
                Uri uri = Uri.parse(url);
                if (isListed(uri)) {
                    return false;
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // No dialog is shown for an activity that is finishing; a context that is not an
                // Activity always gets one.
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    // Made once and reused for every page.
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new ProgressDialog(context);
                        mLoadingDialog.setMessage("Loading");
                    }
                    mLoadingDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissLoadingDialog();
                if (mPolicy != null) {
                    view.loadUrl(mPolicy.getPresetJS());
                }
            }
        });
    }

    public void setDomainList(ArrayList<String> domainList) {
        mDomainList = domainList;
    }

    public void setWebViewBridgePolicy(WebViewBridgePolicy policy) {
        mPolicy = policy;
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * An http(s) URL whose host is a listed host or lies under one.
     */
    private boolean isListed(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (uri.getHost() == null || !(scheme.equals("http") || scheme.equals("https"))) {
            return false;
        }
        String host = uri.getHost().toLowerCase(Locale.US);
        for (String domain : mDomainList) {
            // The dot keeps the match on label boundaries: with localhost listed, game.localhost
            // matches and notlocalhost does not. The lowercased host is compared with listed
            // entries as they are given.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
