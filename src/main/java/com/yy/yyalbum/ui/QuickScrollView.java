/*
 * Shows a horizontal strip of group labels tied to a ListView and keeps the two in step both ways.
 * Dragging or flinging the strip turns the strip offset into a list pixel offset and moves the
 * list by the difference through the hidden AbsListView.trackMotionScroll method. Scrolling the
 * list runs onScroll, which tracks the list's total pixel offset and turns it back into mOffset
 * before redrawing. Both conversions are piecewise linear: each group spans a label-based width on
 * the strip and its rows' summed height in the list. Groups the list can never bring to its top
 * share the last reachable scroll range in equal steps. setup must run before any touch or list
 * callback.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Scroller;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.vl.VLUtils;

import java.lang.reflect.Method;

/** 快速滚动类，其在ListView上，手动滑动列表或者ListView滚动到某位置，均能快速滚动到该位置
 * <p>设置说明：<br>1、支持Header<br>2、支持Footer<br>
 *  3、ListView尾部无法滚动到的分组按等分步长寻址<br>
 *  4、在支持ListView的接口上添加了一个总偏移量的上报</p>
 * {@link QuickScrollView.ListViewTotalOffsetCallback}
 */
public class QuickScrollView extends View implements AbsListView.OnScrollListener {
    /**
     * Drives the fling; computeScroll reads its current x back as a candidate mOffset.
     */
    protected ViewScroller mScroller;
    protected Bitmap mBitmapDivider;
    protected Rect mDividerRect;
    protected Paint mDividerPaint;
    protected GestureDetector mGestureDectector;
    protected GestureDetector.OnGestureListener mOnGestureListener;
    protected Paint mLinePaint;
    protected Paint mCenterLinePaint;

    protected GradientDrawable mLeftShadow;
    protected GradientDrawable mRightShadow;
    /**
     * Gradient colors shared by both edge shadows; the two drawables differ only in direction.
     */
    protected int[] mShadowsColors = new int[] { 0xffffffff, 0xffffffff, 0xffffff, 0xffffff };

    protected TextPaint mLabelPaint = new TextPaint();
    /**
     * 绘制初始偏移的坐标
     */
    protected int mOffset = 0;
    /**
     * Equals mListPositionOffset minus the first child's top, and is passed to
     * ListViewTotalOffsetCallback.
     */
    protected int mListTotalOffset = 0; // 列表总滚动偏移量
    /**
     * Updated incrementally in onScroll by adding or subtracting the heights of rows passed since
     * the last call, so it depends on mListPosition matching the list.
     */
    protected int mListPositionOffset = 0; // 列表第一个可见元素之前的元素总高度，而不是总的高度
    protected int mListPosition = 0; // 当前的第一个可见元素Postion
    /**
     * 分组数据适配器
     */
    protected QuickScrollAdapter mAdapter;
    protected int mLabelWidth;
    protected int mTextSize;
    /**
     * {@link QuickScrollView#setup(ListView, QuickScrollAdapter)}
     */
    protected ListView mListView;

    /** item 高度缓存 **/
    protected SparseIntArray mListItemHeightCache = new SparseIntArray();
    /** 分组起始位置的列表偏移缓存 **/
    protected SparseIntArray mEntryHeightCache = new SparseIntArray();
    /** 滚动条每项宽度缓存 **/
    protected SparseIntArray mScrollItemWidthCache = new SparseIntArray();
    private int mListViewHeight = 0;
    private int mListRowCount = 0;
    /**
     * -1 means not computed, so getEntryCount falls back to the adapter's full group count;
     * otherwise it is the number of groups that start among the normal rows.
     */
    private int mAdjustMaxEntryCount = -1;
    /**
     * Set only by calculateAdjustEntryCount; -1 turns off every tail branch in the two offset
     * conversions.
     */
    private int mTailPos = -1; // 列表尾部调整的起始位置

    /**
     * Group holding the last row that can still reach the top of the list; tail groups come after
     * it.
     */
    private int mLastNormalIndex = -1;
    /**
     * List offset where the tail begins, the top of the row at mTailPos.
     */
    private int mTailOffset = -1;
    /**
     * Span from mTailOffset up to the list's maximum scroll offset.
     */
    private int mTailRange = -1;
    /**
     * mTailRange divided over the groups from mLastNormalIndex on; the remainder lost to integer
     * division goes to the last group, whose bottom is mTailOffset + mTailRange.
     */
    private int mTailStep = -1;

