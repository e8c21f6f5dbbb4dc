package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mobage.android.Mobage;
import com.mobage.android.social.common.RemoteNotificationPayload;
import com.mobage.android.social.common.Service;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.obtarel.shellappclient.local.NativeSDKWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewBridgePolicy Class
 * JavaScriptとのブリッジ部分を担うクラス
 */
public class WebViewBridgePolicy {
    private static final String TAG = WebViewBridgePolicy.class.getSimpleName();
    /**
     * handleUrl matches on this prefix. With three slashes the URI has an empty host, so
     * "shellapp" becomes the first path segment and the command name the second.
     */
    public static final String CUSTOM_COMMAND_PREFIX = "shellapp://";
    private static final String COMMAND_SHELLAPP = "shellapp";
    /**
     * JavaScript string concatenation turns an undefined argument into this text, e.g. setLayout()
     * sends "name=undefined"; handleCommand treats it as a hide request.
     */
    private static final String JAVASCRIPT_UNDEFINED = "undefined";

    // JavaScriptでのブリッジ定義
    private static final String JS_FORMAT = "javascript: "
            + "var mobage = {};"
            + "mobage.shellapp = {};"
            + "mobage.shellapp.invokeNative = function(com) {"
            + "  var iframe = document.createElement('IFRAME');"
            + "  iframe.setAttribute('src', com);"
            + "  document.documentElement.appendChild(iframe);"
            + "  iframe.parentNode.removeChild(iframe);"
            + "  iframe = null;"
            + "};"
            + "mobage.shellapp.Header = new function() {"
            + "   this.setLayout = function(name) {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.SET_HEADER_LAYOUT + "?name='+name);"
            + "  };"
            + "};"
            + "mobage.shellapp.Footer = new function() {"
            + "   this.setLayout = function(name) {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.SET_FOOTER_LAYOUT + "?name='+name);"
            + "  };"
            + "};"
            + "mobage.shellapp.Service = new function() {"
            + "   this.showBankUI = function() {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.SHOW_BANK_UI + "');"
            + "  };"
            + "  this.openDocument = function(pageType) {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.OPEN_DOCUMENT + "?pageType='+pageType);"
            + "  };"
            + "  this.showLogoutDialog = function() {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.SHOW_LOGOUT_DIALOG + "');"
            + "  };"
            + "  this.openUserProfile = function(userId) {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.OPEN_USER_PROFILE + "?userId='+userId);"
            + "  };"
            + "  this.showCommunityUI = function() {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.SHOW_COMMUNITY_UI + "');"
            + "  };"
            + "  this.showCommunityButton = function() {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.SHOW_COMMUNITY_BUTTON + "');"
            + "  };"
            + "  this.hideCommunityButton = function() {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.HIDE_COMMUNITY_BUTTON + "');"
            + "  };"
            + "  this.DocType = new function() {"
            + "     this.CONTACT = 'contact';"
            + "    this.LEGAL = 'legal';"
            + "    this.AGREEMENT = 'agreement';"
            + "  };"
            + "};"
            + "mobage.shellapp.WebView = new function() {"
            + "   this.getHeight = function() {"
            + "     return %s;"
            + "  };"
            + "  this.getWidth = function() {"
            + "     return %s;"
            + "  };"
            + "  this.setFullScreen = function(isFullScreen) {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.SET_FULL_SCREEN + "?isFullScreen='"
                         + "+(!!isFullScreen));"
            + "  };"
            + "};"
            + "mobage.shellapp.App = new function() {"
            + "   this.getVersionName = function() {"
            + "     return '%s';"
            + "  };"
            + "  this.getRuntimeVersion = function() {"
            + "     return '%s';"
            + "  };"
            + "  this.getVersionCode = function() {"
            + "     return %s;"
            + "  };"
            + "  this.getMarketCode = function() {"
            + "     return '%s';"
            + "  };"
            + "};"
            + "mobage.shellapp.Device = new function() {"
            + "   this.getUniqueId = function() {"
            + "     return '%s';"
            + "  };"
            + "  this.openURLWithBrowser = function(url) {"
            + "     mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.OPEN_URL_WITH_BROWSER
                         + "?url='+encodeURIComponent(url));"
            + "  };"
            + "};"
            + "mobage.shellapp.RemoteNotification = new function() {"
            + "   this.getPayload = function() {"
            + "       var object =       %s"
            + "       return object;"
            + "  };"
            + "};"
            + "mobage.shellapp.SoundEffect = new function() {"
            + "   this.play = function(soundId) {"
            + "       mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.SOUNDEFFECT_PLAY + "?soundId='+soundId);"
            + "  };"
            + "};"
            + "mobage.shellapp.Music = new function() {"
            + "   this.play = function(musicId, duration, loop) {"
            + "       mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.MUSIC_PLAY + "?musicId='+musicId+"
                         + "'&duration='+duration+'&loop='+loop);"
            + "  };"
            + "  this.stop = function(duration) {"
            + "       mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.MUSIC_STOP + "?duration='+duration);"
            + "  };"
            + "  this.pause = function(duration) {"
            + "       mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.MUSIC_PAUSE + "?duration='+duration);"
            + "  };"
            + "  this.resume = function(duration) {"
            + "       mobage.shellapp.invokeNative('shellapp:///shellapp/"
                         + Command.MUSIC_RESUME + "?duration='+duration);"
            + "  };"
            + "};"
            + "if (!mobage.shellapp.ready) {"
            + "  mobage.shellapp.ready = true; "
            + "  mobage.shellapp.event = document.createEvent('Event');"
            + "  mobage.shellapp.event.initEvent('onShellAppReady', "
            + "true, true);"
            + "  document.dispatchEvent(mobage.shellapp.event);"
            + "}";

