/*
 * Gallery controller for chat photos. Delete is hidden, download is always shown without a dynamic
 * check, and the custom drag tip and drag action are both off.
 */
package com.yy.yyalbum.galary;

import android.content.Context;

public class PhotoGalaryCtrlChat extends PhotoGalaryCtrlDownloadDelete {
	
	
	public PhotoGalaryCtrlChat(Context context) {
		super(context);
	}

	
	@Override
	protected boolean showDeleteBtn() {
		return false;
	}
	
	@Override
	protected boolean showDownloadBtn() {
		return true;
	}

	@Override
	protected boolean dynamicCheckDownloadBtn() {
		return false;
	}

	@Override
	protected boolean showCustomDragTip() {
		return false;
	}

	@Override
	public boolean allowCustomDragAction() {
		return false;
	}
	
}
