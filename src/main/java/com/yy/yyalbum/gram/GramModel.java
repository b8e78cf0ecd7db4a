/*
 * Handles the post feature: building post, like, comment, recommend and report requests, and
 * keeping a local log of likes and comments from other users. Each request method fills a request
 * with the current user's uid from mNetModel, hands it to reqlinkd with the matching request and
 * response URIs, and returns reqlinkd's boolean. Pushed like and comment notices are turned into
 * PostMessage rows in the post_message table of the user database and shown in the notification
 * bar. Every write that changes the unread count broadcasts MSG_NEW_POST_MESSAGE_COUNT_CHANGE.
 * onCreate must run before any other method, because all of them use mNetModel.
 */
package com.yy.yyalbum.gram;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.gram.proto.PAddCommentReq;
import com.yy.yyalbum.gram.proto.PAddCommentResp;
import com.yy.yyalbum.gram.proto.PAddPostReq;
import com.yy.yyalbum.gram.proto.PAddPostResp;
import com.yy.yyalbum.gram.proto.PDeletePostReq;
import com.yy.yyalbum.gram.proto.PDeletePostResp;
import com.yy.yyalbum.gram.proto.PGetCommentListReq;
import com.yy.yyalbum.gram.proto.PGetCommentListResp;
import com.yy.yyalbum.gram.proto.PGetLikeListReq;
import com.yy.yyalbum.gram.proto.PGetLikeListResp;
import com.yy.yyalbum.gram.proto.PGetPostInfoReq;
import com.yy.yyalbum.gram.proto.PGetPostInfoResp;
import com.yy.yyalbum.gram.proto.PGetRecommendedPostsReq;
import com.yy.yyalbum.gram.proto.PGetRecommendedPostsResp;
import com.yy.yyalbum.gram.proto.PGetSquarePostsReq;
import com.yy.yyalbum.gram.proto.PGetSquarePostsResp;
import com.yy.yyalbum.gram.proto.PLikeNotify;
import com.yy.yyalbum.gram.proto.PLikePostReq;
import com.yy.yyalbum.gram.proto.PLikePostResp;
import com.yy.yyalbum.gram.proto.PNewCommentNotify;
import com.yy.yyalbum.gram.proto.PRecommendPostReq;
import com.yy.yyalbum.gram.proto.PRecommendPostResp;
import com.yy.yyalbum.gram.proto.PReportPostReq;
import com.yy.yyalbum.gram.proto.PReportPostResp;
import com.yy.yyalbum.gram.proto.PUndoLikePostReq;
import com.yy.yyalbum.gram.proto.PUndoLikePostResp;
import com.yy.yyalbum.gram.proto.PUndoRecommendPostReq;
import com.yy.yyalbum.gram.proto.PUndoRecommendPostResp;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.netreq.NetNotifyListener;
import com.yy.yyalbum.proto.ProtoUris;
import com.yy.yyalbum.square.SquareUtils;
import com.yy.yyalbum.user.MiniUserInfo;

import java.util.ArrayList;
import java.util.List;

public class GramModel extends YYAlbumBaseModel {	
	
	public static final int GRAM_NOTIFY_ID = 2001;
	
	/**
	 * Assigned in onCreate; every request and database method dereferences it.
	 */
	private NetModel mNetModel;
	