    // ShellApp命令
    private enum Command {
        /**
         * Each constant name is also the exact path segment text: the script embeds the names by
         * concatenation, and Command.valueOf matches them case-sensitively.
         */
        SET_HEADER_LAYOUT,       // ヘッダー表示変更
        SET_FOOTER_LAYOUT,       // フッター表示変更
        SHOW_BANK_UI,            // Mobageゲームコイン
        OPEN_DOCUMENT,           // 各種ドキュメントを開く
        SHOW_LOGOUT_DIALOG,      // ログアウトダイアログ表示
        OPEN_USER_PROFILE,       // ユーザープロフィールを開く
        OPEN_URL_WITH_BROWSER,   // 外部ブラウザでURLを開く
        SOUNDEFFECT_PLAY,        // SE再生
        MUSIC_PLAY,              // BGM再生
        MUSIC_STOP,              // BGM停止
        MUSIC_PAUSE,             // BGMポーズ
        MUSIC_RESUME,            // BGM再開
        SHOW_COMMUNITY_BUTTON,   // コミュニティボタン表示
        HIDE_COMMUNITY_BUTTON,   // コミュニティボタン非表示
        SET_FULL_SCREEN,         // WebView全画面設定
        SHOW_COMMUNITY_UI        // Mobageコミュニティ表示
    }
    /**
     * Stays null until setLayoutController; only the header and footer commands test it for null.
     */
    private LayoutController mLayoutController = null;
    private Context mContext = null;
    /**
     * Created lazily by getInstance and kept for the process, together with the Context given on
     * the first call.
     */
    private static WebViewBridgePolicy webViewBridgePolicy = null;
    /**
     * These empty defaults reach the script if the package lookup throws, because the try block
     * then skips all five assignments.
     */
    private String mVersionName = "";
    private String mRuntimeVersion = "";
    private String mVersionCode = "";
    private String mUniqueId = "";
    private String mMarketCode = "";
    /**
     * Stays "" until initJS sees a non-null layout; a later null layout leaves the previous script
     * in place.
     */
    private String mJS = "";
    /**
     * Embedded into the script only when initJS next runs, so set it before getPresetJS or
     * setLayoutController.
     */
    private RemoteNotificationPayload payload = null;

