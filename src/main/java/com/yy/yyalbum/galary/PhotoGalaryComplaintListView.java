/*
 * A ListView preset for the complaint list. It removes dividers, the pressed-row highlight, the
 * cache color hint, the scrollbar, fading edges and, on API 9 and later, overscroll, and it
 * registers itself as its own recycler listener. All three constructors funnel into the same
 * setup.
 */
package com.yy.yyalbum.galary;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class PhotoGalaryComplaintListView extends ListView implements
		AbsListView.RecyclerListener {

	private int mValidRowWidth;

	public PhotoGalaryComplaintListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initListView(context, attrs, defStyle);
	}

	public PhotoGalaryComplaintListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListView(context, attrs, 0);
	}

	public PhotoGalaryComplaintListView(Context context) {
		super(context);
		initListView(context, null, 0);
	}

	private void initListView(Context context, AttributeSet attrs, int defStyle) {
		setDividerHeight(0);
		// A fully transparent drawable, so tapped rows show no selection highlight.
		setSelector(new ColorDrawable(0));
		setCacheColorHint(0);
		setVerticalScrollBarEnabled(false);
		setFadingEdgeLength(0);
		// The overscroll setting is applied only from Gingerbread on, so older devices skip this
		// step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			ViewCompat.setOverScrollMode(this, ViewCompat.OVER_SCROLL_NEVER);
		}
		setRecyclerListener(this);
	}

	public int getValidRowWidth() {
		return mValidRowWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
	}
}
