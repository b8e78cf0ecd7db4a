/*
 * Receives one-to-one chat traffic from the data source, turns each payload into a YYMessage and
 * passes it to One2OneMsgCache. That cache orders the messages and calls back saveMessage and
 * requestMissedMessage here. onData decodes by URI: routed live messages are acknowledged,
 * filtered for duplicates and passed to handleOnlineMessage, while missed-message responses go
 * straight to the cache. Offline batches enter through processOfflineIMText, are grouped per chat
 * and handed over one chat at a time. Live and offline duplicate filtering share one
 * DuplicateCleaner under two separate keys.
 */
package com.yy.yyalbum.im;

import android.annotation.SuppressLint;
import android.content.Context;

import com.yy.sdk.linkd.proto.OfflineMsgRec;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.protocol.imchat.ImTextChatX;
import com.yy.yyalbum.im.protocol.imchat.PCS_GetMissedChatMessage;
import com.yy.yyalbum.im.protocol.imchat.PCS_GetMissedChatMessageRes;
import com.yy.yyalbum.im.protocol.imchat.PCS_MultiRouteChatMsg;
import com.yy.yyalbum.im.protocol.imchat.PCS_MultiRouteChatMsgRes;
import com.yy.yyalbum.im.util.ImUtil;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class One2OneMsgReader extends MsgReader {
	
	/**
	 * Local URI value used only as the duplicate-check key for offline messages.
	 */
	private static final int IProtoHelper_PCS_OfflineMsgUploadForceV2URI = 180;
	private DataSource mDataSource;
	private One2OneMsgCache mOne2OneMsgCache;
	private SDKUserData mUserData;
	private DuplicateCleaner mDuplicateCleaner;
	
	public One2OneMsgReader(Context context, DataSource dataSource, SDKUserData userData, MsgManager msgManger) {
		mContext = context;
		mDataSource = dataSource;
		mUserData = userData;
		mMsgManager = msgManger;
		mOne2OneMsgCache = new One2OneMsgCache(context, this);
		
		// Both routed chat messages and missed-message responses arrive through onData.
		mDataSource.regUriHandler(IProtoHelper.PCS_MultiRouteChatMsgURI, this);
		mDataSource.regUriHandler(IProtoHelper.PCS_GetMissedChatMessageResURI, this);
		
		mDuplicateCleaner = new DuplicateCleaner();
		mDuplicateCleaner.addDuplicateCheck(IProtoHelper.PCS_MultiRouteChatMsgURI, 100);
		mDuplicateCleaner.addDuplicateCheck(IProtoHelper_PCS_OfflineMsgUploadForceV2URI, 100);
	}
	
	/**
	 * Drops both duplicate checks and adds them again with the same arguments as the constructor.
	 */
	public void reset() {
		mDuplicateCleaner.removeDuplicateCheck(IProtoHelper.PCS_MultiRouteChatMsgURI);
		mDuplicateCleaner.removeDuplicateCheck(IProtoHelper_PCS_OfflineMsgUploadForceV2URI);
		
		mDuplicateCleaner.addDuplicateCheck(IProtoHelper.PCS_MultiRouteChatMsgURI, 100);
		mDuplicateCleaner.addDuplicateCheck(IProtoHelper_PCS_OfflineMsgUploadForceV2URI, 100);
	}

	private void handleMultiRouteChatMsg(PCS_MultiRouteChatMsg msg) {
		// Messages from the logged-in user's own uid are dropped without an acknowledgement.
		if(msg.uid == mUserData.uid) {
			return;
		}
		
		// The acknowledgement echoes the client guid and seq. It is sent before the text is parsed
		// or checked for duplicates, so malformed and repeated messages are still acknowledged.
		PCS_MultiRouteChatMsgRes res = new PCS_MultiRouteChatMsgRes();
		res.uid = (int)msg.m_uClientGuid;
		res.m_uSeqId = msg.m_uSeqId;
		res.appId = mUserData.appId;
		if (msg.prevSeq != 0) {
			// Chained messages, those with a non-zero prevSeq, are acknowledged with response
			// version 1.
			res.set1On1ChatMsgResVersion((byte)1);
		}
		mDataSource.send(IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_MultiRouteChatMsgResURI, res));
		
		if(msg.text == null) {
			VLDebug.logE("handleMultiRouteChatMsg return for msg.text is null.");
			return;
		}
		ImTextChatX x = new ImTextChatX();
		ByteBuffer xbuf = ByteBuffer.wrap(msg.text);
		xbuf.order(ByteOrder.LITTLE_ENDIAN);
		try {
			x.unmarshall(xbuf);
		} catch (InvalidProtocolData e) {
			e.printStackTrace();
			return;
		}

		// Duplicates are detected by seq and sender uid under the live-message key.
		if (mDuplicateCleaner.isDuplicateMsg(IProtoHelper.PCS_MultiRouteChatMsgURI, msg.m_uSeqId, msg.uid)) {
			VLDebug.logW("handleMultiRouteChatMsg return for seq is duplicate. seqId:" + msg.m_uSeqId + ", uid:" + msg.uid);
			return;
		}
		
		long chatId;
		try{
			chatId = ChatUtils.genChatIdByUid(msg.uid);
		
			YYMessage yyMsg = YYMessage.getInstanceAndValidate(x.m_strMsg);
			if (yyMsg == null) {
				VLDebug.logE("One2OneMsgReader.handleMultiRouteChatMsg parse failed:" + x.m_strMsg);
				return;
			}
			yyMsg.uid = (int) msg.uid;
			yyMsg.chatId = chatId;
			yyMsg.seq = msg.m_uSeqId;
			yyMsg.direction = 1;
			yyMsg.status = 8;
			
			yyMsg.content = x.m_strMsg;
			yyMsg.time = ImUtil.severTs2LocalTs(msg.m_uSendTime);

			// Only chained messages get serverSeq and prevSeq; One2OneMsgCache saves a message
			// with prevSeq 0 at once, without ordering.
			if(msg.prevSeq != 0) {
				yyMsg.serverSeq = yyMsg.seq;
				yyMsg.prevSeq = msg.prevSeq;
			} 
			
			mOne2OneMsgCache.handleOnlineMessage(chatId, yyMsg);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void handleGetMissedMessageRes(PCS_GetMissedChatMessageRes result) {
		mOne2OneMsgCache.handleGetMissedMessageResult(result);
	}
	
	@Override
	public void onData(int uri, ByteBuffer data, boolean hasHead) {
		// Payloads are little-endian, and any header is skipped before unmarshalling.
		data.order(ByteOrder.LITTLE_ENDIAN);
		if(hasHead){
			IProtoHelper.skipHeader(data);
		}
		if(uri == IProtoHelper.PCS_MultiRouteChatMsgURI) {
			PCS_MultiRouteChatMsg msg = new PCS_MultiRouteChatMsg();
			if(uri == IProtoHelper.PCS_MultiRouteChatMsgURI) { 
						try {
							msg.unmarshall(data);
						} catch (InvalidProtocolData e) {
							e.printStackTrace();
							return;
						}
			}
			handleMultiRouteChatMsg(msg);
		} else if (uri == IProtoHelper.PCS_GetMissedChatMessageResURI) {
			PCS_GetMissedChatMessageRes result = new PCS_GetMissedChatMessageRes();
			try {
				result.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			
			handleGetMissedMessageRes(result);
		}
	}
	
	/**
	 * Asks for up to maxCount messages sent by peerUid to this user from startSeq on; seq tags the
	 * request so One2OneMsgCache can match the response.
	 */
	public void requestMissedMessage(int seq, int peerUid, int startSeq, short maxCount) {
		PCS_GetMissedChatMessage request = new PCS_GetMissedChatMessage();
		request.appId = mUserData.appId;
		request.seq = seq;
		request.fromUid = peerUid;
		request.toUid = mUserData.uid;
		request.startSeq = startSeq;
		request.maxCount = maxCount;
		
		mDataSource.send(IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_GetMissedChatMessageURI, request));
	}
	
	@SuppressLint("UseSparseArrays")
	public void processOfflineIMText(List<OfflineMsgRec> datas) {
		Map<Long, List<YYMessage>> offlineMessages = new HashMap<Long, List<YYMessage>>();
		for(OfflineMsgRec msg : datas){
			if(msg == null || msg.text == null){
				VLDebug.logE("processIMText null msg");
				continue;
			}
			ImTextChatX x = new ImTextChatX();
			ByteBuffer xbuf = ByteBuffer.wrap(msg.text);
			xbuf.order(ByteOrder.LITTLE_ENDIAN);
			try {
				x.unmarshall(xbuf);
			} catch (InvalidProtocolData e) {
				VLDebug.logE("processIMText parse failed:",  e);
				continue;
			}
			
			if (mDuplicateCleaner.isDuplicateMsg(IProtoHelper_PCS_OfflineMsgUploadForceV2URI, msg.m_uSeqId, msg.uid)) {
				VLDebug.logW("processIMText return for seq is duplicate, seqId:" + msg.m_uSeqId + ", uid:" + msg.uid);
				continue;
			}
			
			try {
				long chatId =ChatUtils.genChatIdByUid(msg.uid);
				YYMessage yyMsg = YYMessage.getInstanceAndValidate(x.m_strMsg);
				if (yyMsg == null) {
					VLDebug.logE("One2OneMsgReader.processOfflineIMText parse fail:" + x.m_strMsg);
					continue;
				}
				yyMsg.uid = msg.uid;
				yyMsg.chatId = chatId;
				yyMsg.seq = msg.m_uSeqId;
				yyMsg.direction = 1;
				yyMsg.status = 8;
				yyMsg.content = x.m_strMsg;
				yyMsg.time = ImUtil.severTs2LocalTs(msg.m_uSendTime);
				
				// A listener that returns true takes the message, keeping it out of the batch.
				if (mOnSaveMessageListener != null && mOnSaveMessageListener.onSaveMessage(yyMsg, chatId)) {
					continue;
				}
				
				// Messages for the chat currently open get status 7; all others keep 8.
				if (chatId == mMsgManager.curChatId()) {
					yyMsg.status = 7;
				} else {
					yyMsg.status = 8;
				}		
				
				if (!offlineMessages.containsKey(chatId)) {
					offlineMessages.put(chatId, new ArrayList<YYMessage>());
				}
				List<YYMessage> messages = offlineMessages.get(chatId);
				messages.add(yyMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		for (Map.Entry<Long, List<YYMessage>> entry : offlineMessages.entrySet()) {
			mOne2OneMsgCache.handleOfflineMessage(entry.getKey(), entry.getValue());
		}
	}
}
