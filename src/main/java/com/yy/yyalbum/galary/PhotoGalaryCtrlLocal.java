/*
 * Gallery controller for local photos: delete shown, download button and dynamic download check
 * off.
 */
package com.yy.yyalbum.galary;

import android.content.Context;

public class PhotoGalaryCtrlLocal extends PhotoGalaryCtrlDownloadDeleteUpload {

	public PhotoGalaryCtrlLocal(Context context) {
		super(context);
	}

	@Override
	protected boolean showDeleteBtn() {
		return true;
	}

	@Override
	protected boolean showDownloadBtn() {
		return false;
	}

	@Override
	protected boolean dynamicCheckDownloadBtn() {
		return false;
	}

}
