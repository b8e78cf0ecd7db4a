/*
 * Defines the column names for user-info records and two fixed column lists, a basic one and a
 * detail one, which are filled once when the class loads. Four generic data columns get public
 * aliases (head icon URL, personal info, privacy setting, business card), while the data4 column
 * appears in both lists with no public alias. Neither list contains data5, current phone,
 * password, version or remark.
 */
package com.yy.sdk.user;

import java.util.ArrayList;

public class UInfoConfig {

    public static final String COL_USERNAME = "user_name";
    public static final String COL_TELEPHONE = "telphone";
    public static final String COL_NICKNAME = "nick_name";
    public static final String COL_CURRENT_PHONE = "current_phone";
    public static final String COL_PASSWORD = "user_password";
    public static final String COL_UINFO_VERSION = "version";
    public static final String COL_REMARK = "remark";
    public static final String COL_BIND_STATUS = "bind_status";
    public static final String COL_ACCOUNT_EMAIL = "account_mail";

    private static final String COL_DATA1 = "data1";
    private static final String COL_DATA2 = "data2";
    private static final String COL_DATA3 = "data3";
    private static final String COL_DATA4 = "data4";
    private static final String COL_DATA5 = "data5";
    private static final String COL_DATA6 = "data6";
    /**
     * The public aliases hold the same strings as the private data columns, so COL_HEAD_ICON_URL
     * equals "data1" and a lookup by either name reaches the same column.
     */
    public static final String COL_HEAD_ICON_URL = COL_DATA1;
    public static final String COL_PERSONAL_INFO = COL_DATA2;
    public static final String COL_PRIVACY_SETTING = COL_DATA3;
    public static final String COL_BUSINESS_CARD = COL_DATA6;

    /**
     * Holds 9 columns. The detail list below has those 9 plus account_mail, for 10, placed right
     * after the nickname.
     */
    public static final ArrayList<String> BASIC_USER_INFO_COLS = new ArrayList<String>();
    public static final ArrayList<String> DETAIL_USER_INFO_COLS = new ArrayList<String>();
    /**
     * A copy of BASIC_USER_INFO_COLS taken once in the static block; later changes to the list do
     * not show up in this array.
     */
    public static final String[] BASIC_USER_INFO_COLS_ARRAY;
    static {
        BASIC_USER_INFO_COLS.add(COL_USERNAME);
        BASIC_USER_INFO_COLS.add(COL_TELEPHONE);
        BASIC_USER_INFO_COLS.add(COL_NICKNAME);
        BASIC_USER_INFO_COLS.add(COL_BIND_STATUS);
        BASIC_USER_INFO_COLS.add(COL_DATA1);
        BASIC_USER_INFO_COLS.add(COL_DATA2);
        BASIC_USER_INFO_COLS.add(COL_DATA3);
        BASIC_USER_INFO_COLS.add(COL_DATA4);
        BASIC_USER_INFO_COLS.add(COL_DATA6);
        // The array is built before the detail list is filled, and it only depends on the basic
        // list, so it has exactly the 9 basic entries.
        BASIC_USER_INFO_COLS_ARRAY = BASIC_USER_INFO_COLS.toArray(new String[BASIC_USER_INFO_COLS.size()]);
        
        DETAIL_USER_INFO_COLS.add(COL_USERNAME);
        DETAIL_USER_INFO_COLS.add(COL_TELEPHONE);
        DETAIL_USER_INFO_COLS.add(COL_NICKNAME);
        DETAIL_USER_INFO_COLS.add(COL_ACCOUNT_EMAIL);
        DETAIL_USER_INFO_COLS.add(COL_BIND_STATUS);
        DETAIL_USER_INFO_COLS.add(COL_DATA1);
        DETAIL_USER_INFO_COLS.add(COL_DATA2);
        DETAIL_USER_INFO_COLS.add(COL_DATA3);
        DETAIL_USER_INFO_COLS.add(COL_DATA4);
        DETAIL_USER_INFO_COLS.add(COL_DATA6);
    }
}
