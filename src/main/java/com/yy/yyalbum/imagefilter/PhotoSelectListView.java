/*
 * Gives a vertically scrolling list of photo rows with no dividers, selector, cache colour,
 * scrollbar or fading edge. On each measure it works out the row width inside the padding and,
 * when that width changes, hands it to a PhotoSelectAdapter, so the adapter can size its rows. It
 * also registers itself as its own recycler listener and looks into each row that is scrapped.
 */
package com.yy.yyalbum.imagefilter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

//照片列表，竖直滚动
public class PhotoSelectListView extends ListView implements AbsListView.RecyclerListener {
	
	/**
	 * Width available to a row inside the left and right padding; 0 until the first measure.
	 */
	private int mValidRowWidth;
	public PhotoSelectListView(Context context) {
		super(context);
		init(context, null, 0);
	}
	
	public PhotoSelectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public PhotoSelectListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		setDividerHeight(0);
		setSelector(new ColorDrawable(0));
		setCacheColorHint(0);
		setVerticalScrollBarEnabled(false);
		setFadingEdgeLength(0);
		
	  	// Over-scroll glow is turned off only on API level 9 and up.
	  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {  
	  		ViewCompat.setOverScrollMode(this, ViewCompat.OVER_SCROLL_NEVER);  
	  	}  
		setRecyclerListener(this);
	}
	
	public int getValidRowWidth()
	{
		return mValidRowWidth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super must run first so that getMeasuredWidth holds this pass's width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// For example, a width of 720 with padding of 16 on each side gives 688.
		int validWidth = width - getPaddingLeft() - getPaddingRight();
		if(validWidth != getValidRowWidth())
		{
			mValidRowWidth = validWidth;
			ListAdapter adapter = getAdapter();
			if(adapter instanceof PhotoSelectAdapter)
			{
				PhotoSelectAdapter myadapter = (PhotoSelectAdapter)adapter;
				// The adapter is updated only when its own value differs, so a matching width
				// triggers no new set.
				if(myadapter.getValidRowWidth() != getValidRowWidth())
				{
					myadapter.setValidRowWidth(validWidth);
				}
			}
		}
	}

	//item View recycler时会回调
	@Override
	public void onMovedToScrapHeap(View view)
	{
		// Only scrapped rows whose tag is a PhotoSelectAdapter.RowViewHolder are walked, child by
		// child.
		Object tag = view.getTag();
		if(tag instanceof PhotoSelectAdapter.RowViewHolder)
		{
			PhotoSelectAdapter.RowViewHolder holder = (PhotoSelectAdapter.RowViewHolder)tag;
			int childCount = holder.rowView.getChildCount();
			for(int i=0;i < childCount;++i)
			{
				View child = holder.rowView.getChildAt(i);
				if(child instanceof PhotoSelectItemView)
				{
				}
			}
		}
	}
}