    /**
     * Scroller whose fling runs horizontally without bounds; scrollOffsetToListOffset later turns
     * any negative strip offset into list offset 0.
     */
    private class ViewScroller extends Scroller {
        public ViewScroller(Context context) {
            super(context);
        }

        public void flingView(int startX, int velocityX) {
            int maxX = Integer.MAX_VALUE;
            int minX = Integer.MIN_VALUE;

            // Starts from mOffset with y fixed at 0, then posts a redraw so computeScroll begins
            // reading positions.
            this.fling(startX, 0, velocityX, 0, minX, maxX, 0, 0);
            QuickScrollView.this.postInvalidate();
        }
    }

    public QuickScrollView(Context context) {
        super(context);
        init(context);
    }

    public QuickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuickScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors; reads the divider bitmap, default label width and text
     * size from resources and sets up the paints.
     */
    private void init(Context ctx) {
        mScroller = new ViewScroller(ctx);
        mOnGestureListener = new InternalGestureListener();
        mGestureDectector = new GestureDetector(ctx, mOnGestureListener);

        mBitmapDivider = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.quick_scroller_divider);
        mDividerRect = new Rect();
        mDividerPaint = new Paint();
        mLinePaint = new Paint();
        mCenterLinePaint = new Paint();
        mLabelPaint = new TextPaint();

