package com.yy.yyalbum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;

/**
 * Vertical container around an AdapterView with a pull-down-to-refresh header (refresh_header)
 * above it. Pulling down at the top of the list drags the header in; releasing once it is fully
 * shown refreshes. Drags at either end of the list are also reported to an OnPullListener, whether
 * or not that end refreshes. "Up" is the top (header) end, "down" the bottom end; the bottom end
 * has no refresh of its own here (paging loads more through its list footer).
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnPullListener {
		void onHeaderPull(PullToRefreshView view);

		void onFooterPull(PullToRefreshView view);
	}

	private View mHeader;
	private ImageView mArrow;
	private View mProgress;
	private TextView mText;
	private int mHeaderHeight;
	private AdapterView<?> mAdapterView;
	private int mTouchSlop;

	private boolean mUpEnabled = true;
	private boolean mDisableHeaderLoadingView;
	private boolean mRefreshing;
	private boolean mPulling;
	private boolean mReported;
	private int mLastY;

	private OnHeaderRefreshListener mHeaderRefreshListener;
	private OnPullListener mPullListener;

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mArrow.setImageResource(android.R.drawable.arrow_down_float);
		mProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		// The header is measured unconstrained once, because its height sets how far above the
		// list it hides.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		// The XML children are added after this, so the header stays first, hidden above.
		addView(mHeader, 0, lp);
		hideHeader();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If there are several AdapterView children, the last one wins. Without one, both ends
		// always count as reached.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	public void disableUp() {
		mUpEnabled = false;
	}

	public void disableDown() {
		// The bottom end only reports drags; there is no footer refresh to turn off.
	}

	/**
	 * When set, the header snaps back on release instead of staying in the refreshing state; the
	 * caller shows its own loading view.
	 */
	public void setDisableHeaderLoadingView(boolean disable) {
		mDisableHeaderLoadingView = disable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mHeaderRefreshListener = l;
	}

	public void setOnPullListener(OnPullListener l) {
		mPullListener = l;
	}

	public void onHeaderRefreshComplete() {
		// Cleared before hideHeader so that the margin update resets the arrow and the pull label.
		mRefreshing = false;
		hideHeader();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepts only once a header pull has started, so the list keeps taps and ordinary
		// scrolling.
		return handleTouch(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handleTouch(ev);
		// Always true, so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * Each event reaches either onInterceptTouchEvent or onTouchEvent, never both. Returns true
	 * while the header is being pulled.
	 */
	private boolean handleTouch(MotionEvent ev) {
		int y = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			mPulling = false;
			mReported = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Measured from the last handled move, not from ACTION_DOWN.
			int dy = y - mLastY;
			if (mPulling) {
				// Half the finger's travel, so the header lags behind it.
				setHeaderTopMargin(((LayoutParams) mHeader.getLayoutParams()).topMargin + dy / 2);
			} else if (Math.abs(dy) >= mTouchSlop) {
				if (dy > 0 && isAtTop()) {
					reportPull(true);
					// The header pull is reported even when up is disabled or a refresh is
					// running; in those cases the drag just is not taken over.
					mPulling = mUpEnabled && !mRefreshing;
				} else if (dy < 0 && isAtBottom()) {
					reportPull(false);
				}
			} else {
				// mLastY is left alone below the slop, so small moves add up until they pass it.
				break;
			}
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				release();
			}
			break;
		}
		return mPulling;
	}

	private void reportPull(boolean header) {
		// At most one pull report per gesture; ACTION_DOWN allows the next one.
		if (!mReported && mPullListener != null) {
			mReported = true;
			if (header) {
				mPullListener.onHeaderPull(this);
			} else {
				mPullListener.onFooterPull(this);
			}
		}
	}

	private boolean isAtTop() {
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		// At the top only when the first row is shown and not scrolled under the top padding.
		return mAdapterView.getFirstVisiblePosition() == 0
				&& mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop();
	}

	private boolean isAtBottom() {
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		// At the bottom only when the last row is shown and its bottom edge is inside the bottom
		// padding.
		return mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	private void release() {
		// Released before the header was fully shown, so there is no refresh.
		if (((LayoutParams) mHeader.getLayoutParams()).topMargin < 0) {
			hideHeader();
			return;
		}
		// The listener is still told to refresh, but the header hides at once and mRefreshing
		// stays false.
		if (mDisableHeaderLoadingView) {
			hideHeader();
		} else {
			mRefreshing = true;
			setHeaderTopMargin(0);
			mArrow.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
			mText.setText(R.string.pull_to_refresh_refreshing_label);
		}
		if (mHeaderRefreshListener != null) {
			mHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void hideHeader() {
		mArrow.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		setHeaderTopMargin(-mHeaderHeight);
	}

	/**
	 * A fully shown header (margin 0 or more) means a release refreshes; the arrow turns up and
	 * the label says so.
	 */
	private void setHeaderTopMargin(int margin) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		// Never above the fully hidden position. There is no upper limit, so pulling past 0 opens
		// extra space above the header.
		lp.topMargin = Math.max(margin, -mHeaderHeight);
		mHeader.setLayoutParams(lp);
		// While refreshing, the arrow and label keep the refreshing state set in release().
		if (!mRefreshing) {
			boolean ready = lp.topMargin >= 0;
			mArrow.setRotation(ready ? 180 : 0);
			mText.setText(ready ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
		}
	}
}
