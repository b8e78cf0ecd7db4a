/*
 * Holds one location edit's state: the given photos and picks, unknown-location candidates and
 * picks, and known names.
 */
package com.yy.yyalbum.location;

import java.util.List;

public class LocationEditData {
	public LocationEditActivity	mLocationEditActivity;
	public List<String>			mSelection;
	public List<String>			mSelected;
	public List<String>			mOtherSelection;
	public List<String>			mOtherSelected;
	public List<String>			mLocations;
	public boolean				mOtherExpanded;
}
