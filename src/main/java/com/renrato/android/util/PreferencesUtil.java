/*
 * Persists account data and app switches in the default shared preferences, which are loaded from
 * the application instance on first use. The auth token and user id are also cached in static
 * fields, which the setters and clearMyInfo keep in step with the stored values. Writes use
 * commit, so each setter blocks until the value is saved. Keys for the dynamic flag and the
 * dynamic cache end with the current user id, making them per account.
 */
package com.renrato.android.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrato.android.application.MingxinpianApp;

/**
 * 首选项工具类:主要是记载账号信息.
 *	
 */
public class PreferencesUtil {
	private static SharedPreferences preferences;

	public static final SharedPreferences getPreferences() {
		// The application instance must already exist at the first call, since its context opens
		// the preferences.
		if (preferences == null) {
			preferences = PreferenceManager
					.getDefaultSharedPreferences(MingxinpianApp.getInstance());
		}
		return preferences;
	}
	
	//AUTH_TOKEN
	private static String AUTH_TOKEN = null;
	//用户名id
	private static int USER_ID = 0;
	
	//登出:清空所有的信息.
	public final synchronized static void clearMyInfo() {
		getPreferences().edit().remove("user_id").remove("auth_token")
				.remove("password").commit();
		// Resets the caches too; otherwise the getters would keep returning the logged-out
		// account.
		AUTH_TOKEN = null;
		USER_ID = 0;
	}
	//设置authtoken
	public synchronized final static void setAuthToken(String token) {
		getPreferences().edit().putString("auth_token", token).commit();
		AUTH_TOKEN = token;
	}
	
	//获取AuthToken
	public final static String getAuthToken() {
		// While the cache is null, every call reads storage again without filling the cache.
		return AUTH_TOKEN != null ? AUTH_TOKEN : getPreferences().getString(
				"auth_token", null);
	}

	public synchronized final static void setMyId(int userId) {
		getPreferences().edit().putInt("user_id", userId).commit();
		USER_ID = userId;
	}
	
	//获取自己的Id
	public synchronized final static int getMyId() {
		// Zero means not loaded: the stored id is read and cached. If storage also holds 0, the
		// read repeats on later calls.
		return USER_ID == 0 ? (USER_ID = getPreferences()
				.getInt("user_id", 0)) : USER_ID;
	}

	public synchronized final static void setPassword(String password) {
		getPreferences().edit().putString("password", password).commit();
	}

	//获取密码
	public synchronized final static String getPassword() {
		return getPreferences().getString("password", null);
	}
	
	//设置 账号的内容
	public synchronized final static void setAccountInfo(String account){
		getPreferences().edit().putString("accountInfo", account).commit();
	}
	
	//获取 账号的内容 
	public synchronized final static String getAccountInfo(){
		return getPreferences().getString("accountInfo", null);
	}
	
	//是否开启自动语音功能
	public synchronized final static boolean getVoiceOnOff(){
		// Defaults to on when the switch was never set.
		return getPreferences().getBoolean("voice_on_off", true);
	}
	
	//设置自动语音开关
	public synchronized final static void setVoiceOnOff(boolean onOff){
		getPreferences().edit().putBoolean("voice_on_off", onOff).commit();
	}
	
	//是否连上蓝牙
	public synchronized final static boolean getBlueToothOnOff(){
		return getPreferences().getBoolean("bluetooth_on_off", false);
	}
	
	//设置连上蓝牙
	public synchronized final static void setBlueToothOnOff(boolean onOff){
		getPreferences().edit().putBoolean("bluetooth_on_off", onOff).commit();
	}
	
	public synchronized final static boolean isHasDynamic(){
		// Per-user key: for id 42 the key is message_is_dynamic42.
		return getPreferences().getBoolean("message_is_dynamic"+getMyId(), false);
		
	}
	
	public synchronized final static void setHasDynamic(boolean hasD){
		getPreferences().edit().putBoolean("message_is_dynamic"+getMyId(), hasD).commit();
	}
	
	
	public synchronized final static boolean isDebug(){
		return getPreferences().getBoolean("server_path_debug", false);
	}
	
	public synchronized final static void setDebugPath(boolean debug){
		getPreferences().edit().putBoolean("server_path_debug",debug).commit();
	}
	
	public synchronized final static String getDynamicCacheData(int page){
		// The key joins page and user id with no separator: page 2 and id 42 give
		// dynamic_cache_data_242.
		return getPreferences().getString("dynamic_cache_data_"+ page +getMyId(), null);
	}
	
	public synchronized final static void setDynamicCacheData(int page,String data){
		getPreferences().edit().putString("dynamic_cache_data_"+ page+getMyId(), data).commit();
	}
	
	//是否第一次创建名信片
	public synchronized final static void setFristCreateIdentity(boolean onFrist){
		getPreferences().edit().putBoolean("is_frist_create_identity", onFrist).commit();
	}
	
	//是否是第一次创建名信片.
	public synchronized final static boolean getFristCreateIdentity(){
		// Defaults to true, so a fresh install counts as the first time.
		return getPreferences().getBoolean("is_frist_create_identity", true);
	}
}
