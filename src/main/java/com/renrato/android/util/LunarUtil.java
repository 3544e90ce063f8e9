package com.renrato.android.util;

/**
 * The Chinese zodiac.
 */
public class LunarUtil {

	/**
	 * In cycle order from a Mouse year such as 1900. Lower-cased, each is the key of its localized
	 * name.
	 */
	private static final String[] ANIMALS = { "Mouse", "Ox", "Tiger", "Rabbit", "Dragon",
			"Snake", "Horse", "Goat", "Monkey", "Rooster", "Dog", "Boar" };

	/**
	 * The zodiac animal of a (Gregorian) year, e.g. 1990 gives "Horse".
	 */
	public static String AnimalsYear(int year) {
		int index = (year - 1900) % 12;
		if (index < 0) {
			index += 12;
		}
		return ANIMALS[index];
	}
}
