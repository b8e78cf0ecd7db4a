package com.yy.yyalbum.im.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlSpannableStringUtil {
    private static final Pattern ASCII_PATTERN
            = Pattern.compile("\\p{ASCII}+");

    /**
     * A run is at least two characters long and starts with a letter or digit; letters, digits and
     * dots then continue it. Characters such as non-ASCII letters end a run.
     */
    private static final Pattern URL_PATTERN
            = Pattern.compile("[a-zA-Z0-9]+[.\\a-zA-Z0-9]+");

    private static final String LEGAL_ASCII_REGEX
            = "\\p{ASCII}+";

    private static final String LEGAL_URL_REGEX
            = "[a-zA-Z0-9]+[.\\a-zA-Z0-9]+";

    public static SpannableString genClickUrlSpannableString(Context mContext, SpannableString spannableString,
                                                             String content) {
        if (!TextUtils.isEmpty(content)) {
            final Matcher matcher = Patterns.WEB_URL.matcher(content);
            while (matcher.find()) {
                final String key = matcher.group();
                if (ASCII_PATTERN.matcher(key).matches()) {
                    // The span goes at the first occurrence of key in content, not at the
                    // matcher's own start.
                    final int index = content.indexOf(key);
                    // 跳过 E-mail 地址中 @ 之后的部分
                    if(index > 0
                            && content.substring(index-1, index).equals("@")) {
                        continue;
                    }

                    final int endIndex = index + key.length();
                    ClickableSpanUtil click = new ClickableSpanUtil(mContext);
                    click.setAction(genUrlAction(key));
                    spannableString.setSpan(click, index, endIndex
                            , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // 含非 ASCII 字符时只转化其中的 ASCII 片段
                    final Matcher sub_matcher = URL_PATTERN.matcher(key);
                    while (sub_matcher.find()) {
                        final String sub_key = sub_matcher.group();
                        if (ASCII_PATTERN.matcher(sub_key).matches()) {
                            final int index = content.indexOf(sub_key);
                            // The same '@' test as above applies to each ASCII run, so a run right
                            // after '@' is left unlinked.
                            if(index > 0
                                    && content.substring(index-1, index).equals("@")) {
                                continue;
                            }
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

    private static String genUrlAction(String url) {
        // The prefix is added only when "://" appears nowhere in the string, so addresses with any
        // scheme already are kept as given.
        if (url.indexOf("://") == -1) {
            return new String("http://" + url);
        }
        return url;
    }
}
