/*
 * Text helpers for the UI. They decode numeric location ids into province and city names from
 * string-array resources, encode names back into ids, build localized option lists for dialogs,
 * and pull src and duration attributes out of message bodies. A location id packs 100000 plus the
 * province index times 1000 plus the city index, so the province index is (id / 1000) % 100 and
 * the city index is id % 1000. The remaining helpers make random strings, pull digits out of
 * message ids and fetch the clipboard service.
 */
package com.renrato.android.util;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.type.IdentityInfo;

import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * 文本工具类:
 */
public class TextUtil {

	/**
	 * Five color resource ids.
	 */
	public static final int[] COLOR = { R.color.blue, R.color.green,
			R.color.orange, R.color.grep, R.color.yellow };

	public static final int[] PROVINCE = { R.array.province_item };
	/**
	 * City arrays; getLocationId pairs CITY[i] with entry i of the province array, and the
	 * decoders use element 0 of each as the leading name.
	 */
	public static final int[] CITY = { R.array.beijin_city_item,
			R.array.tianjin_city_item, R.array.heibei_province_item,
			R.array.shanxi1_province_item, R.array.neimenggu_province_item,
			R.array.liaoning_province_item, R.array.jilin_province_item,
			R.array.heilongjiang_province_item, R.array.shanghai_city_item,
			R.array.jiangsu_province_item, R.array.zhejiang_province_item,
			R.array.anhui_province_item, R.array.fujian_province_item,
			R.array.jiangxi_province_item, R.array.shandong_province_item,
			R.array.henan_province_item, R.array.hubei_province_item,
			R.array.hunan_province_item, R.array.guangdong_province_item,
			R.array.guangxi_province_item, R.array.hainan_province_item,
			R.array.chongqing_city_item, R.array.sichuan_province_item,
			R.array.guizhou_province_item, R.array.yunnan_province_item,
			R.array.xizang_province_item, R.array.shanxi2_province_item,
			R.array.gansu_province_item, R.array.qinghai_province_item,
			R.array.linxia_province_item, R.array.xinjiang_province_item,
			R.array.taiwan_province_item, R.array.hongkong_province_item,
			R.array.aomen_province_item, R.array.haiwai_item };

	public static final String getProvince(int id) {
		int index;
		String provinces[] = ResourceUtil.getStringArray(PROVINCE[0]);
		// Example: id 105003 divides to 105, and 105 % 100 gives index 5, the sixth province.
		index = (id / 1000) % 100;
		return provinces[index];
	}

	public static final String getLocation(int id) {
		int index;
		index = (id / 1000) % 100;
		String[] location = ResourceUtil.getStringArray(CITY[index]);
		// City index 0 returns only the leading name. For 105003 the result is location[0] + "-" +
		// location[3] from CITY[5]. An index past the end of the array throws
		// ArrayIndexOutOfBoundsException.
		return id % 1000 == 0 ? location[0] : location[0] + "-"
				+ location[id % 1000];
	}
	
	public static final String getLocationwithoutline(int id){
		int index;
		index = (id / 1000) % 100;
		String[] location = ResourceUtil.getStringArray(CITY[index]);
		// Same decoding as getLocation, but the two names are joined without a hyphen.
		return id % 1000 == 0 ? location[0] : location[0]  + location[id % 1000];
	}

	public static final String getMemberrLocation(int id) {
		int index;
		// Zero means no location and yields an empty string, whereas getLocation would return the
		// first name of CITY[0].
		if (id == 0)
			return "";
		index = (id / 1000) % 100;
		String[] location = ResourceUtil.getStringArray(CITY[index]);
		return id % 1000 == 0 ? location[0] : location[0] + "-"
				+ location[id % 1000];
	}

	public static final int getLocationId(String Location) {
		// A name without a hyphen is matched against province names only; a match at index 5
		// returns 105000.
		if (!TextUtils.isEmpty(Location) && !Location.contains("-")) {
			String[] provinces = ResourceUtil.getStringArray(PROVINCE[0]);
			for (int i = 0; i < provinces.length; i++) {
				if (Location.equals(provinces[i])) {
					return 100000 + i * 1000;
				}
			}
		} else if (!TextUtils.isEmpty(Location)) {
			String[] provinces = ResourceUtil.getStringArray(PROVINCE[0]);
			for (int i = 0; i < provinces.length; i++) {
				// Checks every province's city array, comparing province name, hyphen and city
				// name; a match at province 5, city 3 returns 105003.
				String[] cites = ResourceUtil.getStringArray(CITY[i]);
				for (int j = 0; j < cites.length; j++) {
					if (Location.equals(provinces[i] + "-" + cites[j])) {
						return 100000 + i * 1000 + j;
					}
				}
			}
		}

		// Empty or null input, or a name that matches nothing, returns 0.
		return 0;
	}

	public static final String[] getRemoveCardOptions(IdentityInfo identityInfo) {
		String identityType = identityInfo.getIdentityTitle();
		// The identity title is filled into the remove_card_format template through String.format.
		return new String[] { String.format(MingxinpianApp.getLocalization().getLanguage("remove_card_format"),
				identityType) };
	}

