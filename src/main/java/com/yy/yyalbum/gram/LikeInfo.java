/*
 * Serializable record of one like on a post: the liker, a relation byte and a timestamp.
 */
package com.yy.yyalbum.gram;

import com.yy.yyalbum.user.MiniUserInfo;

import java.io.Serializable;

public class LikeInfo implements Serializable {

	private static final long serialVersionUID = -8430412133313212951L;

	public MiniUserInfo liker;
	public byte relation;
	public long timestamp;

}
