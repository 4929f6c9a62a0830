/*
 * Turns a string into the lowercase hex text of its MD5 digest, encoding the string as UTF-8
 * first.
 */
package me.tenyears.common.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 摘要算法
 */
public class Digest {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 计算字符串（UTF-8）的MD5，结果为32位小写十六进制字符串
	 * 
	 * @param str
	 * @return
	 */
	public static String computeMD5(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(str.getBytes(Charset.forName("UTF-8")));
			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The shift sign-extends negative bytes, and the mask then keeps only the high
				// nibble: byte 0xAB gives 'a' here and 'b' below, so 16 bytes give 32 characters.
				hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0F];
				hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0F];
			}
			return new String(hex);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
