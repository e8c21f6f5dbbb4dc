/*
 * Builds the activity's view tree once in its constructor; after that only visibility and bar
 * contents change. A root FrameLayout holds a vertical column at index 0 and the community button
 * at index 1. The column holds header, web view frame and footer at indices 0, 1 and 2, and the
 * tests rely on those indices. Bars are filled from the named button rows in SACLayout, and
 * updateBars derives each bar's visibility from its shown flag and the full-screen flag. Clicks
 * from all buttons go to one listener, which tells them apart by tag.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * Builds the content view: header, web view and footer one above the other, and the community
 * button over them. Bar buttons and the community button carry their action as their tag.
 */
public class LayoutController {

    private static final String DEFAULT_LAYOUT = "default";
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final Activity mActivity;
    private final SACLayout mLayout;
    private final FrameLayout mContentView;
    private final LinearLayout mHeader;
    private final LinearLayout mFooter;
    private final FrameLayout mWebViewFrame;
    private final Button mCommunityButton;
    /**
     * Null until initWebView runs.
     */
    private MobageWebView mWebView;
    /**
     * Given to each button when it is made, so bars filled before setLayoutButtonOnClickListener
     * keep no listener.
     */
    private View.OnClickListener mListener;
    private boolean mHeaderShown = false;
    private boolean mFooterShown = false;
    private boolean mFullScreen = false;

    public LayoutController(Activity activity) {
        mActivity = activity;
        try {
            mLayout = SACLayout.load(activity);
        } catch (Exception e) {
            // Missing or malformed layout data stop construction here, wrapping the IOException or
            // JSONException.
            throw new IllegalStateException("cannot read the layout data", e);
        }
        mHeader = new LinearLayout(activity);
        mFooter = new LinearLayout(activity);
        mWebViewFrame = new FrameLayout(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(mHeader, MATCH, WRAP);
        // Height 0 with weight 1 gives the web view frame all the height the header and footer
        // leave.
        column.addView(mWebViewFrame, new LinearLayout.LayoutParams(MATCH, 0, 1));
        column.addView(mFooter, MATCH, WRAP);

        mContentView = new FrameLayout(activity);
        mContentView.addView(column, MATCH, MATCH);
        // Made before any listener is set, which is why setLayoutButtonOnClickListener sets its
        // listener again.
        mCommunityButton = newButton("Community", "launchPortal");
        mCommunityButton.setVisibility(View.GONE);
        mContentView.addView(mCommunityButton,
                new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        // Both flags start false, so both bars start hidden.
        updateBars();
    }

    public View getContentView() {
        return mContentView;
    }

    public void initWebView() {
        mWebView = new MobageWebView(mActivity);
        mWebViewFrame.addView(mWebView, MATCH, MATCH);
    }

    public MobageWebView getWebView() {
        return mWebView;
    }

    public SACLayout getSACLayout() {
        return mLayout;
    }

    public SACSound getSACSound() {
        return SACSound.getInstance(mActivity);
    }

    public void setLayoutButtonOnClickListener(View.OnClickListener listener) {
        mListener = listener;
        // Only the community button needs this; bar buttons take mListener as fillBar makes them.
        mCommunityButton.setOnClickListener(listener);
    }

    public void showDefaultHeader() {
        showHeader(DEFAULT_LAYOUT);
    }

    public void showDefaultFooter() {
        showFooter(DEFAULT_LAYOUT);
    }

    /**
     * Throws IllegalArgumentException for a name the layout data do not hold.
     */
    public void showHeader(String name) {
        fillBar(mHeader, mLayout.headers, name);
        mHeaderShown = true;
        updateBars();
    }

    public void showFooter(String name) {
        fillBar(mFooter, mLayout.footers, name);
        mFooterShown = true;
        updateBars();
    }

    public void hideHeader() {
        mHeaderShown = false;
        updateBars();
    }

    public void hideFooter() {
        mFooterShown = false;
        updateBars();
    }

    /**
     * Full screen hides header and footer; leaving it shows again those that were showing.
     */
    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        updateBars();
    }

    public void initializeCommunityButton() {
        showCommunityButton();
    }

    public void showCommunityButton() {
        mCommunityButton.setVisibility(View.VISIBLE);
    }

    public void hideCommunityButton() {
        mCommunityButton.setVisibility(View.GONE);
    }

    private void fillBar(LinearLayout bar, Map<String, List<SACLayout.Button>> bars, String name) {
        List<SACLayout.Button> buttons = bars.get(name);
        // Checked before removeAllViews, so a bad name leaves the bar's old buttons, and the
        // caller's shown flag, untouched.
        if (buttons == null) {
            throw new IllegalArgumentException("no layout named " + name);
        }
        bar.removeAllViews();
        for (SACLayout.Button button : buttons) {
            // Width 0 with weight 1 splits the bar evenly: four buttons each get a quarter of its
            // width.
            bar.addView(newButton(button.label, button.tag), new LinearLayout.LayoutParams(0, WRAP, 1));
        }
    }

    private Button newButton(String label, String tag) {
        Button button = new Button(mActivity);
        button.setText(label);
        button.setTag(tag);
        button.setOnClickListener(mListener);
        return button;
    }

    private void updateBars() {
        // Shown only when asked for and not in full screen; showHeader, hideHeader and
        // setFullScreen all end here.
        mHeader.setVisibility(mHeaderShown && !mFullScreen ? View.VISIBLE : View.GONE);
        mFooter.setVisibility(mFooterShown && !mFullScreen ? View.VISIBLE : View.GONE);
    }
}
