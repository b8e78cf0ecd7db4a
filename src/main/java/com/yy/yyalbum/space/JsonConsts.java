/*
 * JSON key names used by SpaceInfo.buildJson and SpaceInfo.buildSpaceInfo for each SpaceInfo
 * field.
 */
package com.yy.yyalbum.space;

public interface JsonConsts {
    String KEY_SPACE = "ref_space";
    String KEY_LAST_LOGIN = "last_login";
    String KEY_LBONUS_WEEK = "lb_w";
    String KEY_LCOUNT_WEEK = "lc_w";
    String KEY_INVITE_COUNT = "i_count";
    String KEY_SHARE_FLAG = "s_flag";
    String KEY_MESSAGE_FLAG = "m_flag";
    String KEY_UPLOAD_FLAG = "u_flag";
    String KEY_REGISTER_TIME="rt";
}
