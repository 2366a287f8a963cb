/*
 * Produces lowercase hex MD5 digests; encrypt hashes pwd+pwd, appends pwd to that hex text and
 * hashes again.
 */
package com.selvirex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * 對傳入的字符串進行md5加密
	 * @param pwd
	 * @return md5加密後的字符串
	 */
	private static String getMd5(String pwd) {
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(pwd.getBytes());
			byte[] arr = md5.digest();
			for (byte b : arr) {
				int i = b;
				// Bytes are signed, so adding 256 maps them to 0-255; for example, byte 10 gives
				// "0a" and byte -1 gives "ff".
				if (i < 0) i += 256;
				// 小於16的字節前補"0"
				if (i < 16) {
					sb.append("0" + Integer.toHexString(i));
				} else {
					sb.append(Integer.toHexString(i));
				}
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static String encrypt(String pwd){
		return getMd5(getMd5(pwd + pwd) + pwd);
	}
}
