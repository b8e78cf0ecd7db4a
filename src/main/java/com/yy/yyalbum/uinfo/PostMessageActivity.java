/*
 * Lists post messages that GramModel returns 50 per page, and opens the post detail when a message
 * is tapped. For each page, VLPaging's callback reads the messages from GramModel, and a scheduled
 * block fills the adapter, starts a user info refresh and reports the page size. The refresh
 * collects the uids of messages whose updatedAt is over a day old and fetches their mini user info
 * in one batch. It then writes the fetched info into the adapter's messages and asks GramModel to
 * store it. The clear button asks for confirmation, then clears the stored messages and empties
 * the adapter.
 */
package com.yy.yyalbum.uinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.PostMessage;
import com.yy.yyalbum.proto.cmn.PMiniUserInfo;
import com.yy.yyalbum.square.SquarePostDetailActivity;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PBatchGetMiniUserInfoResp;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PostMessageActivity extends YYAlbumBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * One day in seconds, 1*24*60*60 = 86400, compared against the seconds elapsed since
     * updatedAt.
     */
    private static final int REFRESH_SECONDS_INTERVAL = 1 * 24 * 60 * 60;

    private VLPaging mPaging;
    private ListView mListView;
    private PostMessageAdapter mAdapter;
    private View mBackView;
    private View mClearView;

    private GramModel mGramModel;
    private UserInfoModel mUserInfoModel;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, PostMessageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_message);

        mGramModel = getModel(GramModel.class);
        mUserInfoModel = getModel(UserInfoModel.class);

        // Cast to ImageButton but kept as a View, since onClick only compares its identity.
        mBackView = (ImageButton) findViewById(R.id.post_message__back_btn);
        mClearView = findViewById(R.id.post_message_clear);
        mBackView.setOnClickListener(this);
        mClearView.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.message_list);
        initEmptyView();
        initPaging();
        mAdapter = new PostMessageAdapter(this, mUserInfoModel);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mPaging.initData();
    }

    private void initPaging() {
        mPaging = new VLPaging(this, mListView) {
            @Override
            public void loadingPageDataBackground(final int page) {
                // Read directly from GramModel with the page and a count of 50, before the adapter
                // block is scheduled.
                final List<PostMessage> items = mGramModel.getPostMessages(page, 50);
                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        if (page == 0) {
                            mAdapter.setItems(items);
                        } else {
                            mAdapter.addItems(items);
                        }
                        // Each loaded page starts its own refresh covering only that page's
                        // messages.
                        updateMiniUserInfo(items);
                        int size = items.size();
                        // Reported inside the same block, after the adapter has been filled.
                        afterLoadingSuccess(size);
                    }
                });

            }
        };
    }

    private void initEmptyView() {
        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setMessageText(getString(R.string.empty_post_messages));
        emptyView.hideIcon();
        emptyView.hideActionText();
        mListView.setEmptyView(emptyView);
    }

    private void updateMiniUserInfo(final List<PostMessage> items) {
        // The fetch is scheduled as its own block with a second argument of 2, apart from the
        // page's adapter block.
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                updateMiniUserInfoBackgourd(items);
            }
        });
    }

    private void updateMiniUserInfoBackgourd(final List<PostMessage> items) {
        Set<Integer> uids = new HashSet<Integer>();
        for (PostMessage postMessage : items) {
            // A message updated 90000 seconds ago exceeds 86400, so its uid is refreshed; one
            // updated an hour ago is skipped. The set keeps one entry per uid however many
            // messages it has.
            if ((System.currentTimeMillis() / 1000) - postMessage.updatedAt > REFRESH_SECONDS_INTERVAL) {
                uids.add(postMessage.miniUserInfo.uid);
            }
        }

        // The request is sent even when no uid qualified, with an empty list.
        mUserInfoModel.getMiniUserInfos(new ArrayList<Integer>(uids), new ResResultListener<PBatchGetMiniUserInfoResp>() {

            @Override
            public void onOpSuccess(PBatchGetMiniUserInfoResp res) {
                // Matches against the adapter's current items, not the page list, so shown
                // messages from other pages with a refreshed uid are updated too.
                List<PostMessage> items = mAdapter.getItems();
                if (items != null) {
                    for (PostMessage postMessage : items) {
                        if (uids.contains(postMessage.miniUserInfo.uid)) {
                            final PMiniUserInfo pMiniUserInfo = res.f1uid_map.get(postMessage.miniUserInfo.uid);
                            if (pMiniUserInfo != null) {
                                // Replaces the message's user info in place; notifyDataSetChanged
                                // below redraws the rows.
                                postMessage.miniUserInfo = pMiniUserInfo.toMiniUserInfo();
                                // A storage update is scheduled for each matching message, so a
                                // uid with several messages is written once per message.
                                VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
                                    @Override
                                    protected void process(boolean canceled) {
                                        mGramModel.updatePostMessageMiniUserInfo(pMiniUserInfo.toMiniUserInfo());
                                    }
                                });
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onOpFailed(int reqSeq, int resStatusCode) {
                // do nothing
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires every adapter item to be a PostMessage.
        PostMessage pm = (PostMessage) mAdapter.getItem(position);
        SquarePostDetailActivity.startActivity(PostMessageActivity.this, pm.miniUserInfo.uid, pm.postId);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackView) {
            finish();
        } else if (v == mClearView) {
            VLDialog.showOkCancelDialog(this, getString(R.string.clear), getString(R.string.confirm_clear_post_messages),
                    getString(R.string.common_dialog_ok), getString(R.string.common_dialog_cancel), true, new VLResHandler(0) {

                        @Override
                        protected void handler(boolean ok) {
                            // OK empties both the stored messages and the shown list; cancel
                            // changes nothing.
                            if (ok) {
                                mGramModel.clearPostMessages();
                                mAdapter.setItems(new ArrayList<PostMessage>());
                            }
                        }
                    });
        }

    }
}
