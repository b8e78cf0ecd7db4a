/*
 * Turns a birthday and a calculation time, both in epoch milliseconds, into an age string of years
 * (岁) and/or months (个月), computed from Calendar fields in the default time zone.
 */
package com.yy.yyalbum.baby;

import com.yy.yyalbum.ui.DateUtils;

import java.util.Calendar;

public class Utils {
    public static String ageFromBirthday(long birthday, long calcute) {
        Calendar birthdayd = Calendar.getInstance();
        birthdayd.setTimeInMillis(birthday);
        Calendar calcuted = Calendar.getInstance();
        calcuted.setTimeInMillis(calcute);
        
        long birthdayBeginTm = DateUtils.getBeginTimeMillisOfDay(birthday);
        long calcuteBeginTm = DateUtils.getBeginTimeMillisOfDay(calcute);
        // A calculation day earlier than the birthday day yields 0个月 rather than a negative age.
        if (calcuteBeginTm < birthdayBeginTm) {
            return "0个月";
        }
        
        int dyear = calcuted.get(Calendar.YEAR) - birthdayd.get(Calendar.YEAR);
        int dmonth = calcuted.get(Calendar.MONTH) - birthdayd.get(Calendar.MONTH);
        int dday = calcuted.get(Calendar.DAY_OF_MONTH) - birthdayd.get(Calendar.DAY_OF_MONTH);
        // Example: birthday fields year Y, month 2, day 15 and calculation fields year Y+1, month
        // 1, day 10 give dyear 1, dmonth -1, dday -5. The borrow makes dmonth -2, then dyear 0 and
        // dmonth 10, so the result is 10个月.
        if (dday < 0) {
            dmonth--;
        }
        if (dmonth < 0) {
            dyear--;
            dmonth += 12;
        }
        // Leftover days are never shown: 2 years, 0 months and 3 days still prints 2岁, while 1
        // year and 3 months prints 1岁3个月.
        if ((dyear != 0) && (dmonth == 0) && (dday == 0)) {
            return (dyear + "岁");
        } else if ((dyear != 0) && (dmonth == 0)) {
            return (dyear + "岁");
        } else if (dyear == 0) {
            return (dmonth + "个月");
        } else {
            return (dyear + "岁" + dmonth + "个月");
        }
    }
}
