/*
 * Holds static helpers for profile screens. When the class loads, it builds lookup tables from
 * localized display labels to fixed English IDs for relationship status, sex, twelve animal names
 * and twelve star names, and the get*Id methods read those tables. Other helpers build QR-code
 * request URLs for an identity or a circle and a page URL for a speak entry. They also resolve a
 * content URI to a file path, set a TextView's text and visibility from an identity or circle, and
 * show or hide the soft keyboard. The tables are filled once in the static block and shared by
 * every caller.
 */
package com.renrato.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.view.DeleteEditTextView;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.req.SpeakResult;
import com.renrato.android.dynamic.view.InputContnetView;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.location.Localization;
import com.renrato.type.IdentityInfo;

import java.net.URLEncoder;
import java.util.HashMap;

public class CommonUtils {
	/**
	 * Keys are whatever localization returns for each label, so if two labels localize to the same
	 * text, the later put wins and the map holds fewer than four entries.
	 */
	public static HashMap<String, String> relationShipMaps = new HashMap<String, String>();

	/**
	 * Declared before the arrays because static initializers run in textual order; the label
	 * arrays below call it while the class loads, and a later declaration would leave it null at
	 * that point.
	 */
	private static Localization localization = MingxinpianApp
			.getLocalization();

	/**
	 * Index-aligned with typeIDs: typeValues[2] is the localized label whose ID is typeIDs[2],
	 * "InRelationship", so reordering one array without the other breaks the pairing.
	 */
	public static String[] typeValues = { localization.getLanguage("secrecy"),
			localization.getLanguage("married"),
			localization.getLanguage("inrelationship"),
			localization.getLanguage("single") };

	public static String[] typeIDs = { "Secrecy", "Married", "InRelationship",
			"Single" };

	public static String[] sexTypeValues = {
			localization.getLanguage("male"),
			localization.getLanguage("female") };
	/**
	 * Parallel to sexTypeValues: the first label pairs with 1 and the second with 0, the same
	 * values sexTypeMaps stores for those labels.
	 */
	public static int[] sexTypeIDs = { 1, 0 };

	public static HashMap<String, Integer> sexTypeMaps = new HashMap<String, Integer>();
	
	public static HashMap<String, String> lunarMaps = new HashMap<String, String>();
	public static HashMap<String, String> starMaps = new HashMap<String, String>();
	static {
		// Runs once at class load, after the field initializers above; each put keys on localized
		// text so a label chosen in the UI maps straight back to the fixed ID.
		relationShipMaps.put(localization.getLanguage("secrecy"), "Secrecy");
		relationShipMaps.put(localization.getLanguage("married"), "Married");
		relationShipMaps.put(localization.getLanguage("inrelationship"),
				"InRelationship");
		relationShipMaps.put(localization.getLanguage("single"), "Single");
		sexTypeMaps.put(localization.getLanguage("male"), 1);
		sexTypeMaps.put(localization.getLanguage("female"), 0);
		
		// Twelve animal labels map to fixed IDs here, and getLunarId reads this table.
		lunarMaps.put(localization.getLanguage("mouse"), "Mouse");
		lunarMaps.put(localization.getLanguage("ox"), "Ox");
		lunarMaps.put(localization.getLanguage("tiger"), "Tiger");
		lunarMaps.put(localization.getLanguage("rabbit"), "Rabbit");
		lunarMaps.put(localization.getLanguage("dragon"), "Dragon");
		lunarMaps.put(localization.getLanguage("snake"), "Snake");
		lunarMaps.put(localization.getLanguage("horse"), "Horse");
		lunarMaps.put(localization.getLanguage("goat"), "Goat");
		lunarMaps.put(localization.getLanguage("monkey"), "Monkey");
		lunarMaps.put(localization.getLanguage("rooster"), "Rooster");
		lunarMaps.put(localization.getLanguage("dog"), "Dog");
		lunarMaps.put(localization.getLanguage("boar"), "Boar"); 
		// The "goat_star" key keeps this label apart from the animal "goat" label, yet both tables
		// store the ID "Goat"; the maps are separate, so the shared ID does not collide.
		starMaps.put(localization.getLanguage("goat_star"), "Goat");
		starMaps.put(localization.getLanguage("archer"), "Archer");
		starMaps.put(localization.getLanguage("scorpion"), "Scorpion");
		starMaps.put(localization.getLanguage("scales"), "Scales");
		starMaps.put(localization.getLanguage("virgin"), "Virgin");
		starMaps.put(localization.getLanguage("lion"), "Lion");
		starMaps.put(localization.getLanguage("crab"), "Crab");
		starMaps.put(localization.getLanguage("twins"), "Twins");
		starMaps.put(localization.getLanguage("bull"), "Bull");
		starMaps.put(localization.getLanguage("ram"), "Ram");
		starMaps.put(localization.getLanguage("fishes"), "Fishes");
		starMaps.put(localization.getLanguage("watercarrier"), "WaterCarrier");
	}

