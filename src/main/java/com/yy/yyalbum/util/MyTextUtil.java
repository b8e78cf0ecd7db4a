/*
 * Small static text helpers: whitespace-aware emptiness, ASCII letter tests, array lookup, a gray
 * italic placeholder for missing names, and extraction of a four-digit PIN from an SMS body.
 */
package com.yy.yyalbum.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.yy.yyalbum.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MyTextUtil {

	private MyTextUtil() {
		
	}

	/**
	 * Whitespace-only strings count as empty, e.g. "  " trims to length 0 and returns true.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() <= 0;
	}
	
	public static boolean isFirstLetterAlpha(String pinyin) {
		
		// Only ASCII letters pass, so a first character such as 'é' or a CJK character returns
		// false, as do null and "".
		if(pinyin != null && pinyin.length() > 0) {
			
			char first = pinyin.charAt(0);
			
			if((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
				return true;
			}
		}
		
		return false;
	}

	public static boolean isUpperAlpha(char ch) {
		
		if(ch >= 'A' && ch <= 'Z') {
			return true;
		}
		
		return false;
	}
	
	public static int indexOf(String[] arr, String element) {
		
		if(arr != null && arr.length != 0 && element != null) {
			
			for(int i = 0; i < arr.length; ++i) {
				
				// The first matching index wins, and because equals is called on element, null
				// entries in arr are skipped without throwing.
				if(element.equals(arr[i])) {
					return i;
				}
			}
		}

		return 0;
	}
	
	/**
	 * Both spans are created lazily on first use and then shared by every later call.
	 */
	private static ForegroundColorSpan mEmptyNameColorSpan;
	private static StyleSpan mEmptyNameItalicSpan;
	public static void fillEmptyName(TextView tv) {
		
		if(mEmptyNameColorSpan == null) {
			mEmptyNameColorSpan = new ForegroundColorSpan(0xFFb2b2b2);
		}
		
		if(mEmptyNameItalicSpan == null) {
			mEmptyNameItalicSpan = new StyleSpan(android.graphics.Typeface.ITALIC);
		}
		
		String text = tv.getResources().getString(R.string.no_name);
		SpannableString spanStr = new SpannableString(text);
		// Both spans cover the whole placeholder text, so all of it is gray and italic.
		spanStr.setSpan(mEmptyNameColorSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStr.setSpan(mEmptyNameItalicSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		tv.setText(spanStr, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Captures the first four digits after a colon, e.g. "...code:1234." gives "1234" and
	 * "code:12345" also gives "1234", while "code:12" has no match and yields null.
	 */
	private static final Pattern SMS_PIN_CODE_PATTERN = Pattern.compile(":(\\d{4})");
	private static final String SMS_PIN_CODE_PREFIX = "YY相册";	
	private static final String SMS_PIN_CODE_PREFIX_EN = "YY相册";
	public static String parsePinCodeFromSms(String text) {
		
		String pinCode = null;
		if(!TextUtils.isEmpty(text)) {
			// Only texts starting with the fixed prefix are searched; any other text, or an empty
			// one, returns null.
			if(text.startsWith(SMS_PIN_CODE_PREFIX) ||
			   text.startsWith(SMS_PIN_CODE_PREFIX_EN)) {
				Matcher m = SMS_PIN_CODE_PATTERN.matcher(text);
				if(m.find()) {
					pinCode = m.group(1);
				}
			}
		}
		
		return pinCode;
	}
}
