/*
 * Finds e-mail addresses in content and marks each one in the caller's SpannableString with a
 * ClickableSpanUtil whose action is a "mailto:" string. Matches made only of ASCII characters get
 * a single span. Any other match is split by URL_PATTERN into runs of letters, digits and '@', and
 * each ASCII run gets its own span. Span offsets are taken from content, so spannableString must
 * hold the same characters at the same positions. The same SpannableString is changed in place and
 * returned.
 */
package com.yy.yyalbum.im.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//类似 UrlSpannableStringUtil
public class EmailSpannableStringUtil {
    /**
     * With matches() the whole string must be ASCII, and because of '+' an empty string never
     * matches.
     */
    private static final Pattern ASCII_PATTERN
            = Pattern.compile("\\p{ASCII}+");

    private static final Pattern URL_PATTERN        //E-mail 转化规则 合法字符（大小写字母 数字 @）
            = Pattern.compile("[a-zA-Z0-9]+[@a-zA-Z0-9]+");

    private static final String LEGAL_ASCII_REGEX
            = "\\p{ASCII}+";

    private static final String LEGAL_URL_REGEX
            = "[a-zA-Z0-9]+[@a-zA-Z0-9]+";

    public static SpannableString genClickUrlSpannableString(Context mContext, SpannableString spannableString,
                                                             String content) {
        if (!TextUtils.isEmpty(content)) {
            // An empty or null content skips all matching, and the spannable is returned
            // untouched.
            final Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(content);
            while (matcher.find()) {
                final String key = matcher.group();
                if (ASCII_PATTERN.matcher(key).matches()) {
                    // The span goes at the first occurrence of key in content, found with indexOf
                    // rather than the matcher's own start.
                    final int index = content.indexOf(key);
                    final int endIndex = index + key.length();
                    ClickableSpanUtil click = new ClickableSpanUtil(mContext);
                    click.setAction(genUrlAction(key));
                    spannableString.setSpan(click, index, endIndex
                            , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // 含非 ASCII 字符时只转化其中的 ASCII 片段
                    final Matcher sub_matcher = URL_PATTERN.matcher(key);
                    // Runs shorter than two characters are never found, so single letters left
                    // between separators get no span.
                    while (sub_matcher.find()) {
                        final String sub_key = sub_matcher.group();
                        if (ASCII_PATTERN.matcher(sub_key).matches()) {
                            final int index = content.indexOf(sub_key);
                            final int endIndex = index + sub_key.length();
                            ClickableSpanUtil click = new ClickableSpanUtil(mContext);
                            click.setAction(genUrlAction(sub_key));
                            spannableString.setSpan(click, index, endIndex
                                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
        return spannableString;
    }

    /**
     * The prefix is added only when "mailto:" appears nowhere in the string, so an address with it
     * already is kept as given.
     */
    private static String genUrlAction(String url) {
        if (url.indexOf("mailto:") == -1) {
            return new String("mailto:" + url);
        }
        return url;
    }



}
