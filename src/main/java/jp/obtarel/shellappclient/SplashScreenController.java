/*
 * Puts a full-screen splash view over the activity's content and, after a fixed 2000 ms delay,
 * calls back ShellAppClientActivity.onSplashComplete. The activity later calls hideSplashScreen,
 * which only makes the view invisible. For the JP region the image is chosen by screen size:
 * drawables named by resolution are tried from smallest to largest, and the first whose width
 * reaches the display width is used; if none reaches it, the largest one found is used.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobage.android.Mobage;

import jp.obtarel.shellappclient.local.Config;

public class SplashScreenController {

    private static final String TAG = SplashScreenController.class.getSimpleName();

    /**
     * Null until showSplashScreen runs; hideSplashScreen tolerates that.
     */
    private View mSplashView = null;

    // handler that will be used to stop splash screen
    private Handler mSplashHandler;

    public SplashScreenController() {
        
    }
    
    /**
     * shows splash screen
     */
    public void showSplashScreen(final ShellAppClientActivity activity) {
        // inflates splash layout
        Log.v(TAG, "showing splash screen");
        int layoutXmlId = activity.getResources().getIdentifier("mobage_splash", "layout", activity.getPackageName());
        mSplashView = activity.getLayoutInflater().inflate(layoutXmlId, null);
        if (Config.getInstance().getRegion().equals(Mobage.Region.JP)) {
            loadSplashImageByResolution(activity);
        }
        // addContentView layers the splash over the content that is already set, rather than
        // replacing it.
        activity.addContentView(mSplashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // adds splash handler delay
        mSplashHandler = new Handler();
        mSplashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.onSplashComplete();
            }
        }, 2000);
    }

    /**
     * hides splash screen
     */
    public void hideSplashScreen() {
        Log.v(TAG, "hides splash screen");
        if (mSplashView != null) {
            mSplashView.setVisibility(View.INVISIBLE);
        }
    }

    private void loadSplashImageByResolution(Activity activity) {
        Log.v(TAG, "loading splash image");
        int id = activity.getResources().getIdentifier("image_view", "id", activity.getPackageName());
        ImageView imageView = (ImageView) mSplashView.findViewById(id);
        if (imageView != null) {
            int resId = findSplashImageByResolution(activity);
            // A result of 0 means no matching drawable was found, and the image from the layout is
            // kept.
            if (resId != 0) {
                imageView.setImageResource(resId);
            }
        }
    }

    private int findSplashImageByResolution(Activity activity) {
        int resId = 0;
        String resName = null;
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        // Orientation picks the list and the file name; landscape names carry "landscape_", for
        // example mobage_splash_landscape_1280x720.
        boolean isLandscape = displayWidth > displayHeight;
        Log.v(TAG, "display width = " + displayWidth + ", height = " + displayHeight + ", isLandscape = " + isLandscape);

        // find file
        String[] resolutions = null;
        if (isLandscape) {
            resolutions = new String[] {
                "800x480",
                "960x540",
                "1280x720",
                "1920x1080"
            };
        } else {
            resolutions = new String[] {
                "480x800",
                "540x960",
                "720x1280",
                "1080x1920"
            };
        }

        // Example: on a 720x1280 portrait display with only the 480x800 and 1080x1920 drawables
        // present, 480 is kept but is too small, 540 and 720 are skipped, and 1080 reaches 720, so
        // the loop stops there. On a 1440-wide display the loop ends with the last one found.
        for (int i = 0; i < resolutions.length; i++) {
            String resolution = resolutions[i];
            String imageName = "mobage_splash_" + (isLandscape ? "landscape_" : "") + resolution;
            int newResId = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
            if (newResId == 0) {
                continue;
            }
            Log.v(TAG, "found splash image: name = " + imageName);
            resId = newResId;
            resName = imageName;
            // The width is the number before the 'x', and it is compared with the display width in
            // the same orientation.
            int width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
            if (width >= displayWidth) {
                break;
            }
        }

        if (resId != 0) {
            Log.v(TAG, "using splash image:" + resName);
        }

        return resId;
    }
}
