/*
 * Runs a full-screen WebView client that starts only once three separately arriving conditions
 * hold: the splash delay has elapsed, the domain list has been fetched, and the Mobage platform
 * reports a completed login. onCreate sets up the splash controller, the DomainListTask and the
 * platform listener. Each of their completion callbacks sets its flag and calls checkProgress,
 * which shows the login dialog when login is required and, once all three hold, hides the splash,
 * enables remote notifications and loads the endpoint URL. Lifecycle callbacks are forwarded to
 * NativeSDKWrapper and SACSound, and leaving goes through a confirmation dialog whose OK path
 * calls applicationFinish.
 */
package jp.obtarel.shellappclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.mobage.android.Mobage;
import com.mobage.android.social.common.RemoteNotification;
import com.mobage.android.social.common.RemoteNotificationPayload;
import com.mobage.android.social.common.Service;

import java.net.URLEncoder;
import java.util.ArrayList;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

public class ShellAppClientActivity extends Activity implements Mobage.PlatformListener {

	private static final String TAG = ShellAppClientActivity.class.getSimpleName();

	/**
	 * REQUIRED and COMPLETE are set by the platform listener callbacks; checkProgress() turns
	 * REQUIRED back to IDLE once it shows the login dialog, so the dialog is shown once per request.
	 * checkProgress() only acts on those two states, so IDLE and ERROR change nothing.
	 */
	private enum LOGIN_STAT {IDLE, REQUIRED, COMPLETE, ERROR};

	/**
	 * Dialog id shared by showDialog and onCreateDialog; onCreateDialog builds a dialog only for
	 * this id and returns null for any other.
	 */
	private static final int FINISH_DIALOG = 0xff;
	/**
	 * Written as the cookie "SP_SDK_SHELLAPP_VERSION=1.0" on the container domain in onCreate,
	 * before any page is loaded.
	 */
	private static final String CONTAINER_COOKIE_KEY = "SP_SDK_SHELLAPP_VERSION";
	private static final String CONTAINER_COOKIE_VALUE = "1.0";

	private SplashScreenController mSplashScreenController;
	private MobageWebView mWebView;
	private LayoutController mLayoutController;

	private DomainListTask domainFilterTask;
	private ProgressDialog progressDialog;

	/**
	 * True once the endpoint has been handled for the current login; login cancel, error and
	 * required reset it so the next completed login passes the start step in checkProgress again.
	 */
	private boolean started = false;
	/**
	 * True between onPause and onResume; decides whether incoming notifications also go to the
	 * status bar and whether a focus gain may resume sound.
	 */
	private boolean isStatusPause = false;

	private WebViewBridgePolicy policy = null;

	/**
	 * Together with the two flags below, this is the state checkProgress tests; each is changed
	 * only by its own callback, or by checkProgress itself.
	 */
	private LOGIN_STAT mLoginStat = LOGIN_STAT.IDLE;
	private boolean mSplashCompleted = false;
	private boolean mDomainListCompleted = false;
	private boolean isInitializeCompleted = false;
	/**
	 * User id recorded at the last start; it survives onLoginRequired, so a re-login by the same
	 * user does not reload the page.
	 */
	private String mPreviousUserId = null;
	private String mLoggedinUserId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate called");
		super.onCreate(savedInstanceState);
		// DeviceList, Config and NativeSDKWrapper are initialized here, before any of their
		// getEntry/getInstance calls below.
		DeviceList.initialize(this);
		if (DeviceList.getEntry().hardwareAccelerationEnabled) {
			enableHardwareAcceleration();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Config.initialize(this);
		NativeSDKWrapper.initialize(this);

		// requestWindowFeature throws if it is called after setContentView, so it has to stay
		// above that call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLayoutController = new LayoutController(this);

		View baseLayout = mLayoutController.getContentView();
		setContentView(baseLayout);

		// CookieにContainerの識別用の値を事前にセットする
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setCookie(Config.getInstance().getDomainContainer(), CONTAINER_COOKIE_KEY + "=" + CONTAINER_COOKIE_VALUE);

		// Supplies the consumer key and secret passed to Mobage.initialize.
		Decript decript = Decript.getInstance(getApplicationContext());

		mSplashScreenController = new SplashScreenController();
		// The splash is shown before the platform is initialized; its 2000 ms timer later calls
		// onSplashComplete, one of the three inputs to checkProgress.
		mSplashScreenController.showSplashScreen(this);

		Mobage.initialize(Config.getInstance().getRegion(), Config.getInstance().getServerMode(),
				decript.getConsumerKey(), decript.getConsumerSecret(), Config.getInstance().getAppId(), this, false);

		NativeSDKWrapper.getInstance().onCreate();

		Mobage.registerTick();

		// The listener is registered before checkLoginStatus so the login callbacks that call
		// triggers arrive at this activity's listener methods.
		this.setPlatformListener();

		// ensure if already logged in or not
		Mobage.checkLoginStatus();

		mLayoutController.setLayoutButtonOnClickListener(new ButtonOnClickListener());
		mLayoutController.initWebView();
		this.mWebView = mLayoutController.getWebView();
		initializeHeaderFooter();

		policy = WebViewBridgePolicy.getInstance(getApplicationContext());
		policy.setLayoutController(mLayoutController);

		progressDialog = new ProgressDialog(this);
		// Declared final so the anonymous DomainListTask below can reuse it in onFailed.
		final AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);