        mLabelWidth = ctx.getResources().getDimensionPixelSize(R.dimen.photo_list_quick_scroll_label_width);
        mTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.photo_list_quick_scroll_text_size);
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(2);
        mCenterLinePaint.setColor(0xff808aff);
        mCenterLinePaint.setStrokeWidth(VLUtils.dip2px(2.0F));
        mDividerPaint.setAntiAlias(true);
        mLabelPaint.setTextSize(mTextSize);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setAntiAlias(true);

        // Built once from mShadowsColors; LEFT_RIGHT and RIGHT_LEFT make the two shadows mirror
        // images.
        if (mLeftShadow == null) {
            mLeftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, mShadowsColors);
        }
        if (mRightShadow == null) {
            mRightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, mShadowsColors);
        }
    }

    /**
     * 关联ListView列表和分组数据适配器
     * 
     * @param listview
     * @param adapter
     */
    @SuppressLint("InlinedApi")
    public void setup(ListView listview, QuickScrollAdapter adapter) {
        mListView = listview;

        // Hands this view to the adapter as its data observer; noitfyUpdated is the method that
        // rebuilds the caches after content changes.
        adapter.setDataObserver(this);
        mAdapter = adapter;
        // Takes the list's scroll listener slot; other code that needs list scroll events
        // registers through setScrollListenerCallback, which onScroll and onScrollStateChanged
        // forward to.
        listview.setOnScrollListener(this);
        // Over-scroll is turned off so the list stops at its ends instead of stretching past them.
        ViewCompat.setOverScrollMode(listview, ViewCompat.OVER_SCROLL_NEVER);
    }

    /**
     * 适配器内容修改通知
     */
    public void noitfyUpdated() {
        // Caches must be cleared first because clearCache resets mTailPos to -1, which is what
        // keeps calculateAdjustEntryCount from returning early.
        clearCache();
        calculateAdjustEntryCount();
        postInvalidate();
    }

    private void clearCache() {
        mEntryHeightCache.clear();
        mScrollItemWidthCache.clear();
        mAdjustMaxEntryCount = -1;
        mTailPos = -1;
        // Row position tracking restarts at row 0 with a zero offset, and onScroll rebuilds it
        // from there.
        mListPosition = 0;
        mListPositionOffset = 0;
    }

    /**
     * The adapter returns -1 for groups without their own width, which falls back to the dimension
     * read in init.
     */
    private int getLabelWidth(int entryIndex) {
        int labelwidth = mAdapter.getLabelWidth(entryIndex);
        return labelwidth == -1 ? mLabelWidth : labelwidth;
    }

    /**
     * Once the tail is computed, only groups starting among the normal rows count; drawing and the
     * offset conversions use this count.
     */
    private int getEntryCount() {
        return mAdjustMaxEntryCount != -1 ? mAdjustMaxEntryCount : mAdapter.getEntryCount();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector; onDown returning true there keeps the rest of
        // the gesture coming.
        return mGestureDectector.onTouchEvent(event);
    }

    /**
     * Tiles the divider bitmap along the bottom edge every divWidth + 8 pixels from mOffset, so
     * the ticks slide with the strip.
     */
    protected void drawTrack(Canvas canvas) {
        Rect rect = mDividerRect;
        Bitmap bitmapDivider = mBitmapDivider;
        Paint rectPaint = mDividerPaint;

        int height = getHeight();
        int width = getWidth();
        int divHeight = bitmapDivider.getHeight();
        int divWidth = bitmapDivider.getWidth();
        int padding = 8;
        int div = divWidth + padding;
        int left = mOffset;
        int top = height - divHeight;

        // 如果坐标已经到最左边了，就循环成另一个形式显示
        if (left + div < 0) {
            // Shifts the start by one spacing only; with mOffset -50 and spacing 30 the first tick
            // moves to -20 and the loop then walks right to the view's width.
            left += div;
        }

        while (left < width) {
            // The rect runs from half a bitmap width left of the tick to a full width right, so
            // each bitmap is stretched to 1.5 times its width.
            rect.set(left - divWidth / 2, top, left + divWidth, height);
            canvas.drawBitmap(bitmapDivider, null, rect, rectPaint);
            left += div;
        }
    }

    /**
     * Draws one tick and label per group, starting at mOffset + width/2 so that with mOffset 0
     * group 0 sits on the center line from drawlines, and spaces groups by getScrollItemWidth.
     */
    protected void drawLabels(Canvas canvas) {
        Rect rect = mDividerRect;
        Bitmap bitmapDivider = mBitmapDivider;

        int height = getHeight();
        int width = getWidth();
        int divHeight = bitmapDivider.getHeight();
        int divWidth = bitmapDivider.getWidth();
        int left = mOffset + width / 2;
        int i = 0;
        int count = getEntryCount();

        TextPaint labelPaint = mLabelPaint;
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        int temp = 0;

        // 首先定位第一个显示的字符所在的位置
        int scrollitemwidth = getScrollItemWidth(i);
        // Skips at most one group lying wholly off the left edge; groups further left are still
        // walked by the loop and drawn outside the canvas.
        if (left + scrollitemwidth < 0 && i < count) {
            left += scrollitemwidth;
            i++;
            scrollitemwidth = getScrollItemWidth(i);
        }

        // 计算label的基线
        int top = (int) ((height - fm.bottom + fm.top) / 2 - fm.top);

        // The baseline above centers the text box vertically, since fm.top is negative; the loop
        // ends once a tick lies more than one spacing past the right edge or groups run out.
        while (left - scrollitemwidth < width && i < count) {
            // 画分割线
            rect.set(left - divWidth, 0, left + divWidth, divHeight);
            canvas.drawBitmap(bitmapDivider, null, rect, mDividerPaint);

            // 画label
            String label = mAdapter.getLabel(i);
            if (!TextUtils.isEmpty(label)) {
                // The label is cut with an ellipsis to at most the spacing to the next tick.
                label = TextUtils.ellipsize(label, (TextPaint) labelPaint, (float) scrollitemwidth, TextUtils.TruncateAt.END).toString();
                // 定位label需要显示的中心位置
                temp = left;
                // Text alignment is CENTER from init, so the label is centered on its tick.
                canvas.drawText(label, temp, top, labelPaint);
            }
            left = left + scrollitemwidth;

            // 初始化下一个分割线所需的参数
            i++;
            scrollitemwidth = getScrollItemWidth(i);
        }
    }

    /**
     * Draws gray borders top and bottom and a vertical mark from the top to mid-height at the
     * center, where the current group lands.
     */
    protected void drawlines(Canvas canvas) {
        Paint paint = mLinePaint;
        int width = getWidth();
        int height = getHeight();
        canvas.drawLine(0, 0, getWidth(), 0, paint);
        canvas.drawLine(0, height, getWidth(), height, paint);
        canvas.drawLine((width/2), 0, (width/2), (height/2), mCenterLinePaint);
    }

    /**
     * Covers 1.5 label widths at each side and stops the track bitmap's height above the bottom,
     * so the bottom ticks stay unshaded.
     */
    private void drawShadows(Canvas canvas) {
        int bitmapHeight = mBitmapDivider.getHeight();
        int shadowWidth = (int) (mLabelWidth * 1.5);
        mLeftShadow.setBounds(0, 0, shadowWidth, getHeight() - bitmapHeight);
        mLeftShadow.draw(canvas);
        mRightShadow.setBounds(getWidth() - shadowWidth, 0, getWidth(), getHeight() - bitmapHeight);
        mRightShadow.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before setup; shadows go over the labels and ticks, and the border
        // lines over everything.
        if (mAdapter != null) {
            drawTrack(canvas);
            drawLabels(canvas);
            drawShadows(canvas);
            drawlines(canvas);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // The old mOffset and the scroller's x are both turned into list offsets and only
            // their difference is applied; mOffset itself is recomputed in onScroll from where the
            // list ends up.
            int oldOffset = scrollOffsetToListOffset(-mOffset);
            int newOffset = scrollOffsetToListOffset(-mScroller.getCurrX());
            int d = newOffset - oldOffset;
            scrollListView(d);
        }
        super.computeScroll();
    }

    /**
     * Moves the list content through the hidden AbsListView.trackMotionScroll(int, int) found by
     * reflection, passing -d as both deltas; any failure, such as the method being absent, is
     * logged and the list stays put.
     */
    private void scrollListView(int d) {
        try {
            Class<?> classType = Class.forName("android.widget.AbsListView");
            Class<?>[] parameterTypes = new Class[2];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            Method m = classType.getDeclaredMethod("trackMotionScroll", parameterTypes);
            m.setAccessible(true);
            Object[] parameters = new Object[2];
            parameters[0] = -d;
            parameters[1] = -d;
            m.invoke(mListView, parameters);
        } catch (Exception e) {
            VLDebug.logD("scrollListView exception " + e);
        }
    }

    private class InternalGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Makes the analytics event fire at most once per gesture; reset on each down event.
         */
        private boolean mEventSent = false;

        @Override
        public boolean onDown(MotionEvent e) {
            mEventSent = false;
            // A new touch stops any running fling at once.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling starts from mOffset as Scroller x; computeScroll reads getCurrX back as
            // the negated strip offset.
            mScroller.flingView(mOffset, (int) velocityX);
            if (!mEventSent) {
                mEventSent = true;
                VLUmengAdapter.onActionEvent(VLApplication.instance(), "UseQuickScroll", 1);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so a drag to the left is positive
            // and moves the strip toward later groups.
            handleScroll((int) distanceX);
            if (!mEventSent) {
                mEventSent = true;
                VLUmengAdapter.onActionEvent(VLApplication.instance(), "UseQuickScroll", 1);
            }
            return true;
        }
    }

    /**
     * Like computeScroll, turns the strip offset before and after the drag into list offsets and
     * scrolls the list by the difference; mOffset -200 and distanceX 30 compare strip offsets 200
     * and 230.
     */
    protected void handleScroll(int distanceX) {
        int oldOffset = scrollOffsetToListOffset(-mOffset);
        int newOffset = scrollOffsetToListOffset(-(mOffset - distanceX));
        int d = newOffset - oldOffset;
        scrollListView(d);
        postInvalidate();
    }

    /**
     * Measures a row by getting its view from the list adapter with no convert view and caches the
     * height per view type, so rows of one type are taken to share a height; each header and
     * footer gets its own key per position.
     */
    protected int getItemHeight(int itemIndex) {
        if (itemIndex >= mListView.getAdapter().getCount()) {
            return 0;
        }
        int itemType = mListView.getAdapter().getItemViewType(itemIndex);
        if (itemType == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
            // 不同的Header/Footer分别缓存，避免重复调用getView
            itemType = -100000 - itemIndex;
        }
        // -1 marks a height not yet in the cache.
        int height = mListItemHeightCache.get(itemType, -1);
        if (height == -1 && itemIndex < mListView.getAdapter().getCount()) {
            // When getView returns null, 50 is used without caching, so the next call tries again.
            View tempView = mListView.getAdapter().getView(itemIndex, null, mListView);
            if (tempView == null) {
                height = 50;
            } else {
                if (tempView.getLayoutParams() == null) {
                    tempView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                }
                // Both specs are UNSPECIFIED, so the row reports its natural height regardless of
                // the list's width.
                tempView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = tempView.getMeasuredHeight();
                // A measured height of 0 falls back to a fixed layout height when one is set; the
                // result is cached either way.
                if (height == 0) {
                    ViewGroup.LayoutParams vl = tempView.getLayoutParams();
                    if (vl.height > 0) {
                        height = vl.height;
                    }
                }
                mListItemHeightCache.put(itemType, height);
            }
        }
        return height;
    }

    /**
     * List pixel offset of a group's first row: the summed heights of every row above it, headers
     * included. Indexes at or past getEntryCount map to the height of all rows, footers included,
     * which serves as the last group's bottom. Summed once, then cached until clearCache.
     */
    private int getEntryHeight(int entryIndex) {
        int offset = mEntryHeightCache.get(entryIndex, -1);
        if (offset == -1) {
            offset = 0;
            int position = 0;
            if (entryIndex >= getEntryCount()) {
                position = mListView.getAdapter().getCount();
            } else {
                position = mAdapter.getListPosition(entryIndex) + mListView.getHeaderViewsCount();
            }
            for (int i = 0; i < position; i++) {
                offset += getItemHeight(i);
            }
            mEntryHeightCache.put(entryIndex, offset);
        }
        return offset;
    }

    /**
     * @param listPosition 列表中的位置
     * @return item在分组数组中的位置
     */
    public int getFloorEntryIndex(int listPosition) {
        // Returns the last group starting at or before listPosition, counted after the headers:
        // starts 0, 5, 12 and position 7 stop at i = 2 and return 1; a position before the first
        // start returns 0, and no groups returns -1.
        for (int i = 0; i < getEntryCount(); i++) {
            if (mAdapter.getListPosition(i) > listPosition) {
                return i < 1 ? 0 : i - 1;
            }
        }
        return getEntryCount() - 1;
    }

    /**
     * Same search over the adapter's full group count, ignoring the tail limit, which
     * calculateAdjustEntryCount needs while it sets that limit.
     */
    public int getAbsoluteFloorEntryIndex(int position) {
        final int entryCount = mAdapter.getEntryCount();
        for (int i = 0; i < entryCount; i++) {
            if (mAdapter.getListPosition(i) > position) {
                return i < 1 ? 0 : i - 1;
            }
        }
        return entryCount - 1;
    }

    /**
     * Strip spacing from group i's tick to group i+1's: the mean of both label widths, using the
     * default for group 0 and for indexes outside the counted groups; widths 80 and 120 give 100.
     */
    private int getScrollItemWidth(int entryIndex) {
        int w = mScrollItemWidthCache.get(entryIndex, -1);
        if (w == -1) {
            int count = getEntryCount();
            int a = (entryIndex > 0 && entryIndex < count) ? getLabelWidth(entryIndex) : mLabelWidth;
            int b = (entryIndex + 1 > 0 && entryIndex + 1 < count) ? getLabelWidth(entryIndex + 1) : mLabelWidth;
            w = (a + b) / 2;
            mScrollItemWidthCache.put(entryIndex, w);
        }
        return w;
    }

    /**
     * Strip offset of a group's tick, the sum of the spacings before it, recomputed on each call.
     */
    private int getEntryScrollOffset(int entryPos) {
        int offset = 0;
        for (int i = 0; i < entryPos; i++) {
            offset += getScrollItemWidth(i);
        }
        return offset;
    }

    /**
     * Finds the group whose spacing holds offset: spacings of 100 and offset 150 give 1; an offset
     * past the last spacing returns getEntryCount(), one past the last group.
     */
    private int getScrollIndex(int offset) {
        int count = getEntryCount();
        int tmp = 0;
        int index = 0;
        for (; index < count; index++) {
            tmp += getScrollItemWidth(index);
            if (tmp > offset) {
                break;
            }
        }
        return index;
    }

    /**
     * 已知Item在ListView的滚动位置(Offset),换算得到Item在分组数据中位置的滚动位置(Offset)
     * @param listOffset Item在ListView列表的滚动位置
     * @param listPos ListView中第一个可见Item的位置
     * @return Item在分组数据中位置的滚动位置(Offset)
     */
    protected int listOffsetToScrollOffset(int listOffset, int listPos) {
        int value = listOffset;
        int count = getEntryCount();
        if (mAdapter == null || count == 0) {
            return value;
        }

        // Positions become relative to the first row after the headers, the way the adapter
        // reports group starts.
        listPos = listPos - mListView.getHeaderViewsCount();

        // 通过item高度百分比偏移算法,标记当前Entry
        int curIndex = 0;
        // 标记当前Entry所在ListView列表的Top位置
        int curTop = 0;
        // 标记当前Entry所在ListView列表的Bottom位置
        int curBottom = 0;
        // Past mTailOffset + mTailStep the group is picked by step: mTailOffset 1000, mTailStep
        // 200, mLastNormalIndex 3 and listOffset 1450 give remain 450, group 5, top 1400 and
        // bottom 1600.
        if (mTailPos != -1 && listOffset >= mTailOffset + mTailStep) {
            int remain = listOffset - mTailOffset;
            if (mTailStep == 0) {
                // A zero step means the tail has no range, so the last group is taken.
                curIndex = count - 1;
            } else {
                curIndex = mLastNormalIndex + remain / mTailStep;
            }
            // At the very end remain can reach one step past the last group; it is pulled back
            // onto that group.
            if (curIndex == count) {
                curIndex--;
            }
            curTop = mTailOffset + (curIndex - mLastNormalIndex) * mTailStep;
            if (curIndex == count - 1) {
                curBottom = mTailOffset + mTailRange;
            } else {
                curBottom = curTop + mTailStep;
            }
        } else {
            curIndex = getFloorEntryIndex(listPos);
            curTop = getEntryHeight(curIndex);
            // The last normal group stretches to the end of the first tail step, so its span joins
            // the step-based groups after it.
            if (mTailPos != -1 && curIndex == mLastNormalIndex) {
                curBottom = mTailOffset + mTailStep;
            } else {
                curBottom = getEntryHeight(curIndex + 1);
            }
        }
        // 如果是当前Entry在尾部,直接返回最大的偏移
        if (curIndex >= count - 1) {
            value = getEntryScrollOffset(count - 1);
        } else {
            // 否则计算当前的偏移百分比
            int curPercent = listOffset - curTop;
            // Linear interpolation: curTop 400, curBottom 600, listOffset 450, spacing 100 and
            // group offset 300 give 300 + 100 * 50 / 200 = 325.
            int curHeight = curBottom - curTop;
            int scrollItemWidth = getScrollItemWidth(curIndex);
            int curOffset = getEntryScrollOffset(curIndex);
            // y = mx + b
            value = (curIndex == count - 1 || curHeight == 0) ? curOffset : curOffset + (scrollItemWidth * curPercent) / curHeight;
        }
        return value;
    }

    /**
     * 已知Item在分组数据中的滚动位置(Offset),换算得到Item在ListView的滚动位置(Offset)
     * @param offset Item在分组数据中位置的滚动位置(Offset)
     * @return ListView的Item在分组数据中来计算，且ListView中没有数据时，认为ListView在分组数据中对应最小位移
     */
    protected int scrollOffsetToListOffset(int offset) {
        int value = offset;
        int count = getEntryCount();
        if (mAdapter == null || count == 0) {
            return value;
        }

        // 防止参数过小
        if (offset < 0) {
            return 0;
        }

        // 标记当前所属Entry
        int curIndex = getScrollIndex(offset);
        // 当前得微观Item的位移
        int curWidth = getScrollItemWidth(curIndex);
        // 当前Entry在ListView列表的Top和Bottom位置
        int curTop = 0;
        int curBottom = 0;
        // 当前Entry在分组数据中的滚动位置(Offset)
        int curOffset = getEntryScrollOffset(curIndex);
        // The last normal group spans from its real top to the end of the first tail step, the
        // reverse of the same case in listOffsetToScrollOffset.
        if (mTailPos != -1 && curIndex == mLastNormalIndex) {
            curTop = getEntryHeight(curIndex);
            curBottom = mTailOffset + mTailStep;
        } else if (mTailPos != -1 && curIndex > mLastNormalIndex) {
            // Tail groups sit at step multiples from mTailOffset; the last one runs to mTailOffset
            // + mTailRange, the list's maximum offset.
            curTop = mTailOffset + (curIndex - mLastNormalIndex) * mTailStep;
            if (curIndex == count - 1) {
                curBottom = mTailOffset + mTailRange;
            } else {
                curBottom = curTop + mTailStep;
            }
        } else {
            // When getScrollIndex returns one past the last group, both heights equal the full row
            // height, so the span is 0 and the result is that height.
            curTop = getEntryHeight(curIndex);
            curBottom = getEntryHeight(curIndex + 1);
        }
        // 当前ListView的一个Item的高度
        int curListHeight = curBottom - curTop;
        // 当前偏移量与Entry偏移量的差值
        int curPercent = offset - curOffset;
        // y = mx + b
        value = (curWidth == 0) ? curTop : curTop + (curListHeight * curPercent) / curWidth;
        // Offset 325 in a group at strip offset 300 with spacing 100, whose rows span 400 to 600,
        // gives 400 + 200 * 25 / 100 = 450.
        return value;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListenerCallback != null) {
            mScrollListenerCallback.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // Called on every scroll; it returns early unless the list's height or row count changed
        // or the tail was reset.
        calculateAdjustEntryCount();

        View firstChild = mListView.getChildAt(0);
        if (firstChild != null) {
            // Adds the heights of rows that left the top, so moving from row 2 to row 5 adds rows
            // 2, 3 and 4; scrolling back subtracts the same rows.
            if (firstVisibleItem > mListPosition) {
                for (int i = firstVisibleItem; i > mListPosition; i--) {
                    int itemHeight = getItemHeight(i - 1);
                    mListPositionOffset += itemHeight;
                }
            } else if (firstVisibleItem < mListPosition) {
                for (int i = firstVisibleItem; i < mListPosition; i++) {
                    int itemHeight = getItemHeight(i);
                    mListPositionOffset -= itemHeight;
                }
            }
            mListPosition = firstVisibleItem;
            // The first child's top is 0 or negative while it is partly scrolled off, so
            // subtracting it adds the hidden part.
            mListTotalOffset = mListPositionOffset - firstChild.getTop();
            if (mListViewTotalOffsetCallback != null) {
                mListViewTotalOffsetCallback.onListViewTotalOffsetChanged(mListTotalOffset);
            }
            int entryCount = getEntryCount();
            int maxHeaderIndex = entryCount > 0 ? mAdapter.getListPosition(entryCount - 1) : 0; // 最大的Header Index
            int minHeaderIndex = entryCount > 0 ? mAdapter.getListPosition(0) : 0; // 最小的Header Index
            int firstVisibleIndex = firstVisibleItem - mListView.getHeaderViewsCount();
            // From the last counted group's first row on, the strip is pinned at that group's
            // tick; before the first group's first row, such as inside headers, it stays at 0;
            // only in between is the offset converted.
            if (firstVisibleIndex >= maxHeaderIndex) {
                mOffset = -getEntryScrollOffset(getEntryCount() - 1);
            } else if (firstVisibleIndex < minHeaderIndex){
                mOffset = 0;
            } else {
                mOffset = -listOffsetToScrollOffset(mListTotalOffset, firstVisibleItem);
            }
            // mOffset is kept at 0 or below, so the strip never shows space before group 0.
            if (mOffset > 0) {
                mOffset = 0;
            }
            postInvalidate();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListenerCallback != null) {
            mScrollListenerCallback.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Gets every list scroll event this view receives, since setup takes the list's scroll
     * listener slot.
     */
    private ScrollListenerCallback mScrollListenerCallback;
    /**
     * Receives mListTotalOffset each time onScroll recomputes it.
     */
    private ListViewTotalOffsetCallback mListViewTotalOffsetCallback;

    public void setScrollListenerCallback(ScrollListenerCallback scrollListenerCallback) {
        mScrollListenerCallback = scrollListenerCallback;
    }

    public void setListViewTotalOffsetCallback(ListViewTotalOffsetCallback listViewTotalOffsetCallback) {
        mListViewTotalOffsetCallback = listViewTotalOffsetCallback;
    }

    public interface ScrollListenerCallback {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
        public void onScrollStateChanged(AbsListView view, int scrollState);
    }

    public interface ListViewTotalOffsetCallback {
        public void onListViewTotalOffsetChanged(int offset);
    }

    /**
     * Finds the rows at the end that can never reach the top of the list and sets up the tail: the
     * counted groups, the last normal group, and the offset, range and step that share the last
     * scroll range among the remaining groups. Ten 100-pixel rows, a 350-pixel list and groups
     * starting at 0, 3, 7, 8, 9 give mTailPos 5, mLastNormalIndex 1, mTailOffset 500, mTailRange
     * 150, mTailStep 37.
     */
    private void calculateAdjustEntryCount() {
        int listViewHeight = mListView.getHeight();
        Adapter adaper = mListView.getAdapter();
        if (adaper == null || mAdapter.hasMore()) {
            return;
        }
        int listRowCount = adaper.getCount();
        // A list not laid out yet is skipped, and so is an unchanged height and row count once the
        // tail exists, which keeps the repeated calls from onScroll cheap.
        if (listViewHeight == 0
                || (listViewHeight == mListViewHeight && listRowCount == mListRowCount && mTailPos != -1)) {
            return;
        }
        int headerViewsCount = mListView.getHeaderViewsCount();
        int footerViewsCount = mListView.getFooterViewsCount();
        // 计算ListView内容的总高度
        int totalHeight = 0;
        for (int i = 0; i < listRowCount; i++) {
            totalHeight += getItemHeight(i);
        }
        // 计算列表能够偏移的最大高度
        int maxListOffset = totalHeight - listViewHeight;
        int lastNormalListOffset = 0;
        int index = 0;
        // Walking up from the last row, totalHeight becomes each row's top; the loop stops at the
        // last row whose top is below maxListOffset, and if none is, index and offset stay 0.
        for (int i = listRowCount - 1; i >= 0; i--) {
            totalHeight -= getItemHeight(i);
            if (totalHeight < maxListOffset) {
                index = i - headerViewsCount;
                lastNormalListOffset = totalHeight;
                break;
            }
        }
        // With no groups this returns -1 and the tail stays unset.
        int prevNormalIndex = getAbsoluteFloorEntryIndex(index);
        if (prevNormalIndex != -1) {
            int floorIndex = mAdapter.getListPosition(prevNormalIndex);
            // The tail starts one row earlier when that row still belongs to the same group, and
            // the offset moves up to that row's top.
            if (index - 1 >= floorIndex) {
                mTailPos = index - 1;
                lastNormalListOffset -= getItemHeight(mTailPos + headerViewsCount);
            } else {
                mTailPos = index;
            }

            int rows = listRowCount - footerViewsCount - headerViewsCount;
            // Groups starting among the normal rows: the group of the last normal row plus one.
            mAdjustMaxEntryCount = rows == 0 ? 0 : getAbsoluteFloorEntryIndex(rows - 1) + 1;
            if (mAdjustMaxEntryCount > 0) {
                // 如果最后一个Entry的开始索引不在普通Item范围内,可用Entry数置为0
                int startIndex = mAdapter.getListPosition(mAdjustMaxEntryCount - 1);
                // Happens when every normal row lies before the first group's start, because the
                // floor search returns 0 there.
                if (startIndex >= rows) {
                    mAdjustMaxEntryCount = 0;
                }
            }
            // 记录尾部区域的起始偏移、范围和每个Entry的步长
            mLastNormalIndex = prevNormalIndex;
            mTailOffset = lastNormalListOffset;
            mTailRange = maxListOffset - lastNormalListOffset;
            // The groups from the last normal one to the end share the range, so the last normal
            // group owns the first step.
            int entryCount = mAdapter.getEntryCount() - mLastNormalIndex;
            mTailStep = entryCount == 0 ? mTailRange : mTailRange / entryCount;
            // Remembered so the early return above can tell when nothing changed.
            mListViewHeight = listViewHeight;
            mListRowCount = listRowCount;
        }
    }

}
