/*
 * Sends chat messages reliably: each outgoing message gets a per-chat seq and a prevSeq equal to
 * the chat's last acknowledged seq, is stored through MessageUtils, and is queued under mQueueLock
 * in mSendMap and mSendSeqs. Sending runs on the ReqThread handler, where a timer task repeating
 * every 100 ms transmits at most one due entry per tick through the DataSource and marks it sent,
 * retrying every 1500 ms for up to five sends. Replies arriving in onData build a Key and remove
 * the matching entry with a final status. Ack replies also advance the persisted ack seq and
 * next-send seq for that chat.
 */
package com.yy.yyalbum.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Pair;

import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.datatypes.YYNoticeMessage;
import com.yy.yyalbum.im.protocol.imchat.ImTextChatX;
import com.yy.yyalbum.im.protocol.imchat.PCS_MultiRouteChatMsg;
import com.yy.yyalbum.im.protocol.imchat.PCS_MultiRouteChatMsgAck;
import com.yy.yyalbum.im.protocol.imchat.PCS_MultiRouteChatMsgRes;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class MsgSender implements UriDataHandler {

    /**
     * Queue entry for one message: the seq pair it was sent with, how many times it has been
     * transmitted, and the wall-clock millis of the latest transmission, where 0 means it was
     * never sent.
     */
    static class SendInfo {
        public int seq;
        public int prevSeq;
        public YYMessage msg;
        public int sendCount;
        public long lastSendTime;
    }

    /**
     * Identifies a queued message by target uid plus seq and prevSeq; a reply matches a queue
     * entry only when all three fields are equal, so a reply carrying a different prevSeq finds
     * nothing.
     */
    static class Key {
        public int seq;
        public int prevSeq;
        public int toUid;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Key key = (Key) o;

            if (prevSeq != key.prevSeq)
                return false;
            if (seq != key.seq)
                return false;
            if (toUid != key.toUid)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination; for toUid=2, seq=3, prevSeq=-1 it gives
            // (2*31+3)*31-1 = 2014.
            int result = toUid;
            result = 31 * result + seq;
            result = 31 * result + prevSeq;
            return result;
        }
    }

    /**
     * Maximum number of transmissions of one message; getSend drops an entry once its sendCount
     * reaches this value and marks the message with status 5.
     */
    private static final int RESEND_COUNT_LIMIT = 5;
    /**
     * Minimum milliseconds between two transmissions of the same message.
     */
    private static final long RESEND_TIMEOUT = 1500;
    /**
     * Period in milliseconds of the timer task; each tick sends at most one message.
     */
    private static final int MSG_SEND_INTERVAL = 100;

    private Context mContext;
    private DataSource mDataSource;
    private SDKUserData mUserData;
    private MsgManager mMsgManager;

    /**
     * Queued messages by key; mSendSeqs holds the same keys and is what getSend iterates, and both
     * are changed only under mQueueLock.
     */
    private HashMap<Key, SendInfo> mSendMap = new HashMap<Key, SendInfo>();
    private HashSet<Key> mSendSeqs = new HashSet<Key>();
    private Object mQueueLock = new Object();
    /**
     * Per-chat cache of the next seq to hand out, loaded lazily from ChatUtils and written back
     * after every change.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, Integer> mNextSendSeq = new HashMap<Long, Integer>();
    /**
     * Loaded lazily per chat from ChatUtils; a value of 0 makes outgoing prevSeq -1 and seeds the
     * send seq from the login timestamp.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, Integer> mSendAckSeq = new HashMap<Long, Integer>(); // 已确认的最新的消息的seq
    /**
     * Every runnable posted here, including timer ticks, sends and reply removals, runs on this
     * one thread in turn.
     */
    private Handler mHandler;
    /**
     * Reposts itself while the queue is non-empty; getSend also cancels pending runs when it finds
     * the queue empty.
     */
    private Runnable mResendTimerTask = new Runnable() {
        @Override
        public void run() {
            doSend();
            if (!mSendSeqs.isEmpty()) {
                mHandler.postDelayed(mResendTimerTask, MSG_SEND_INTERVAL);
            }
        }
    };

    public MsgSender(Context context, DataSource dataSource,
            SDKUserData userData, MsgManager msgManager) {
        mContext = context;
        mDataSource = dataSource;
        mUserData = userData;
        mMsgManager = msgManager;

        // Both reply kinds are delivered to onData on this object.
        mDataSource.regUriHandler(IProtoHelper.PCS_MultiRouteChatMsgResURI,
                this);
        mDataSource.regUriHandler(IProtoHelper.PCS_MultiRouteChatMsgAckURI, this);

        mHandler = ReqThread.handler();
    }

    /**
     * Drops every queued entry without changing the stored status of those messages; the timer
     * stops on its next tick when getSend finds the set empty.
     */
    public void reset() {
        synchronized (mQueueLock) {
            mSendMap.clear();
            mSendSeqs.clear();
        }
    }

    /**
     * Hands out the next seq for a chat and advances the counter in memory and storage. On first
     * use the counter comes from the stored send seq, unless the chat's acked seq is 0, in which
     * case it starts at mUserData.loginTS. Example: stored send seq 10 and ack seq 7 returns 10
     * and stores 11.
     */
    private synchronized int getNextSendSeq(long chatId) {
        if (!mNextSendSeq.containsKey(chatId)) {
            int seq = ChatUtils.getChatSendSeq(mContext, chatId);
            if (!mSendAckSeq.containsKey(chatId)) {
                mSendAckSeq.put(chatId, ChatUtils.getChatAckSeq(mContext, chatId));
            }
            int ackSeq = mSendAckSeq.get(chatId);
            if (ackSeq == 0) {
                seq = mUserData.loginTS;
            }
            mNextSendSeq.put(chatId, seq);
        }
        int seq = mNextSendSeq.get(chatId);
        mNextSendSeq.put(chatId, seq + 1);
        ChatUtils.updateOne2OneChatSendSeq(mContext, chatId, seq + 1);
        return seq;
    }

    /**
     * Same seq allocation as getNextSendSeq, also returning the prevSeq a new message would carry:
     * the chat's acked seq, or -1 when it is 0. Example: next seq 11 and ack seq 7 returns (11, 7)
     * and leaves 12 as next.
     */
    public synchronized Pair<Integer, Integer> getSendSeq(long chatId, long msgId) {
        if (!mNextSendSeq.containsKey(chatId)) {
            int seq = ChatUtils.getChatSendSeq(mContext, chatId);
            if (!mSendAckSeq.containsKey(chatId)) {
                mSendAckSeq.put(chatId, ChatUtils.getChatAckSeq(mContext, chatId));
            }
            int ackSeq = mSendAckSeq.get(chatId);
            if (ackSeq == 0) {
                seq = mUserData.loginTS;
            }
            mNextSendSeq.put(chatId, seq);
        }
        int seq = mNextSendSeq.get(chatId);
        mNextSendSeq.put(chatId, seq + 1);
        ChatUtils.updateOne2OneChatSendSeq(mContext, chatId, seq + 1);

        if (!mSendAckSeq.containsKey(chatId)) {
            mSendAckSeq.put(chatId, ChatUtils.getChatAckSeq(mContext, chatId));
        }
        int prevSeq = mSendAckSeq.get(chatId);
        if (prevSeq == 0) {
            prevSeq = -1;
        }
        return Pair.create(seq, prevSeq);
    }

    /**
     * Requeues an already stored message on the handler thread.
     */
    public void sendExisting(final YYMessage msg) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                sendExitingMsgInCurThread(msg);
            }
        });
    }

    /**
     * Queues the message with status 1 when the network is up and the data source is connected;
     * otherwise it is only saved with status 5 and not queued. Returns the message id, which stays
     * -1 if the insert threw.
     */
    public long queueSendMessage(YYMessage msg) {
        boolean doesNeedSend = false;
        if (NetworkStatUtils.isNetworkAvailable(mContext) && mDataSource.isConnected()) {
            msg.status = 1;
            doesNeedSend = true;
        } else {
            msg.status = 5;
        }
        // A message with id -1 is inserted first so later status updates have a row to change.
        if (msg.id == -1 && msg instanceof YYMessage) {
            try {
                msg.id = MessageUtils.createNewMsgWithChatId(mContext, msg, msg.chatId);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        // The seq pair is assigned after the insert, so the inserted row lacks it; the offline
        // branch writes it with update, and the online path writes it at the next stored update,
        // made when doSend transmits.
        msg.seq = getNextSendSeq(msg.chatId);
        if (!mSendAckSeq.containsKey(msg.chatId)) {
            mSendAckSeq.put(msg.chatId, ChatUtils.getChatAckSeq(mContext, msg.chatId));
        }
        // prevSeq is the chat's last acked seq, with 0 mapped to -1; replies are matched on it
        // through Key.
        msg.prevSeq = mSendAckSeq.get(msg.chatId);
        if (msg.prevSeq == 0) {
            msg.prevSeq = -1;
        }

        SendInfo info = new SendInfo();
        info.seq = msg.seq;
        info.prevSeq = msg.prevSeq;
        info.msg = msg;
        info.sendCount = 0;
        info.lastSendTime = 0;

        VLDebug.logD("send seq=" + info.seq + ", id=" + msg.id + ", prevSeq=" + info.prevSeq);
        // In debug builds a zero seq is rejected, since sendExitingMsgInCurThread treats seq 0 as
        // not yet assigned.
        if (VLDebug.DEBUG && info.seq == 0)
            throw new IllegalArgumentException("sending message's seq is zero:" + msg.content);

        if (!doesNeedSend) {
            VLDebug.logW("addNew LinkD is not connected yet");
            if (info.msg instanceof YYMessage) {
                try {
                    MessageUtils.update(mContext, info.msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The key's toUid is derived from the chat id, the same value doSendMsg sends as uid,
            // so replies carrying that uid can find the entry.
            synchronized (mQueueLock) {
                Key key = new Key();
                key.seq = info.seq;
                key.prevSeq = info.prevSeq;
                key.toUid = ChatUtils.getUidFromChatId(info.msg.chatId);
                mSendMap.put(key, info);
                mSendSeqs.add(key);
            }
            // The send is started on the handler thread rather than the caller's.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    startSend();
                }
            });
        }

        return msg.id;
    }

    /**
     * 在当前线程发送已经保存到数据库的消息
     * 
     * @param msg
     */
    private void sendExitingMsgInCurThread(YYMessage msg) {

        // A seq of 0 means this copy never got its seq pair, so the pair is reread from storage; a
        // message missing from storage is logged and dropped.
        if (msg.seq == 0) {
            YYMessage latestMsg = MessageUtils.messageById(mContext, msg.id);
            if (latestMsg != null) {
                msg.seq = latestMsg.seq;
                msg.prevSeq = latestMsg.prevSeq;
            } else {
                VLDebug.logE("send existing msg not exist! id=" + msg.id + ",content="
                        + msg.content);
                return;
            }
        }
        boolean doesNeedSend = false;
        // Unlike queueSendMessage, the entry is queued below even when offline; only the immediate
        // send is skipped, so it goes out only when the timer next runs.
        if (NetworkStatUtils.isNetworkAvailable(mContext) && mDataSource.isConnected()) {
            msg.status = 1;
            doesNeedSend = true;
        } else {
            msg.status = 5;
        }
        try {
            MessageUtils.update(mContext, msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        SendInfo info = new SendInfo();
        info.seq = msg.seq;
        info.prevSeq = msg.prevSeq;
        info.msg = msg;
        info.sendCount = 0;
        info.lastSendTime = 0;

        VLDebug.logD("sendExisting seq=" + info.seq + ", id=" + msg.id + ", prevSeq=" + msg.prevSeq);
        if (VLDebug.DEBUG && info.seq == 0)
            throw new IllegalArgumentException("[DEBUG]sending message's seq is zero:" + msg.content);
        synchronized (mQueueLock) {
            Key key = new Key();
            key.seq = info.seq;
            key.prevSeq = info.prevSeq;
            key.toUid = ChatUtils.getUidFromChatId(info.msg.chatId);
            mSendMap.put(key, info);
            mSendSeqs.add(key);
        }
        if (!doesNeedSend) {
            VLDebug.logW("addNew LinkD is not connected yet");
        } else {
            // Already on the handler thread, so sending starts directly instead of being posted.
            startSend();
        }
    }

    /**
     * Each call posts another delayed run of the timer task and then sends once immediately;
     * stopResendTimer removes all pending runs of the task at once.
     */
    private void startSend() {
        startResendTimer();
        doSend();
    }

    private void startResendTimer() {
        mHandler.postDelayed(mResendTimerTask, MSG_SEND_INTERVAL);
        VLDebug.logD("startResendTimer");
    }

    private void stopResendTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mResendTimerTask);
            VLDebug.logD("stopResendTimer");
        }
    }

    /**
     * Picks the one entry to transmit now and bumps its send count and time, or returns null.
     * Entries are scanned in HashSet order, not queue order; the first that was never sent or
     * whose last send is at least RESEND_TIMEOUT old wins. Example: last sent at 1000 and now 2400
     * is skipped, since 2500 > 2400; at now 2500 it is sent again.
     */
    private SendInfo getSend() {
        SendInfo info = null;
        long now = System.currentTimeMillis();
        ArrayList<Key> toRemove = new ArrayList<MsgSender.Key>();
        synchronized (mQueueLock) {
            if (mSendSeqs.isEmpty()) {
                stopResendTimer();
                return null;
            }

            Iterator<Key> it = mSendSeqs.iterator();
            while (it.hasNext()) {
                Key seq = it.next();
                info = mSendMap.get(seq);
                // Entries with no info, or already sent RESEND_COUNT_LIMIT times, are collected
                // here and removed after the lock is released.
                if (info == null || info.sendCount >= RESEND_COUNT_LIMIT) {
                    toRemove.add(seq);
                    info = null;
                    continue;
                }
                if (info.sendCount == 0
                        || info.lastSendTime + RESEND_TIMEOUT <= now) {
                    info.sendCount++;
                    info.lastSendTime = now;
                    // Stopping at the first due entry leaves later entries unchecked for removal
                    // until a later pass.
                    break;
                } else {
                    info = null;
                }
            }
        }
        Iterator<Key> itr = toRemove.iterator();
        while (itr.hasNext()) {
            Key seq = itr.next();
            // Runs directly because getSend is only reached on the handler thread; each dropped
            // message gets status 5.
            removeSendInCurThread(seq, 5, 0);
        }
        return info;
    }

    /**
     * Transmits at most one due message and, if its status is still below 2, stores it as sent
     * with status 2. Returns whether anything was sent.
     */
    private boolean doSend() {

        boolean ret = false;
        SendInfo info = getSend();
        if (info != null) {
            doSendMsg(info);
            ret = true;
            VLDebug.logD("send 1v1 chat message seq=" + info.seq);
            if (info.msg.status >= 2) {

                // already ack, same seq or higher seq
            } else {

                // update msg status to sent
                info.msg.status = 2;
                info.msg.setPicMsgDone();
                try {
                    MessageUtils.update(mContext, info.msg);

                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Builds the chat packet: the text is wrapped in ImTextChatX and marshalled little-endian into
     * a buffer sized by size(), and uid is the target derived from the chat id. The int cast keeps
     * only the low 32 bits of the current millis in m_uSendTime.
     */
    private void doSendMsg(SendInfo info) {
        PCS_MultiRouteChatMsg chatMsg = new PCS_MultiRouteChatMsg();
        chatMsg.m_bSenderBuddy = true;
        chatMsg.m_status = 2;
        chatMsg.m_uClientGuid = info.msg.uid;
        chatMsg.m_uSendTime = (int) System.currentTimeMillis();
        chatMsg.m_uSeqId = info.seq;
        chatMsg.prevSeq = info.prevSeq;
        ImTextChatX x = new ImTextChatX();
        x.m_strMsg = info.msg.content;
        byte[] bytes = new byte[x.size()];
        ByteBuffer x_buf = ByteBuffer.wrap(bytes);
        x_buf.order(ByteOrder.LITTLE_ENDIAN);
        x.marshall(x_buf);
        chatMsg.text = bytes;
        chatMsg.uid = ChatUtils.getUidFromChatId(info.msg.chatId);
        chatMsg.appId = mUserData.appId;
        chatMsg.lang = 1;
        mDataSource.send(IProtoHelper.protoToByteBuffer(
                IProtoHelper.PCS_MultiRouteChatMsgURI, chatMsg));
    }

    /**
     * Posts the removal to the handler thread so it runs in turn with sending; onData uses this.
     */
    private void removeSend(final Key seq, final int status, final int newSeqId) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                removeSendInCurThread(seq, status, newSeqId);
            }
        });
    }

    /**
     * With newSeqId 0, serverSeq is stored as 0 if the status changes.
     */
    private void removeSend(final Key seq, final int status) {
        removeSend(seq, status, 0);
    }

    /**
     * Takes the entry out of the queue and, if it existed and its status differs, stores the new
     * status with newSeqId as serverSeq. A second reply for the same key, or one for an entry
     * already dropped, finds nothing and does nothing.
     */
    private void removeSendInCurThread(Key seq, int status, int newSeqId) {
        SendInfo info = null;
        synchronized (mQueueLock) {
            mSendSeqs.remove(seq);
            info = mSendMap.remove(seq);
        }
        if (info != null) {

            if (info.msg.status != status) {
                info.msg.status = status;
                if (info.msg instanceof YYMessage) {

                    info.msg.serverSeq = newSeqId;
                    try {
                        MessageUtils.update(mContext, info.msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                VLDebug.logV("removeSendInCurThread:key=" + seq.toString() + ", status=" + status);
                // Statuses 13 and 14 come from reply codes 1 and 2 in onData and get extra
                // handling here.
                if (status == 13) {
                    saveMsgAckNotFriendAsYYNoticeMessage(info.msg.chatId);
                } else if (status == 14) {
                    saveMsgAckBlacklistAsYYNoticeMessage(info.msg.chatId, info.msg.content);
                }
            }
        }
    }

    /**
     * Only logs the chat id; no message is stored.
     */
    private void saveMsgAckNotFriendAsYYNoticeMessage(final long chatId) {
        VLDebug.logV("saveMsgAckNotFriendAsYYNoticeMessage chatId=" + (chatId & 0xFFFFFFFF));
    }

    /**
     * Stores a status 14 notice in the chat carrying the given text with seq 0, and reports it as
     * the latest unread message unless its chat is the one MsgManager reports as current.
     */
    private void saveMsgAckBlacklistAsYYNoticeMessage(final long chatId, final String msgContent) {

        YYNoticeMessage message = new YYNoticeMessage();
        message.uid = ChatUtils.getUidFromChatId(chatId);
        message.direction = 0;
        message.status = 14;
        message.time = System.currentTimeMillis();
        message.chatId = chatId;
        message.seq = 0;
        message.setText(msgContent);
        try {
            MessageUtils.createNewMsgWithChatId(mContext, message, message.chatId);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        if (message.chatId != mMsgManager.curChatId()) {
            mMsgManager.setLastestUnreadMsg(message);
        }
    }

    /**
     * Parses replies on the calling thread and hands every queue change to the handler via
     * removeSend. Payloads are little-endian and may carry a header, which is skipped first.
     */
    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (hasHead) {
            IProtoHelper.skipHeader(data);
        }
        if (uri == IProtoHelper.PCS_MultiRouteChatMsgResURI) {
            PCS_MultiRouteChatMsgRes res = new PCS_MultiRouteChatMsgRes();
            if (uri == IProtoHelper.PCS_MultiRouteChatMsgResURI) {
                try {
                    res.unmarshall(data);
                } catch (InvalidProtocolData e) {
                    e.printStackTrace();
                    return;
                }
            }
            VLDebug.logV("removeSend ack normal seq=" + res.m_uSeqId + ",sendAck:" + (int) res.sendAck);
            // This reply carries no prevSeq, so the key uses -1 and matches only entries sent
            // while the chat's acked seq was 0.
            Key seq = new Key();
            seq.toUid = res.uid;
            seq.seq = res.m_uSeqId;
            seq.prevSeq = -1;
            VLDebug.logV("RECV  (send)onData:" + seq.seq + ",touid=" + seq.toUid + ",text="
                    + res.text);
            // sendAck 1 and 2 map to statuses 13 and 14; any other value counts as status 3, and
            // no server seq is recorded.
            switch (res.sendAck) {
            case 1:
                removeSend(seq, 13);
                break;
            case 2:
                removeSend(seq, 14);
                break;
            default:
                removeSend(seq, 3);
                break;
            }
        } else if (uri == IProtoHelper.PCS_MultiRouteChatMsgAckURI) {

            PCS_MultiRouteChatMsgAck ack = new PCS_MultiRouteChatMsgAck();
            try {
                ack.unmarshall(data);
            } catch (InvalidProtocolData e) {
                return;
            }
            final Key seq = new Key();
            seq.toUid = ack.to;
            seq.seq = ack.seq;
            seq.prevSeq = ack.prevSeq;
            // Same mapping as above, but unknown codes leave the entry queued, and the server's
            // newSeq is saved as serverSeq.
            switch (ack.sendAck) {
            case 0:
                removeSend(seq, 3, ack.newSeq);
                break;
            case 1:
                removeSend(seq, 13, ack.newSeq);
                break;
            case 2:
                removeSend(seq, 14, ack.newSeq);
                break;
            default:
                VLDebug.logW("unrecognized send ack " + (int) ack.sendAck);
                break;
            }
            // Whatever the code, a higher newSeq becomes the chat's acked seq and moves the next
            // send seq to just past it, both persisted. Example: stored ack 20 and newSeq 25 set
            // ack 25 and next send 26; newSeq 18 only logs a warning.
            long chatId = ChatUtils.genChatIdByUid(ack.to);
            if (!mSendAckSeq.containsKey(chatId)) {
                mSendAckSeq.put(chatId, ChatUtils.getChatAckSeq(mContext, chatId));
            }
            int old = mSendAckSeq.get(chatId);
            if (ack.newSeq > old) {
                // Locked on this so the update does not interleave with seq allocation in the
                // synchronized methods.
                synchronized (this) {
                    // update acked message last seq
                    mSendAckSeq.put(chatId, ack.newSeq);
                    ChatUtils.updateChatAckSeq(mContext, chatId, ack.newSeq);
                    if (!mNextSendSeq.containsKey(chatId)) {
                        int seq1 = ChatUtils.getChatSendSeq(mContext, chatId);
                        mNextSendSeq.put(chatId, seq1);
                    }
                    mNextSendSeq.put(chatId, ack.newSeq + 1);
                    ChatUtils.updateOne2OneChatSendSeq(mContext, chatId,
                            mNextSendSeq.get(chatId));
                }
            } else {
                VLDebug.logW("new ack seq is smaller newSeq=" + ack.newSeq + ", ackSeq="
                        + old);
            }
        }
    }
}