	/**
	 * Returns the display width in pixels from the context's resources, or 0 when no context is
	 * given, so callers dividing by it must guard against zero.
	 */
	public static int getScreenWidth(Context context) {
		if (context != null)
			return context.getResources().getDisplayMetrics().widthPixels;

		return 0;
	}

	/**
	 * 通过identity生成二维码链接
	 * 
	 * @return
	 */
	public static String getTwoPhotoUrlByUserIdentityId(IdentityInfo info) {
		// The text parameter is the identity's web page, and the ampersand before ljlfrom is
		// encoded to %26 so that it stays inside the text value instead of becoming a separate
		// parameter of the QR request. A null identity gives an empty string.
		if (info != null)
			return "http://qr.cardapp.example/api.php?&w=300&logo=" + info.getMyLogo()
					+ "&text="
					+ UrlConfig.getWebPath(UrlConfig.IDENTITY_WEB_INFO)
					+ "?id=" + info.getIdentityId() + URLEncoder.encode("&")
					+ "ljlfrom=" + PreferencesUtil.getMyId();

		return "";
	}

	/**
	 * 动态情况
	 * 
	 * @param speakResult
	 * @return
	 */
	public static String getTwoPhotoUrlBySpeak(SpeakResult speakResult) {
		// Unlike the QR builders, this returns the plain page URL for one speak entry, and falls
		// back to a fixed site address rather than an empty string when speakResult is null.
		if (speakResult != null)
			return UrlConfig.getWebPath(UrlConfig.IDENTITY_STATE_URL)
					+ "?a=one_state&speak_id=" + speakResult.getSpeakId();
		return "http://www.cardapp.example";
	}

	/**
	 * 获取圈子的二维码
	 * 
	 * @return
	 */
	public static String getTwoPhotoUrlByUserCircle(CircleEntity circle) {
		// Same layout as the identity QR URL, pointed at the circle page with the circle's logo
		// and id; a null circle gives an empty string.
		if (circle != null)
			return "http://qr.cardapp.example/api.php?&w=300&logo=" + circle.getLogo()
					+ "&text="
					+ UrlConfig.getWebPath(UrlConfig.CIRCLE_WEB_INFO) + "?id="
					+ circle.getId() + URLEncoder.encode("&") + "ljlfrom="
					+ PreferencesUtil.getMyId();

		return "";
	}

	/**
	 * 获取图片路径
	 * 
	 * @return
	 */
	public static String GetImagePath(String imagePath, Context context) {
		// Only content URIs are resolved; any other path, including a plain file path, falls
		// through to null.
		if (imagePath.startsWith("content")) {
			Uri outputFileUri = Uri.parse(imagePath);
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(outputFileUri, null, null, null, null);
			String filePath;
			// The finally block closes the cursor even when a column lookup throws, such as
			// getColumnIndexOrThrow failing when the provider has no _data column.
			try {
			cursor.moveToFirst();
			String fileName = cursor.getString(cursor
					.getColumnIndex("_display_name"));
			filePath = cursor.getString(cursor
					.getColumnIndexOrThrow("_data"));
			} finally {
			cursor.close();
			}
			// A row whose _data value is null also yields null.
			if (filePath != null) {
				return filePath;
			}
		}
		return null;
	}

