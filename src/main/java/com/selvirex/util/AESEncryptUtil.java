/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding, taking keys and
 * ciphertext as Base64 strings. The one-argument overloads use SECRET_KEY; DownloadService calls
 * decrypt(content) on server replies that carry no content length.
 */
package com.selvirex.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xerces.impl.dv.util.Base64;

/**
 * AES安全编码组件
 */
public class AESEncryptUtil {

	/** 加密/解密算法 / 工作模式 / 填充方式 */
	private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
	/** 数据加密/解密算法 */
	private static final String KEY_ALGORITHM = "AES";
	/** 设置对数据加密/解密密钥 */
	public static final String SECRET_KEY = "AES_SECRET_KEY_PLACEHOLDER";
	/** 设置对需要传送的用户身份ID加密/解密密钥 */
	public static final String SECRET_KEY_FOR_USERINFO = "AES_USERINFO_KEY_PLACEHOLDER";
	/** 字符编码常量 */
	private static final String charset = "utf-8";
	/**
	 * 转换密钥<br>
	 * 
	 * @param key
	 *            二进制密钥
	 * @return Key 密钥<br>
	 */
	private static Key toKey(byte[] key) {
		// 实例化AES密钥材料
		return new SecretKeySpec(key, KEY_ALGORITHM);
	}
	/**
	 * 加密<br>
	 * 
	 * @param content
	 *            到被加密的原文
	 * @return String 加密后的密文(Base64)<br>
	 * @param secretKey
	 *            对数据加密的密钥
	 * @throws Exception
	 */
	public static String encrypt(String content, String secretKey) throws Exception {
		// Blank input short-circuits to an empty string without touching the cipher, in both
		// directions.
		if(StringUtils.isBlank(content)){
			return "";
		}
		// 加密/解密算法并生成密钥
		Key key = toKey(Base64.decode(secretKey));
		// The Base64-decoded key bytes are used as the raw AES key, so they must be 16, 24 or 32
		// bytes long or cipher.init throws.
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		// 初始化，设置为加密模式
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// 执行加密操作
		byte[] doFinal = cipher.doFinal(content.getBytes(charset));
		// Padding always adds 1 to 16 bytes: a 32-byte input becomes 48 ciphertext bytes, which
		// encode to 64 Base64 characters.
		return Base64.encode(doFinal);
	}
	/**
	 * 加密<br>
	 */
	public static String encrypt(String content) throws Exception {
		return encrypt(content, SECRET_KEY);
	}
	/**
	 * 解密<br>
	 * 
	 * @param content
	 * @param secretKey
	 *            对内容解密的密钥
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(String content, String secretKey) throws Exception {
		if(StringUtils.isBlank(content)){
			return "";
		}
		// 密钥
		Key key = toKey(Base64.decode(secretKey));
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		// 初始化，设置为解密模式
		cipher.init(Cipher.DECRYPT_MODE, key);
		// 执行解密操作
		byte[] decrypted = cipher.doFinal(Base64.decode(content));
		// A wrong key or altered ciphertext normally fails the padding check in doFinal and throws
		// instead of reaching this line.
		return new String(decrypted, charset);
	}
	/**
	 * 解密<br>
	 */
	public static String decrypt(String content) throws Exception {
		return decrypt(content, SECRET_KEY);
	}
	/**
	 * Round-trips a sample string with the user-info key, printing the ciphertext and then the
	 * recovered text.
	 */
	public static void main(String[] argvs) throws Exception{
		String re = AESEncryptUtil.encrypt("asdddddddddddddddddddddddddddwwe", AESEncryptUtil.SECRET_KEY_FOR_USERINFO);
		System.out.println(re);
		String info = AESEncryptUtil.decrypt(re, AESEncryptUtil.SECRET_KEY_FOR_USERINFO);
		System.out.println(info);
	}
}
