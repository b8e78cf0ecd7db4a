package com.yy.yyalbum.im.datatypes;

/**
 * A row of a chat: its DB _id (-1 while not stored), its chat and its time in ms.
 */
public abstract class ChatListItem {
	/**
	 * A fresh item holds -1 until it is given its stored _id.
	 */
	public long id = -1;
	public long chatId;
	public long time;
}
