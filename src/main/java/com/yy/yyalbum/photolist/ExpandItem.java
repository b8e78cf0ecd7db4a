/*
 * Holds whether a section is expanded, plus the text shown for each state.
 */
package com.yy.yyalbum.photolist;

public class ExpandItem {
	boolean mIsExpand = false;
	String mExpandText, mCollapseText;
	public ExpandItem(boolean isExpand, String expandStr, String collapseStr) {
		mIsExpand = isExpand;
		mExpandText = expandStr;
		mCollapseText = collapseStr;
	}
}
