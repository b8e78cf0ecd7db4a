/*
 * Shows one private chat thread backed by the message history content provider. It first loads the
 * newest ten rows, pages older rows in on pull-down, and appends newer rows whenever the provider
 * changes. Reads for new rows and for the status of outgoing messages run in mLoadNewTask on the
 * request thread, and the results are merged into mRecordsList on the main looper, which the list
 * adapter renders. mHeadId and mTailId bound the loaded id range, and mSendingMsgs holds ids of
 * outgoing messages still waiting for a final status, so later status changes can be copied into
 * the shown items. Text and picture messages are built as YYMessage records and sent, and unsent
 * input text is kept as a draft while the screen is paused.
 */
package com.yy.yyalbum.im.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.sdk.req.ReqThread;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.im.ImModel;
import com.yy.yyalbum.im.chat.lib.ChatTimelineUtils;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.datatypes.ChatListItem;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.db.provider.HistoryProvider;
import com.yy.yyalbum.im.util.ImUtil;
import com.yy.yyalbum.im.util.NotifyUtil;
import com.yy.yyalbum.im.widget.MMPullDownView;
import com.yy.yyalbum.im.widget.TouchFrameLayout;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.ExternalStorageUtil;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLUmengAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, scroll, text-change, editor-action and storage-state listener.
 * onResume attaches the provider observer, the pull-down listeners and the storage listener, and
 * onPause detaches them, so provider changes are not watched while the screen is paused.
 */
