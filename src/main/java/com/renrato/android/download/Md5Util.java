package com.renrato.android.download;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
			'b', 'c', 'd', 'e', 'f' };

	/**
	 * The MD5 of the UTF-8 bytes of str, as 32 lower-case hex digits. FileCache names cached files
	 * by it.
	 */
	public static String getMD5Str(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			StringBuilder md5 = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				md5.append(HEX[(b >> 4) & 0x0f]);
				md5.append(HEX[b & 0x0f]);
			}
			return md5.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
