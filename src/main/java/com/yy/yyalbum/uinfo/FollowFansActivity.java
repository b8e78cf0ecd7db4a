/*
 * Shows a paged list of either the fans or the followed users of one uid, chosen by the int extras
 * that startActivity writes and onCreate reads back. A VLPaging drives the loading, and its page
 * callback picks the fans or follows request by mType. Each request asks UserInfoModel for 50
 * entries starting at page * 50, filtered by mKey. On success, each PFollowFanInfo becomes a
 * UserRelationItem, the adapter update is posted to VLTaskScheduler and the pager gets the item
 * count; on failure a toast is shown and the pager is told. A search stores a new mKey and reloads
 * from page zero, and the empty view's text depends on mKey, the type and whether mUid is the
 * logged-in user.
 */
package com.yy.yyalbum.uinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PFollowFanInfo;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.ui.UserRelationListViewAdapter;
import com.yy.yyalbum.ui.UserRelationListViewAdapter.UserRelationItem;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PGetFansResp;
import com.yy.yyalbum.user.proto.PGetFollowersResp;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.widget.SearchBar;
import com.yy.yyalbum.widget.SearchBar.SearchListener;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注/粉丝界面
 */
public class FollowFansActivity extends YYAlbumBaseActivity implements View.OnClickListener, OnItemClickListener {

    /**
     * Intent extra keys read back in onCreate; startActivity writes both.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_OWNER_UID = "owner_uid";

    /**
     * Values for the KEY_TYPE extra, which defaults to TYPE_FANS when the extra is absent.
     */
    public static final int TYPE_FANS = 0;
    public static final int TYPE_FOLLOWS = 1;

    private UserRelationListViewAdapter mAdapter;

    private DefaultRightTopBar mTopbar; // 关注/粉丝标题
    /**
     * Both are set once in onCreate from the intent; mUid is the user whose list is shown and
     * defaults to 0.
     */
    private int mType;
    private int mUid;

    private View mRecommendedUserLabel; // 推荐关注
    private ListView mListView;
    private VLPaging mPaging;
    private EmptyView mEmptyView;
    private UserInfoModel mInfoModel;

    /**
     * Starts empty, so the first load is unfiltered and the empty view shows the no-key text.
     */
    private String mKey = ""; // 搜索过滤关键字
    private SearchBar mSearchBar; // 搜索框
    private SearchListener mSearchListener = new SearchListener() {
        @Override
        public void onSearch(String key) {
            // The key is stored before initData, so the reload from page zero sends it as the
            // filter, and page zero replaces the adapter items instead of appending.
            mKey = key;
            hideKeyboard();
            mPaging.initData();
        }
    };

    /**
     * Zero until the first fans page arrives, then holds the server's last fetch time so that
     * later fans count as new. It is never reset here, so reloads after a search keep the same
     * cut-off.
     */
    private long mLastFetchTime; // 时间, 新粉丝判断标准

    public static void startActivity(Context context, int uid, int type) {
        Intent intent = new Intent(context, FollowFansActivity.class);
        intent.putExtra(FollowFansActivity.KEY_OWNER_UID, uid);
        intent.putExtra(FollowFansActivity.KEY_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_fans);

        mType = getIntent().getIntExtra(KEY_TYPE, TYPE_FANS);
        mUid = getIntent().getIntExtra(KEY_OWNER_UID, 0);

        mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
        mListView = (ListView) findViewById(R.id.follow_fans_list);
        mListView.setOnItemClickListener(this);
        // Must run after mListView is found, because initEmptyView attaches the empty view to it.
        initEmptyView();
        mSearchBar = (SearchBar) findViewById(R.id.stub_search_bar);
        mSearchBar.setSearchLister(mSearchListener);

        mRecommendedUserLabel = findViewById(R.id.recommended_user);
        mRecommendedUserLabel.setOnClickListener(this);

        // The pager is built before mAdapter and mInfoModel exist; its callbacks use them only
        // once initData runs below.
        initPaging();
        mAdapter = new UserRelationListViewAdapter(this, getModel(UserInfoModel.class));
        mInfoModel = getModel(UserInfoModel.class);
        mListView.setAdapter(mAdapter);

        if (mTopbar != null) {
            if (mType == TYPE_FANS) {
                mTopbar.setTitle(R.string.fans);
                // The recommended-users entry is hidden for the fans list and stays visible for
                // follows.
                mRecommendedUserLabel.setVisibility(View.GONE);
            } else {
                mTopbar.setTitle(R.string.follows);
            }
        }

        mPaging.initData(); // 开始分页加载
        // Passes a new-fans count of 0 to the model when the page opens, whatever the list type.
        mInfoModel.updateNewFansCountLocal(this, 0); // 更新标记
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows on return, for example to drop the new mark that onItemClick cleared before
        // opening a profile.
        mAdapter.notifyDataSetChanged();
    }

    private void initPaging() {
        mPaging = new VLPaging(this, mListView) {
            @Override
            public void loadingPageDataBackground(int page) {
                // Called once per page requested by VLPaging; pages count from zero, as the page
                // == 0 checks and the page * 50 offsets show.
                if (mType == TYPE_FOLLOWS) {
                    loadingFollowsPageDateBackground(page);
                } else if (mType == TYPE_FANS) {
                    loadingFansPageDataBackground(page);
                }
            }
        };
    }

