package com.yy.yyalbum.im.datatypes;

public class YYChat {
	public long _id;
	public long chatId;
	public String chatName;
	public long lastActiveTime;
	public long lastContentId;
	public int lastContentType;
	public int sendSeq;
	public int sendAckSeq;
	public int receiveSeq;
	/**
	 * [1] pinned to the top, [2] new-message notification on; [0] is unused.
	 */
	public boolean[] mChatSetting = new boolean[] { false, false, true };
}
