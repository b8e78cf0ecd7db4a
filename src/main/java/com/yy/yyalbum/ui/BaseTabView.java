/*
 * Shows a horizontal row of equal-width image-button tabs built from an IconTabProvider.
 * notifyDataSetChanged rebuilds the buttons, resets their style and selection, and selects tab 0,
 * with a callback, after the next global layout. setCurrentTab switches the old tab back to its
 * normal background and icon and gives the new tab the checked ones. It calls onClickTabOnIndex
 * only when notify is true, which is the case for taps on a button.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;

public class BaseTabView extends LinearLayout {
    
	/**
	 * The drawable used behind every unselected tab; the selected tab gets the color resource
	 * below.
	 */
	private int mTabBgNormalResId = R.drawable.imagefilter_tabbar_btn_selector;
	private int mTabBgCheckedResId = R.color.tapbar_selected_bg;
	
	private Context mContext;
	private LinearLayout mTabsContainer;
    private LinearLayout.LayoutParams mDefaultTabLayoutParams;
    
    private IconTabProvider mIconTabProvider; 
    
    private BaseTabViewCallback mCallback;
    
    private int mTabCount = 0;
    /**
     * -1 means no tab is selected. It is the value both at creation and after a rebuild.
     */
    private int mCurrentPosition = -1;
    
	public BaseTabView(Context context) {
		super(context);
		init(context);
	}
	
	public BaseTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public BaseTabView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context){
		mContext = context;
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mTabsContainer);
		
		// A width of 0 with weight 1 splits the container evenly. For example, 4 tabs across 400
		// px get 100 px each.
		mDefaultTabLayoutParams = 
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
	}

	private void addIconTab(final int position,int resId) {
    	ImageButton ib = new ImageButton(mContext);
    	ib.setFocusable(true);
    	ib.setScaleType(ImageView.ScaleType.CENTER);
    	ib.setPadding(0, 0, 0, 0);
    	ib.setImageResource(resId);
    	ib.setTag(position);
    	
    	ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(position, true);
            }
        });
    	
    	// These WRAP_CONTENT params are replaced in updateTabStyle by the shared weighted params.
    	mTabsContainer.addView(ib,
    			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));		
	}
	
	/**
	 * 重新设置tab
	 */
	public void notifyDataSetChanged() {
		if (mIconTabProvider != null) {
			mTabsContainer.removeAllViews();
			mTabCount = mIconTabProvider.getTabCount();
			for (int i = 0; i < mTabCount; i++) {
				addIconTab(i,mIconTabProvider.getTabNormalIconResId(i));
			}
			updateTabStyle();
			// Reset after the rebuild so the later setCurrentTab(0, true) is not skipped by the
			// same-position check.
			mCurrentPosition = -1;
			getViewTreeObserver().addOnGlobalLayoutListener(    
					new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						@SuppressLint("NewApi")
						public void onGlobalLayout() {
							// The listener removes itself on its first call, so tab 0 is selected
							// once per rebuild. removeGlobalOnLayoutListener is the name used
							// before JELLY_BEAN.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							// 默认显示第一个
							setCurrentTab(0,true);
						}
					});
		}
	}
	
	
	/**
	 * 设置tab所有状态为默认状态
	 */
	private void updateTabStyle(){
		for (int i = 0; i < mTabCount; i++) {
			View view = mTabsContainer.getChildAt(i);
			// Every tab gets the same LayoutParams instance.
			view.setLayoutParams(mDefaultTabLayoutParams);
			view.setBackgroundResource(mTabBgNormalResId);
		}
	}
	
	/**
	 * 设置tab图标，并重新添加tab
	 */
    public void setIconTabProvider(IconTabProvider provider) {
        this.mIconTabProvider = provider;
        notifyDataSetChanged();
    }
	
    public void setTabViewCallback(BaseTabViewCallback callback){
    	mCallback = callback;
    }

    public int getCurrentPosition(){
    	return mCurrentPosition;
    }
    
    /**
     * Used for programmatic selection, where no callback is wanted.
     */
    public void setCurrentTab(int position) {
    	// 默认不回调
    	setCurrentTab(position,false);
	}
    
	public void setCurrentTab(int position,boolean notify) {
		// Selecting the current tab again does nothing and sends no callback. A rebuild resets
		// mCurrentPosition to -1, so the tab-0 style is set
		// again.
		if (mCurrentPosition == position) {
			return;
		}

		// The range check skips the -1 "none" value and any index past the current tab count.
		if (mCurrentPosition >= 0 && mCurrentPosition < mTabCount) {
			// 当前按钮显示默认样式
			View view = mTabsContainer.getChildAt(mCurrentPosition);
			view.setBackgroundResource(mTabBgNormalResId);
			if (view instanceof ImageButton) {
				ImageButton ib = (ImageButton) view;
				if (mIconTabProvider != null) {
					int resId = mIconTabProvider.getTabNormalIconResId(mCurrentPosition);
					ib.setImageResource(resId);
				}
			}
		}
		
		// An out-of-range position styles nothing but is still stored as current below.
		if (position >= 0 && position < mTabCount) {
			// 目标按钮显示选中样式
			View view = mTabsContainer.getChildAt(position);
			view.setBackgroundResource(mTabBgCheckedResId);
			if (view instanceof ImageButton) {
				ImageButton ib = (ImageButton) view;
				if (mIconTabProvider != null) {
					int resId = mIconTabProvider.getTabCheckedIconResId(position);
					ib.setImageResource(resId);
				}
			}
		}
		
		mCurrentPosition = position;
		if (notify && mCallback != null) {
			mCallback.onClickTabOnIndex(position);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
    /**
     * getTabCount fixes how many buttons are built, and the two icon methods are called with
     * indexes from 0 to that count minus one.
     */
    public interface IconTabProvider {
        public int getTabCount();

        public int getTabNormalIconResId(int index);
        
        public int getTabCheckedIconResId(int index);
    }
    
    public interface BaseTabViewCallback {
    	public void onClickTabOnIndex(int index);
    }
}
