/*
 * Keeps one static Toast that is reused for every message. makeText creates it on first use, sets
 * its duration, and inflates a fresh layout with the text each time. makeCustomView, setGravity
 * and show work on that shared toast and return the single instance, so calls can be chained. show
 * does not display the toast directly: it posts a message to a Handler, which calls Toast.show on
 * that handler's thread.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLDebug;

public class CustomToast {
	private static final int CUSTOM_TOAST_MSG = 1001;
	/**
	 * Created once, with the first context given to makeText, and kept for every later call.
	 */
	private static Toast mToast = null;
	private static CustomToast instance = new CustomToast();
	
	/**
	 * Built when the static instance is created, so it is bound to the looper of the thread that
	 * first loads this class.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mToastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case CUSTOM_TOAST_MSG:
					mToast.show();
					break;
	
				default:
					break;
			}					
			super.handleMessage(msg);
		}
	};

	CustomToast() {

	}

	public static CustomToast makeText(Context context, String text, int duration) {

		if (mToast == null) {
			mToast = new Toast(context);
		}
		mToast.setDuration(duration);
		
		// inflate 由资源自己提供
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.customtoast_default, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		if (view != null) {
			mToast.setView(view);
			TextView toastText = (TextView) view
					.findViewById(R.id.toast_text);
			toastText.setText(text);
		}
		return instance;

	}

	/**
	 * Works only after makeText has created the toast; otherwise it logs an error and leaves the
	 * toast as it is.
	 */
	public static CustomToast makeCustomView(Context context, View view) {
		if(view == null || mToast == null){
			VLDebug.logE("CustomToast makeCustomView(),but mToast or view is null");
		}else{
			mToast.setView(view);
		}
		
		return instance;
	}
	
	public CustomToast setGravity(int gravity, int xOffset, int yOffset) {
		if(mToast == null){
			VLDebug.logE("CustomToast setGravity(),but mToast is null");
		}else{
			mToast.setGravity(gravity, xOffset, yOffset);
		}
		return instance;
	}
	
	/**
	 * Logs an error and shows nothing if makeText was never called.
	 */
	public void show(){
		if(mToast == null){
			VLDebug.logE("CustomToast show(),but mToast is null");
		}else{
			Message msg = new Message();
			msg.what = CUSTOM_TOAST_MSG;
			mToastHandler.sendMessage(msg);
		}
	}
}