	/**
	 * Turns a pushed like notice into an unread LIKE PostMessage, stores it, then shows it in the
	 * notification bar.
	 */
	private NetNotifyListener mLikeNotifyListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object data) {
			// The cast holds because onMessage registers this listener with PLikeNotify.class.
			PLikeNotify notify = (PLikeNotify) data;
			
			// 过滤掉自己点赞的
			if (notify.f3liker.f0uid != getModel(NetModel.class).sdkUserData().uid) {			
				PostMessage pm = new PostMessage();			
				pm.miniUserInfo = notify.f3liker.toMiniUserInfo();
				pm.photoMd5 = notify.f2post_photo;
				pm.postId = notify.f1post_id;
				// 0 marks the message unread, so getNewPostMessagesCount counts it until
				// readPostMessages sets read to 1.
				pm.read = 0;
				pm.timestamp = notify.f4timestamp;
				pm.type = PostMessage.LIKE;  // 点赞
				// addPostMessage skips the write when no user database is open, but the
				// notification below is still shown.
				addPostMessage(pm);
				
				// 在通知栏显示摘要
				SquareUtils.showPostNotification(app(), pm);				
			}	
		}
	};
	
	/**
	 * Same path as mLikeNotifyListener, but the message also carries the comment text and is typed
	 * COMMENT.
	 */
	private NetNotifyListener mNewCommentNotifyListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object data) {
			PNewCommentNotify notify = (PNewCommentNotify) data;		
		
			// 过滤掉自己发的评论通知
			if (notify.f3commenter.f0uid != getModel(NetModel.class).sdkUserData().uid) {
				PostMessage pm = new PostMessage();
				pm.miniUserInfo = notify.f3commenter.toMiniUserInfo();
				pm.photoMd5 = notify.f2post_photo;
				pm.postId = notify.f1post_id;
				// Only comment messages set content; like messages keep PostMessage's default
				// empty string.
				pm.content = notify.f4content;
				pm.read = 0;
				pm.timestamp = notify.f5timestamp;
				pm.type = PostMessage.COMMENT;  // 评论
				addPostMessage(pm);				
				
				// 在通知栏显示摘要
				SquareUtils.showPostNotification(app(), pm);
			}
		}
	};
	
	@Override
	protected void onCreate() {
		super.onCreate();
		
		mNetModel = getModel(NetModel.class);
		
		// Listeners are only registered once MSG_LOGIN_ST_ONLINED arrives, since mNetModel cannot
		// take them any earlier.
		registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_ONLINED);
	}
		
	@Override
	public void onMessage(int msgId, Object msgParam) {
		super.onMessage(msgId, msgParam);
		
		if (msgId == YYAlbumConstants.MSG_LOGIN_ST_ONLINED) {
			// Runs every time MSG_LOGIN_ST_ONLINED arrives, so each time the user comes online
			// both listeners are passed to regNetNotifyListener again.
			mNetModel.regNetNotifyListener(ProtoUris.kLikePostNotify, PLikeNotify.class, mLikeNotifyListener);
			mNetModel.regNetNotifyListener(ProtoUris.kNewCommentNotify, PNewCommentNotify.class, mNewCommentNotifyListener);
		}
	}
	
	/**
	 * Wraps the caller's ResultListener, dropping the response body and the request sequence
	 * number and passing on only success or the failure reason; listener must not be null, because
	 * both callbacks call it without a check.
	 */
	public boolean addPost(List<String> photoMd5s, String description, final ResultListener listener) {
		PAddPostReq req = new PAddPostReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1photos = photoMd5s;
		req.f2description = description;		
		
		return mNetModel.reqlinkd(ProtoUris.kAddPostReq, req, ProtoUris.kAddPostResp, PAddPostResp.class, new ResResultListener<PAddPostResp>() {
			@Override
			public void onOpSuccess(PAddPostResp res) {
				listener.onOpSuccess();
			}
			@Override
			public void onOpFailed(int reqSeq, int reason) {
				listener.onOpFailed(reason);
			}
		}
		);
	}
	
	/**
	 * offset and limit go to the server unchanged; paging is done on the server side.
	 */
	public boolean getSquarePosts(int offset, int limit, ResResultListener<PGetSquarePostsResp> l) {
		PGetSquarePostsReq req = new PGetSquarePostsReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1offset = offset;
		req.f2limit = limit;
		
		return mNetModel.reqlinkd(ProtoUris.kGetSquarePostsReq, req, ProtoUris.kGetSquarePostsResp, PGetSquarePostsResp.class, l);
	}
	
	/**
	 * Same paging shape as getSquarePosts, aimed at the recommended-post list.
	 */
	public boolean getRecommendedPosts(int offset, int limit, ResResultListener<PGetRecommendedPostsResp> l) {
		PGetRecommendedPostsReq req = new PGetRecommendedPostsReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1offset = offset;
		req.f2limit = limit;
		
		return mNetModel.reqlinkd(ProtoUris.kGetRecommendedPostsReq, req, ProtoUris.kGetRecommendedPostsResp, PGetRecommendedPostsResp.class, l);
	}
	
	/**
	 * Deletes one post, identified by postId; the sender is always the current user.
	 */
	public boolean deletePosts(long postId, ResResultListener<PDeletePostResp> l) {
		PDeletePostReq req = new PDeletePostReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1post_id = postId;
		
		return mNetModel.reqlinkd(ProtoUris.kDeletePostReq, req, ProtoUris.kDeletePostResp, PDeletePostResp.class, l);
	}
	
	/**
	 * The request carries the post owner's uid as well as the post id; unLikePost fills the same
	 * three fields.
	 */
	public boolean likePost(long postId, int ownerId, ResResultListener<PLikePostResp> l) {
		PLikePostReq req = new PLikePostReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1owner_uid = ownerId;
		req.f2post_id = postId;
		
		return mNetModel.reqlinkd(ProtoUris.kLikePostReq, req, ProtoUris.kLikePostResp, PLikePostResp.class, l);
	}
	
	public boolean unLikePost(long postId, int ownerId, ResResultListener<PUndoLikePostResp> l) {
		PUndoLikePostReq req = new PUndoLikePostReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1owner_uid = ownerId;
		req.f2post_id = postId;
		
		return mNetModel.reqlinkd(ProtoUris.kUndoLikePostReq, req, ProtoUris.kUndoLikePostResp, PUndoLikePostResp.class, l);
	}
	
	/**
	 * replyToUid and ownerId are sent unchanged; the caller chooses what a reply to no particular
	 * user looks like.
	 */
	public boolean commentPost(long postId, int ownerId, int replyToUid, String content, ResResultListener<PAddCommentResp> l) {
		PAddCommentReq req = new PAddCommentReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1reply_to_uid = replyToUid;
		req.f2owner_uid = ownerId;
		req.f3post_id = postId;
		req.f4content = content;
		
		return mNetModel.reqlinkd(ProtoUris.kAddCommentReq, req, ProtoUris.kAddCommentResp, PAddCommentResp.class, l);
	}
	
	/**
	 * Pages through a post's comments; getLikeList below does the same for likes.
	 */
	public boolean getCommentList(long postId, int offset, int limit, ResResultListener<PGetCommentListResp> l) {
		PGetCommentListReq req = new PGetCommentListReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1post_id = postId;
		req.f2offset = offset;
		req.f3limit = limit;
		
		return mNetModel.reqlinkd(ProtoUris.kGetCommentListReq, req, ProtoUris.kGetCommentListResp, PGetCommentListResp.class, l);
	}
	
	public boolean getLikeList(long postId, int offset, int limit, ResResultListener<PGetLikeListResp> l) {
		PGetLikeListReq req = new PGetLikeListReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1post_id = postId;
		req.f2offset = offset;
		req.f3limit = limit;
		
		return mNetModel.reqlinkd(ProtoUris.kGetLikeListReq, req, ProtoUris.kGetLikeListResp, PGetLikeListResp.class, l);
	}
	
	/**
	 * The current user is sent as the recommender, together with the owner, the post and the text.
	 */
	public boolean recommendPost(int ownerUid, long postId, String content, ResResultListener<PRecommendPostResp> l) {
		PRecommendPostReq req = new PRecommendPostReq();
		req.f0recommender_uid = mNetModel.sdkUserData().uid;
		req.f1owner_uid = ownerUid;
		req.f2post_id = postId;
		req.f3content = content;
		
		return mNetModel.reqlinkd(ProtoUris.kRecommendPostReq, req, ProtoUris.kRecommendPostResp, PRecommendPostResp.class, l);
	}
	
	/**
	 * Fills the same fields as recommendPost except the content text.
	 */
	public boolean unRecommendPost(int ownerUid, long postId, String content, ResResultListener<PUndoRecommendPostResp> l) {
		PUndoRecommendPostReq req = new PUndoRecommendPostReq();
		req.f0recommender_uid = mNetModel.sdkUserData().uid;
		req.f1owner_uid = ownerUid;
		req.f2post_id = postId;
		
		return mNetModel.reqlinkd(ProtoUris.kUndoRecommendPostReq, req, ProtoUris.kUndoRecommendPostResp, PUndoRecommendPostResp.class, l);
	}
		
	/**
	 * likeLimit and commentLimit are sent with the request alongside the owner and post ids.
	 */
	public boolean getPostInfo(int ownerUid, long postId, int likeLimit, int commentLimit, ResResultListener<PGetPostInfoResp> l) {
		PGetPostInfoReq req = new PGetPostInfoReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1owner_uid = ownerUid;
		req.f2post_id = postId;
		req.f3like_limit = likeLimit;
		req.f4comment_limit = commentLimit;
		
		return mNetModel.reqlinkd(ProtoUris.kGetPostInfoReq, req, ProtoUris.kGetPostInfoResp, PGetPostInfoResp.class, l);
	}
	
	/**
	 * reason is sent as a single byte, as passed in.
	 */
	public boolean reportPost(int ownerUid, long postId, String content, byte reason, ResResultListener<PReportPostResp> l) {
		PReportPostReq req = new PReportPostReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1post_id = postId;
		req.f2owner_uid = ownerUid;
		req.f3content = content;
		req.f4reason = reason;
		
		return mNetModel.reqlinkd(ProtoUris.kReportPostReq, req, ProtoUris.kReportPostResp, PReportPostResp.class, l);
	}
			
	// 以下是方块数据库的部分。包括存储，读取和更新通知数据
	
	public List<PostMessage> getPostMessages(int page, int pageSize) {
		// Returns an empty list when no user database is open.
		List<PostMessage> postMessages = new ArrayList<PostMessage>();
		
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			// page is zero-based and the newest messages come first: with page 2 and pageSize 20
			// this reads rows 41 to 60 (limit 20, offset 40).
			String sql = "select * from post_message order by timestamp desc limit " + pageSize + " offset " + pageSize * page;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					PostMessage postMessage = cursor2PostMessage(cursor);
					if (postMessage != null) {
						postMessages.add(postMessage);
					}
				}
				cursor.close();
			}
		}
		
		// Opening the first page counts as seeing every message, so all rows are marked read and a
		// count change is broadcast; this happens after the query, so the returned objects come
		// from the rows read before the update.
		if (page == 0) {
			readPostMessages();
		}
		
		return postMessages;
	}
	
	/**
	 * Counts unread rows by the size of the result cursor; returns 0 when no user database is
	 * open.
	 */
	public int getNewPostMessagesCount() {
		int count = 0;	
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			if (db != null) {
				String sql = "select id from post_message where read = 0";
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					count = cursor.getCount();
					cursor.close();
				}
			}
		}		
		return count;
	}
	
	/**
	 * miniUserInfo must be set, since its uid is read before anything else.
	 */
	public void addPostMessage(PostMessage postMessage) {
		// 忽略自己产生的消息
		if (postMessage.miniUserInfo.uid != mNetModel.sdkUserData().uid) {
			SQLiteDatabase db = mNetModel.getUserDatabase();
			if (db != null) {
				// Values are bound as arguments rather than joined into the SQL text; updated_at
				// records local time in seconds.
				String sql = "insert into post_message(type, uid, icon_url, name, post_id, photo_md5, content, timestamp, read, updated_at) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				db.execSQL(sql, new Object[]{
						postMessage.type,
						postMessage.miniUserInfo.uid,
						postMessage.miniUserInfo.iconUrl,
						postMessage.miniUserInfo.name,
						postMessage.postId,
						postMessage.photoMd5,
						postMessage.content,
						postMessage.timestamp,
						postMessage.read,
						System.currentTimeMillis() / 1000
				});
				
				// Tells listeners that the message list or unread count has changed.
				broadcastMessage(YYAlbumConstants.MSG_NEW_POST_MESSAGE_COUNT_CHANGE, null, null);
			}
		}
	}
	
	/**
	 * Refreshes the stored icon and name on every row from this uid; it broadcasts nothing,
	 * because the unread count does not change.
	 */
	public void updatePostMessageMiniUserInfo(MiniUserInfo miniUserInfo) {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			String sql = "update post_message set icon_url = ? , name = ? , updated_at = ? where uid = ?";
			db.execSQL(sql, new Object[]{
					miniUserInfo.iconUrl, miniUserInfo.name, System.currentTimeMillis() / 1000, miniUserInfo.uid
			});
		}
	}
	
	/**
	 * Deletes every stored message; the broadcast tells listeners that the unread count is now
	 * zero.
	 */
	public void clearPostMessages() {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			String sql = "delete from post_message";
			db.execSQL(sql);
			
			broadcastMessage(YYAlbumConstants.MSG_NEW_POST_MESSAGE_COUNT_CHANGE, null, null);
		}
	}
	
	/**
	 * Marks every row read in one update, regardless of paging.
	 */
	public void readPostMessages() {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			String sql = "update post_message set read = 1";
			db.execSQL(sql);
			
			broadcastMessage(YYAlbumConstants.MSG_NEW_POST_MESSAGE_COUNT_CHANGE, null, null);
		}	
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter; the read column
	 * is not copied, so read keeps its Java default of 0 on every returned object.
	 */
	private static PostMessage cursor2PostMessage(Cursor cursor) {
		PostMessage ret = new PostMessage();
		
		ret.miniUserInfo = new MiniUserInfo();
		ret.miniUserInfo.uid = cursor.getInt(cursor.getColumnIndex("uid"));
		ret.miniUserInfo.iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
		ret.miniUserInfo.name = cursor.getString(cursor.getColumnIndex("name"));
		ret.type = cursor.getInt(cursor.getColumnIndex("type"));
		ret.content = cursor.getString(cursor.getColumnIndex("content"));
		ret.postId = cursor.getLong(cursor.getColumnIndex("post_id"));
		ret.photoMd5 = cursor.getString(cursor.getColumnIndex("photo_md5"));
		ret.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		// updatedAt is overwritten with the stored value, replacing the construction time that
		// PostMessage sets by default.
		ret.updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
		
		return ret;
	}
	
}
