package com.garbenor.common;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Drops emoji from typed or pasted text: characters outside the basic plane (surrogate pairs)
 * and the symbol blocks emoji keyboards use, with their variation selectors and joiners.
 */
public class EmojiInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		boolean bHasEmoji = false;
		for (int i = start; i < end; ++i) {
			if (isEmojiChar(source.charAt(i))) {
				bHasEmoji = true;
				break;
			}
		}
		if (!bHasEmoji) {
			// null keeps the source as it is
			return null;
		}
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (int i = start; i < end; ++i) {
			char c = source.charAt(i);
			if (!isEmojiChar(c)) {
				sb.append(c);
			}
		}
		return sb;
	}

	public static boolean isEmojiChar(char c) {
		if (Character.isSurrogate(c)) {
			return true;
		}
		return (c >= 0x2600 && c <= 0x27BF)		// misc symbols, dingbats
				|| (c >= 0x2B00 && c <= 0x2BFF)	// arrows and stars (e.g. U+2B50)
				|| c == 0x231A || c == 0x231B		// watch, hourglass
				|| (c >= 0x23E9 && c <= 0x23FA)	// media control symbols
				|| (c >= 0xFE00 && c <= 0xFE0F)	// variation selectors
				|| c == 0x200D					// zero width joiner
				|| c == 0x20E3					// combining keycap
				|| c == 0x00A9 || c == 0x00AE	// (c) (r)
				|| c == 0x2122 || c == 0x3030 || c == 0x303D;
	}
}
