/*
 * One like or comment notice as kept in the post_message table: its sender, target post, photo,
 * text and read state.
 */
package com.yy.yyalbum.gram;

import com.yy.yyalbum.user.MiniUserInfo;

public class PostMessage {

	/**
	 * These codes are stored unchanged in the type column of post_message.
	 */
	public static final int COMMENT = 0;
	public static final int LIKE = 1;
	
	public int type;
	// 如果是点赞，则content为空
	public String content = "";
	public long postId;
	public String photoMd5;
	public MiniUserInfo miniUserInfo;
	public long timestamp;
	/**
	 * Seconds since the epoch at construction, matching the updated_at values GramModel writes.
	 */
	public long updatedAt = System.currentTimeMillis() / 1000;
	/**
	 * 0 means unread and 1 means read, as written by GramModel.
	 */
	public int read;
	
}
