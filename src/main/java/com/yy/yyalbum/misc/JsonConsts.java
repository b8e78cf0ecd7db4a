/*
 * Defines the key names used in the misc-policy JSON and the integer codes for a rule's mode
 * field. Interface fields are implicitly public static final, so any class can reference them as
 * constants.
 */
package com.yy.yyalbum.misc;

public interface JsonConsts
{
    // json fields
    String KEY_FORMAT_VER = "format_ver";
    String KEY_VERSION = "version";
    String KEY_RULES = "rules";
    String KEY_PRIORITY = "priority";
    String KEY_RULE = "rule";
    String KEY_DIRS = "dirs";
    String KEY_INCLUDE_SUB = "include_sub";
    String KEY_DIR = "dir";
    String KEY_MODE = "mode";
    String KEY_MAX_SIZE = "max_size";
    String KEY_MIN_SIZE = "min_size";
    String KEY_MIN_WH_RATIO = "min_wh_ratio";
    String KEY_MAX_WH_RATIO = "max_wh_ratio";
    String KEY_MIN_WIDTH = "min_width";
    String KEY_MIN_HEIGHT = "min_height";
    String KEY_CHECK_EXIF = "check_exif";
    String KEY_ENABLED = "enabled";
    
    
    // mode
    int MODE_ABSOLUTE_MISC = 0;
    int MODE_CHECK_MISC_ONE_HIT = 1;
    int MODE_ABSOLUTE_NOT_MISC = 2;
    int MODE_CHECK_NOT_MISC_ONE_HIT = 3;
    int MODE_BAT_ABSOLUTE_MISC = 4;
    int MODE_CHECK_MISC_ALL_HIT = 11;
    int MODE_CHECK_NOT_MISC_ALL_HIT = 12;
    
}
