/*
 * Holds the uid, name and head icon URL that ContactInfoStruct builds on.
 */
package com.yy.yyalbum.im.contact.lib;

public class SimpleContactStruct {
	public int uid;
	public String name;
	public String headIconUrl;
}
