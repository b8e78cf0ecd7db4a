/*
 * Static helpers for chat text and display: chat-time formatting, an official-uid range check,
 * server-to-local timestamp conversion, regex bold highlighting, HTML rendering that turns custom
 * <chl> tags into fake-bold spans, clickable spans, and dp/px conversion. The screen density is
 * read once in the static initializer from the application instance. That instance must therefore
 * exist before any member of ImUtil is first used. The three date formats are shared static
 * instances that every call reuses.
 */
package com.yy.yyalbum.im.util;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.yy.yyalbum.YYAlbumApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public class ImUtil {
    /**
     * These formats take the default locale as it is when the class loads, and every caller of
     * getDateTimeSecondInChinese shares them.
     */
    final static SimpleDateFormat DATE_FORMAT_HHmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
    final static SimpleDateFormat DATE_FORMAT_yyyyMMdd_HHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    final static SimpleDateFormat DATE_FORMAT_MMdd_HHmm = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
    final static float density;

    static {
        // This runs on first use of the class, and the dp/px helpers depend on the value it
        // caches.
        density = YYAlbumApplication.instance().getResources().getDisplayMetrics().density;
    }

    public static boolean isOfficialAccount(long uid) {
        // Only uids 1 through 19999 count; zero and negatives are excluded.
        return uid < 20000L && uid > 0L;
    }

    public static long severTs2LocalTs(long srcTime) {
        // The masking reads the low 32 bits as unsigned seconds and then converts them to
        // milliseconds. For example, -1 becomes 4294967295 seconds, which is 4294967295000 ms.
        return (srcTime & 0xFFFFFFFFL) * 1000;
    }

    /**
     * Returns "HH:mm" when the date is today, "昨天 HH:mm" within the past 24 hours,
     * "MM/dd HH:mm" within the current year, and the full date and time otherwise.
     */
    public static String getDateTimeSecondInChinese(long time) {
        Date dt = new Date(time);
        Date today = new Date();
        String s;
        // The same calendar day is compared field by field in the default time zone.
        if (dt.getDate() == today.getDate() && dt.getMonth() == today.getMonth()
                && dt.getYear() == today.getYear()) {
            SimpleDateFormat todayFormat = DATE_FORMAT_HHmm;
            s = todayFormat.format(dt);
        } else {
            long diff = today.getTime() - dt.getTime();
            // The window is 86400000 ms (24 hours) and positive only, so a time in the future on
            // another day falls through to the date formats. For example, 23:00 seen at 08:00 the
            // next day is 9 hours back and shows as "昨天 23:00".
            if (diff <= 86400000 && diff > 0) {
                SimpleDateFormat todayFormat = DATE_FORMAT_HHmm;
                s = "昨天 " + todayFormat.format(dt);
            } else {
                SimpleDateFormat sdf = DATE_FORMAT_yyyyMMdd_HHmmss;
                try {
                    // The year is the first four characters of the full format. In the current
                    // year the output becomes "MM/dd HH:mm". If parsing fails, the error is
                    // printed and the full format is kept.
                    String dataYear = sdf.format(dt).substring(0, 4);
                    int curyear = Calendar.getInstance().get(Calendar.YEAR);
                    if (curyear == Integer.parseInt(dataYear)) {
                        sdf = DATE_FORMAT_MMdd_HHmm;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                s = sdf.format(dt);
            }
        }
        return s;
    }

    public static void highlight(TextView tv, String target) {
        String temp = tv.getText().toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder(temp);
        // target is compiled as a regular expression, so its metacharacters act as such. The text
        // is rebuilt from toString(), so spans already on the TextView are dropped.
        Pattern p = Pattern.compile(target);
        Matcher m = p.matcher(temp);
        while (m.find()) {
            StyleSpan span = new StyleSpan(Typeface.BOLD);
            spannable.setSpan(span, m.start(), m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(spannable);
    }

    public static void formatMessageImText(TextView tv, String text) {
        // A new handler is made per call because it keeps the start offset of the open tag.
        tv.setText(Html.fromHtml(text, null, new BoldTagHandler()));
    }

    /**
     * ClickableSpan's onClick(View) also satisfies View.OnClickListener, so this one method
     * forwards span clicks to the wrapped listener.
     */
    static class Clickable extends ClickableSpan implements
            View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
    }

    public static class BoldStyleSpan extends StyleSpan {

        public BoldStyleSpan(int style) {
            super(style);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Fake bold is set before the parent applies its style, so text is drawn bold even
            // when the style passed in is Typeface.NORMAL.
            ds.setFakeBoldText(true);
            super.updateDrawState(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Measuring gets the same fake bold, so the widths used in layout match the drawn
            // text.
            paint.setFakeBoldText(true);
            super.updateMeasureState(paint);
        }
    }

    public static class BoldTagHandler implements Html.TagHandler {
        /**
         * This holds the output length when the latest <chl> opened; the closing tag reads it back
         * as the span start.
         */
        private int startIdx;
        private int endIdx;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if ("chl".equals(tag)) {
                if (opening) {
                    startIdx = output.length();
                } else {
                    endIdx = output.length();
                    // Typeface.NORMAL adds no style of its own, so the bold comes only from the
                    // fake-bold overrides.
                    output.setSpan(new BoldStyleSpan(Typeface.NORMAL), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    public static SpannableString getClickableSpan(String text, String clickText, View.OnClickListener listener) {
        SpannableString spanableInfo = new SpannableString(text);
        // clickText must appear in text; otherwise start is -1 and setSpan rejects the range. Only
        // the first occurrence becomes clickable.
        int start = text.indexOf(clickText);
        int end = start + clickText.length();

        spanableInfo.setSpan(new Clickable(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    public static SpannableString getClickableSpan(String text, int start, int end, View.OnClickListener listener) {
        SpannableString spanableInfo = new SpannableString(text);
        spanableInfo.setSpan(new Clickable(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px
     */
    public static int dip2px(float dpValue) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
        // 3dp at density 1.5 gives 4.5 + 0.5 = 5px.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dip
     */
    public static int px2dip(float pxValue) {
        // For example, 5px at density 1.5 gives 3.33 + 0.5, which truncates to 3dp.
        return (int) (pxValue / density + 0.5f);
    }
}