	/**
	 * 名信片类型
	 * 
	 * @param myCardType
	 * @param info
	 */
	public static void getMyCardTypeStr(TextView myCardType, IdentityInfo info) {
		// Shows the identity title, or removes the view from layout when there is no identity.
		if (info != null) {
			myCardType.setVisibility(View.VISIBLE);
			myCardType.setText(info.getIdentityTitle());
		} else {
			myCardType.setVisibility(View.GONE);
		}
	}

	/**
	 * 圈子类型
	 * 
	 * @param myCardType
	 * @param circleEntity
	 */
	public static void getMyCircleTypeStr(TextView myCardType,
			CircleEntity circleEntity) {
		if (circleEntity != null) {
			myCardType.setVisibility(View.VISIBLE);

			// Each known tag gets a fixed Chinese label; equals is called on the literal, so a
			// null tag falls through to the last branch and hides the view just as an unknown tag
			// does.
			String domain = circleEntity.getMemberInfoTag();
			if ("Work".equals(domain)) {
				myCardType.setText("商务");
			} else if ("Interest".equals(domain)) {
				myCardType.setText("交友");
			} else if ("BasicInfo".equals(domain)) {
				myCardType.setText("婚恋");
			} else if ("Skill".equals(domain)) {
				myCardType.setText("招聘");
			} else {
				myCardType.setVisibility(View.GONE);
			}

		} else {
			myCardType.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param context
	 * @param v
	 * @return
	 */
	public static Boolean hideInputMethod(Context context, View v) {
		// The view must be non-null because its window token names the window whose keyboard is
		// hidden; returns what the manager reports, or false when the service is unavailable.
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return false;
	}

	/**
	 * 判断是否隐藏键盘
	 * 
	 * @param event
	 * @param views
	 * @return
	 */
	public static boolean isShouldHideInput(MotionEvent event, View... views) {
		// Returns false as soon as the touch lies inside any view that is a text field, button,
		// search view or one of the two custom input views; null entries and views of other types
		// are skipped, and every other case, including no views at all, returns true.
		boolean flg = true;
		if (views != null) {
			for (int i = 0; i < views.length; i++) {
				View v = views[i];
				if (v != null && (v instanceof EditText || v instanceof Button
						|| v instanceof DeleteEditTextView
						|| v instanceof InputContnetView
						|| v instanceof SearchView)) {
					int[] leftTop = { 0, 0 };
					// 获取输入框当前的location位置
					v.getLocationOnScreen(leftTop);
					int left = leftTop[0];
					int top = leftTop[1];
					// Bounds come from the view's screen position plus its current size, and the
					// strict comparisons below count a touch exactly on an edge as outside.
					int bottom = top + v.getHeight();
					int right = left + v.getWidth();
					if (event.getX() > left && event.getX() < right
							&& event.getY() > top && event.getY() < bottom) {
						// 点击的是输入框区域，保留点击EditText的事件
						return false;
					} else {
						flg = true;
					}
				}
			}
		}
		return flg;
	}

	/**
	 * 显示输入法
	 * 
	 * @param context
	 * @param view
	 */
	public static void showInputStream(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 2);
	}

	/**
	 * Returns null for any label not in the table, such as text in another language than the one
	 * loaded at class initialization.
	 */
	public static String getRelationId(String relationName) {
		return relationShipMaps.get(relationName);
	}

	/**
	 * sexName must be one of the two localized sex labels; any other key gives a null Integer, and
	 * unboxing it to int throws NullPointerException.
	 */
	public static int getSexIntegerId(String sexName) {
		return sexTypeMaps.get(sexName);
	}
	
	/**
	 * Returns null when the label is not one of the twelve animal labels.
	 */
	public static String getLunarId(String lunarName) {
		return lunarMaps.get(lunarName);
	}
	
	/**
	 * Reads the star table, not the animal one; an unknown label returns null.
	 */
	public static String getStartId(String startIdName) {
		return starMaps.get(startIdName);
	}

	/**
	 * 获取手机唯一标识
	 * 
	 * @return
	 */
	public static String getIMEI(Context context) {
		// Reads the device identifier from the telephony service and returns it unchanged, which
		// can be null when the platform has none to report.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getDeviceId();
	}
}
