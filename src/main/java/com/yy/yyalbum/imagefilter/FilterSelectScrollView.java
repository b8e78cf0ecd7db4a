/*
 * Horizontal strip of filter thumbnails. One LinearLayout inside the scroll view holds one
 * FilterSelectItem per entry reported by a FilterItemContentProvider. Setting a new provider or
 * calling notifyDataSetChanged rebuilds every item and applies margins; after the next layout the
 * strip scrolls to the start and item 0 is checked. Tapping an item checks it, unchecks the
 * previous one, scrolls it to 140 dp from the left edge and reports its index through
 * FilterSelectScrollViewCallback. Selecting from code does the same but sends no report. The
 * provider must be set before any selection or scroll, since both read its item count.
 */
package com.yy.yyalbum.imagefilter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLUtils;

//滤镜效果选择的横向滚动控件
public class FilterSelectScrollView extends HorizontalScrollView {
    private LinearLayout mItemContainer;
    private FilterItemContentProvider mProvider;
    private FilterSelectScrollViewCallback mCallback;
    private Context mContext;

    /**
     * Both values are in dp and go through VLUtils.dip2px before use. The side margins in
     * updateFilterSelectItemStyle are raw pixels.
     */
    private int mTopMargin = 35;
    private int mScrollOffset = 140; // dp

    /**
     * The last target passed to smoothScrollTo, used to skip a scroll to the same place.
     */
    private int mLastScrollX = 0;
    /**
     * -1 means nothing is checked yet. It changes only when the child at the new index is a
     * FilterSelectItem.
     */
    private int mCurrentSelectIndex = -1;

    public FilterSelectScrollView(Context context) {
        this(context, null);
    }

