package com.yy.yyalbum.uinfo;

import android.util.Patterns;

/**
 * Checks of the profile fields before they are sent.
 */
public class Utils {

	private static final int NAME_MIN = 2;
	private static final int NAME_MAX = 20;
	private static final int INTRO_MAX = 100;

	/**
	 * @return 0 for a valid nickname, 1 when it holds white space, 2 when its length is out of range
	 */
	public static int checkNickname(String name) {
		// White space is checked first, so a 30-char name with a space gives 1, not 2. A null name
		// throws.
		for (int i = 0; i < name.length(); i++) {
			if (Character.isWhitespace(name.charAt(i))) {
				return 1;
			}
		}
		// Length is counted in UTF-16 chars, 2 to 20 inclusive.
		return (name.length() < NAME_MIN || name.length() > NAME_MAX) ? 2 : 0;
	}

	public static boolean checkBriefIntro(String intro) {
		return intro.length() <= INTRO_MAX;
	}

	public static boolean checkEmail(String mail) {
		return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
	}
}
