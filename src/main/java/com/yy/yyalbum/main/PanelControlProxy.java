package com.yy.yyalbum.main;

import android.view.View;

public interface PanelControlProxy {
    /**
     * Any value other than BOTTOM is treated as TOP by the implementation in this package.
     */
    public static final int PANNEL_POSITION_TOP = 0;
    public static final int PANNEL_POSITION_BOTTOM = 1;

    /**
     * Show the specified layout resource in the top/bottom of the activity for editing purpose.
     */
    public View showEditPannel(int layoutRes, int pannelPosition);

    /**
     * Hide the layout on the top/bottom of the activity.
     */
    public void hideEditPannel(int pannelPosition);
}
