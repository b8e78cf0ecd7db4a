/*
 * Supplies per-photo extra data that the gallery launcher packs into its intent.
 */
package com.yy.yyalbum.galary;

import java.util.ArrayList;

public interface BatchPhotoExtraDataProvider 
{
	public ArrayList<PhotoGalaryExtraData> getBatchPhotoExtraDatas();
}
