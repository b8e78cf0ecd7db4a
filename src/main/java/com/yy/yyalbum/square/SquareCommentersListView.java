package com.yy.yyalbum.square;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Comment list inside a square list row: it never scrolls, it is always as tall as all its rows.
 */
public class SquareCommentersListView extends ListView {

	public SquareCommentersListView(Context context) {
		super(context);
	}

	public SquareCommentersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareCommentersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST height this large lets every row be measured, so the list is as tall as all
		// its rows. MAX_VALUE >> 2 keeps the size clear of the spec's mode bits.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
