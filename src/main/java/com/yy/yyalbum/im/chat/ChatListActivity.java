/*
 * Shows the user's chat conversations as a list read from the chat timeline content provider.
 * onCreate queries one cursor and starts a LoadDataTask, which requeries it on a background
 * thread, turns each row into a ChatRecord and hands the list to ChatListAdapter, or shows the
 * empty text when nothing comes back. One second after the first load finishes, a content observer
 * is registered on that cursor and a reload runs. Later provider changes reload at once unless the
 * list is flinging, in which case the reload waits until the scroll goes idle.
 */
package com.yy.yyalbum.im.chat;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.im.contact.ContactListActivity;
import com.yy.yyalbum.im.db.provider.HistoryProvider;
import com.yy.yyalbum.im.util.NotifyUtil;
import com.yy.yyalbum.im.widget.LazyListView;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.setting.qrcode.ShowQRCodeActivity;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 聊天会话列表页
 */
public class ChatListActivity extends YYAlbumBaseActivity implements View.OnClickListener, View.OnTouchListener{

    private ImageView mBackIv;
    private ImageView mContactIv;
    private ImageView mQrcodeIv;
    private LazyListView mHistoryListview;
    private TextView mEmptyTextView;
    private View mLoadingView;

    /**
     * The most recent load; loadData and the observer cancel it before replacing or deferring it.
     */
    private LoadDataTask mTask;
    /**
     * The list handed to the adapter; each finished load clears and refills it instead of
     * replacing it.
     */
    private List<ChatListAdapter.ChatRecord> mRecords = new ArrayList<ChatListAdapter.ChatRecord>();
    private ChatListAdapter mChatsAdapter;
    private int mMyUid ;
    /**
     * Set on the main thread once the observer is registered; until then each finished load hides
     * the spinner and schedules registration.
     */
    private AtomicBoolean isRegisterObserver = new AtomicBoolean(false);
    /**
     * True when a provider change arrived during a fling and its reload was deferred; the next
     * idle scroll state then reloads instead of lazy-loading.
     */
    private AtomicBoolean mIsDatasetChange = new AtomicBoolean(false);
    /**
     * Queried once in onCreate and requeried by every load, so all loads and the observer share
     * this one cursor; closed in onDestroy.
     */
    private Cursor mCursor;
    private ContentObserver mChangeObserver;
    protected Handler mUIHandler =new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper, so the Handler made inside ChangeObserver binds to the main thread.
     * Setting the flag after registerObservers is enough: the reload it starts delivers
     * onPostExecute on this same thread, after this run returns.
     */
    private Runnable mRegisterObserverRunnable = new Runnable() {

        @Override
        public void run() {
            VLDebug.logI("register observer");
            registerObservers();
            isRegisterObserver.set(true);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_chat_list);
        
        // Read once here; the QR button passes this uid to the QR screen.
        mMyUid = getModel(NetModel.class).sdkUserData().uid;
        
        mBackIv = (ImageView)findViewById(R.id.iv_chat_list_back);
        mBackIv.setOnClickListener(this);
        mQrcodeIv = (ImageView)findViewById(R.id.iv_chat_list_qrcode);
        mQrcodeIv.setOnClickListener(this);
        mContactIv = (ImageView)findViewById(R.id.iv_chat_list_contact);
        mContactIv.setOnClickListener(this);
        mLoadingView = (View)findViewById(R.id.in_chat_list_loading);
        mEmptyTextView = (TextView)findViewById(R.id.tv_chat_list_empty);
        mHistoryListview = (LazyListView)findViewById(R.id.lv_chat_list);
        mHistoryListview.setOnTouchListener(this);
        mChatsAdapter = new ChatListAdapter(this);
        mHistoryListview.setAdapter(mChatsAdapter);
        mHistoryListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, a change deferred during a fling triggers a full reload;
                // otherwise only the visible rows are lazy-loaded. For example, first row 5 with 8
                // visible gives onLazyLoad(5, 13).
                if(SCROLL_STATE_IDLE == scrollState){
                    VLDebug.logD("scroll load data :" + mIsDatasetChange.get());
                    if(mIsDatasetChange.get()){
                        loadData();
                    }else{
                        mHistoryListview.mLazyAdapter.onLazyLoad(mHistoryListview.mFirstCount, mHistoryListview.mFirstCount + mHistoryListview.mVisibleCount);
                        mChatsAdapter.notifyDataSetChanged();
                    }
                }
              
                // The first-load flag is cleared by the first finger drag, not by a fling.
                if(mHistoryListview.mLazyAdapter.isFirstLoad() && scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    mHistoryListview.mLazyAdapter.setFirstLoad(false);
                }
                mHistoryListview.mLazyAdapter.setScrollState(scrollState);
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Remembers the visible window that the idle branch above passes to onLazyLoad.
                mHistoryListview.mFirstCount = firstVisibleItem;
                mHistoryListview.mVisibleCount = visibleItemCount;
                int count = mChatsAdapter.getCount();
                if (count > 0) {
                    // Clamped into the adapter's range: first 10, 5 visible and 12 items gives 13,
                    // which becomes 11; one visible row at the top gives -1, which becomes 0.
                    int lastItem = firstVisibleItem + visibleItemCount - 2;
                    if (lastItem < 0) {
                        lastItem = 0;
                    }
                    if (lastItem >= count) {
                        lastItem = count - 1;
                    }
                }
            }
        });
        // The cursor must exist before the first load, since LoadDataTask reads only mCursor.
        initCursor();
        loadData();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        NotifyUtil.clearNotify(this, 1001);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        VLDebug.logD("ondestory");
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
        // Removing the pending registration first keeps it from attaching an observer to the
        // cursor that is closed below.
        mUIHandler.removeCallbacks(mRegisterObserverRunnable);
        if (mChangeObserver != null && mCursor != null) {
            mCursor.unregisterContentObserver(mChangeObserver);
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mRecords.clear();
    }
    
    @Override
    public void onClick(View v) {
        if(v == mBackIv){
            super.onBackPressed();
            finish();
        }else if(v == mQrcodeIv){
            Intent intent = new Intent(this, ShowQRCodeActivity.class);
            // NO_HISTORY keeps the QR screen out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("qr_type", 0); 
            intent.putExtra("uid", mMyUid);
            startActivity(intent);
        }else if(v == mContactIv){
            Intent intent = new Intent(this, ContactListActivity.class);
            startActivity(intent);
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
    
    private void initCursor() {
        mCursor = getContentResolver().query(HistoryProvider.CHAT_TIMELINE_RECORD_CONTENT_URI, null, null, null, null);
    }
    
    private void loadData() {
        VLDebug.logD("load the task");
        // Cancelling stops the old task's row loop at its next row and keeps its onPostExecute
        // from running, so an older result cannot overwrite a newer one.
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
        mTask = new LoadDataTask();
        mTask.execute();
    }
    
    private void registerObservers() {
        // The guard matters because every load that finishes before registration posts the
        // runnable again.
        if (!isRegisterObserver.get()) {
            mChangeObserver = new ChangeObserver();
            if (mCursor != null) {
                mCursor.registerContentObserver(mChangeObserver);
                // Reloads so that changes made during the delay before registration still appear.
                loadData();
            } else {
                VLDebug.logW("registerObservers, but mCursor == null");
            }
        }
    }

    
    private class LoadDataTask extends AsyncTask<Void, Void, List<ChatListAdapter.ChatRecord>> {

        /**
         * Holds the start time until onPostExecute turns it into elapsed milliseconds. That figure
         * includes any wait before the background work starts.
         */
        private long mCurTime;

        public LoadDataTask(){
            mCurTime = System.currentTimeMillis();
        }

        @Override
        protected List<ChatListAdapter.ChatRecord> doInBackground(Void... params) {
            List<ChatListAdapter.ChatRecord> records = null;
            // A null result makes onPostExecute show the empty text. The result is null when the
            // cursor is missing or closed, when requery fails, or when there are no rows, because
            // moveToFirst fails on an empty cursor.
            if (mCursor != null && !mCursor.isClosed() && mCursor.requery() && mCursor.moveToFirst()) {
                records = new ArrayList<ChatListAdapter.ChatRecord>();
                while (!mCursor.isAfterLast()&&!isCancelled()) {
                    ChatListAdapter.ChatRecord record = new ChatListAdapter.ChatRecord(mCursor);
                    records.add(record);
                    mCursor.moveToNext();
                }
               // A list cut short by cancellation is dropped rather than shown in part.
               if(isCancelled()){
                   records = null;
               }
            }
            return records;
        }

        @Override
        protected void onPostExecute(List<ChatListAdapter.ChatRecord> result) {
            mCurTime = System.currentTimeMillis() - mCurTime;
            VLDebug.logI("Load chat history cost: " + mCurTime + " ms");
            if(!isCancelled()){
                mRecords.clear();
                if (result != null) {
                    mRecords.addAll(result);
                    mHistoryListview.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                } else {
                    mHistoryListview.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }
                
                mChatsAdapter.setRecords(mRecords);
                mIsDatasetChange.set(false);
            }
            // Only loads that finish before the observer exists hide the spinner and schedule
            // registration 1000 ms later.
            if(!isRegisterObserver.get()){
                mLoadingView.setVisibility(View.GONE);
                mUIHandler.postDelayed(mRegisterObserverRunnable, 1000);
            }
        }
    }
    
    private class ChangeObserver extends ContentObserver {

        public ChangeObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returns true so that changes the app makes itself also reload the list.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            VLDebug.logD("ChangeObserver onChange :" + mIsDatasetChange.get());
            // Reloads at once while the list is idle or being dragged. During a fling it cancels
            // the running load and sets the flag, so the reload waits until the scroll goes idle.
            if(mChatsAdapter.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || mChatsAdapter.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                loadData();
                mIsDatasetChange.set(false);
            }else{
                if (mTask != null && !mTask.isCancelled()) {
                    mTask.cancel(true);
                }
                mIsDatasetChange.set(true);
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Forwards so that both callback forms take the same path.
            onChange(selfChange);
        }
    }
}
