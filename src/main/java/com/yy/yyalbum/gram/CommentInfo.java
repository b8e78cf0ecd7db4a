/*
 * Serializable record of one comment on a post: its author, the user it replies to, the text and a
 * timestamp.
 */
package com.yy.yyalbum.gram;

import com.yy.yyalbum.user.MiniUserInfo;

import java.io.Serializable;

public class CommentInfo implements Serializable {

	private static final long serialVersionUID = -838078841850436817L;
	public MiniUserInfo commenter;
	public MiniUserInfo replyToUser;
	public String content;
	public long timestamp;

}
