/*
 * Page ids, list modes and tab-bar requests through which pages steer the main screen;
 * MainActivity maps each PAGE_ id to the tab alias index of the same number.
 */
package com.yy.yyalbum.main;

public interface MainPageController {

    public static final int PAGE_LOCAL = 0;
    public static final int PAGE_CLOUD = 1;
    public static final int PAGE_LOCATION = 2;
    public static final int PAGE_PERSON = 3;
    public static final int PAGE_BABY = 4;
    public static final int PAGE_SQUARE = 5;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_UPLOAD_CTRL = 3;

    public void setCurrentPage(final int pageId, final long quickId, final int mode, final boolean backTo);

    public void setCurrentPage(final int pageId);

    public void requestHideTabBar();

    public void requestShowTabBar();
    
}
