/*
 * One quick-scroll entry; QuickAdapter shows name and jumps to listIndex.
 */
package com.yy.yyalbum.photolist;

public class QuickItemData {
	public long id;
	public String name;
	public int listIndex;
}
