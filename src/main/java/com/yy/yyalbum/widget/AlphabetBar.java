/*
 * Draws the section labels of a list's SectionIndexer as a vertical strip and scrolls the list to
 * the touched section. Drawing and touch both fetch the indexer anew through indexer(), so with no
 * list or no indexer the bar draws nothing and ignores touches. While a finger is down the bar is
 * dimmed and reports each section it selects; lifting or cancelling clears it and reports a
 * cancel.
 */
package com.yy.yyalbum.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

/**
 * Vertical index strip drawing the sections of its list's SectionIndexer adapter. Touching or
 * dragging over a letter jumps the list to that section.
 */
public class AlphabetBar extends View {

	public interface OnSectionChangedListener {
		void onSectionChanged(int section);

		void onSectionCancel();
	}

	private ListView mListView;
	private OnSectionChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlphabetBar(Context context) {
		super(context);
	}

	public AlphabetBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphabetBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListView(ListView lv) {
		mListView = lv;
		invalidate();
	}

	public void setOnSectionChangedListener(OnSectionChangedListener l) {
		mListener = l;
	}

	private SectionIndexer indexer() {
		ListAdapter a = mListView == null ? null : mListView.getAdapter();
		if (a instanceof WrapperListAdapter) {
			// A ListView with header or footer views wraps its adapter, so the indexer is looked
			// for in the wrapped one.
			a = ((WrapperListAdapter) a).getWrappedAdapter();
		}
		return a instanceof SectionIndexer ? (SectionIndexer) a : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		SectionIndexer indexer = indexer();
		if (indexer == null) {
			return;
		}
		Object[] sections = indexer.getSections();
		// Each section gets an equal slice of the height: at 520 px and 26 sections h is 20, the
		// text size is at most 16, and section 0's baseline sits at 16.
		float h = (float) getHeight() / sections.length;
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(Math.min(h * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), getWidth() / 2f, h * (i + 0.8f), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		SectionIndexer indexer = indexer();
		if (indexer == null) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			if (mListener != null) {
				mListener.onSectionCancel();
			}
			return true;
		}
		setBackgroundColor(0x40000000);
		int count = indexer.getSections().length;
		// Clamping makes a drag above or below the bar select the first or last section; y 130 of
		// 520 with 26 sections gives 6.5, truncated to 6.
		int section = Math.max(0, Math.min(count - 1, (int) (event.getY() / getHeight() * count)));
		// Indexer positions are adapter positions, while ListView positions count header views
		// first, so those are added.
		mListView.setSelection(indexer.getPositionForSection(section) + mListView.getHeaderViewsCount());
		if (mListener != null) {
			mListener.onSectionChanged(section);
		}
		return true;
	}
}
