/*
 * Shows a menu dialog built from one inflated layout that holds a title, a cancel row and any
 * number of item rows the caller adds. Each addItem call tags its row with the next index. A tap
 * on a row or on cancel dismisses the dialog and then reports to the listener. setTitle and both
 * addCancelItem methods share one divider, so whether it appears depends on the order they are
 * called in.
 */
package com.yy.yyalbum.im.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;

public class CommonMenuDialog extends Dialog implements View.OnClickListener {
	
	public interface MenuDialogListener {
		void onItemClicked(int index);
		void onCancel();
	}
	
	/**
	 * Next index handed out by addItem. It starts at 0 and rises by one per item, so indices
	 * follow the order items were added.
	 */
	private int mItemIndex = 0;
	private TextView mTitleTv;
	private TextView mCancelTv;
	private ViewGroup mContentView;
	private MenuDialogListener mListener;
	
	public CommonMenuDialog(Context context) {
		super(context, R.style.AlertDialog);

		// Root of the dialog. Added rows are inserted among its children while its last child
		// stays last.
		mContentView = (ViewGroup) View.inflate(getContext(), R.layout.im_common_menu_dialog, null);
		mTitleTv = (TextView) mContentView.findViewById(R.id.tv_title_alert);
		mCancelTv = (TextView) mContentView.findViewById(R.id.tv_cancel);
		
		mCancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});
		
		this.setContentView(mContentView);
		Window window = this.getWindow();
		// Only the height is changed, to wrap content; the other window attributes are left as the
		// dialog style sets them.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}
	
	public void setMenuDialogListener(MenuDialogListener listener) {
		mListener = listener;
	}
	
	public CommonMenuDialog setTitle(String title) {
		// 如果不是只有一个Item（一般情况是cancel），则加一个分割线
		if (mCancelTv.getVisibility() == View.VISIBLE || mContentView.getChildCount() > 1) {
			View divider = mContentView.findViewById(R.id.v_divider);
			divider.setVisibility(View.VISIBLE);
		}
		
		mTitleTv.setVisibility(View.VISIBLE);
		mTitleTv.setText(title);
		return this;
	}

	public CommonMenuDialog addItem(String item) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.im_common_menu_item, mContentView, false);
		TextView menuTv = (TextView) layout.findViewById(R.id.menu_content);
		// The first item gets tag 0, the second 1, and so on; onClick reads this tag back.
		menuTv.setTag(mItemIndex++);
		menuTv.setOnClickListener(this);
		menuTv.setText(item);

		// Inserts before the last child: with three children, the new row goes in at index 2.
		mContentView.addView(layout, mContentView.getChildCount() - 1);
		return this;
	}
	
	public CommonMenuDialog addItem(int itemRes) {
		return addItem(getContext().getString(itemRes));
	}
	
	/**
	 * 添加取消Item。
	 */
	public void addCancelItem(String item) {
		if (mTitleTv.getVisibility() == View.VISIBLE) {
			View divider = mContentView.findViewById(R.id.v_divider);
			divider.setVisibility(View.VISIBLE);
		}

		mCancelTv.setVisibility(View.VISIBLE);
		mCancelTv.setText(item);
	}
	
	/**
	 * 添加取消Item。
	 */
	public void addCancelItem(int item) {
		// Unlike the String version, this shows the divider whether or not a title is visible.
		View divider = mContentView.findViewById(R.id.v_divider);
		divider.setVisibility(View.VISIBLE);

		mCancelTv.setVisibility(View.VISIBLE);
		mCancelTv.setText(item);
	}

	@Override
	public void onClick(View v) {
		// Dismisses first and then reports the tag; a clicked view with no tag only dismisses.
		this.dismiss();
		Integer index = (Integer) v.getTag();
		if (index != null && mListener != null) {
			mListener.onItemClicked(index);
		}
	}
}
