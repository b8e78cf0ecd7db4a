/*
 * Fragment that shows the filter choices in a FilterSelectScrollView and reports the index the
 * user taps to its hosting activity. The list of FilterSelectItemContent comes in through the
 * arguments set by newInstance and is read in onCreate, which may drop one entry on small heaps.
 * The list is then served to the scroll view, and the fragment acts as both its content provider
 * and its selection callback. The inflated view is kept and reused across onCreateView calls.
 */
package com.yy.yyalbum.imagefilter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;

import java.util.ArrayList;

//滤镜效果选择的Fragment
public class FilterSelectFragment extends YYAlbumBaseFragment implements
        FilterSelectScrollView.FilterItemContentProvider,
        FilterSelectScrollView.FilterSelectScrollViewCallback {

    public static interface FilterSelectFragmentCallback {
        public void onFilterSelectAtIndex(int index);
    }

    /**
     * Set only when the attached activity implements the interface; otherwise taps are not passed
     * on.
     */
    private FilterSelectFragmentCallback mCallback;
    //保存滤镜数据的集合
    private ArrayList<FilterSelectItemContent> mContentArray;
    private View mInnerView;
    //滤镜效果滚动控件
    private FilterSelectScrollView mSelectScrollView;

    public static final String FILTERSELECT_CONTENTARRAY_KEY = "FILTERSELECT_CONTENTARRAY_KEY";

    /**
     * Use this factory rather than the constructor, because onCreate reads the list from the
     * arguments it sets.
     */
    public static FilterSelectFragment newInstance(
            ArrayList<FilterSelectItemContent> contentArray) {
        FilterSelectFragment fragment = new FilterSelectFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(FILTERSELECT_CONTENTARRAY_KEY, contentArray);
        fragment.setArguments(args);
        return fragment;
    }
    
    //设置选中的滤镜效果
    public void setScrollViewSelectIndex(int selectIndex) {
        // Needs onCreateView to have run, since mSelectScrollView is assigned there. Selecting
        // from code does not call back to mCallback.
        mSelectScrollView.setSelectFilterItem(selectIndex);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof FilterSelectFragmentCallback) {
            mCallback = (FilterSelectFragmentCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //拿到Arguments数据,也就是滤镜的数据集合 
        mContentArray = getArguments().getParcelableArrayList(
                FILTERSELECT_CONTENTARRAY_KEY);
        
        /*
         * 若可用内存小于40M，去掉最后一个滤镜效果
         * */
        final int minSizeforImageFilter = 40960;
        // maxMemory is in bytes, so this is the heap limit in KB, and 40960 KB is 40 MB. A 32 MB
        // heap gives 32768 and loses one entry.
        int memClass = (int)(Runtime.getRuntime().maxMemory()/1024);
        // Drops the last entry when the heap limit is low. This throws if the list is empty. It
        // works on a copy, so the list held in the arguments keeps every entry.
        if(memClass < minSizeforImageFilter) {
            mContentArray = new ArrayList<FilterSelectItemContent>(mContentArray);
            mContentArray.remove(mContentArray.size() - 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //拿到挂载 图片数据的 界面
        if (mInnerView == null) {
            mInnerView = inflater.inflate(R.layout.imagefilter_fragment_filterselect, null);
        } else {
            // A view can have only one parent, so the kept view is detached from its old container
            // before it is returned again.
            if ((mInnerView.getParent() != null)
                    && (mInnerView.getParent() instanceof ViewGroup)) {
                ViewGroup parent = (ViewGroup) mInnerView.getParent();
                parent.removeView(mInnerView);
            }
        }

        //拿到滤镜效果的滚动控件
        mSelectScrollView = (FilterSelectScrollView) mInnerView.findViewById(R.id.filterselectview);
        
        // Setting the provider makes the scroll view call getItemCount and getIconItemAtIndex
        // right away, which relies on onCreate having loaded mContentArray. Passing the same
        // fragment again on a reused view does not rebuild the items.
        if (mSelectScrollView != null) {
            //设置item内容提供者
            mSelectScrollView.setFilterSelectItemContentProvider(this);
            //设置 item点击事件回调 
            mSelectScrollView.setFilterSelectCallback(this);
        }

        return mInnerView;
    }

    //选中item回调
    @Override
    public void onFilterSelectAtIndex(int index) {
        if (mCallback != null) {
            mCallback.onFilterSelectAtIndex(index);
        }
    }

    //获得数据的item数量
    @Override
    public int getItemCount() {
        return mContentArray != null ? mContentArray.size() : 0;
    }

    //根据当前索引拿到 数据回调
    @Override
    public FilterSelectItemContent getIconItemAtIndex(int index) {
        // An index past the end gives null instead of throwing.
        return mContentArray != null && mContentArray.size() > index ? mContentArray.get(index) : null;
    }
}
