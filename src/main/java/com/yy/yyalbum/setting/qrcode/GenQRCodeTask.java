/*
 * Builds a QR bitmap on a background thread and delivers it to a listener on the UI thread.
 * Subclasses provide only the content string through getQRContent. The single execute parameter is
 * the side length in dp, which doInBackground converts to pixels before calling
 * QRCodeHelper.encodeQRCode.
 */
package com.yy.yyalbum.setting.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

public abstract class GenQRCodeTask extends AsyncTask<Integer, Void, Bitmap> {

	public static interface OnQRCodeListener {
		void onQRCode(Bitmap bitmap);
	}
	private OnQRCodeListener mListener;

	protected Context mContext;

	public GenQRCodeTask(Context context) {
		mContext = context;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		Bitmap bmp = null;
		// The result stays null when there is no context, no size parameter, or no content, and
		// the listener then receives null.
		if (mContext != null && params != null && params.length > 0) {
			String content = getQRContent();
			int width = params[0];
			if (content != null) {
				DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
				// The dp size is scaled by the screen density. For example, 200 at density 2.0
				// gives a 400x400 pixel code.
				int size = (int) (width * dm.density);
				bmp = QRCodeHelper.encodeQRCode(content, size, size);
			}
		}

		return bmp;
	}

	public abstract String getQRContent();
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// The listener must be set before the task finishes, or the bitmap is dropped.
		if (mListener != null)
			mListener.onQRCode(result);
	}
	public void setOnQRCodeListener(OnQRCodeListener l) {
		mListener = l;
	}

}