public class ChatSessionActivity extends YYAlbumBaseActivity implements TextWatcher, View.OnClickListener, AbsListView.OnScrollListener, TextView.OnEditorActionListener,
									ExternalStorageUtil.ExternalStorageStateListener {
	
///////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String EXTRA_CONTACT_INFO = "extra_contact_info";

	private static final String TAG = ChatSessionActivity.class.getSimpleName();
	/**
	 * Request code for the photo picker; onActivityResult acts on the returned data for this code
	 * alone.
	 */
	private static final int REQ_PHOTOS_FROM_ALBUM = 0;
	
	/**
	 * Minimum gap in milliseconds, measured with SystemClock.uptimeMillis, between two
	 * editing-state marks in onTextChanged.
	 */
	private static final long SEND_EDITING_STATE_INTERV = 3000;
	/**
	 * Launches the chat for a contact; a null contact shows a short toast and starts nothing,
	 * because the screen derives its chat id from the contact uid.
	 */
	public static void startActivity(Context context, ContactInfoStruct contact) {
		if (contact == null) {
			Toast.makeText(context, "get contat info failed", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(context, ChatSessionActivity.class);
			intent.putExtra(ChatSessionActivity.EXTRA_CONTACT_INFO, contact);
			context.startActivity(intent);
		}
	}

	/**
	 * Contact of this chat, read from the launch intent; when it is null, chatId() yields 0 and
	 * the avatar click does nothing.
	 */
	private ContactInfoStruct mContact;
	private ImageView mBackIv;
	private CircleImageView mAvatarIv;
	private TextView mContactNameTV;

	private EditText mInputEditText;
	private ImageView mSendBtn;
	private ImageView mExpandBtn;
	
	private TimelineObserver mObserver;
	private ChatSessionAdapter mChatAdapter;

	private NetModel mNetModel;
	private UserInfoModel mUserInfoModel;
	/**
	 * Set at the end of initChatTimeline; before that, reloadData returns an empty list and leaves
	 * mHeadId untouched.
	 */
	private boolean mHasInited;
	private ListView mChatListView;
	/**
	 * Highest message id already placed in mRecordsList. reloadData and addNewSendingMsg compare
	 * against it so each newer row is added once, and both change it under mHeadIdGuard because
	 * reloadData also runs on the request thread.
	 */
	private long mHeadId = 0;
	private Object mHeadIdGuard = new Object();
	/**
	 * Lowest message id loaded so far; loadMore asks the provider for rows below it and then moves
	 * it down to the oldest row returned.
	 */
	private long mTailId = 0;
	/**
	 * Newest id the user has scrolled to, raised by onScroll and set to the head on the first
	 * load.
	 */
	private long mLastReadId = 0;
	private MMPullDownView mPullDownView;
	/**
	 * Set when the list parent is laid out with zero height, so the next layout with a real height
	 * scrolls the list to its end.
	 */
	private boolean posLost = false;
	/**
	 * Limit on input characters; performInputView lowers it below the EditText's own length
	 * filter, and afterTextChanged trims the text to it.
	 */
	private int mMaxInputEditLength=1024;

	// New msg synchronization...
	// sync the 'msg status' of sending msg to ui
	// sync the 'new incoming msgs' to ui
	private HashSet<Long> mSendingMsgs = new HashSet<Long>();
	/**
	 * Items shown by mChatAdapter, oldest first. New rows are appended, older pages are prepended
	 * and sending items are updated in place, and each change is followed by notifyDataSetChanged.
	 */
	private List<ChatListItem> mRecordsList = new ArrayList<ChatListItem>();
	/**
	 * Main-looper handler that moves request-thread results onto the UI thread before mRecordsList
	 * or any view is touched.
	 */
	protected Handler mUIHandler = new Handler(Looper.getMainLooper());
	
	///////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_chat_session);

		// The contact may be missing; the code below checks for null, and chatId() falls back to
		// 0.
		mContact = getIntent().getParcelableExtra(EXTRA_CONTACT_INFO);
		if (mContact == null) {
			Log.e(TAG, "contact info is null");
		}
		
		mBackIv = (ImageView) findViewById(R.id.iv_chat_session_back);
		mBackIv.setOnClickListener(this);
		
		mAvatarIv = (CircleImageView) findViewById(R.id.iv_chat_session_avatar);
		// Official accounts get no profile link on the avatar.
		if (mContact != null && !ImUtil.isOfficialAccount(mContact.uid)) {
			mAvatarIv.setOnClickListener(this);
		}
		
		mUserInfoModel = getModel(UserInfoModel.class);
		mContactNameTV = (TextView) findViewById(R.id.tv_chat_session_name);
		if (mContact != null) {
			mContactNameTV.setText(mContact.name);
			// A missing or empty head icon URL falls back to the bundled default avatar.
			if (null == mContact.headIconUrl || mContact.headIconUrl.equalsIgnoreCase("")) {
				mAvatarIv.setImageResource(R.drawable.album_headicon, 
						mUserInfoModel.isOfficial(ChatSessionActivity.this, mContact.uid));
			} else {
				mAvatarIv.setImageUrl(mContact.headIconUrl, 
						mUserInfoModel.isOfficial(ChatSessionActivity.this, mContact.uid));
			}
		}
		
		mNetModel = getModel(NetModel.class);

		// The storage receiver lives from onCreate to onDestroy, while the state listener is added
		// in onResume and removed in onPause.
		ExternalStorageUtil.registerRecevier(this);

		// The list and adapter must exist before initChatTimeline, whose posted task fills
		// mRecordsList and calls mChatAdapter.
		performChatListView();
		performInputView();

		initChatTimeline();

		// The observer is created here but registered on the message URI only in onResume.
		mObserver = new TimelineObserver(mHandler);
		
		// restoreDraft needs mInputEditText, which performInputView sets up.
		restoreDraft();	
	}

	@Override
	public void onPause() {
		super.onPause();

		// The draft saved here is removed again in onResume or in the next onCreate, so a stored
		// draft exists only while the screen is away.
		saveDraft();

		ExternalStorageUtil.removeExternalStorageStateListener(this);

		// Drops any pending load so it does not run while the screen is paused; onResume posts a
		// fresh one.
		ReqThread.handler().removeCallbacks(mLoadNewTask);

		getContentResolver().unregisterContentObserver(mObserver);
		
		mPullDownView.setOnRefreshAdapterDataListener(null);
		mPullDownView.setOnListViewTopListener(null);
		mPullDownView.setOnListViewBottomListener(null);

		hideKeyboard();
		ImModel.leaveChat(chatId());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The EditText still holds its text, so the stored copy is no longer needed.
		removeDraft();

		ExternalStorageUtil.addExternalStorageStateListener(this);

		// update unread count of current session in db
		ChatTimelineUtils.updateUnreadedMsgCount(this, chatId());
		
		// Removing the task before posting it keeps at most one load pending; the 200 ms delay is
		// the same as the observer's debounce.
		ReqThread.handler().removeCallbacks(mLoadNewTask);
		ReqThread.handler().postDelayed(mLoadNewTask, 200L);

		mPullDownView.setOnRefreshAdapterDataListener(mOnRefreshAdapterDataListener);
		mPullDownView.setOnListViewTopListener(mOnListViewTopListener);
		mPullDownView.setOnListViewBottomListener(mOnListViewBottomListener);

		// notifyForDescendants is true, so changes to any URI under the message URI trigger
		// TimelineObserver.
		getContentResolver().registerContentObserver(HistoryProvider.MESSAGE_CONTENT_URI, true, mObserver);

		ImModel.enterChat(chatId());
		NotifyUtil.clearNotify(this, NotifyUtil.NOTIFY_ID_NEW_MESSAGE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate rebuilds the chat from the intent extra, not from this saved value.
		outState.putLong("chat_id", chatId());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ExternalStorageUtil.unRegisterReceiver(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackIv) {
			super.onBackPressed();
		} else if (v.getId() == R.id.ib_expand) {
			mInputEditText.clearFocus();
			hideKeyboard();
			selectPhotoFromAlbum();
		} else if (v.getId() == R.id.ib_send) {
			// The send button sends nothing while the input is empty.
			if(mInputEditText.length()!=0)
			sendTextMsg();
		} else if (v == mAvatarIv && mContact != null) {
			UserProfileActivity.startActivity(this, mContact.uid);
		}
	}

	/**
	 * Reads rows newer than mHeadId synchronously on the calling thread and appends them;
	 * onActivityResult and addNewSendingMsg call it on the UI thread.
	 */
	public void loadNewMsg() {
		final ArrayList<ChatListItem> dataList = reloadData();
		if (null != dataList && !dataList.isEmpty()) {
			mRecordsList.addAll(dataList);
			mChatAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picks up rows stored while the picker was open, whatever result the picker returned.
		loadNewMsg();
		
		if (resultCode != RESULT_OK) {
			return;
		}
		if (data == null) {
			return;
		}
		
		switch (requestCode) {
		case REQ_PHOTOS_FROM_ALBUM:
			// The picker returns photo MD5 strings under SELECT_MD5S; a null or empty list sends
			// nothing.
			List<String> photos = data.getStringArrayListExtra("SELECT_MD5S");
			if(photos != null) {
				int count = photos.size();
				if (count != 0) {
					sendPictureMsg(photos);
				}
			}
		}
	}

	private void selectPhotoFromAlbum() {
		Intent intent = new Intent(this, SelectPhotosActivity.class);
		startActivityForResult(intent, REQ_PHOTOS_FROM_ALBUM);
	}
	
	/**
	 * Builds a JSON payload from the album and invitation fields, sends it as a message with the
	 * rmtextpicture prefix, then removes the local record through MessageUtils.delete. sendMsg
	 * also empties the input box. Any exception is printed and dropped.
	 */
	public void sendReplyInvitation(long albumId, String albumName, String coverMd5, int fromUid, int toUid, int OpRespone) {
		// A null or empty name is sent as an empty string.
		String name = getModel(UserInfoModel.class).myMiniInfo().name;
		if (TextUtils.isEmpty(name)) {
			name = "";
		}
		JSONObject json = new JSONObject();
		try {
			json.put("albumId", albumId);
			json.put("albumName", albumName);
			json.put("coverMd5", coverMd5);
			json.put("senderName", name);
			json.put("fromUid", fromUid);
			json.put("toUid", toUid);
			json.put("op_invite", OpRespone);
			String textPicContent = "/{rmtextpicture:" + json.toString();
			YYMessage yyMsg = sendMsg(textPicContent);
			if (yyMsg != null) {
				MessageUtils.delete(this, yyMsg);
			}
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores a picture message through MessageUtils.createNewMsgWithChatId to get its id, then
	 * tracks it as sending; this path does not call ImModel.sendWithSeq.
	 */
	private void sendPictureMsg(List<String> photoMd5s) {
		JSONObject json = new JSONObject();
		try {
			JSONArray jsonArr = new JSONArray();
			for(String md5 : photoMd5s) {
				jsonArr.put(md5);
			}
			// One JSON array holds the selected MD5s in picker order; a JSON error becomes an
			// IllegalArgumentException.
			json.put("photo_md5_list_todo", jsonArr);
		} catch (JSONException e) {
			throw new IllegalArgumentException("YYPictureMessage genMessageText: compose json failed" + e);
		}
		
		// Example: two MD5s m1 and m2 give content of the form
		// /{rmpicture:{"photo_md5_list_todo":["m1","m2"]}.
		String picContent = "/{rmpicture:" + json.toString();
		YYMessage picMsg = YYMessage.getInstanceAndValidate(picContent);
		if (picMsg == null) {
			Log.e(TAG, "sendPicMsg() meet invalid format text:" + picContent);
		} else {
			picMsg.chatId = chatId();
			picMsg.uid = mNetModel.sdkUserData().uid;
			// direction 0 is the value that filterOutSendingMsg and mLoadNewTask track as this
			// user's outgoing messages; status starts at 1.
			picMsg.direction = 0;
			picMsg.status = 1;
			picMsg.content = picContent;
			picMsg.time = System.currentTimeMillis();
			try {
				// A provider failure returns before the message is tracked or announced.
				picMsg.id = MessageUtils.createNewMsgWithChatId(this, picMsg, picMsg.chatId);
			} catch (RemoteException e) {
				Log.e(TAG, "sendPicMsg() meet RemoteException, don't send.return");
				return;
			} catch (OperationApplicationException e) {
				Log.e(TAG, "sendPicMsg() meet OperationApplicationException, don't send.return");
				return;
			}
			addNewSendingMsg(picMsg);
			// The send broadcast goes out only when loginST() returns 2 and the contact is known.
			if (mNetModel.loginST() == 2) {
				if (null != mContact) {
					broadcastMessage(YYAlbumConstants.MSG_SEND_IM_MESSAGE, mContact.uid, null);
				}
			}
			VLUmengAdapter.onActionEvent(VLApplication.instance(), "SendImUser", 1);
		}
	}

	/**
	 * Sends the input text with runs of newlines collapsed; addNewSendingMsg ignores the null that
	 * sendMsg returns for empty or invalid text.
	 */
	private void sendTextMsg() {
		String textContent = mInputEditText.getText().toString();
		textContent = filterMultiNewLine(textContent);
		YYMessage yyMsg = sendMsg(textContent);
		addNewSendingMsg(yyMsg);

		if (mNetModel.loginST() == 2) {
			if (null != mContact) {
				broadcastMessage(YYAlbumConstants.MSG_SEND_IM_MESSAGE, mContact.uid, null);
			}
		}
	}
	
	private YYMessage sendMsg (String content) {
		return sendMsg(content, chatId());
	}

	/**
	 * Returns null for empty text or for text that YYMessage rejects. Otherwise it fills the
	 * outgoing fields, takes the id from ImModel.sendWithSeq, and clears the input box and its
	 * error.
	 */
	private YYMessage sendMsg (String content, long chatId) {
		YYMessage yyMsg = null;
		if (!TextUtils.isEmpty(content)) {
			yyMsg = YYMessage.getInstanceAndValidate(content);
			if (yyMsg == null) {
				Log.e(TAG, "sendTextMsg() meet invalid format text:" + content);
				return null;
			}

			yyMsg.chatId = chatId;
			yyMsg.uid = mNetModel.sdkUserData().uid;
			yyMsg.direction = 0;
			yyMsg.status = 1;
			yyMsg.content = content;
			yyMsg.time = System.currentTimeMillis();

			// The returned id decides whether addNewSendingMsg tracks the message; an id of -1 is
			// skipped there.
			yyMsg.id = ImModel.sendWithSeq(yyMsg);
			mInputEditText.setText("");
			mInputEditText.setError(null);
		}
		return yyMsg;
	}
	
	/**
	 * Collapses each run of consecutive '\n' into one. For "a\n\n\nb", at i=1 the inner loop walks
	 * to i=4 ('b'), steps back to 3 and appends one "\n", and the outer i++ resumes at 'b', giving
	 * "a\nb". A trailing run leaves i at the length, so a single "\n" is kept at the end.
	 */
	private String filterMultiNewLine(String content) {
		String finaltext = "";
		for (int i=0; i<content.length(); i++) {
			char ch = content.charAt(i);
			if (ch == '\n') {
				while(i < content.length()) {
					if (content.charAt(i) == '\n') {
						i++;
						continue;
					} else {
						// Steps back so the outer loop's increment lands on the first character
						// that is not a newline.
						i--;
						break;
					}
				}
				finaltext += "\n";
			} else {
				finaltext += String.valueOf(ch);
			}
		}
		return finaltext;
	}
	
	/**
	 * Adds a just-sent message to the list and to mSendingMsgs so mLoadNewTask can later copy its
	 * final status; null messages and ids of -1 are skipped.
	 */
	private void addNewSendingMsg(ChatListItem message) {
		if (message != null) {
			Log.d(TAG, "addNewSendingMsg(),msgId:" + message.id);
			if (message.id != -1) {
				// Bring in any stored messages below this one first, so the head does not skip them.
				loadNewMsg();
				synchronized (mHeadIdGuard) {
					// If reloadData has already read this row, mHeadId has reached its id and the
					// item is not added a second time.
					if(mHeadId < message.id) {
						mHeadId = message.id;
						mRecordsList.add(message);
					}
				}
				synchronized (mSendingMsgs) {
					mSendingMsgs.add(message.id);
					Log.v(TAG, "addNewSendingMsg() dump sending:" + mSendingMsgs);
				}
				mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			mChatAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Keeps a draft only for chats that already have a last message, and only when the text holds
	 * a character other than whitespace; replacing "\\s*" strips all whitespace for that test.
	 */
	private void saveDraft() {
		if( ChatUtils.loadLastMessage(getApplicationContext(), chatId()) != null ){
			String msg = mInputEditText.getText().toString();
			if(!TextUtils.isEmpty(msg)){
				String text =msg.replaceAll("\\s*", "");
				if(text != null && !text.equalsIgnoreCase(""))
					DraftPreferences.saveDraft(getApplicationContext(), chatId(), msg);
			}
		}
	}

	private void restoreDraft() {
		// Uses the same last-message check; removeDraft then clears the stored copy whether or not
		// it was applied.
		if(ChatUtils.loadLastMessage(getApplicationContext(), chatId()) != null){
			String draft = DraftPreferences.getDraft(getApplicationContext(), chatId());
			if (!TextUtils.isEmpty(draft)) {
				mInputEditText.setText(draft);
				mInputEditText.requestFocus();
			}
		}
		removeDraft();
	}

	private void removeDraft() {
		DraftPreferences.removeDraft(getApplicationContext(), chatId());
	}
	
	/**
	 * Fetches up to ten rows older than mTailId, newest first, moves mTailId to the oldest of
	 * them, and registers pending outgoing rows. It returns the rows reversed into oldest-first
	 * order, ready to prepend.
	 */
	private ArrayList<ChatListItem> loadMore() {
		ArrayList<ChatListItem> dataList = new ArrayList<ChatListItem>();
		Cursor cursor = getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI, null, "chat_id = ? AND type = ? AND _id < ?",
						new String[] { String.valueOf(chatId()),String.valueOf(0), String.valueOf(mTailId) }, "_id DESC limit 10");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ChatListItem item = MessageUtils.cursor2data(cursor);
				dataList.add(item);
				filterOutSendingMsg(item);
				// With DESC ordering the last row is the oldest, so it becomes the new tail.
				if (cursor.isLast()) {
					mTailId = item.id;
				}
			}
			cursor.close();
		}
		Log.i(TAG, "loadMore() end, head:" + mHeadId + ",tail:" + mTailId + ",lastRead:" + mLastReadId);
		Collections.reverse(dataList);
		return dataList;
	}

	/**
	 * Turns any change under the message URI into a debounced run of mLoadNewTask on the request
	 * thread.
	 */
	class TimelineObserver extends ContentObserver {
		public TimelineObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// A burst of changes within 200 ms collapses into one load, because each change
			// cancels the pending run.
			ReqThread.handler().removeCallbacks(mLoadNewTask);
			ReqThread.handler().postDelayed(mLoadNewTask, 200L);
		}

		@SuppressLint("NewApi")
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}
	}
	
	/**
	 * Handler bound to the thread that constructs the activity, passed to TimelineObserver for
	 * dispatching onChange.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Reads new rows and the current status of pending outgoing rows on the request thread, then
	 * merges both into mRecordsList on the UI thread. The adapter is refreshed only when a status
	 * changed or rows were appended.
	 */
	private Runnable mLoadNewTask = new Runnable() {
		@Override
		public void run() {
			final ArrayList<ChatListItem> dataList = reloadData();
			final ArrayList<ChatListItem> sendingList = reloadSendingStatus();
			
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					ArrayList<Long> completes = new ArrayList<Long>();
					boolean statusChanged = false;
					
					// For each fetched pending row, finds the shown item with the same id; every
					// branch breaks, so at most one match is handled per row.
					for (ChatListItem item : sendingList) {
						for (ChatListItem existItem : mRecordsList) {
							if (existItem.id == item.id) {
								YYMessage msgChange = (YYMessage)item;
								YYMessage msgExist = (YYMessage)existItem;
								if (msgChange.direction == 0) {
									// skip while still sending with unchanged status
									if (!msgExist.isOutStatusDone() && msgExist.status == msgChange.status) {
										break;
									} else {
										Log.d("mark", "## update send status, id:" + item.id + ",status:" + msgExist.status + "->" + msgChange.status);
										// When a message finishes and typeOfMessage returns 1, the
										// stored content replaces the shown content as well as the
										// status.
										if (msgChange.isOutStatusDone() && YYMessage.typeOfMessage(msgChange.content) == 1) {
											msgExist.content = msgChange.content;
										}
										msgExist.status = msgChange.status;
										// Finished ids are removed from mSendingMsgs below, so
										// later runs stop querying them.
										if (msgExist.isOutStatusDone()) {
											completes.add(existItem.id);
										}
										statusChanged = true;
										break;
									}
								} else {
									break;
								}
							}
						}
					}

					if (!completes.isEmpty()) {
						synchronized (mSendingMsgs) {
							mSendingMsgs.removeAll(completes);
							Log.i(TAG, "LoadNewTask-remove completes:" + completes + ", remaining:" + mSendingMsgs);
						}
					}
					
					boolean appended = false;
					if (dataList != null && !dataList.isEmpty()) {
						mRecordsList.addAll(dataList);
						appended = true;
					}
					if (statusChanged || appended) {
						mChatAdapter.notifyDataSetChanged();
						mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					}
				}
			});
		}
	};
	
	private MMPullDownView.OnListViewBottomListener mOnListViewBottomListener = new MMPullDownView.OnListViewBottomListener() {
		
		@Override
		public boolean getIsListViewToBottom() {
			// Counts as the bottom when the list has no children, or when the last child ends
			// within the list height and the last visible position is the adapter's last index.
			int childCnt = mChatListView.getChildCount();
			if (childCnt == 0 || (mChatListView.getChildAt(childCnt - 1).getBottom() <= mChatListView.getHeight() && mChatListView.getLastVisiblePosition() == mChatListView.getAdapter().getCount() - 1)) {
				return true;
			}
			return false;
		}
	};
		
	private MMPullDownView.OnListViewTopListener mOnListViewTopListener = new MMPullDownView.OnListViewTopListener() {
		@Override
		public boolean getIsListViewToTop() {
			// Returns true only when the child at index getFirstVisiblePosition() exists and its
			// top is exactly 0.
			View topListView = mChatListView.getChildAt(mChatListView.getFirstVisiblePosition());
			if (topListView != null && topListView.getTop() == 0) {
				return true;
			}
			return false;
		}
	};
					
	private MMPullDownView.OnRefreshAdapterDataListener mOnRefreshAdapterDataListener = new MMPullDownView.OnRefreshAdapterDataListener() {

		@Override
		public void refreshData() {
			// Prepends the older page and keeps the scroll anchored; any exception is swallowed,
			// which leaves the list as it was.
			try {
				ArrayList<ChatListItem> moreDatas = loadMore();
				int onLoadDataCount = moreDatas.size();
				if (onLoadDataCount > 0) {
					mRecordsList.addAll(0, moreDatas);
					mChatAdapter.notifyDataSetChanged();
					mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
						// keep the first newly loaded item 5dp below the top view
						DisplayMetrics dm = getResources().getDisplayMetrics();
						int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
						// Example: a page of 10 rows puts position 11 at the top view height plus
						// 5dp.
						mChatListView.setSelectionFromTop(onLoadDataCount + 1, mPullDownView.getTopViewHeight() + _5dp);
				} else {
					// With nothing older, position 1 is put back just under the top view.
					mChatListView.setSelectionFromTop(1, mPullDownView.getTopViewHeight());
				}

				// A page shorter than ten rows means the provider returned every remaining older
				// row.
				if (onLoadDataCount < 10) {
					// no need to show load more in title
					mPullDownView.setIsCloseTopAllowRefersh(true);
				}
			} catch (Exception e) {
			}
		}
	};
	
	//////////////////////////////////////////////
	// reload data ...
	private ArrayList<ChatListItem> reloadData() {
		// Returns rows of type 0 with ids above mHeadId in ascending order and advances mHeadId
		// row by row. It runs on the request thread from mLoadNewTask and on the UI thread from
		// loadNewMsg.
		ArrayList<ChatListItem> dataList = new ArrayList<ChatListItem>();

		if (!mHasInited) {
			Log.d(TAG, "[TextChatFragment]reloadData before init, ignore!!!");
			return dataList;
		}

		Log.d(TAG, "reloadData() begin, head:" + mHeadId + ",tail:" + mTailId + ",lastRead:" + mLastReadId);
		Cursor cursor = getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI, null, "chat_id = ? AND _id > ? AND type = ?",
				new String[] { String.valueOf(chatId()), String.valueOf(mHeadId), String.valueOf(0) }, "_id ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ChatListItem item = MessageUtils.cursor2data(cursor);
				synchronized (mHeadIdGuard) {
					// The check under the lock drops a row that another thread has already taken
					// as the head while this query ran, so concurrent reloads do not add it twice.
					if (item.id > mHeadId) {
						mHeadId = item.id;
						dataList.add(item);
						filterOutSendingMsg(item);
					} else {
						Log.w(TAG, "reloadData() ignore dup message, id:" + item.id + ", curHeadId:" + mHeadId);
					}
				}
			}
			cursor.close();
		}
		Log.d(TAG, "reloadData() end, head:" + mHeadId + ",tail:" + mTailId + ",lastRead:" + mLastReadId);
		
		return dataList;
	}
	
	private ArrayList<ChatListItem> reloadSendingStatus() {
		// Builds an id list such as "(12,15,20)" from mSendingMsgs under its lock and fetches
		// those rows of this chat; the ids are longs, and they are written straight into the
		// selection text.
		StringBuilder sbQuery = new StringBuilder("(");

		long id;
		ArrayList<ChatListItem> dataList = new ArrayList<ChatListItem>();
		
		synchronized (mSendingMsgs) {
			int totalCount = mSendingMsgs.size();
			// An empty set returns at once, which also avoids a query with an empty "()" list.
			if (totalCount == 0) {
				return dataList;
			}
			int curCount = 0;
			for (Iterator<Long> it = mSendingMsgs.iterator(); it.hasNext() ; ) {
				id = it.next();
				sbQuery.append(id);
				if (++curCount < totalCount) {
					sbQuery.append(",");
				}
			}
		}
		sbQuery.append(")");
		
		Log.d(TAG, "reloadSendingStatus() for:" + sbQuery.toString());
		Cursor cursor = getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI, null,
					"chat_id = ? AND _id IN " + sbQuery.toString(),
					new String[] { String.valueOf(chatId()) }, "_id ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ChatListItem item = MessageUtils.cursor2data(cursor);
				dataList.add(item);
			}
			cursor.close();
		}
		
		return dataList;
	}
	
	private void initChatTimeline() {
		// Loads the newest ten rows of type 0, takes the newest as mHeadId and mLastReadId and the
		// oldest as mTailId, and hands the rows, oldest first, to the UI thread; it runs
		// synchronously from onCreate.
		ArrayList<ChatListItem> dataList = new ArrayList<ChatListItem>();
		Cursor cursor = getContentResolver().query(HistoryProvider.MESSAGE_CONTENT_URI, null, "chat_id = ? AND type = ?",
				new String[] { String.valueOf(chatId()), String.valueOf(0) }, "_id DESC limit 10");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ChatListItem item = MessageUtils.cursor2data(cursor);
				dataList.add(item);
				filterOutSendingMsg(item);
				// With a single row, the isFirst branch wins the else-if, so only the head is set.
				if (cursor.isFirst()) {
					synchronized (mHeadIdGuard) {
						mHeadId = item.id;
					}
					mLastReadId = mHeadId;
				} else if (cursor.isLast()) {
					mTailId = item.id;
				}
			}
			cursor.close();
		}
		Log.i(TAG, "initData() end, head:" + mHeadId + ",tail:" + mTailId + ",lastRead:" + mLastReadId);
		Collections.reverse(dataList);
		mHasInited = true;
		
		// The list fill goes through the request thread and back to the main looper, so it runs
		// after onCreate has returned.
		ReqThread.handler().post(new Runnable() {
			@Override
			public void run() {
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						// Replaces the list contents, then jumps to the newest item when there is
						// one.
						ChatSessionActivity.this.mRecordsList.clear();
						ChatSessionActivity.this.mRecordsList.addAll(dataList);
						mChatAdapter.notifyDataSetChanged();
						mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
						if (mChatAdapter.getCount() > 0) {
							mChatListView.setSelection(mChatAdapter.getCount());
						}
					}
				});
			}
		});
	}

	/**
	 * Records the id of an outgoing row whose status is not done, so mLoadNewTask keeps fetching
	 * its status; other rows are ignored. The cast requires the items from
	 * MessageUtils.cursor2data to be YYMessage instances.
	 */
	private void filterOutSendingMsg(ChatListItem item) {
		YYMessage msgItem = (YYMessage)item;
		if (msgItem.direction == 0  && !msgItem.isOutStatusDone()) {
			synchronized (mSendingMsgs) {
				mSendingMsgs.add(msgItem.id);
			}
			Log.d(TAG, "filter sending item,id:" + msgItem.id + ",status:" + msgItem.status);
		}
	}

	private void performChatListView() {
		final TouchFrameLayout listParentView = (TouchFrameLayout) findViewById(R.id.layout_list_parent);
		
		listParentView.setOnInterceptTouchListener(new TouchFrameLayout.OnInterceptTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list area drops input focus and the keyboard; returning false lets
				// the touch still reach the list.
				mInputEditText.clearFocus();
				hideKeyboard();
				return false;
			}
		});
		listParentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A zero-height layout marks the position as lost; the next layout with a real
				// height jumps to the last item.
				if (listParentView.getHeight() == 0) {
					posLost = true;
					return;
				}

				if (posLost) {
					posLost = false;

					if (mChatListView != null && mChatAdapter != null) {
						mChatListView.setSelection(mChatAdapter.getCount());
					}
				}
			}
		});
		
		mPullDownView = (MMPullDownView) findViewById(R.id.chatting_pull_down_view);
		mPullDownView.setTopViewInitialize(true);
		mPullDownView.setIsCloseTopAllowRefersh(false);
		mPullDownView.setHasbottomViewWithoutscroll(false);
		mPullDownView.setOnRefreshAdapterDataListener(mOnRefreshAdapterDataListener);
		mPullDownView.setOnListViewTopListener(mOnListViewTopListener);
		mPullDownView.setOnListViewBottomListener(mOnListViewBottomListener);

		mChatListView = (ListView) findViewById(R.id.lv_chat);
		mChatAdapter = new ChatSessionAdapter(this, mContact, mRecordsList);
		mChatListView.setAdapter(mChatAdapter);
		mChatListView.setOnScrollListener(this);
		mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mChatListView.setSelection(mChatListView.getCount());
		
		registerForContextMenu(mChatListView);
	}

	private void performInputView() {
		mInputEditText = (EditText) findViewById(R.id.et_content);
		mInputEditText.setOnEditorActionListener(this);
		mInputEditText.addTextChangedListener(this);
		mInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the input switches to always-scroll mode and jumps to the newest item;
				// losing focus returns to normal mode.
				if (hasFocus) {
					mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					if (mChatAdapter.getCount() > 0) {
						mChatListView.setSelection(mChatAdapter.getCount());
					}
				} else {
					mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				}
				mInputEditText.setError(null);
			}
		});
		mInputEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter inserts a newline at the cursor instead of firing the editor action, and
				// the key is consumed; once the text is longer than mMaxInputEditLength, an error
				// is shown instead.
				if (keyCode == KeyEvent.KEYCODE_ENTER	&& event.getAction() == KeyEvent.ACTION_DOWN) {
					int index = mInputEditText.getSelectionStart();
					Editable editable = mInputEditText.getEditableText();
					if(editable.length()>mMaxInputEditLength){
						mInputEditText.setError("字数太多");
					}else{
						// A cursor at or past the end, or no cursor (-1), appends instead of
						// inserting.
						if (index < 0 || index >= editable.length()) {
							editable.append("\n");
						} else {
							editable.insert(index, "\n");
						}
					}
					return true;
				}
				return false;
			}
		});
		// Example: a LengthFilter of 500 lowers the limit to 499; with no filter the length is 0
		// and 1024 stays.
		int len= getEditTextMaxlength(mInputEditText);
		if(len>0 && mMaxInputEditLength>len){
			mMaxInputEditLength = len -1;
		}
		
		mExpandBtn = (ImageView) findViewById(R.id.ib_expand);
		mExpandBtn.setOnClickListener(this);
		mSendBtn = (ImageView) findViewById(R.id.ib_send);
		mSendBtn.setOnClickListener(this);
		
		
	}
	// reads the max length of the LengthFilter set on the edit text, 0 if none
	private int getEditTextMaxlength(EditText edit){
		// Finds the framework LengthFilter by class name and reads its private mMax field by
		// reflection; any failure is printed and leaves the result at 0.
		int lenth=0;
		try{
			InputFilter[] filters = edit.getFilters();
			for(InputFilter filter:filters){
				Class<?> cl =filter.getClass();
				if(cl.getName().equals("android.text.InputFilter$LengthFilter")){
					Field[] fields = cl.getDeclaredFields();
					for(Field s: fields){
						if(s.getName().equals("mMax")){
							s.setAccessible(true);
							lenth=(Integer) s.get(filter);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return lenth;
	}

	private long chatId() {
		// 0 stands for no chat when the contact is missing.
		return mContact == null ? 0 : ChatUtils.genChatIdByUid(mContact.uid);
	}

	//---User Input Start---------------------------
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// NO CODES.
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Marks the item just before the last visible one as read, clamped into the adapter range.
		// Example: firstVisibleItem 5 and visibleItemCount 4 give index 7, one above the last
		// visible index 8.
		int count = mChatAdapter.getCount();
		if (count > 0) {
			int lastVisibleItem = (firstVisibleItem + visibleItemCount) - 2;

			if (lastVisibleItem < 0) {
				lastVisibleItem = 0;
			}
			
			if (lastVisibleItem >= count) {
				lastVisibleItem = count - 1;
			}
			
			ChatListItem lastItem = (ChatListItem) mChatAdapter.getItem(lastVisibleItem);
			// mLastReadId never moves down.
			if (mLastReadId < lastItem.id) {
				mLastReadId = lastItem.id;
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		switch(actionId) {
		// The IME send action also logs the SendImUser event, as sendPictureMsg does.
		case EditorInfo.IME_ACTION_SEND:
			sendTextMsg();
			VLUmengAdapter.onActionEvent(VLApplication.instance(), "SendImUser", 1);
			result = true;
			break;
		}
		return result;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// NO CODES.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only changes that insert characters (count > 0) are considered.
		if (count > 0) {
			long chatId = chatId();
			int targetUid = ChatUtils.getUidFromChatId(chatId);

			long now = SystemClock.uptimeMillis();
			// restrain the frequency of syncing editing state
			if (now - mLastEditingTs > SEND_EDITING_STATE_INTERV) {
				Log.i(TAG, "syncing editing state to peer:" + (targetUid & 0xffffffffl));
				mLastEditingTs = now;
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The send icon is enabled for lengths 1 through mMaxInputEditLength.
		if(s.length()>0 && s.length() <= mMaxInputEditLength){
			mSendBtn.setImageResource(R.drawable.send_enable);
		}else {
			mSendBtn.setImageResource(R.drawable.send_disable);
		}
		
		  // Over the limit, the excess is cut from just before the cursor. Example: with limit
		  // 1024, 1030 characters and the cursor at 1030, the range 1024 to 1030 is deleted and an
		  // error is shown.
		  if(s.length() > mMaxInputEditLength){
	          int selectionEnd = mInputEditText.getSelectionEnd();
	          s.delete(selectionEnd - (s.length() - mMaxInputEditLength ), selectionEnd);
	          mInputEditText.setError("字数太多了 ");
	      } else{
	          mInputEditText.setError(null);    
	      }
	}

	/**
	 * Uptime of the last editing-state mark, compared against in onTextChanged.
	 */
	private long mLastEditingTs = 0;
	//---User Input End---------------------------

	@Override
	public void onExternalStorageStateChanged(boolean mounted) {
		// A toast appears only when storage becomes unmounted.
		if (!mounted) {
			Toast.makeText(ChatSessionActivity.this, "没有存储卡", Toast.LENGTH_SHORT).show();
		}
	}


}
