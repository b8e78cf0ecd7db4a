/*
 * List view for the photo grid. It strips dividers, the selector, the cache colour hint, the
 * scrollbar, fading edges and overscroll. On each measure it passes its inner width to a
 * PhotoCheckAdapter so the item size follows the list width. When rows move to the recycler, it
 * releases each cell's image loader.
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

public class PhotoCheckListView extends ListView implements AbsListView.RecyclerListener {

	private int mValidRowWidth = 0; // 有效行宽度

	public PhotoCheckListView(Context context) {
        super(context);
        init(context);
    }

    public PhotoCheckListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoCheckListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

	private void init(Context context) {
		setDividerHeight(0);
		setSelector(new ColorDrawable(0));
		setCacheColorHint(0);
		setVerticalScrollBarEnabled(false);
		setFadingEdgeLength(0);
		// The over-scroll mode call is only made on API level 9 and above.
		if (Build.VERSION.SDK_INT >= 9) {
			ViewCompat.setOverScrollMode(this,ViewCompat.OVER_SCROLL_NEVER);
		}
		setRecyclerListener(this);
	}

	public int getValidRowWidth() {
	    return mValidRowWidth;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        // Example: measured 720 px with 10 px padding on each side gives 700 px.
        int validRowWidth = measuredWidth - getPaddingLeft() - getPaddingRight();
        // The adapter is told only when the width changes and its stored width differs; it ignores
        // widths of zero or less.
        if (mValidRowWidth != validRowWidth) {
            mValidRowWidth = validRowWidth;
            ListAdapter adapter = this.getAdapter();
            if (adapter instanceof PhotoCheckAdapter) {
                PhotoCheckAdapter realAdapter = (PhotoCheckAdapter) adapter;
                if (realAdapter.getValidRowWidth() != getValidRowWidth()) {
                    realAdapter.setValidRowWidth(validRowWidth);
                }
            }
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        Object tag = view.getTag();
        if (tag instanceof PhotoCheckAdapter.RowViewHolder) {
            PhotoCheckAdapter.RowViewHolder rowViewHolder = (PhotoCheckAdapter.RowViewHolder) tag;
            int rowItemCount = rowViewHolder.rowView.getChildCount();
            // Each cell in a scrapped row releases its image loader.
            for (int i = 0; i < rowItemCount; i++) {
                View itemView = rowViewHolder.rowView.getChildAt(i);
                if (itemView instanceof PhotoCheckItemView) {
                    ((PhotoCheckItemView) itemView).release();
                }
            }
        }
    }

}
