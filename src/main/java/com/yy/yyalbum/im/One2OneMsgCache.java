/*
 * Keeps incoming one-to-one messages in per-chat order by checking each message's prevSeq against
 * the last seq saved for that chat, and asks the server for the missing range when a gap appears.
 * Online messages, offline messages and missed-message results all land in mMessageCacheMap. There
 * checkMessageCache walks the chain from the last received seq, saves the linked run through the
 * reader and advances the stored seq. Last received seqs are loaded lazily from ChatUtils into
 * mReceiveSeqMap and written back on every advance. Pending missed-message requests are tracked in
 * mResendMessages by request seq, so responses can be matched and repeats throttled.
 */
package com.yy.yyalbum.im;

import android.content.Context;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.protocol.imchat.ImTextChatX;
import com.yy.yyalbum.im.protocol.imchat.PCS_GetMissedChatMessageRes;
import com.yy.yyalbum.im.protocol.imchat.PChatMessage;
import com.yy.yyalbum.im.util.ImUtil;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class One2OneMsgCache {
	
	/**
	 * Milliseconds during which a request with the same peer and start seq is not sent again.
	 */
	private static final int RESEND_TIMEOUT = 5 * 1000;
	private static final short MAX_COUNT = 150;
	private Context mContext;
	private One2OneMsgReader mOne2OneMsgReader;
	
	/**
	 * Per chat id, messages held back until their predecessor is saved; addMessageAndSort keeps
	 * them ordered, but offline batches are appended as they come, and a chat's entry is removed
	 * once its list empties.
	 */
	private Map<Long, ArrayList<YYMessage>> mMessageCacheMap = new HashMap<Long, ArrayList<YYMessage>>();
	/**
	 * Per chat id, the seq of the last message saved in order; -1 means no position is known, and
	 * then messages are saved without any gap check.
	 */
	private Map<Long, Integer> mReceiveSeqMap = new HashMap<Long, Integer>();
	
	/**
	 * Outstanding missed-message requests keyed by request seq; an entry leaves only when a
	 * response carrying that seq arrives.
	 */
	private Map<Integer, MissedMsgInfo> mResendMessages = new HashMap<Integer, MissedMsgInfo>();
	
	private int mSeq = 0;
	
	public One2OneMsgCache(Context context, One2OneMsgReader msgReader) {
		mContext = context;
		mOne2OneMsgReader = msgReader;
	}
	
	/**
	 * Request seqs start from the clock cast to int whenever the counter is not positive, then go
	 * up by one per new request.
	 */
	private int nextSeq() {
		if (mSeq <= 0) {
			mSeq = (int)System.currentTimeMillis();
		}
		
		return mSeq++;
	}
	
	public void handleOnlineMessage(long chatId, YYMessage msg) {
		// A prevSeq of 0 means the message carries no chain link, so it is saved at once and the
		// stored seq is left unchanged.
		if (msg.prevSeq == 0) {
			mOne2OneMsgReader.saveMessage(msg, chatId);
		} else {
			if (!mReceiveSeqMap.containsKey(chatId)) {
				mReceiveSeqMap.put(chatId, ChatUtils.getOne2OneChatReceiveSeq(mContext, chatId));
			}
			int receiveSeq = mReceiveSeqMap.get(chatId);
			// Example: with stored seq 10, a message with prevSeq 12 and seq 13 is cached because
			// its predecessor 12 was never saved, while prevSeq 10 would be saved and move the
			// stored seq to 13.
			if (msg.prevSeq != receiveSeq && receiveSeq != -1) {
				ArrayList<YYMessage> msgList = mMessageCacheMap.get(chatId);
				if (msgList == null) {
					msgList = new ArrayList<YYMessage>();
					mMessageCacheMap.put(chatId, msgList);
				}
				
				addMessageAndSort(msg, msgList);
				
				// maxSeq 0 stops the walk at the first gap and keeps offline (-2) entries cached;
				// anything left over triggers a missed-message request.
				checkMessageCache(chatId, 0);
				
				VLDebug.logV("mMessageCacheMap size:" + mMessageCacheMap.size());
			} else {
				mOne2OneMsgReader.saveMessage(msg, chatId);
				receiveSeq = msg.seq;
				mReceiveSeqMap.put(chatId, receiveSeq);
				ChatUtils.updateOne2OneChatReceiveSeq(mContext, chatId, receiveSeq);
			}
		}
	}
	
	public void handleOfflineMessage(long chatId, List<YYMessage> messages) {
		if (!mReceiveSeqMap.containsKey(chatId)) {
			mReceiveSeqMap.put(chatId, ChatUtils.getOne2OneChatReceiveSeq(mContext, chatId));
		}
		int receiveSeq = mReceiveSeqMap.get(chatId);
		if (receiveSeq == -1) {
			for (YYMessage message : messages) {
				mOne2OneMsgReader.saveMessage(message, chatId);
			}
		} else {
			// -2 marks offline messages whose predecessor is unknown
			for (YYMessage message : messages) {
				message.prevSeq = -2;
			}
			
			ArrayList<YYMessage> msgList = mMessageCacheMap.get(chatId);
			if (msgList == null) {
				msgList = new ArrayList<YYMessage>();
				mMessageCacheMap.put(chatId, msgList);
			}
			
			// These entries stay unsorted; the result of the request below decides when they are
			// flushed.
			msgList.addAll(messages);
			
			requestGetMissedMessage(ChatUtils.getUidFromChatId(chatId), receiveSeq);
		}
	}
	
	public void handleGetMissedMessageResult(PCS_GetMissedChatMessageRes result) {
		// A response whose seq matches no outstanding request, whether already handled or never
		// sent, is ignored.
		if (mResendMessages.containsKey(result.seq)) {
			int prevSeq = mResendMessages.get(result.seq).startSeq;
			// requestGetMissedMessage sends a stored seq of -1 as start 0, so 0 is turned back
			// into -1 and the first returned message links to the no-position value.
			if (prevSeq == 0) {
				prevSeq = -1;
			}
			mResendMessages.remove(result.seq);
			
			long chatId = ChatUtils.genChatIdByUid(result.fromUid);
			if (!mReceiveSeqMap.containsKey(chatId)) {
				mReceiveSeqMap.put(chatId, ChatUtils.getOne2OneChatReceiveSeq(mContext, chatId));
			}
			int receiveSeq = mReceiveSeqMap.get(chatId);
			
			ArrayList<YYMessage> msgList = mMessageCacheMap.get(chatId);
			if (msgList == null) {
				msgList = new ArrayList<YYMessage>();
				mMessageCacheMap.put(chatId, msgList);
			}
			
			ArrayList<YYMessage> toAddMessageList = new ArrayList<YYMessage>();
			int maxSeq = -1;
			for (int i = 0; i < result.messages.size(); i++) {
				PChatMessage message = result.messages.get(i);
				ImTextChatX x = new ImTextChatX();
				ByteBuffer xbuf = ByteBuffer.wrap(message.text);
				xbuf.order(ByteOrder.LITTLE_ENDIAN);
				try {
					x.unmarshall(xbuf);
				} catch (InvalidProtocolData e) {
					e.printStackTrace();
					continue;
				}

				YYMessage yyMsg = YYMessage.getInstanceAndValidate(x.m_strMsg);
				if (yyMsg == null) {
					VLDebug.logE("handleGetMissedMessageResult parse failed:" + x.m_strMsg);
					continue;
				}
				yyMsg.uid = result.fromUid;
				yyMsg.chatId = chatId;
				yyMsg.seq = message.seqId;
				yyMsg.direction = 1;
				yyMsg.status = 8;
				yyMsg.content = x.m_strMsg;
				yyMsg.time = ImUtil.severTs2LocalTs(message.sendTime);
				yyMsg.serverSeq = yyMsg.seq;
				// Each returned message is linked to the one before it in the response, and the
				// first is linked to the start seq: with start 20, seqs 21 and 22 get prevSeq 20
				// and 21.
				yyMsg.prevSeq = prevSeq;
				prevSeq = yyMsg.seq;
				if (prevSeq > maxSeq) {
					maxSeq = prevSeq;
				}
				toAddMessageList.add(yyMsg);
			}
			
			// Only messages newer than the stored seq are cached, and addMessageAndSort places
			// each one by seq and merges duplicates.
			for (int i = toAddMessageList.size() - 1; i >= 0; i--) {
				if (toAddMessageList.get(i).seq > receiveSeq) {
					addMessageAndSort(toAddMessageList.get(i), msgList);
				}
			}
			// If the last message has the highest seq, maxSeq becomes -1 and the whole cache is
			// flushed; an empty response also leaves maxSeq at -1. Otherwise the walk stops at
			// maxSeq.
			if (maxSeq == prevSeq) {
				maxSeq = -1;
			}
			checkMessageCache(chatId, maxSeq);
		}
	}
	
	/**
	 * maxSeq picks the mode: 0 saves only the chained run from the stored seq, -1 saves everything
	 * cached, and any other value saves the chained run up to that seq; -2 entries are picked up
	 * in the last two modes.
	 */
	private void checkMessageCache(long chatId, int maxSeq) {
		if (!mReceiveSeqMap.containsKey(chatId)) {
			mReceiveSeqMap.put(chatId, ChatUtils.getOne2OneChatReceiveSeq(mContext, chatId));
		}
		
		int lastSeq = mReceiveSeqMap.get(chatId);
		int lastHandledSeq = 0;
		ArrayList<YYMessage> chatCachedMessages = mMessageCacheMap.get(chatId);
		ArrayList<YYMessage> toSaveMessages = new ArrayList<YYMessage>();
		// The walk starts at the front and stops at the first entry that is neither picked up nor
		// chained, so toSaveMessages is always a prefix of the cache.
		for (YYMessage one : chatCachedMessages) {
			if (one.prevSeq == -2) {
				if (maxSeq != 0) {
					toSaveMessages.add(one);
					continue;
				}
			} else if (one.prevSeq == lastSeq) {
				lastHandledSeq = one.seq;
				toSaveMessages.add(one);
				lastSeq = one.seq;
				if (one.seq != maxSeq) {
					continue;
				}
			}
			
			//cache the remain messages
			break;
		}
		
		if (maxSeq == -1 && chatCachedMessages.size() > 0) {
			VLDebug.logW("All messages retrieved, but cached " + chatCachedMessages.size());
			// Because the collected entries form a prefix, the rest starts at
			// toSaveMessages.size().
			toSaveMessages.addAll(chatCachedMessages.subList(toSaveMessages.size(), chatCachedMessages.size()));
			chatCachedMessages.clear();
		}
		
		// Saving happens when a chained message was found or on a full flush; the seq only
		// advances when a chained message was found.
		if (lastHandledSeq != 0 || maxSeq == -1) {
			if (lastHandledSeq != 0) {
				mReceiveSeqMap.put(chatId, lastHandledSeq);
				ChatUtils.updateOne2OneChatReceiveSeq(mContext, chatId, lastHandledSeq);
			}
			
			for (YYMessage one : toSaveMessages) {
				mOne2OneMsgReader.saveMessage(one, chatId);
				
				chatCachedMessages.remove(one);
			}
		}
		
		// A leftover entry means a gap remains, so messages are requested from the last chained
		// seq.
		if (chatCachedMessages.size() > 0) {
			requestGetMissedMessage(ChatUtils.getUidFromChatId(chatId), lastSeq);
		} else {
			mMessageCacheMap.remove(chatId);
		}
	}
	
	/**
	 * Inserts msg before the first entry that has a higher seq and a non-negative prevSeq, so
	 * entries with negative prevSeq are never the insertion point. An entry with equal seq and
	 * time counts as the same message: it only takes msg's prevSeq, and msg is not added.
	 */
	private void addMessageAndSort(YYMessage msg, List<YYMessage> msgList) {
		boolean existed = false;
		int pos = msgList.size();
		for (int i = 0; i < pos; i++) {
			if (msg.seq < msgList.get(i).seq && msgList.get(i).prevSeq >= 0) {
				pos = i;
				break;
			} else if (msg.seq == msgList.get(i).seq && msgList.get(i).time == msg.time) {
				msgList.get(i).prevSeq = msg.prevSeq;
				existed = true;
			}
		}
		
		if (!existed) {
			msgList.add(pos, msg);
		}
	}
	
	private void requestGetMissedMessage(int uid, int startSeq) {
		if (startSeq == -1) startSeq = 0;
		
		long now = System.currentTimeMillis();
		Map.Entry<Integer, MissedMsgInfo> existEntry = null;
		// Only one request exists per peer and start seq. A match younger than RESEND_TIMEOUT
		// suppresses the send, while an older one is resent under its original request seq with a
		// fresh timestamp.
		for (Map.Entry<Integer, MissedMsgInfo> entry : mResendMessages.entrySet()) {
			if (entry.getValue().fromUid == uid && entry.getValue().startSeq == startSeq) {
				existEntry = entry;
				
				if (entry.getValue().lastTime + RESEND_TIMEOUT > now) {
					VLDebug.logV("requestGetMissedMessage already send");
					return;
				} else {
					break;
				}
			}
		}
		
		MissedMsgInfo info;
		if (existEntry != null) {
			info = existEntry.getValue();
			info.lastTime = now;
		} else {
			info = new MissedMsgInfo();
			info.seq = nextSeq();
			info.chatId = ChatUtils.genChatIdByUid(uid);
			info.fromUid = uid;
			info.startSeq = startSeq;
			info.lastTime = now;
			mResendMessages.put(info.seq, info);
		}
		
		mOne2OneMsgReader.requestMissedMessage(info.seq, info.fromUid, startSeq, MAX_COUNT);
	}
	
	static class MissedMsgInfo {
		int seq;
		long chatId;
		int fromUid;
		int startSeq;
		long lastTime;
	}
}
