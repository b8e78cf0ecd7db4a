/*
 * Base list fragment for the square feeds, one subclass per feed type. After the base view is
 * built, onCreateView wires pull-to-refresh, adds an optional pull-down hint header and attaches
 * the adapter. It then starts LoadPostCacheTask, asking for a server load and restarting paging
 * when the last refresh of this type is more than a minute old. onScroll adds up the heights of
 * the rows passed to get a running scroll distance for a delegate, whose triggers show or hide the
 * share bar, and passes every event on to paging. updateRelations fetches follow relations for
 * post owners and stores them in the adapter, which reads them when drawing follow buttons.
 */
package com.yy.yyalbum.square;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.main.OnTouchScrollEventListener;
import com.yy.yyalbum.main.TriggerCallback;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.user.proto.PGetRelationResp;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SquareBaseFragment extends SquareListBaseFragment
        implements View.OnClickListener, AbsListView.OnScrollListener, SquareAdapter.OnMoreActionClickListener
        ,PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnPullListener {
    /**
     * 60 000 ms, i.e. one minute since the last recorded refresh of this feed type before opening
     * the view asks for a server load.
     */
    private static final long MAX_REFRESH_INTERVAL = 60000l;
    public static final int FOLLOW = 0;
    public static final int RECOMMENDED = 1;

    /**
     * Feed type, FOLLOW or RECOMMENDED; it selects the stored refresh time and is passed to the
     * load task.
     */
    protected int mType = FOLLOW;

    private View mPullDownHint; //下拉提示 View
    /**
     * Read only in onCreateView, so setPullDownHintEnable must be called before the view is
     * created.
     */
    private boolean mPullDownHintEnabled = false;
    private boolean mPullDownHintVisible = true;
    private View.OnClickListener mPullDownClickListener;

    //------ 用于fragment 中 listview，通过滑动距离来控制上下tabbar的显示隐藏 start{
    private int mListPosition = 0;      //记录ListView第一项的位置
    private int mListPositionOffset = 0;    //记录第一项已经滑出去的高度
    //每一项高度缓存，避免重复创建
    private SparseIntArray mListItemHeightCache = new SparseIntArray();
    // 需要监听listview滑动事件的上层回调
    private OnTouchScrollEventListener mListViewTouchScrollDelegate = null;
    /**
     * 设置上层回调，用于监听fragment中listview的滑动事件,以及滑动距离
     * @param listener
     * @return this
     */
    public SquareBaseFragment setListTouchScrollDelegate(OnTouchScrollEventListener listener) {
        mListViewTouchScrollDelegate = listener;
        return this;
    }
    //}---------------------------  end  ---------------------------------------------------------

    public boolean handleBack() {
        return false;
    }

    @Override
    public void onFragmentDisappear() {
        handleBack();
        super.onFragmentDisappear();
    }

    public ListView getListView() {
        return mListView;
    }

    public void setPullDownHintVisible(boolean visible) {
        // The flag is stored even before the hint exists, so onCreateView inflates the hint
        // already in this state.
        mPullDownHintVisible = visible;
        if (mPullDownHint != null) {
            if (visible) {
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(200l);
                mPullDownHint.setVisibility(View.VISIBLE);
                mPullDownHint.startAnimation(animation);
            } else {
                // The fade-out ends at INVISIBLE rather than GONE, so the header keeps its space
                // in the list.
                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(200l);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mPullDownHint.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mPullDownHint.startAnimation(animation);
            }
        }
    }

    public void setPullDownHintEnable(boolean enable) {
        mPullDownHintEnabled = enable;
    }

    public void setPullDownHintClickListener(View.OnClickListener listener) {
        mPullDownClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mListViewPullToRefreshContainer.setOnPullListener(this);
        mListViewPullToRefreshContainer.setOnHeaderRefreshListener(this);

        if (mPullDownHintEnabled) {
            mPullDownHint = inflater.inflate(R.layout.photo_list_pull_hint, null);
            mPullDownHint.setOnClickListener(this);
            mPullDownHint.setVisibility(mPullDownHintVisible ? View.VISIBLE : View.INVISIBLE);
            // The hint header is added before setAdapter, which older ListView versions require
            // for header views.
            mListView.addHeaderView(mPullDownHint);
        }
        initHeaderLoadingView(inflater);
        mListView.setAdapter(mAdapter);
        mPaging.removeFooterView();
        mListView.setOnScrollListener(this);

        Date lastRefreshDate = SquareUtils.getLastRefreshTime(getActivity(), mType);
        LoadPostCacheTask loadPostAndCacheTask = new LoadPostCacheTask(getActivity(), mAdapter, mPaging);
        TaskParam taskParam = new TaskParam();
        taskParam.type = mType;

        // E.g. last refresh 90 s ago: 90 000 > 60 000, so the task is asked to load from the
        // server and paging restarts from the first page; within a minute, the task runs with
        // needLoadFromServer false and paging is not reset.
        if(System.currentTimeMillis() - lastRefreshDate.getTime() > MAX_REFRESH_INTERVAL) {
            taskParam.needLoadFromServer = true;
            loadPostAndCacheTask.execute(taskParam);
            mPaging.initData();
        } else {
            taskParam.needLoadFromServer = false;
            loadPostAndCacheTask.execute(taskParam);
        }
        return  v;
    }

    @Override
    public void onClick(View v) {
        // Hint clicks go to the listener set through setPullDownHintClickListener; every click,
        // hint or not, then also reaches the base handler.
        if (v.getId() == mPullDownHint.getId() && mPullDownClickListener != null) {
            mPullDownClickListener.onClick(v);
        }
        super.onClick(v);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 计算并通知listview的滑动情况
        if (mListViewTouchScrollDelegate != null) {
            View firstView = mListView.getChildAt(0);
            if(firstView == null){
                return;
            }
            int itemPos = 0;
            //向上滑动
            if (firstVisibleItem > mListPosition) {
                // Scrolling down from first item 2 to 4 adds the heights of items 3 and 2, the
                // rows that left the top.
                for (itemPos = firstVisibleItem; itemPos > mListPosition; itemPos--) {  //firstVisibleItem>mListPosition， 先计算被滑过项的高度值之和
                    int h = getItemHeight(itemPos-1);   //itemPos-1就是被滑过项,getItemHeight 会有缓存，避免重新创建view
                    mListPositionOffset += h;
                }
            } else if (firstVisibleItem < mListPosition) {
                // Scrolling back from 4 to 2 subtracts the heights of items 2 and 3, the rows that
                // came back into view.
                for (itemPos = firstVisibleItem; itemPos < mListPosition; itemPos++) {  //firstVisibleItem<mListPosition，先计算被滑过项的高度值之和
                    int h = getItemHeight(itemPos); //itemPos就是被滑过项，getItemHeight 会有缓存，避免重新创建view
                    mListPositionOffset -= h;
                }
            }

            // The distance reported is the height of all rows above the first visible one minus
            // that row's top, e.g. two 300 px rows passed and a top of -50 give 650; upTrigger
            // hides the share bar and downTrigger shows it.
            mListPosition = firstVisibleItem;   //更新第一项位置；

            // 回调上层fragment，处理滑动，传入总的滑动长度
            mListViewTouchScrollDelegate.onScrollChanged(
                    mListPositionOffset - firstView.getTop(), this,
                    new TriggerCallback() {
                        @Override
                        public void upTrigger() {
                            showSquareShareBarView(false);
                        }

                        @Override
                        public void downTrigger() {
                            showSquareShareBarView(true);
                        }
                    });
        }
        // Paging gets every scroll event, whether or not a delegate is set.
        if (mPaging != null) {
            mPaging.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * 根据positon 获取view高度，默认 list view 的每项的创建的 view 高度都一样，
     * 因此可以根据position的类型来做缓存，避免重复创建view来测高度
     * @param position
     * @return 该项的高度
     */
    protected int getItemHeight(int position) {
        // Heights are cached per view type, on the premise that all rows of one type are equally
        // tall; -1 marks a miss because a measured height is never negative.
        int type = mAdapter.getItemViewType(position);
        int height = mListItemHeightCache.get(type, -1);    //-1 表示没有缓存
        if (height == -1) { //没有缓存，需要创建view来测height
            // On a miss, a throwaway row is built with no convert view, so the adapter inflates
            // and binds it just for measuring.
            View tempView = mAdapter.getView(position, null, mListView);    //创建view
            if (tempView.getLayoutParams() == null) {
                // A row inflated without a parent has no layout params, so full-width,
                // wrap-content ones are supplied before measuring.
                tempView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            // UNSPECIFIED in both directions lets the row take its natural height.
            tempView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), //测量view的高度
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = tempView.getMeasuredHeight();
            mListItemHeightCache.put(type, height);
        }
        return height;
    }

    @Override
    public void onFooterPull(PullToRefreshView view) {
        showSquareShareBarView(false);
    }

    @Override
    public void onHeaderPull(PullToRefreshView view) {
        showSquareShareBarView(true);
    }

    /**
     * 下拉刷新的回调函数，通过分页的initData重新从开始，第一页开始计算
     * @param view
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Shows the header loading view, then restarts paging from the first page.
        if (mHeaderLoadingView != null) {
            mHeaderLoadingView.setVisibility(View.VISIBLE);
        }
        // 调用分页重新初始化数据
        mPaging.initData();

    }

    protected  void updateRelations(List<PostInfo> pis){
        // The set removes duplicate owners so each uid is requested once, and the current user's
        // own posts are skipped.
        Set<Integer> set = new HashSet<>();
        for(PostInfo pi : pis){
            if(pi.owner.uid != getModel(NetModel.class).sdkUserData().uid)
                set.add(pi.owner.uid);
        }
        mUserInfoModel.getRelations(new ArrayList<>(set), new ResResultListener<PGetRelationResp>() {
            @Override
            public void onOpSuccess(PGetRelationResp res) {
                for(Integer key : res.f1uid_relation_map.keySet()){
                    Byte value = res.f1uid_relation_map.get(key);
                    // Only relations other than 1 and 3 are stored; the adapter hides the follow
                    // button for those values and for missing entries alike, and the notify
                    // rebinds the visible rows.
                    if(value.byteValue() != 1 && value.byteValue() != 3)
                        mAdapter.putRelation(key, value);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onOpFailed(int reqSeq, int reason) {
                // On failure the error is only logged, and the adapter's cached relations stay as
                // they were.
                VLDebug.logE("getRelations failed, reason: " + reason);
            }
        });
    }

    /**
     * Input for LoadPostCacheTask: the feed type to load and whether a server load is requested.
     */
    public static class TaskParam {
        public int type;
        public boolean needLoadFromServer;
    }
}
