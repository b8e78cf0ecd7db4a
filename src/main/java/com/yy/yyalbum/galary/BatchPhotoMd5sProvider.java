/*
 * Supplies the ordered md5 list; each md5 becomes one gallery page.
 */
package com.yy.yyalbum.galary;

import java.util.ArrayList;

public interface BatchPhotoMd5sProvider 
{
	public ArrayList<String> getBatchPhotoMd5s();
}
