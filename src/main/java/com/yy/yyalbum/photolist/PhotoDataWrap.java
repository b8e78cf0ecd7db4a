/*
 * Tags one list entry with a row kind and its payload; TYPE_MAX is one past the largest type,
 * giving seven kinds.
 */
package com.yy.yyalbum.photolist;

public class PhotoDataWrap {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_SEC = 1;
	public static final int TYPE_COVERL = 2;
	public static final int TYPE_COVERR = 3;
	public static final int TYPE_ROW = 4;
	public static final int TYPE_LOADMORE = 5;
	public static final int TYPE_EXPAND = 6;
	public static final int TYPE_MAX = TYPE_EXPAND + 1;
	public int type = TYPE_NONE;
	public Object data;
}
