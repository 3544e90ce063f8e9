package com.renrato.android.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Pinyin of Chinese names, for the contacts' A-Z index.
 */
public class PinYin {

	/**
	 * The index letter of a name: the upper-cased first letter of its first character, read in
	 * pinyin when it is a Chinese character ("张三" gives "Z", "anna" gives "A"). Any other first
	 * character comes back as it is, and an empty or null name gives "".
	 */
	public static String getTitleFromName(String name) {
		if (name == null || name.trim().length() == 0) {
			return "";
		}
		char first = name.trim().charAt(0);
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(first);
		if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
			first = pinyins[0].charAt(0);
		}
		return String.valueOf(first).toUpperCase();
	}
}