    /**
     * コンストラクタ
     * @param context
     */
    private WebViewBridgePolicy(Context context) {
        // The constructor is private, so instances come only from getInstance. String.valueOf
        // turns a null versionName into the text "null".
        mContext = context;
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            mVersionName = String.valueOf(pInfo.versionName);
            mRuntimeVersion = getRuntimeVersion(context);
            mVersionCode = String.valueOf(pInfo.versionCode);
            mUniqueId = getUniqueId(context);
            mMarketCode = NativeSDKWrapper.getInstance().getMarketCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * WebViewBridgePolicy初期化
     * @param context
     * @return
     */
    static WebViewBridgePolicy getInstance(Context context) {
        // Check-then-create without locking; a Context passed after the first call is ignored.
        if (webViewBridgePolicy== null) {
            webViewBridgePolicy = new WebViewBridgePolicy(context);
        }
        return webViewBridgePolicy;
    }

    /**
     * ランタイムのバージョンを取得する。assets内に保存したバージョンを読み取る。
     * @param context
     * @return
     */
    private String getRuntimeVersion(Context context) {
        String runtimeVer="";
        try {
            // Reads the whole asset named VERSION with one read, sized by available(); if the
            // asset is missing, the IOException leaves the result "".
            InputStream is = context.getAssets().open("VERSION");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            runtimeVer = new String(buffer, "UTF-8");
            // Trimming drops surrounding whitespace such as a trailing newline, which would
            // otherwise end up inside the quoted JS string.
            runtimeVer = runtimeVer.trim();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return runtimeVer;
    }

    /**
     * デバイスを識別するIDを取得する。TelephonyManagerとWifiのID(MACアドレスが固定値ならANDROID_ID)を使用する。
     * @param context
     * @return
     */
    private String getUniqueId(Context context) {
        // Order of preference: telephony device ID, then the Wi-Fi MAC address, then ANDROID_ID
        // when the MAC is the shared placeholder, then a fixed fallback string.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uniqueId = null;
        try {
            // A SecurityException is swallowed and leaves uniqueId null, which sends control to
            // the Wi-Fi branch.
            uniqueId = tm.getDeviceId();
        } catch (SecurityException e) {
            // 端末IDの読み取り権限がない(Android 6以降で未許可、Android 10以降)
        }
        if(uniqueId == null){
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            uniqueId = wm.getConnectionInfo().getMacAddress();
            // Android 6以降のMACアドレスは全端末で同じ値のため、ANDROID_IDを使用する
            if("02:00:00:00:00:00".equals(uniqueId)){
                uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            if(uniqueId == null){
                Log.e(TAG, "Device has no Telephony or Wifi ID");
                // A fixed non-null value, so getUniqueId in the script never returns the text
                // "null".
                uniqueId = "DEADBEEF";
            }
        }
        return uniqueId;
    }

    /**
     * ブリッジJavaScriptを取得する
     * @return
     */
    public String getPresetJS() {
        // The script is rebuilt on every call, so it reflects the current payload and layout size.
        this.initJS();
        return mJS;
    }

    /**
     * ブリッジに必要なパラメータを設定する
     * @param controller
     */
    public void setLayoutController(LayoutController controller) {
        this.mLayoutController = controller;
        // Builds the script right away, since the layout size comes from this controller.
        initJS();
    }

    /**
     * ブリッジJavaScriptを初期化する
     */
    private void initJS() {

        // リモート通知の情報をJS化
        String payloadObjectString = "null;";
        // The template slot has no terminator after it, so this text supplies its own semicolon;
        // with no payload the script reads "var object = null;".
        if(payload != null) {
            JSONObject payloadObject = new JSONObject();
            try {
                payloadObject.put("message", payload.getMessage());
                payloadObject.put("collapseKey", payload.getCollapseKey());
                payloadObject.put("style", payload.getStyle());
                payloadObject.put("iconUrl", payload.getIconUrl());
                // "extras" is added only when non-empty, so getPayload().extras is undefined in
                // JavaScript when there are no extras.
                if(!payload.getExtras().isEmpty()) {
                    JSONObject extrasObject = new JSONObject();
                    for (Map.Entry<String, String> e : payload.getExtras().entrySet()) {
                        extrasObject.put(e.getKey(), e.getValue());
                    }
                    payloadObject.put("extras", extrasObject);
                }
                // Assigned only after every put succeeds; on a JSONException the string stays
                // "null;".
                payloadObjectString = payloadObject.toString() + ";";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The layout is read on every rebuild, so size changes reach the next script.
        SACLayout layout = mLayoutController.getSACLayout();
        if (layout != null) {
            // Slots in order: height and width go in as bare numbers, versionName and
            // runtimeVersion as quoted strings, versionCode bare, marketCode and uniqueId quoted,
            // and the payload as raw JSON. For example, a height of 480 makes getHeight return
            // 480.
            mJS = String.format(JS_FORMAT
                    , layout.webview.height
                    , layout.webview.width
                    , mVersionName
                    , mRuntimeVersion
                    , mVersionCode
                    , mMarketCode
                    , mUniqueId
                    , payloadObjectString);
        }
    }

    /**
     * WebViewで捕捉したブリッジ対応URLを処理する
     * @param context
     * @param webview
     * @param url
     * @return
     */
    public boolean handleUrl(Context context, WebView webview, String url) {
        // Any URL with the bridge prefix returns true, even if malformed or unknown, so the
        // WebView does not try to load the iframe's address; other URLs return false and load
        // normally.
        if (url.startsWith(CUSTOM_COMMAND_PREFIX)) {
            try {
                Uri uri = Uri.parse(url);

                List<String> paths = uri.getPathSegments();
                if (paths.size() < 2 ) {
                    return true;
                }

                if (COMMAND_SHELLAPP.equals(paths.get(0))) {
                    // The boolean from handleCommand is ignored; the URL counts as handled
                    // whatever it returns.
                    handleCommand(paths.get(1), uri);
                }
            } catch (Exception e) {
                // Exceptions from parsing or from a command, such as a non-numeric music
                // parameter, are printed here and the URL is still consumed.
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * WebViewで捕捉したブリッジ対応URLから命令を送出する
     * @param commandStr
     * @param orgUri
     * @return
     */
    private synchronized boolean handleCommand(String commandStr, Uri orgUri) {
        // Synchronized, so commands on the shared instance run one at a time. Returns true only on
        // the header/footer early exits and false otherwise, including for unknown names.
        Command command = null;
        try {
            // 命令の定義はEnumで管理している。
            command = Command.valueOf(commandStr);

        } catch (IllegalArgumentException e) {
            // Unrecognized names, e.g. lower-case "show_bank_ui", return false and do nothing.
            return false;
        }

        switch (command) {
        case SET_HEADER_LAYOUT :
        case SET_FOOTER_LAYOUT :
            if (mLayoutController == null) {
                Log.i(TAG, "No layout controller!!");
                return true;
            }

            String name = orgUri.getQueryParameter("name");
            // A missing or empty name hides the bar, the same as "undefined"; setLayout('') sends
            // "name=", which lands in the else branch.
            if (!TextUtils.isEmpty(name)) {
                try {
                    if (command == Command.SET_HEADER_LAYOUT) {
                        if (name.equals(JAVASCRIPT_UNDEFINED))
                            mLayoutController.hideHeader();
                        else mLayoutController.showHeader(name);
                    }
                    else {
                        if (name.equals(JAVASCRIPT_UNDEFINED))
                            mLayoutController.hideFooter();
                        else mLayoutController.showFooter(name);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // A controller exception stops the command and returns true without trying to
                    // hide anything.
                    return true;
                }
            }
            else {
                if (command == Command.SET_HEADER_LAYOUT) {
                    mLayoutController.hideHeader();
                }
                else {
                    mLayoutController.hideFooter();
                }
            }
            break;

        case SHOW_BANK_UI :
            // The bank dialog's dismissal only logs; nothing is reported back to the page.
            Service.showBankUi(new Service.OnDialogComplete() {
                @Override
                public void onDismiss() {
                    Log.i(TAG, "showBankUi onDismiss click");
                }
            });
            break;
        case OPEN_DOCUMENT :
            String pageType = orgUri.getQueryParameter("pageType");
            // pageType goes through as received and is null when absent; the script's DocType
            // constants supply 'contact', 'legal' and 'agreement'.
            NativeSDKWrapper.getInstance().openDocument(pageType);
            break;
        case SHOW_LOGOUT_DIALOG :
            // Both callbacks are empty, so the logout result is not acted on here.
            Mobage.showLogoutDialog(new Mobage.OnLogoutComplete() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onCancel() {
                }
            });

            break;
        case OPEN_USER_PROFILE :
            String userId = orgUri.getQueryParameter("userId");
            // Keeps the text after the last colon, e.g. "prefix:12345" becomes "12345"; with no
            // colon, lastIndexOf gives -1 and the whole id is kept.
            String adjustedUserId = userId.substring(userId.lastIndexOf(":") + 1);

            if (!TextUtils.isEmpty(adjustedUserId)) {

                Service.openUserProfile(adjustedUserId, new Service.OnDialogComplete() {

                    @Override
                    public void onDismiss() {
                        Log.i(TAG, "openUserProfile onDismiss click");
                    }
                });
            }
            break;
        case OPEN_URL_WITH_BROWSER :
            String url = orgUri.getQueryParameter("url");

            // The script encodes the url with encodeURIComponent and getQueryParameter decodes it.
            // A javascript: scheme is refused case-insensitively before the intent is built.
            if (!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("javascript:")) {
                Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Lets startActivity run from a Context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            break;
        case SOUNDEFFECT_PLAY :
            // The id goes through Utils.stripExtensionFromFileName before the null and empty
            // checks.
            String soundId = Utils.stripExtensionFromFileName(orgUri.getQueryParameter("soundId"));
            if (soundId != null && !TextUtils.isEmpty(soundId)) {
                mLayoutController.getSACSound().playSE(soundId);
            }
            break;
        case MUSIC_PLAY :
            String musicName = Utils.stripExtensionFromFileName(orgUri.getQueryParameter("musicId"));
            if(musicName != null && !TextUtils.isEmpty(musicName))
            {
                // loop and duration must be present and numeric; a missing or bad value throws,
                // and the exception is caught in handleUrl before playMusic runs.
                int loop = Integer.valueOf(orgUri.getQueryParameter("loop"));
                Float duration = Float.valueOf(orgUri.getQueryParameter("duration"));
                mLayoutController.getSACSound().playMusic(musicName, duration, loop);
            }
            break;
        case MUSIC_STOP :
            // A missing or non-numeric duration throws before stopMusic, and handleUrl catches it.
            Float duration = Float.valueOf(orgUri.getQueryParameter("duration"));
            mLayoutController.getSACSound().stopMusic(duration);
            break;
        case MUSIC_PAUSE :
            // The duration sent by the script's pause and resume is not read for these two
            // commands.
            mLayoutController.getSACSound().pauseMusic();
            break;
        case MUSIC_RESUME :
            mLayoutController.getSACSound().resumeMusic();
            break;
        case SHOW_COMMUNITY_BUTTON :
            mLayoutController.showCommunityButton();
            break;
        case HIDE_COMMUNITY_BUTTON :
            mLayoutController.hideCommunityButton();
            break;
        case SET_FULL_SCREEN :
            boolean isFullScreen;
            // Only the exact text "true" enables full screen; the script sends !!isFullScreen, so
            // the value is always "true" or "false".
            if("true".equals(orgUri.getQueryParameter("isFullScreen")))
            {
                isFullScreen = true;
            }
            else
            {
                isFullScreen = false;
            }
            mLayoutController.setFullScreen(isFullScreen);
            break;
        case SHOW_COMMUNITY_UI:
            // The community dialog's dismissal only logs.
            Service.showCommunityUI(new Service.OnDialogComplete() {
                @Override
                public void onDismiss() {
                    Log.i(TAG, "showCommunityUI onDismiss click");
                }
            });
            break;
        }
        // Every command that completes returns false, and handleUrl ignores it.
        return false;
    }

    public void setRemoteNotificationPayload(RemoteNotificationPayload payload) {
        // Replaces any earlier payload; the page sees it only after the script is rebuilt and
        // injected again.
        this.payload = payload;
    }

    public void deleteRemoteNotificationPayload() {
        // After clearing, the next rebuilt script makes getPayload return null.
        this.payload = null;
    }
}
