/*
 * Shows the watermark tool panel: a keyboard button, text and location toggles, and a colour
 * picker. Each user action goes to the hosting activity, but only if that activity implements
 * WaterMarkFragmentCallback; otherwise events are dropped. The panel view is inflated once and
 * handed back again on later onCreateView calls after it is taken off its old parent. Public
 * setters let the host push state into the controls, and they do nothing before the view exists.
 */
package com.yy.yyalbum.imagefilter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.ui.SimpleCheckImageButton;
import com.yy.yyalbum.ui.SimpleColorPickerPanel;

public class WaterMarkFragment extends YYAlbumBaseFragment implements View.OnClickListener, SimpleCheckImageButton.SimpleCheckImageButtonCallback, SimpleColorPickerPanel.ColorPickerPanelCallback {
	
	private View mInnerView;
	
	private ImageButton mKeyboardBtn;
	private SimpleCheckImageButton mTextBtn;
	private SimpleCheckImageButton mLocationBtn;
	private SimpleColorPickerPanel mColorPicker;
	
	/**
	 * Stays null when the activity does not implement the callback, and every handler checks for
	 * that.
	 */
	private WaterMarkFragmentCallback mCallback;
	
	public interface WaterMarkFragmentCallback
	{
		//键盘按钮
		public void onWaterMarkKeyboardBtnClick();
		
		//文字按钮
		public void onWaterMarkTextBtnCheckChange(boolean isChecked);
		
		//地理位置按钮
		public void onWaterMarkLocationBtnCheckChange(boolean isChecked);
		
		//颜色变化
		public void onWaterMarkPickerColorChange(int alpha, int red, int green, int blue);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof WaterMarkFragmentCallback)
		{
			mCallback = (WaterMarkFragmentCallback)activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The first call inflates and wires the controls; later calls reuse the same view, so the
		// toggle and colour state survive.
		if(mInnerView == null)
		{
			mInnerView = inflater.inflate(R.layout.imagefilter_fragment_watermark, null);

			mKeyboardBtn = (ImageButton)mInnerView.findViewById(R.id.watermark_keyboard_btn);
			mTextBtn = (SimpleCheckImageButton)mInnerView.findViewById(R.id.watermark_text_btn);
			mLocationBtn = (SimpleCheckImageButton)mInnerView.findViewById(R.id.watermark_location_btn);
			mColorPicker = (SimpleColorPickerPanel)mInnerView.findViewById(R.id.colorpickerpanel);
			
			mKeyboardBtn.setOnClickListener(this);
			mTextBtn.setCheckButtonCallback(this);
			mLocationBtn.setCheckButtonCallback(this);
			mColorPicker.setColorPickerCallback(this);
			
			// The text toggle starts checked when the panel is first built.
			mTextBtn.setChecked(true, true);
		}else
		{
			// A View can have only one parent, so it must leave its old container before it is
			// returned; adding it again while attached would throw IllegalStateException.
			if(mInnerView.getParent() != null && mInnerView.getParent() instanceof ViewGroup)
			{
				ViewGroup parent = (ViewGroup)mInnerView.getParent();
				parent.removeView(mInnerView);
			}
		}
		return mInnerView;
	}
	
	/**
	 * Lets the host set the toggle; it does nothing before onCreateView has run.
	 */
	public void setTextBtnChecked(boolean check)
	{
		if(mTextBtn != null)
		{
			mTextBtn.setChecked(check);
		}
	}
	
	public void setLocationBtnChecked(boolean check)
	{
		if(mLocationBtn != null)
		{
			mLocationBtn.setChecked(check);
		}
	}
	
	public void setColorPanelCursorColor(int color)
	{
		if(mColorPicker != null)
		{
			mColorPicker.setCursorColor(color);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the keyboard button is registered for clicks here; both toggles report through
		// onSimpleButtonCheckedChanged.
		switch(v.getId())
		{
		case R.id.watermark_keyboard_btn:
			if(mCallback != null)
			{
				mCallback.onWaterMarkKeyboardBtnClick();
			}
			break;
		}
		
	}

	@Override
	public void onSimpleButtonCheckedChanged(SimpleCheckImageButton btn,
			boolean isChecked) {
		if(mCallback != null)
		{
			// Routes by reference, so a button other than these two is ignored.
			if(btn == mTextBtn)
			{
				mCallback.onWaterMarkTextBtnCheckChange(isChecked);
			}else if(btn == mLocationBtn)
			{
				mCallback.onWaterMarkLocationBtnCheckChange(isChecked);
			}
		}
	}

	@Override
	public void onPickerSelectColorChange(int alpha, int red, int green,
			int blue) {
		if(mCallback != null)
		{
			// Passes the alpha, red, green and blue values on unchanged.
			mCallback.onWaterMarkPickerColorChange(alpha, red, green, blue);
		}
	}
	
	
}
