/*
 * Runs process-wide startup and acts as a static hub for shared objects. The framework constructs
 * the class, which stores itself as the singleton. Then onCreate resets an upload-check
 * preference, sets up analytics and calls initialize. That loads the resource mode, image loader
 * defaults, the local database, screen size and the component manager, then starts the storage
 * watcher. Static getters reach services through the component manager, so they need the singleton
 * to exist. The storage watcher keeps readable and writeable flags and pushes each state change to
 * registered listeners. exit tears down messaging and activities, and fied inspects server JSON
 * replies for error codes.
 */
package com.renrato.android.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.renrato.android.R;
import com.renrato.android.config.ConfigurationMg;
import com.renrato.android.config.ResourceConfigManager;
import com.renrato.android.core.ComponentManager;
import com.renrato.android.location.Localization;
import com.renrato.android.log.Log;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.main.MainActivity;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.notification.NotificationManager;
import com.renrato.android.sqlite.UserIdentityProvider;
import com.renrato.android.task.StopServiceTask;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.AndroidLocalization;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.ImageUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.android.util.XMPPUtil;
import com.renrato.error.BaseException;
import com.renrato.service.LaijlServiceProvider;
import com.lidroid.xutils.DbUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.tsz.afinal.FinalBitmap;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class MingxinpianApp extends Application {
    /**
     * The framework creates the Application once per process; storing it here lets the static
     * getters reach it from anywhere once construction has finished.
     */
    public MingxinpianApp() {
        instance = this;
    }

    public static final String LOG_TAG = MingxinpianApp.class.getSimpleName();
    private BroadcastReceiver mExternalStorageReceiver;
    /**
     * Distinct integer codes, one per notification category, numbered 1 to 10.
     */
    public final static int NOTI_PRIVATE_MESSAGE = 1;
    public final static int NOTI_PRIVATE_IMAGE_MESSAGE = 2;
    public final static int NOTI_PRIVATE_AUDIO_MESSAGE = 3;
    public final static int NOTI_SYSTEM_NOTICE = 4;
    public final static int NOTI_BY_COLLECT_NOTICE = 5;
    public final static int SHARE_NOTICE = 6;
    public final static int NARMOL_NOTICE = 7;
    public final static int VOTE_NOTICE = 8;
    public final static int DYNAMIC_NOTICE = 9;
    public final static int IBEACON_SIGN_NOTICE = 10;
    /**
     * Name of the subfolder that getExternalStorageDirectory creates under the external storage
     * root.
     */
    public final static String APP_FOLDER = "huiker";

    public static final String INTENT_RECEIVE_MESSAGE = "intent_receive_message";
    public static final String INTENT_RECEIVE_COLLECTED_NOTIFY = "intent_receive_collected_notify";

    public static final String INTENT_RECEIVE_COLLECTED_NOTIQQ = "intent_receive_collected_notiqq";

    public static final String INTENT_RELATION_CHANGE = "intent_relation_change";
    private static MingxinpianApp instance;


    private MessageModel messageModel;
    private static FinalBitmap finalBitmap;
    private static Localization localization;
    /**
     * Built with this instance while fields are initialized, but its own initialize runs only
     * later from initialize(), so its services are not ready before onCreate.
     */
    private ComponentManager componentManager = new ComponentManager(this);
    private ResourceConfigManager resourceConfigManager = ResourceConfigManager.getInstance();
    /**
     * Database handle created in initialize; null until onCreate has run.
     */
    public static DbUtils dbUtils;
    /**
     * 监视外部存储状态的监听器集合
     */
    final private static List<OnExternalStorageChangeListener> onExternalStorageChangeListeners = new CopyOnWriteArrayList<OnExternalStorageChangeListener>();
    /**
     * 可读标识
     */
    boolean mExternalStorageAvailable = false;
    /**
     * 可写标识
     */
    boolean mExternalStorageWriteable = false;

    public static MingxinpianApp getInstance() {
        return instance;
    }

    /**
     * The default bitmaps are decoded once in initialize and shared; they are null before then.
     */
    public static Bitmap drawableDefluat = null;

    public static Bitmap identityDefluat = null;

    public static Bitmap circleDefluat = null;
    /**
     * Created in onCreate on the main thread, so work posted to it runs on the main thread.
     */
    public static Handler publicHandler;

    /**
     * Reflects the last state read by updateExternalStorageState; false until the watcher has
     * started.
     */
    public boolean isExternalStorageWriteable() {
        return mExternalStorageWriteable;
    }

    /**
     * Returns a JSON string with keys mac and device_id. device_id is the telephony device id,
     * falling back to the Wi-Fi MAC when that is empty, then to ANDROID_ID. Any exception, such as
     * a missing permission, is printed and null is returned.
     */
    public static String getDeviceInfo(Context context) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate() {
        // Every process start resets isCheck to false; commit writes synchronously before startup
        // continues.
        SharedPreferences preferences = getSharedPreferences("checkUpload", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("isCheck", false).commit();
        publicHandler = new Handler();
        // Analytics debug logging and automatic activity duration tracking are both turned off.
        MobclickAgent.setDebugMode(false);
        MobclickAgent.openActivityDurationTrack(false);

        MobclickAgent.updateOnlineConfig(this);

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                return null;
            }
        };

        // The message model is obtained before initialize runs.
        messageModel = MessageModel.getInstance();

        initialize();
    }

    public static Localization getLocalization() {
        return localization;
    }

    protected void initialize() {
        // Runs first so the resource mode is chosen before localization, image and component
        // setup.
        initializeResourceConfig();
        localization = AndroidLocalization.getInstance(this);
        finalBitmap = FinalBitmap.create(this);

        // Default images are decoded before finalBitmap is configured, because identityDefluat
        // serves as both its loading and its failure placeholder.
        drawableDefluat = ImageUtil.readBitmap(this, R.drawable.appshareimage_icon);
        identityDefluat = ImageUtil.readBitmap(this, R.drawable.my_headview_src);
        circleDefluat = ImageUtil.readBitmap(this, R.drawable.default_circle_icon);
        finalBitmap.configLoadingImage(identityDefluat);
        finalBitmap.configLoadfailImage(identityDefluat);
        dbUtils = DbUtils.create(this, "mxp_db");

        // The full display size in pixels is copied into StaticFeild, so it can be read without a
        // Context.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        StaticFeild.width = dm.widthPixels;
        StaticFeild.height = dm.heightPixels;
        // Components start only after the shared resources above are ready; the storage watcher is
        // registered last.
        componentManager.initialize();
        initializeExternalStorageWatcher();
    }

    public static FinalBitmap getFinalBitmap() {
        return finalBitmap;
    }

    private void initializeResourceConfig() {
        // Reloads the saved mode. With none saved, it picks debug or release from the preference
        // flag; otherwise it re-applies the saved mode so its settings take effect.
        resourceConfigManager.reload(this);
        if (resourceConfigManager.currentMode() == null) {
            if (PreferencesUtil.isDebug()) {
                resourceConfigManager.switchDebugMode();
            } else {
                resourceConfigManager.switchReleaseMode();
            }
        } else {
            resourceConfigManager.switchMode(resourceConfigManager.currentMode());
        }
    }

    /**
     * Returns the APP_FOLDER directory under the external storage root, creating it if missing.
     * Returns null when there is no root or the folder cannot be created.
     */
    public File getExternalStorageDirectory() {
        File root = Environment.getExternalStorageDirectory();
        // SDK holds the API level as a string. From API 8, where getExternalFilesDir exists, a
        // null shared root falls back to the app-specific external files directory.
        int sysVerion = new Integer(Build.VERSION.SDK);

        if (sysVerion >= 8) {
            if (root == null) {
                root = getExternalFilesDir(null);
            }
        }

        if (root != null) {
            root = new File(root.getAbsolutePath(), APP_FOLDER);
            // An existing folder is reused; mkdirs is tried only when the folder is absent, and a
            // failure yields null.
            if (!root.exists() && !root.mkdirs()) {
                root = null;
            }
        }

        return root;
    }

    /**
     * These static getters go through the singleton, so calling them before the Application is
     * constructed throws a NullPointerException.
     */
    public static ComponentManager getComponentManager() {
        return getInstance().componentManager;
    }

    public static LaijlServiceProvider getServiceProvider() {
        return getComponentManager().getServiceProvider();
    }

    public static UserIdentityProvider getUserIdentityProvider() {
        return getComponentManager().getUserIdentityProvider();
    }

    public ResourceConfigManager getResourceConfigManager() {
        return resourceConfigManager;
    }

    public static NotificationManager getNotificationManager() {
        return getComponentManager().getNotificationManager();
    }

    public static ConfigurationMg getConfigurationManager() {
        return getComponentManager().getConfigurationManager();
    }

    public static XMPPConnection getXmppConnection() {
        return getComponentManager().getXmppConnection();
    }

    /**
     * Logs the user out process-wide: it stops the XMPP timer, clears app state, disconnects XMPP,
     * stops services in the background and closes every tracked activity.
     */
    public static void exit(Context context, boolean isOtherLogin) {
        XMPPUtil.clearTimer();
        ApplicationUtil.clear();

        getComponentManager().disconnectXmpp(null);

        new StopServiceTask(context).execute(new Void[0]);

        ActivityUtil.removeAllActivity();
        // When the main screen still exists, MessageModel handles the account change. Otherwise
        // the login screen starts with the relogin and other-login extras. FLAG_ACTIVITY_NEW_TASK
        // is required because context may not be an Activity.
        if (MainActivity.instance != null) {
            MessageModel.accountChange(isOtherLogin);
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(LoginActivity.IS_RELOGIN, true);
            intent.putExtra(LoginActivity.IS_OTHER_LOGIN, isOtherLogin);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only when result is a JSON object that has error_code, unless the code is 10005
     * or 10006. Empty text, arrays and text not starting with a brace return false. Malformed JSON
     * surfaces as BaseException.
     */
    public static boolean fied(String result, Context context) throws BaseException {
        try {
            boolean isCorrect = false;
            if (!TextUtils.isEmpty(result)) {
                if (!result.startsWith("[")) {
                    if (result.startsWith("{")) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("error_code")) {
                            int error_code = jsonObject.getInt("error_code");
                            // For any nonzero code, msg is read first, so a reply without msg
                            // throws before any toast. Example: {"error_code":10001,"msg":"x"}
                            // toasts x, calls exit and returns true.
                            if (error_code != 0) {
                                String msg = jsonObject.getString("msg");
                                // 10002 shows a fixed credentials hint instead of the server msg.
                                // 10005 and 10006 return false at once, with no toast and no exit.
                                if (error_code == 10002) {
                                    WidgetUtil.ToastMessage(context,
                                            "帐号或密码错误，点击忘记密码进行重置，新用户请点击注册帐号。");
                                } else if (error_code == 10006 || error_code == 10005) {
                                    return isCorrect;
                                } else {
                                    if (!TextUtils.isEmpty(msg)) {
                                        WidgetUtil.ToastMessage(context, msg);
                                    }
                                }

                                // These three codes log the user out. exit runs after the toast
                                // has been queued.
                                if (error_code == 10000 || error_code == 10001 || error_code == 10010) {// 退出程序
                                    exit(context, false);
                                }
                            }
                            // Reached for code 0 and for every handled nonzero code, so true means
                            // a recognised error structure, not success.
                            isCorrect = true;
                        }
                    }
                }
            }
            return isCorrect;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BaseException(e);

        }
    }

    /**
     * Reads the current state once before registering, so the flags and listeners are set even if
     * no broadcast arrives. After that, the receiver re-reads the state on each mount or removal
     * broadcast.
     */
    private void initializeExternalStorageWatcher() {
        updateExternalStorageState();
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "Storage changed: " + intent.getData());
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        registerReceiver(mExternalStorageReceiver, filter);
    }

    /**
     * Sets both flags from the Environment state and notifies listeners. Mounted calls onReadable
     * then onWriteable, read-only calls only onReadable, and any other state calls onUnavailable.
     * Iterating the copy-on-write list uses a snapshot, so listeners may register or unregister
     * during callbacks.
     */
    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
            Log.getLogger()
                    .warn(LOG_TAG + " 当前外部存储设备是 挂载状态，是可读可写的");
            for (OnExternalStorageChangeListener l : onExternalStorageChangeListeners) {
                l.onReadable();
                l.onWriteable();
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
            Log.getLogger()
                    .warn(LOG_TAG + " 当前外部存储设备是 是只读的");
            for (OnExternalStorageChangeListener l : onExternalStorageChangeListeners) {
                l.onReadable();
            }
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
            Log.getLogger()
                    .warn(LOG_TAG + " 当前外部存储设备是 挂载状态，是不可读，不可写入的");
            for (OnExternalStorageChangeListener l : onExternalStorageChangeListeners) {
                l.onUnavailable();
            }
        }
    }

    /**
     * 注册外部存储状态监听器
     *
     * @param onExternalStorageChangeListener 被加入集合的监听器
     * @throws IllegalArgumentException 如果监听器为null
     */
    public static void registerListener(OnExternalStorageChangeListener onExternalStorageChangeListener) {
        if (onExternalStorageChangeListener == null)
            throw new IllegalArgumentException("OnExternalStorageChangeListener should not be null!");

        // The check and the add share the lock that unregisterListener also takes, so a listener
        // is stored at most once even under concurrent calls. A new listener gets no callback
        // until the next state change.
        synchronized (onExternalStorageChangeListeners) {

            if (!onExternalStorageChangeListeners.contains(onExternalStorageChangeListener)) {
                onExternalStorageChangeListeners.add(onExternalStorageChangeListener);
            }
        }
    }

    /**
     * 解除注册外部存储状态监听器
     *
     * @param onExternalStorageChangeListener 被集合移除的监听器
     * @throws IllegalArgumentException 如果监听器为null
     * @see #registerListener(OnExternalStorageChangeListener)
     */
    public static void unregisterListener(OnExternalStorageChangeListener onExternalStorageChangeListener) {

        if (onExternalStorageChangeListener == null)
            throw new IllegalArgumentException("OnExternalStorageChangeListener should not be null!");

        // Uses the same lock as registerListener; removing a listener that was never added does
        // nothing.
        synchronized (onExternalStorageChangeListeners) {
            if (onExternalStorageChangeListeners.contains(onExternalStorageChangeListener)) {
                onExternalStorageChangeListeners.remove(onExternalStorageChangeListener);
            }
        }
    }

    /**
     * 外部存储状态监听器
     */
    static public abstract class OnExternalStorageChangeListener {

        /**
         * 当前状态是可写的
         */
        public void onWriteable() {
        }

        /**
         * 当前状态是可读的
         */
        public void onReadable() {
        }

        /**
         * 当前状态是不可读，不可写的
         */
        public void onUnavailable() {
        }
    }

}