    private void loadingFollowsPageDateBackground(final int page) {
        // Page 2 asks for offset 100 with count 50; the listener converts the result and then
        // hands off the adapter change.
        mInfoModel.getFollowList(mUid, mKey, page * 50, 50, new ResResultListener<PGetFollowersResp>() {

            @Override
            public void onOpSuccess(PGetFollowersResp res) {
                changeEmptyViewText();
                List<UserRelationItem> items = new ArrayList<UserRelationItem>();
                for (PFollowFanInfo p : res.f5followers) {
                    UserRelationItem item = new UserRelationItem();
                    item.relation = p.f2relation;
                    item.miniUserInfo = p.f0uinfo.toMiniUserInfo();
                    items.add(item);
                }
                // The adapter change is scheduled through VLTaskScheduler rather than made here;
                // page zero replaces the list and later pages append.
                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        if (page == 0) {
                            mAdapter.setItems(items);
                        } else {
                            mAdapter.addItems(items);
                        }
                    }
                });
                // The count is reported straight away, not after the scheduled adapter update, and
                // covers only this page.
                mPaging.afterLoadingSuccess(items.size());
            }

            @Override
            public void onOpFailed(int reqSeq, int resStatusCode) {
                showToast(ResUtil.error2String(getBaseContext(), resStatusCode));
                // The pager is told this page failed after the status code's error text is shown.
                mPaging.afterLoadingFailed();
            }
        });
    }

    private void loadingFansPageDataBackground(final int page) {
        mInfoModel.getFansList(mUid, mKey, page * 50, 50, new ResResultListener<PGetFansResp>() {

            @Override
            public void onOpSuccess(PGetFansResp res) {
                changeEmptyViewText();

                final List<UserRelationItem> items = new ArrayList<UserRelationItem>();

                // 第一次请求, 更新last fetchtime
                if (page == 0 && mLastFetchTime == 0) {
                    // Taken from the first page only, so every later page compares against the
                    // same time.
                    mLastFetchTime = res.f6last_fetch_time;
                }

                // 转换数据
                for (PFollowFanInfo p : res.f5fans) {
                    UserRelationItem item = new UserRelationItem();
                    item.relation = p.f2relation;
                    item.miniUserInfo = p.f0uinfo.toMiniUserInfo();

                    // 新关注者标签.
                    // 我的关注页面(TYPE_FANS), 有新的关注者标记
                    // 并且timestamp 大于 last fetch timestamp 的
                    if (p.f1timestamp > mLastFetchTime
                            && mUid == getModel(NetModel.class).sdkUserData().uid) {
                        item.isNew = true;
                    }

                    // add into items
                    items.add(item);
                }

                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        if (page == 0) {
                            mAdapter.setItems(items);
                        } else {
                            mAdapter.addItems(items);
                        }
                    }
                });
                mPaging.afterLoadingSuccess(items.size());

                // 更新last fetchtime为最新的fetech 时间 (当获取第一页时)
                if (page == 0) {
                    // Runs whenever page zero loads, including after a search; the in-memory
                    // mLastFetchTime stays unchanged.
                    mInfoModel.updateFansLastFetchTime(null);
                }
            }

            @Override
            public void onOpFailed(int reqSeq, int resStatusCode) {
                showToast(ResUtil.error2String(getBaseContext(), resStatusCode));
                mPaging.afterLoadingFailed();
            }
        });
    }

    /**
     * Runs after each successful page, so the text follows the current mKey. For example, a search
     * that finds nothing shows empty_search_name formatted with that key.
     */
    private void changeEmptyViewText() {
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                String empty;
                if (MyTextUtil.isEmpty(mKey)) {
                    empty = noKeyEmptyText();
                } else {
                    empty = getString(R.string.empty_search_name, mKey);
                }
                mEmptyView.setMessageText(empty);
            }
        });
    }

    /**
     * Picks self or other-user strings by comparing mUid with the logged-in uid from NetModel.
     */
    private String noKeyEmptyText() {
        String empty;
        if (mUid == getModel(NetModel.class).sdkUserData().uid) {
            if (mType == TYPE_FOLLOWS) {
                empty = getString(R.string.self_follow_empty);
            } else {
                empty = getString(R.string.self_fans_empty);
            }
        } else {
            if (mType == TYPE_FOLLOWS) {
                empty = getString(R.string.ta_follow_empty);
            } else {
                empty = getString(R.string.ta_follow_empty);
            }
        }
        return empty;
    }

    private void initEmptyView() {
        // Given the no-key text before any load; changeEmptyViewText replaces it after each
        // successful page.
        mEmptyView = (EmptyView) findViewById(R.id.empty_view);
        String empty = noKeyEmptyText();
        mEmptyView.setMessageText(empty);
        mEmptyView.hideIcon();
        mEmptyView.hideActionText();
        mListView.setEmptyView(mEmptyView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getAdapter().getItem(position);
        if (obj instanceof UserRelationItem) {
            UserRelationItem userItem = (UserRelationItem) obj;
            // Clears the new mark on the item itself, so the row redrawn in onResume no longer
            // shows it.
            userItem.isNew = false;
            // Items without user info only lose their mark and open nothing.
            if (userItem.miniUserInfo != null) {
                UserProfileActivity.startActivity(this, userItem.miniUserInfo.uid);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mRecommendedUserLabel) {
            RecommendedUserActivity.startActivity(this);
        }
    }
}