    public FilterSelectScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSelectScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        // All items live in this one child, because a HorizontalScrollView hosts a single direct
        // child.
        mItemContainer = new LinearLayout(context);
        mItemContainer.setOrientation(LinearLayout.HORIZONTAL);
        mItemContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(mItemContainer);
    }

    //设置 item内容提供者
    public void setFilterSelectItemContentProvider(FilterItemContentProvider provider) {
        //对象不为空,并且和当前提供者不同的时候
        if (provider != null && mProvider != provider) {
            //设置数据提供者
            mProvider = provider;
            notifyDataSetChanged();
        }
    }
    
    //设置item 接口回调
    public void setFilterSelectCallback(FilterSelectScrollViewCallback callback) {
        mCallback = callback;
    }

    //表示 数据已经改变
    public void notifyDataSetChanged() {
        //清除所有界面
        mItemContainer.removeAllViews();
        
        //当前数据提供对象不为空
        if (mProvider != null) {
            for (int i = 0; i < mProvider.getItemCount(); i++) {
                //增添第i个到 mItemContainer
                addFilterSelectItem(i, mProvider.getIconItemAtIndex(i));
            }
            updateFilterSelectItemStyle();
            
            //父类控件添加监听 重要
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    //移出当前的监听
                    if (Build.VERSION.SDK_INT < 16) {
                        // removeOnGlobalLayoutListener exists only from API 16; older versions use
                        // the deprecated name.
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    //水平滚动到0的位置
                    scrollToChild(0, 0);
                    //设置选中第一个
                    setSelectFilterItem(0);
                }
            });
        }
    }
    
    //设置选中的item,不回调
    public void setSelectFilterItem(int index) {
        setSelectFilterItem(index, false);
    }

    public void setSelectFilterItem(int index, boolean isClickItem) {
        //如果当前有选中项
        if (mCurrentSelectIndex != -1) {
            //移出选中item  恢复
            View v = mItemContainer.getChildAt(mCurrentSelectIndex);
            if (v != null) {
                if (v instanceof FilterSelectItem) {
                    FilterSelectItem item = (FilterSelectItem) v;
                    item.setChecked(false);
                }
            }
        }

        //设定选中的item 并滚动到该位置
        if (index >= 0 && index < mProvider.getItemCount()) {
            View v = mItemContainer.getChildAt(index);
            if (v != null) {
                if (v instanceof FilterSelectItem) {
                    FilterSelectItem item = (FilterSelectItem) v;
                    item.setChecked(true);
                    mCurrentSelectIndex = index;
                }
            }
            // Scrolls even when the child is not a FilterSelectItem.
            scrollToChild(index, 0);

            //if user click filter item, do callback
            //如果是点击item,则进行回调
            if (isClickItem) {
                if (mCallback != null) {
                    mCallback.onFilterSelectAtIndex(index);
                }
            }
        }
    }
    
    //增加第index个滤镜效果文件
    private void addFilterSelectItem(final int index, FilterSelectItemContent content) {
        // index is captured as final, so each listener reports its own position.
        FilterSelectItem item = new FilterSelectItem(mContext);
        //拿到对应图片数据并且加载
        item.setup(content);
        //当前主内容界面 添加item
        mItemContainer.addView(item);
        //添加点击事件
        item.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //参数依次意思为 索引 和是否点击item回调
                setSelectFilterItem(index, true);
            }
        });
    }
    
    //滚动到指定child的位置
    private void scrollToChild(int index, int extraOffset) {
        if (mProvider.getItemCount() == 0) {
            return;
        }

        // Example: a child at left 900 px on a 2x screen. 140 dp is 280 px, so the target is 620
        // and the item ends up 280 px from the left edge.
        int scrollPos = mItemContainer.getChildAt(index).getLeft() + extraOffset;

        if (index > 0 || extraOffset > 0) {
            scrollPos -= VLUtils.dip2px(mScrollOffset);
        }
        
        // The first item always scrolls fully to 0, whatever the offset.
        if (index == 0) {
            scrollPos = 0;
        }
        
        if (scrollPos != mLastScrollX) {
            mLastScrollX = scrollPos;
       
            //平稳滚动到
            smoothScrollTo(scrollPos, 0);
        }
    }
    
    //更新各效果item的布局参数
    private void updateFilterSelectItemStyle() {
        for (int i = 0; i < mProvider.getItemCount(); i++) {
            View v = mItemContainer.getChildAt(i);
            
            if (v != null) {
                if (v instanceof FilterSelectItem) {
                    FilterSelectItem item = (FilterSelectItem) v;
                    //改变布局
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The first item gets 20 px on the left, the last gets 20 px on the right, and
                    // the others get 5 px on both sides, so the outer edges get extra space. With
                    // a single item only the first rule applies.
                    if (i == 0) {
                        params.setMargins(20, VLUtils.dip2px(mTopMargin), 5, 0);
                    } else if (i == mProvider.getItemCount() - 1) {
                        params.setMargins(5, VLUtils.dip2px(mTopMargin), 20, 0);
                    } else {
                        params.setMargins(5, VLUtils.dip2px(mTopMargin), 5, 0);
                    }
                    item.setLayoutParams(params);
                }
            }
        }
    }
    
    //过滤选择item
    public class FilterSelectItem extends LinearLayout {
        private Context mContext;
        private ImageView mFilterExpIV;
        private ImageView mFilterBoundIV;
        private TextView mFilterTitle;

        public FilterSelectItem(Context context) {
            super(context);
            init(context);
        }

        public FilterSelectItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        @SuppressLint("NewApi")
        public FilterSelectItem(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }
        //初始化 按钮数据
        private void init(Context context) {
            mContext = context;

            // Inflated without a root and then added with MATCH_PARENT params, so the layout
            // root's own layout params are not applied.
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.filterselect_item, null);
            
            addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mFilterExpIV = (ImageView) contentView.findViewById(R.id.imagefilter_exampleimage);
            mFilterBoundIV = (ImageView) contentView.findViewById(R.id.imagefilter_selectbound);
            mFilterTitle = (TextView) contentView.findViewById(R.id.imagefilter_title);
        }
        //加载预览
        public void setup(FilterSelectItemContent content) {
            if (mFilterExpIV != null) {
                mFilterExpIV.setImageResource(content.mImgResId);
            }

            if (mFilterTitle != null) {
                mFilterTitle.setText(getContext().getString(content.mFilterTitleId));
            }

            // The initial frame follows the stored mChecked. Later changes go through setChecked
            // on the view only, not on the content record.
            setChecked(content.mChecked);
        }

        public void setChecked(boolean isChecked) {
            if (mFilterBoundIV != null) {
                if (isChecked) {
                    mFilterBoundIV.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the frame's space, so checking an item does
                    // not change its size.
                    mFilterBoundIV.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public static interface FilterSelectScrollViewCallback {
        //接口回调
        public void onFilterSelectAtIndex(int index);
    }

    //item内容提供者
    public static interface FilterItemContentProvider {
        public int getItemCount();

        public FilterSelectItemContent getIconItemAtIndex(int index);
    }
}
