package com.garbenor.utils;

import android.os.Build;

import java.nio.charset.Charset;

/**
 * Pinyin initials of Chinese text. The first level of GB2312 (3755 common characters,
 * 0xB0A1-0xD7F9) is ordered by pinyin, so the GB2312 code of such a character falls between the
 * codes of the first characters of two initials; a small boundary table gives the letter.
 * Other Chinese characters go through the platform's ICU Han-Latin transliterator where the
 * system has one (API 24+); without it they are kept as they are.
 */
public class PinyinUtils {
	
	/** GB2312 code of the first character of each initial in INITIALS, plus the end of level 1. */
	private static final int[] BOUNDARIES = {
		0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
		0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
		0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA
	};
	
	/** No syllable starts with i, u or v. */
	private static final char[] INITIALS = {
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
		'q', 'r', 's', 't', 'w', 'x', 'y', 'z'
	};
	
	private static Charset sGB2312;
	
	private static Object sTransliterator;
	private static boolean sTransliteratorTried;
	
	/**
	 * Returns the text with every Chinese character replaced by the lowercase initial of its
	 * pinyin and ASCII letters lowercased, e.g. "外勤365 App" gives "wq365 app".
	 */
	public static String getFirstSpell(String text){
		if(text == null){
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); ++i){
			char c = text.charAt(i);
			if(c < 0x80){
				sb.append(Character.toLowerCase(c));
			}else{
				char initial = getInitial(c);
				sb.append(initial != 0 ? initial : c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * @return the lowercase pinyin initial, or 0 when it is unknown
	 */
	private static char getInitial(char c){
		if(c < 0x3400 || c > 0x9FFF){
			return 0;
		}
		char initial = getGB2312Initial(c);
		if(initial == 0){
			initial = getTransliteratedInitial(c);
		}
		return initial;
	}
	
	private static char getGB2312Initial(char c){
		Charset cs = getGB2312();
		if(cs == null){
			return 0;
		}
		byte[] bytes = String.valueOf(c).getBytes(cs);
		if(bytes.length != 2){
			return 0;
		}
		final int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
		if(code < BOUNDARIES[0] || code >= BOUNDARIES[BOUNDARIES.length - 1]){
			return 0;
		}
		for(int i = INITIALS.length - 1; i >= 0; --i){
			if(code >= BOUNDARIES[i]){
				return INITIALS[i];
			}
		}
		return 0;
	}
	
	private static synchronized char getTransliteratedInitial(char c){
		if(!sTransliteratorTried){
			sTransliteratorTried = true;
			try {
				if(Build.VERSION.SDK_INT >= 24){
					sTransliterator = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if(sTransliterator == null){
			return 0;
		}
		String latin = ((android.icu.text.Transliterator) sTransliterator).transliterate(String.valueOf(c));
		if(latin.length() > 0){
			char first = Character.toLowerCase(latin.charAt(0));
			if(first >= 'a' && first <= 'z'){
				return first;
			}
		}
		return 0;
	}
	
	private static synchronized Charset getGB2312(){
		if(sGB2312 == null){
			try {
				sGB2312 = Charset.forName("GB2312");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sGB2312;
	}
}
