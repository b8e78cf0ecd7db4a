/*
 * Produces QR content that identifies a contact by uid, using QRCodeHelper.encodeContact.
 */
package com.yy.yyalbum.setting.qrcode;

import android.content.Context;

public class GenUserQRCodeTask extends GenQRCodeTask {

	private int mUid;
	
	public GenUserQRCodeTask(Context context, int uid) {
		super(context);
		
		mUid = uid;
	}

	@Override
	public String getQRContent() {
		return QRCodeHelper.encodeContact(mContext, mUid);
	}

}
