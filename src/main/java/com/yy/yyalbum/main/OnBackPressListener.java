/*
 * Lets the current page consume a back press before its activity does.
 */
package com.yy.yyalbum.main;

public interface OnBackPressListener {

    /**
     * 接收返回事件
     * 
     * @return true表示事件已处理，否则未作处理
     */
    public boolean onBackPressed();
}