	public static final String[] getRemoveMemberOptions() {
		return new String[] { MingxinpianApp.getLocalization().getLanguage("remove_in_card") };
	}

	public static final String[] getRemoveNotLogoMemberOptions() {
		// Two labels, in order: remove, then edit logo.
		return new String[] { MingxinpianApp.getLocalization().getLanguage("remove_in_card"), MingxinpianApp.getLocalization().getLanguage("card_edit_logo") };
	}

	public static final String[] getRemoveIdentityTypeOptions() {
		return new String[] { MingxinpianApp.getLocalization().getLanguage("remove_in_card") };
	}
	
	public static final String[] getRemoveMessageInfoOptions(){
		return new String[]{MingxinpianApp.getLocalization().getLanguage("remove_in_card")};
	}

	public static final String[] getMemberMemberOptions() {
		 return new String[] { MingxinpianApp.getLocalization().getLanguage("remove_in_card"),MingxinpianApp.getLocalization().getLanguage("sign_in_card")};
	}

	public static final String[] getMemberNotLogoMemberOptions() {
		return new String[] { MingxinpianApp.getLocalization().getLanguage("remove_in_card"),MingxinpianApp.getLocalization().getLanguage("sign_in_card"), MingxinpianApp.getLocalization().getLanguage("card_edit_logo") };
	}

	public static final <T> String getDelimiterSeperatedString(
			String delimiter, List<T> objects) {
		// Joins each element's toString with the delimiter; an empty list yields an empty string.
		return TextUtils.join(delimiter, objects);
	}

	public static final boolean isValidMsgImage(String body) {
		// The test is on the literal prefix src="http, so both http and https sources pass.
		return body.contains("<img src=\"http");
	}

	public static final boolean isValidMsgAudio(String body) {
		return body.contains("<audio src=\"http");
	}

	public static final String getImageUrl(String body) {
		// Takes the text between the first src=" and the next quote, or null if either is missing;
		// <img src="a.png"> gives a.png.
		return StringUtils.substringBetween(body, "src=\"", "\"");
	}

	public static final String getAudioSrc(String body) {
		return StringUtils.substringBetween(body, "src=\"", "\"");
	}

	public static final String getAudioDuration(String body) {
		// For <audio src="a.amr" duration="5"> this yields 5; null when the attribute is missing.
		return StringUtils.substringBetween(body, "duration=\"", "\"");
	}

	public static final String[] getOtherMessageOptions(boolean isImage) {
		// Image messages leave out copy, so they offer only delete and delete_all.
		if (isImage) {
			return new String[] { MingxinpianApp.getLocalization().getLanguage("delete"),
					MingxinpianApp.getLocalization().getLanguage("delete_all") };
		}
		return new String[] { MingxinpianApp.getLocalization().getLanguage("copy"), MingxinpianApp.getLocalization().getLanguage("delete"),
				MingxinpianApp.getLocalization().getLanguage("delete_all") };
	}
	
	@SuppressWarnings("deprecation")
	public static final ClipboardManager getClipBoard(Context context){
		// Casts to the older android.text clipboard class, hence the deprecation suppression.
		return  ( ClipboardManager )context.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	public static final String getRandomString(){
		   // Twenty characters drawn at random from 36 lowercase letters and digits.
		   String base ="abcdefghijklmnopqrstuvwxyz0123456789"; 
		   Random  random = new Random ();   
		   StringBuffer  sf = new StringBuffer ();   
		   for ( int i = 0; i < 20 ; i++) {   
		       int number = random.nextInt(base.length()) ;   
		       sf.append(base.charAt(number)) ;   
		  }   
		  return sf .toString();   
	}
	
	public static final int asInt(String mgsId){
		StringBuilder sb = new StringBuilder();
		// The loop has no end bound: it stops only at the first '@', so a string without one
		// throws StringIndexOutOfBoundsException.
		for(int i=0;;i++){
			if(mgsId.charAt(i)=='@'){
				break;
			}
			if(Character.isDigit(mgsId.charAt(i))){
				sb.append(mgsId.charAt(i));
			}
		}
		// The digits found before '@' are parsed together: "ab12c3@host" gives 123. No digits, or
		// a value beyond the int range, throws NumberFormatException.
		return new Integer(sb.toString());
	}

	public static final boolean isValidPassword(String password) {
		// Only checks for non-empty input; null or "" is invalid.
		return !TextUtils.isEmpty(password);
	}

	public static final String[] getDeleteFriendOptions(String userName) {
		return new String[] { String.format(MingxinpianApp.getLocalization().getLanguage("delete_friend"), userName) };
	}
	
	public static final String[] getDeleteOrCollectFriendOptions(String userName) {
		// The user name is filled into both templates.
		return new String[] { String.format(MingxinpianApp.getLocalization().getLanguage("delete_friend"), userName),
			String.format(MingxinpianApp.getLocalization().getLanguage("collect"), userName)
		};
	}
}