		// check domain list
		domainFilterTask = new DomainListTask(this) {
			@Override
			protected void showDialog() {
				// The isFinishing guard keeps the dialog from being shown on an activity that is
				// already closing.
				if(!isFinishing()) {
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("Now Loading");
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			}

			@Override
			protected void dismissDialog() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			protected void onFailed(Throwable e) {
				// A failed domain-list fetch is not retried; the dialog cannot be cancelled, and
				// its only button closes the app.
				dismissDialog();
				if(!isFinishing()) {
					finishDialog.setTitle(getString(getResources().getIdentifier("network_dialog_title", "string", getPackageName())));
					finishDialog.setMessage(getString(getResources().getIdentifier("network_dialog_message", "string", getPackageName())));
					finishDialog.setCancelable(false);
					finishDialog.setPositiveButton(getResources().getIdentifier(
							"network_dialog_ok", "string", getPackageName()),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							applicationFinish();
						}
					});
					finishDialog.show();
				}
			}

			@Override
			protected void doResponse(ArrayList<String> domainList) {
				// The list is handed to the WebView before the flag is set, so checkProgress never
				// loads the endpoint without it.
				mWebView.setDomainList(domainList);
				mDomainListCompleted = true;
				checkProgress();
			}
		};
		domainFilterTask.execute();

		mWebView.setWebViewBridgePolicy(policy);

		// Each received notification payload is stored on the policy; only while paused is it also
		// posted to the status bar.
		RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {

			@Override
			public void handleReceive(Context context, Intent intent) {
				Log.v(TAG, "handleReceive called:" + context + ":" + intent);

				RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
				policy.setRemoteNotificationPayload(payload);
				policy.setLayoutController(mLayoutController);
				mWebView.setWebViewBridgePolicy(policy);

				if (isStatusPause) {
					RemoteNotification.displayStatusBarNotification(context, intent);
				}
			}
		});

		//Notify "App launch" for AdNetworks that provides CPI service.
		NativeSDKWrapper.getInstance().notifyAppLaunchForAdnetCPI();

		isInitializeCompleted = true;
	}

	@Override protected void onNewIntent(Intent intent) {
		Log.v(TAG, "onNewIntent called");
		handleIntent(intent);
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in checkProgress, return this intent;
	 * a payload is read only when the intent has extras.
	 */
	private void handleIntent(Intent intent) {
		Log.v(TAG, "handleIntent called:" + intent);
		if (intent != null) {
			setIntent(intent);

			Bundle extras = intent.getExtras();
			Log.v(TAG, "handleIntent extras:" + extras);
			if (extras != null) {
				RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
				policy.setRemoteNotificationPayload(payload);
				policy.setLayoutController(mLayoutController);
				mWebView.setWebViewBridgePolicy(policy);
			}
		}
	}

	private void initializeCommunityButton() {
		mLayoutController.initializeCommunityButton();
	}

	private void initializeHeaderFooter() {
		mLayoutController.showDefaultHeader();
		mLayoutController.showDefaultFooter();
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart called");
		super.onStart();

		NativeSDKWrapper.getInstance().onStart();
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause called");
		super.onPause();
		// Progress dialogs are dismissed on pause; onResume does not reopen them.
		this.mWebView.dismissLoadingDialog();
		this.domainFilterTask.dismissDialog();

		NativeSDKWrapper.getInstance().onPause();
		SACSound.getInstance(this).onPause();
		isStatusPause = true;
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume called");
		super.onResume();

		NativeSDKWrapper.getInstance().onResume();
		isStatusPause = false;
		// Sound resumes here only if the window already has focus; otherwise onWindowFocusChanged
		// resumes it when focus comes back.
		if (hasWindowFocus()) {
			SACSound.getInstance(this).onResume();
		}
	}

	@Override
	public void onStop() {
		Log.v(TAG, "onStop called");
		super.onStop();

		NativeSDKWrapper.getInstance().onStop();
	}

	@Override
	public void onRestart() {
		Log.v(TAG, "onRestart called");
		super.onRestart();

		NativeSDKWrapper.getInstance().onRestart();

		// The platform listener is registered again on every restart, not only in onCreate.
		this.setPlatformListener();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy called");
		super.onDestroy();

		NativeSDKWrapper.getInstance().onDestroy();
		SACSound.release();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v(TAG, "onWindowFocusChanged called:" + hasFocus);
		// This is the other half of the rule in onResume. Sound resumes only when the activity has
		// focus and is not paused.
		if (hasFocus && !isStatusPause) {
			SACSound.getInstance(this).onResume();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void setPlatformListener() {
		NativeSDKWrapper.getInstance().setPlatformListener(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent events) {
		boolean returnValue = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back steps through WebView history only after onCreate has completed, when the
			// layout does not set backkeyToExit and history exists; in every other case it calls
			// finish, which shows the confirmation dialog. The back key is always reported as
			// handled.
			if (isInitializeCompleted && !this.mLayoutController.getSACLayout().webview.backkeyToExit &&
					this.mWebView != null && this.mWebView.canGoBack()) {
				this.mWebView.goBack();
				returnValue = true;
			} else {
				this.finish();
				returnValue = true;
			}
			break;
		}
		return returnValue;
	}

	@Override
	public void finish() {
		// finish is overridden to ask first; the activity really closes only through
		// applicationFinish, which calls super.finish.
		if (!isFinishing()) {
			showDialog(FINISH_DIALOG);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case FINISH_DIALOG:
			AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);
			finishDialog.setTitle(getString(getResources().getIdentifier("finish_dialog_title", "string", getPackageName())));
			finishDialog.setMessage(getString(getResources().getIdentifier("finish_dialog_message", "string", getPackageName())));
			finishDialog.setPositiveButton(getResources().getIdentifier(
					"finish_dialog_ok", "string", getPackageName()),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					applicationFinish();
				}
			});
			finishDialog.setNegativeButton(getResources().getIdentifier(
					"finish_dialog_cancel", "string", getPackageName()),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel checks the login state again, so a login that is still missing comes
					// back through onLoginRequired.
					Mobage.checkLoginStatus();
				}
			});
			dialog = finishDialog.create();
			break;
		}

		return dialog;
	}

	/**
	 * Stops the music, then calls super.finish directly, bypassing the confirmation in finish.
	 */
	public void applicationFinish() {
		SACSound.getInstance(this).stopMusic(0);
		super.finish();
	}

	@Override
	public void onLoginCancel() {
		Log.v(TAG, "onLoginCancel called");
		// Clearing both ids and started makes the next completed login count as a new user and
		// load the endpoint.
		started = false;
		mLoggedinUserId = null;
		mPreviousUserId = null;
		if (!isFinishing()) {
			showDialog(FINISH_DIALOG);
		}
	}

	@Override
	public void onLoginComplete(String userId) {
		Log.v(TAG, "onLoginComplete called");
		mLoginStat = LOGIN_STAT.COMPLETE;
		mLoggedinUserId = userId;
		checkProgress();
	}

	@Override
	public void onLoginError(com.mobage.android.Error error) {
		Log.e(TAG, "Login error!!" + error);
		started = false;
		mLoggedinUserId = null;
		mPreviousUserId = null;

		// The error dialog cannot be cancelled, and its only button closes the app.
		if (isFinishing()) {
			return;
		}

		String title = getString(getResources().getIdentifier("unable_connect_title", "string", getPackageName()));
		String message = getString(getResources().getIdentifier("unable_connect", "string", getPackageName()));

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(getString(getResources().getIdentifier("network_dialog_ok", "string", getPackageName())), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				applicationFinish();
			}
		})
		.show();
	}

	@Override
	public void onLoginRequired() {
		Log.v(TAG, "onLoginRequired called");
		// mPreviousUserId is left unchanged here, so if the same user completes login again,
		// checkProgress skips the reload.
		mLoginStat = LOGIN_STAT.REQUIRED;
		started = false;
		mLoggedinUserId = null;
		checkProgress();
	}

	@Override
	public void onSplashComplete() {
		Log.v(TAG, "onSplashComplete called");
		mSplashCompleted = true;
		checkProgress();
	}

	/**
	 * Called by every completion callback, in any order; the steps below fire only when their
	 * inputs are ready. For example, COMPLETE arriving before the domain list does nothing until
	 * doResponse calls this method again.
	 */
	private void checkProgress() {

		Log.v(TAG, "Login checkProgress:" + mLoginStat + ":" + mSplashCompleted + ":" + mDomainListCompleted);

		if (mLoginStat == LOGIN_STAT.REQUIRED && mSplashCompleted) {
			// Set back to IDLE before showing the dialog, so later calls, such as from the
			// domain-list callback, do not show it a second time.
			mLoginStat = LOGIN_STAT.IDLE;
			Mobage.showLoginDialog();
		}

		// This block runs on every call while all three hold, including repeats from later
		// callbacks; the started check below limits the page load to once per login.
		if (mLoginStat == LOGIN_STAT.COMPLETE && mSplashCompleted && mDomainListCompleted) {

			mSplashScreenController.hideSplashScreen();

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			initializeCommunityButton();
			RemoteNotification.setRemoteNotificationsEnabled(true,
					new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {

				@Override
				public void onSuccess() {
					Log.i(TAG, "onSuccess RemoteNotification Enable");
				}

				@Override
				public void onError(com.mobage.android.Error e) {
					Log.i(TAG, "onError RemoteNotification Enable");
				}
			});

			if (!started) {
				// Example: with a previous id of "u1" and a logged-in id of "u1", the page is kept
				// as it is. With no previous id, as after a cancel or error, the intent payload is
				// applied and the endpoint is loaded.
				if (!isLoggedinWithSameUser()) {
					// The launching intent's notification payload is put on the policy before the
					// endpoint loads.
					this.handleIntent(this.getIntent());
					mWebView.loadUrl(Config.getInstance().getEndpointURL());
				}

				mPreviousUserId = mLoggedinUserId;
				started = true;
			}
		}
	}

	private boolean isLoggedinWithSameUser() {
		boolean result = false;
		Log.v(TAG, "isLoggedinWithSameUser(): prev=" + mPreviousUserId + ", loggedin=" + mLoggedinUserId);
		// A null previous id always gives false, so the first login always loads the endpoint.
		if (mPreviousUserId != null && mPreviousUserId.equals(mLoggedinUserId)) {
			result = true;
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableHardwareAcceleration() {
		// The flag is set only on Honeycomb or later; on older versions the method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	/**
	 * Handles header and footer buttons by their String view tag; a null tag or an unknown tag
	 * does nothing.
	 */
	private class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == null || ShellAppClientActivity.this.mWebView == null) {
				return;
			}

			String tag = (String) v.getTag();
			Log.v(TAG, "pushed: " + tag);
			if (tag != null) {
				// The scheme test ignores case, but the named tags below match case exactly.
				if ( tag.toLowerCase().startsWith("http://") ||
						tag.toLowerCase().startsWith("https://")) {
					try {
						ShellAppClientActivity.this.mWebView.loadUrl(
								Config.getInstance().getEndpointURL() + "?url=" + URLEncoder.encode(tag, "UTF-8"));
					} catch (Exception e) {
					}
				} else if (tag.toLowerCase().startsWith("javascript:")) {
					ShellAppClientActivity.this.mWebView.loadUrl(tag);
				} else if (tag.equals("back")) {
					ShellAppClientActivity.this.mWebView.goBack();
				} else if (tag.equals("forward")) {
					ShellAppClientActivity.this.mWebView.goForward();
				} else if (tag.equals("reload")) {
					ShellAppClientActivity.this.mWebView.reload();
				} else if (tag.equals("top")) {
					// "top" clears the WebView cache before loading the endpoint again.
					ShellAppClientActivity.this.mWebView.clearCache(true);
					ShellAppClientActivity.this.mWebView.loadUrl(Config.getInstance().getEndpointURL());
				} else if (tag.equals("launchPortal")) {
					Service.showCommunityUI(new Service.OnDialogComplete() {
						@Override
						public void onDismiss() {
							// do nothing here
						}
					});
				} else if (tag.equals("showBankUI")) {
					Service.showBankUi(new Service.OnDialogComplete() {
						@Override
						public void onDismiss() {
							// do nothing here
						}
					});
				}
			}
		}
	}
}
