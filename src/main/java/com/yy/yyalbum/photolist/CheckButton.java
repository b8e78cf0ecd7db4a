/*
 * A CircleProgressView that switches between check, uncheck and hidden looks. setState picks an
 * icon from the state, from a mode that selects the download or the checkbox icon set, and from
 * whether the item is a section. setProgress forces the view visible, so progress shows even after
 * a state has hidden it.
 */
package com.yy.yyalbum.photolist;

import android.content.Context;
import android.util.AttributeSet;

import com.yy.yyalbum.R;
import com.yy.yyalbum.ui.CircleProgressView;

public class CheckButton extends CircleProgressView
{

	public static final int STATE_NONE = 0;
	public static final int STATE_CHECK = 1;
	public static final int STATE_UNCHECK = 2;

	public CheckButton(Context context)
	{
		super(context);
	}

	public CheckButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CheckButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * STATE_CHECK shows one icon regardless of isSection, STATE_UNCHECK picks its icon by
	 * isSection, and STATE_NONE or any unknown value hides the view; modes other than 1 all use
	 * the checkbox set.
	 */
	public void setState(int state, int mode, boolean isSection)
	{
		switch (state)
		{
		case STATE_CHECK:
		{
			setVisibility(VISIBLE);
			// mode 1 shows the download icons
			if(mode == 1) {
				setImageResource(R.drawable.ic_item_ctrl_alldownload);
			}
			else {
				setImageResource(R.drawable.ic_checkbox_allselect);
			}
			// Calls the parent directly, so this class's setProgress override, which only forces
			// visibility, is bypassed when passing -1.
			super.setProgress(-1);
		}
			break;
		case STATE_UNCHECK:
		{
			setVisibility(VISIBLE);
			if(mode == 1) {
				if(isSection) {
					setImageResource(R.drawable.ic_item_ctrl_download);
				}
				else {
					setImageResource(R.drawable.ic_item_ctrl_undownload);
				}
			}
			else {
				if(isSection) {
					setImageResource(R.drawable.ic_checkbox_select);
				}
				else {
					setImageResource(R.drawable.ic_checkbox_unselect);
				}
			}
			super.setProgress(-1);
		}
			break;
		default:
		{
			// GONE also gives up the view's layout space, unlike INVISIBLE.
			setVisibility(GONE);
		}
			break;
		}
	}
	
	/**
	 * Any progress update makes the button visible first, so a view hidden by setState reappears
	 * once progress is reported.
	 */
	@Override
	public void setProgress(int progress) {
	    setVisibility(VISIBLE);
	    super.setProgress(progress);
	}
}
