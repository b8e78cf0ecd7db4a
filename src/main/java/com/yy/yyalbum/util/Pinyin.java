package com.yy.yyalbum.util;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in toneless pinyin (first reading) and keeps every other character,
 * all upper case: "中国abc" gives "ZHONGGUOABC". Null or empty text gives "".
 */
public final class Pinyin {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
	}

	private Pinyin() {
	}

	/**
	 * ctx is not used.
	 */
	public static String getPinYin(Context ctx, String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// not reached with a toneless format
			}
			if (readings != null && readings.length > 0) {
				// A character with several readings is spelled with the first one only.
				sb.append(readings[0]);
			} else {
				// A character with no reading, such as a digit or a Latin letter, is kept,
				// upper-cased.
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}
}
