package com.yy.yyalbum.im.contact;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.im.chat.ChatSessionActivity;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PFollowFanInfo;
import com.yy.yyalbum.space.SpaceModel;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.ui.UserRelationListViewAdapter;
import com.yy.yyalbum.ui.UserRelationListViewAdapter.UserRelationItem;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.MiniUserInfo;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PGetFollowersResp;
import com.yy.yyalbum.user.proto.PSearchUserResp;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.widget.SearchBar;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人: the users I follow, searchable by name; tapping one opens a chat with them. In
 * MODE_SEARCH_USERS it searches all users instead and a tap opens the user's profile.
 */
public class ContactListActivity extends YYAlbumBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * The intent extra key that carries the mode; startActivity fills it, and onCreate reads it.
     */
    public static final String KEY_MODE = "mode";
    public static final int MODE_CONTACTS = 0;
    public static final int MODE_SEARCH_USERS = 2;

    private int mMode;
    /**
     * The current search key. Empty means no filter in contacts mode; in search mode it means no
     * request is made at all.
     */
    private String mKey = "";
    private UserInfoModel mInfoModel;
    private UserRelationListViewAdapter mAdapter;
    private VLPaging mPaging;
    private EmptyView mEmptyView;

    public static void startActivity(Context context, int mode) {
        Intent intent = new Intent(context, ContactListActivity.class);
        intent.putExtra(KEY_MODE, mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_contact_list);
        // A missing extra falls back to contacts mode.
        mMode = getIntent().getIntExtra(KEY_MODE, MODE_CONTACTS);
        // opened from the "chat with friends" notification
        if (getIntent().getBooleanExtra(SpaceModel.INTENT_KEY_CANCEL, false)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SpaceModel.NOTI_ID_RECOMMEND_IM);
        }
        mInfoModel = getModel(UserInfoModel.class);

        ((DefaultRightTopBar) findViewById(R.id.topbar)).setTitle(
                mMode == MODE_SEARCH_USERS ? R.string.search_from_users : R.string.my_friends);
        ((SearchBar) findViewById(R.id.stub_search_bar)).setSearchLister(new SearchBar.SearchListener() {
            @Override
            public void onSearch(String key) {
                // The key is stored before initData, so the reload that follows already reads the
                // new key.
                mKey = key;
                hideKeyboard();
                mPaging.initData();
            }
        });
        ListView listView = (ListView) findViewById(R.id.lv_contacts);
        mEmptyView = (EmptyView) findViewById(R.id.empty_view);
        mEmptyView.hideIcon();
        mEmptyView.hideActionText();
        listView.setEmptyView(mEmptyView);
        listView.setOnItemClickListener(this);
        // The paging object decides which page to load and is told the outcome through
        // afterLoadingSuccess or afterLoadingFailed.
        mPaging = new VLPaging(this, listView) {
            @Override
            public void loadingPageDataBackground(int page) {
                loadPage(page);
            }
        };
        mAdapter = new UserRelationListViewAdapter(this, mInfoModel);
        listView.setAdapter(mAdapter);
        mPaging.initData();
    }

    private void loadPage(int page) {
        // The offset is page times page size; with a page size of 20, page 2 asks for users 40 to
        // 59.
        int limit = UserRelationListViewAdapter.PAGE_SIZE;
        if (mMode != MODE_SEARCH_USERS) {
            // The follow list is requested for the logged-in user's uid and filtered by mKey,
            // which may be empty.
            int myUid = getModel(NetModel.class).sdkUserData().uid;
            mInfoModel.getFollowList(myUid, mKey, page * limit, limit, new PageListener<PGetFollowersResp>(page) {
                @Override
                List<PFollowFanInfo> users(PGetFollowersResp res) {
                    return res.f5followers;
                }
            });
        } else if (!TextUtils.isEmpty(mKey)) {
            mInfoModel.searchUser(mKey, page * limit, limit, new PageListener<PSearchUserResp>(page) {
                @Override
                List<PFollowFanInfo> users(PSearchUserResp res) {
                    return res.f4users;
                }
            });
        } else {
            // Search mode with an empty key makes no request and shows an empty first page.
            showPage(page, new ArrayList<PFollowFanInfo>());
        }
    }

    /**
     * The item list is built on the calling thread; the adapter changes only inside the scheduled
     * block.
     */
    private void showPage(final int page, List<PFollowFanInfo> users) {
        final List<UserRelationItem> items = new ArrayList<UserRelationItem>();
        for (PFollowFanInfo p : users) {
            UserRelationItem item = new UserRelationItem();
            item.relation = p.f2relation;
            item.miniUserInfo = p.f0uinfo.toMiniUserInfo();
            items.add(item);
        }
        // Page 0 replaces the adapter content, so a new search drops the old results; any later
        // page is appended.
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                // The empty message depends on the key and mode: no key in search mode gives an
                // empty text, no key in contacts mode gives the no-friends text, and a key gives
                // the no-match text with the key.
                mEmptyView.setMessageText(TextUtils.isEmpty(mKey) ? (mMode == MODE_SEARCH_USERS ? ""
                        : getString(R.string.empty_friends)) : getString(R.string.empty_search_name, mKey));
                if (page == 0) {
                    mAdapter.setItems(items);
                } else {
                    mAdapter.addItems(items);
                }
            }
        });
        // Runs right away with the number of items, without waiting for the scheduled adapter
        // update.
        mPaging.afterLoadingSuccess(items.size());
    }

    /**
     * Remembers which page it was created for, so a reply is shown on that page even if other
     * requests are in flight.
     */
    private abstract class PageListener<T> implements ResResultListener<T> {
        private final int mPage;

        PageListener(int page) {
            mPage = page;
        }

        /**
         * Each request type keeps its users in a different response field; this method picks that
         * field.
         */
        abstract List<PFollowFanInfo> users(T res);

        @Override
        public void onOpSuccess(T res) {
            List<PFollowFanInfo> users = users(res);
            // A null user list from the server is shown as an empty page, not as a failure.
            showPage(mPage, users != null ? users : new ArrayList<PFollowFanInfo>());
        }

        @Override
        public void onOpFailed(int seq, int reason) {
            // A failure shows the error text and tells the paging that the load failed, so the
            // list is left unchanged.
            showToast(ResUtil.error2String(getBaseContext(), reason));
            mPaging.afterLoadingFailed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getAdapter().getItem(position);
        // Clicks on non-user rows, or on items without user info, are ignored.
        if (!(obj instanceof UserRelationItem) || ((UserRelationItem) obj).miniUserInfo == null) {
            return;
        }
        MiniUserInfo user = ((UserRelationItem) obj).miniUserInfo;
        if (mMode == MODE_SEARCH_USERS) {
            UserProfileActivity.startActivity(this, user.uid);
        } else {
            // Only uid, name and head icon are known from the list item; the other contact fields
            // stay null.
            ContactInfoStruct contact = new ContactInfoStruct();
            contact.uid = user.uid;
            contact.name = user.name;
            contact.headIconUrl = user.iconUrl;
            ChatSessionActivity.startActivity(this, contact);
        }
    }
}
