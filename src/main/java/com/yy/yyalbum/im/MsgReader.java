package com.yy.yyalbum.im;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.yy.sdk.proto.UriDataHandler;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.vl.VLDebug;

import java.util.Vector;

/**
 * Shared saving logic for message readers: messages for the open chat get status 7, others status
 * 8 and also trigger a delayed notification.
 */
public abstract class MsgReader implements UriDataHandler {

	protected Context mContext;
	protected MsgManager mMsgManager;
	protected OnSaveMessageListener mOnSaveMessageListener;
	
	public interface OnSaveMessageListener{
		boolean onSaveMessage(YYMessage msg, long chatId);
	}
	
	public void setOnSaveMessageListener(OnSaveMessageListener l){
		mOnSaveMessageListener = l;
	}
	
	protected void saveMessage(YYMessage msg, long chatId) {
		VLDebug.logV("saveMessage sid:" + (ChatUtils.getSidFromChatId(chatId) & 0xFFFFFFFFL));
		
		// A listener returning true means it handled the message, so nothing is stored here.
		if(mOnSaveMessageListener != null && mOnSaveMessageListener.onSaveMessage(msg, chatId)){
			return;
		}
		// Compares msg.chatId, not the chatId argument; both the status and the storage use the
		// message's own id.
		if(msg.chatId == mMsgManager.curChatId()){
			msg.status = 7;
		}else{
			msg.status = 8;
		}
		try {
            MessageUtils.saveReceivedMsgWithChatId(mContext, msg, msg.chatId);
			if(msg.chatId != mMsgManager.curChatId()){
			    mMsgManager.setLastestUnreadMsg(msg);
			}
		} catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
	}
	
    /**
     * The listener's return value is ignored here, unlike saveMessage. An empty vector makes
     * lastElement throw NoSuchElementException, which the catches below do not handle.
     */
    protected void saveMessagesWithoutCheck(Vector<YYMessage> msg,
            long chatId) {
    	for(YYMessage it : msg){
    		if(mOnSaveMessageListener != null){
    			mOnSaveMessageListener.onSaveMessage(it, chatId);
    		}
    		if(chatId == mMsgManager.curChatId()){
    			it.status = 7;
    		}else{
    			it.status = 8;
    		}
    	}
        try {
            MessageUtils.insertMessagesWithoutCheck(mContext, msg, chatId);
			if(chatId != mMsgManager.curChatId()){
			    mMsgManager.setLastestUnreadMsg(msg.lastElement());
			}
		} catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
