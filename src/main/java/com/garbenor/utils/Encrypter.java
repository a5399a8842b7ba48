package com.garbenor.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of UTF-8 strings as lowercase hex.
 */
public class Encrypter {
	
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	
	public static String encryptByMD5(String text){
		return digest("MD5", text);
	}
	
	public static String encryptBySHA1(String text){
		return digest("SHA-1", text);
	}
	
	private static String digest(String algorithm, String text){
		if(text == null){
			text = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] bytes = md.digest(text.getBytes("UTF-8"));
			char[] out = new char[bytes.length * 2];
			for(int i = 0; i < bytes.length; ++i){
				out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
