/*
 * Serializable snapshot of one post: owner, photo list, description, time, lists of comments and
 * likes, their counts, and whether it is liked.
 */
package com.yy.yyalbum.gram;

import com.yy.yyalbum.user.MiniUserInfo;

import java.io.Serializable;
import java.util.List;

public class PostInfo implements Serializable {

	private static final long serialVersionUID = -1737680300502045283L;
	
	public long postId;
	public MiniUserInfo owner;
	public List<String> photos;
	public String description;
	public long timestamp;
	public List<CommentInfo> comments;
	public List<LikeInfo> likes;
	public int likeCount;
	public int commentCount;
	public boolean isLiked;

}
