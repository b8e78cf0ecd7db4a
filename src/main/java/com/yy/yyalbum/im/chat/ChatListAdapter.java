package com.yy.yyalbum.im.chat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.album.AlbumMessageUtils;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.ContactInfoUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.contact.lib.SimpleContactStruct;
import com.yy.yyalbum.im.datatypes.ChatListItem;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.util.ImUtil;
import com.yy.yyalbum.im.widget.SlideMenuAdapter;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PGetUserInfoResp;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChatListAdapter extends SlideMenuAdapter {
    private static final String TAG = ChatListAdapter.class.getSimpleName();
    private Context mContext;
    private List<ChatRecord> mRecords;
    private String[] mMsgTypeArray;
    private UserInfoModel mUserInfoModel;
    /**
     * Uids missing from the local contact store are collected here and fetched together. The set
     * collapses duplicates from repeated bindings.
     */
    private HashSet<Integer> mUnknownUids = new HashSet<Integer>();
    /**
     * The set is copied and cleared under the lock, and the requests are made outside it. Uids
     * added meanwhile go into the next batch.
     */
    private Runnable mFetchUserTask = new Runnable() {
        @Override
        public void run() {
            int[] tryFetchUids;
            synchronized (mUnknownUids) {
                int count = mUnknownUids.size();
                if (count == 0) {
                    return;
                }
                tryFetchUids = new int[count];
                int i = 0;
                for (Integer uid : mUnknownUids) {
                    tryFetchUids[i++] = uid;
                }
                mUnknownUids.clear();
            }
            for (int tempUid : tryFetchUids) {
                mUserInfoModel.getUserInfo(tempUid, new ResResultListener<PGetUserInfoResp>() {
                    @Override
                    public void onOpSuccess(PGetUserInfoResp res) {
                        ContactInfoStruct tempContact = new ContactInfoStruct(res.f1uinfo);
                        // If the returned user info carries uid 0, the response's uid is used so
                        // the stored contact stays keyed correctly.
                        if (tempContact.uid == 0) {
                            tempContact.uid = res.f0uid;
                        }
                        ContactInfoUtils.addOrUpdateUserInfos(mContext,
                            new ContactInfoStruct[] { tempContact });
                        // Rebinding makes getView read the contact that was just stored, filling
                        // in name and avatar.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        VLDebug.logE("PGetUserInfoResp fail:" + reason);
                    }
                });
            }
        }
    };

    public ChatListAdapter(Context context) {
        // The layout and ids are given to the slide-menu base so it can find the right action area
        // and the content area of each row.
        super(context, R.layout.im_chat_list_item, 0, R.id.ll_action_right, R.id.ll_content);
        mContext = context;
        mMsgTypeArray = context.getResources().getStringArray(R.array.message_type);
        mRecords = new ArrayList<ChatListAdapter.ChatRecord>();
        mUserInfoModel = ((YYAlbumBaseActivity) mContext).getModel(UserInfoModel.class);
    }
    
    @Override
    public void notifyDataSetChanged() {
        Log.i(TAG, "notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecords.get(position).item;
    }

    @Override
    public long getItemId(int position) {
        return mRecords.get(position).item.id;
    }
    
    public List<ChatRecord> getRecords() {
        return mRecords;
    }

    /**
     * Rows are recycled through the holder, so every view state is set on every bind. Otherwise a
     * recycled row would keep the previous chat's icons.
     */
    @SuppressWarnings("deprecation")
    @Override 
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatHistoryItemHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.im_chat_list_item, null);
            holder=new ChatHistoryItemHolder();
            holder.contentView = (FrameLayout)convertView.findViewById(R.id.ll_content);
            holder.headIcon = (CircleImageView)convertView.findViewById(R.id.iv_avatar);
            holder.unreadText = (TextView)convertView.findViewById(R.id.tv_num_of_unread);
            holder.unreadLayout = (LinearLayout)convertView.findViewById(R.id.ll_unread_bg);
            holder.name = (TextView)convertView.findViewById(R.id.tv_name);
            holder.time = (TextView)convertView.findViewById(R.id.tv_event_time);
            holder.content = (TextView)convertView.findViewById(R.id.tv_content);
            holder.ivNewMsgNotify = (ImageView) convertView.findViewById(R.id.iv_new_msg_notify);
            holder.ivNoMsgNotify = (ImageView) convertView.findViewById(R.id.img_no_message_notice);
            holder.callStates = (ImageView) convertView.findViewById(R.id.img_call_states);
            convertView.setTag(holder);
        }else{
            holder=(ChatHistoryItemHolder) convertView.getTag();
        }

        ChatRecord record = mRecords.get(position);
        holder.contentView.setBackgroundResource(R.drawable.listview_item_btn);
        
        // isNewMsgNotify true means notifications are on for this chat. The muted marker shows
        // only when they are off.
        if (!record.isNewMsgNotify) {
            holder.ivNewMsgNotify.setVisibility(View.VISIBLE);
        } else {
            holder.ivNewMsgNotify.setVisibility(View.GONE);
        }

        ChatListItem item = record.item;

        // %tR formats as 24-hour hours and minutes, for example 14:05. item.time must be a long,
        // Date or Calendar.
        holder.time.setText(String.format("%tR", item.time));
        performChatItem(mContext, holder, mRecords, position);   
        initEvent(convertView);
        
        // The item goes on the tag so the click handler uses the row's current item, not one
        // captured at an earlier bind.
        holder.contentView.setTag(getItem(position));
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ChatListItem item=(ChatListItem)v.getTag();
                int uid = ChatUtils.getUidFromChatId(item.chatId);
                // A missing contact also queues a fetch. The toast asks the user to retry once it
                // arrives.
                ContactInfoStruct contact = getContactInfo(uid);
                if (contact != null) {
                    ChatSessionActivity.startActivity(mContext, contact);
                } else {
                    Toast.makeText(mContext, "正在获得用户信息，请稍后再试...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        convertView.findViewById(R.id.ll_content).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String[] elements={
                        mContext.getString(R.string.im_chat_list_delete_btn_text),
                        mContext.getString(R.string.cancel)
                        };
                VLDialog.showSelectListialog(mContext, 
                        ((TextView)v.findViewById(R.id.tv_name)).getText().toString(),
                        elements, 
						new VLResHandler(0) {
                    @Override
                    protected void handler(boolean succeed) {
                        // param holds the chosen index. 0 is the delete entry in elements.
                        int pos=((Integer) param()).intValue(); 
                        if(0 == pos){removeAtPostion(position);}
                    }
                });
                return true;
            }
        });
        
        convertView.findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                removeAtPostion(position);
            }
        });
        
        return convertView;
    }

    /**
     * The chat's draft and stored messages are removed as well as its row, so a deleted chat
     * leaves nothing behind.
     */
    public void removeAtPostion(int position) {
        ChatRecord record = mRecords.get(position);        
        ChatListItem item = record.item;
        DraftPreferences.removeDraft(mContext, item.chatId);
        MessageUtils.clearByChatId(mContext, item.chatId);
        mRecords.remove(position);
        notifyDataSetChanged();
    }
    
    /**
     * Copies into the adapter's own list, so the caller keeps its list. The caller may pass a list
     * it clears later.
     */
    public void setRecords(List<ChatRecord> records) {
        mRecords.clear();
        mRecords.addAll(records);
        notifyDataSetChanged(); 
    }
    
    private void performChatItem(Context context, ChatHistoryItemHolder holder, List<ChatRecord> list, int position) {
        final int uid = ChatUtils.getUidFromChatId(list.get(position).item.chatId);
        SimpleContactStruct info = getContactInfo(uid);
        holder.headIcon.setVisibility(View.VISIBLE);
        // With unread messages, the count shows when notifications are on and the muted marker
        // when they are off. With none, both are hidden.
        if (list.get(position).unRead > 0) {
            if (list.get(position).isNewMsgNotify) {
                holder.ivNoMsgNotify.setVisibility(View.GONE);
                holder.unreadLayout.setVisibility(View.VISIBLE);
                holder.unreadText.setVisibility(View.VISIBLE);
                holder.unreadText.setText(list.get(position).unRead + "");
            } else {
                holder.unreadLayout.setVisibility(View.GONE);
                holder.unreadText.setVisibility(View.GONE);
                holder.ivNoMsgNotify.setVisibility(View.VISIBLE);
            }
        } else {
            holder.unreadLayout.setVisibility(View.GONE);
            holder.unreadText.setVisibility(View.GONE);
            holder.ivNoMsgNotify.setVisibility(View.GONE);
        }

        if (info!=null) {
            // The resolved contact name is cached on the record.
            list.get(position).chatName=info.name;
            if (!MyTextUtil.isEmpty(info.name)) {
                holder.name.setText(info.name);  
            }else{
                MyTextUtil.fillEmptyName(holder.name); 
            }
            
            if (TextUtils.isEmpty(info.headIconUrl)) {
                // The second argument marks official accounts for the avatar view.
                holder.headIcon.setImageResource(R.drawable.album_headicon, mUserInfoModel.isOfficial(mContext,info.uid));
            } else {
                holder.headIcon.setImageUrl(info.headIconUrl, mUserInfoModel.isOfficial(mContext,info.uid));
            }
        } else {
            MyTextUtil.fillEmptyName(holder.name);
            holder.headIcon.setImageResource(R.drawable.album_headicon);
        }
        performContent(holder, list.get(position).item, null);

        
        // Official accounts get no profile click handler.
        if(!ImUtil.isOfficialAccount(uid)){
        	holder.headIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserProfileActivity.startActivity(mContext, uid);
				}
			});
        }
    }

    private void setDraftContent(String draft, ChatHistoryItemHolder holder) {
        SpannableString sp = new SpannableString(mContext.getString(R.string.draft) + draft);
        // The colour covers only the draft prefix. For example, a 2-character prefix colours
        // characters 0 to 1.
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#FFB41400")), 0, mContext.getString(R.string.draft).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        holder.content.setText(sp);
    }

    private void performContent(ChatHistoryItemHolder holder, ChatListItem item, String sender) {
        
        String draft = DraftPreferences.getDraft(mContext, item.chatId);
        // A saved draft takes precedence over the last message as the preview.
        if (!TextUtils.isEmpty(draft)) {
            setDraftContent(draft, holder);
        } else {
            if (item instanceof YYMessage) {
                YYMessage yyMsg = (YYMessage) item;
                setMessageContent(mContext, holder, yyMsg, sender);
            } 
        }
        
    }

    private void setMessageContent(Context context, ChatHistoryItemHolder holder, YYMessage yyMsg, String sender) {
        int msgType = YYMessage.typeOfMessage(yyMsg.content);
        holder.callStates.setVisibility(View.GONE);
        
        // Type 0 is text. Types 1, 2 and 4 show a label from message_type by type index. Type 3 is
        // album text built from the content. Other types leave the previous text in place.
        switch (msgType) {
            case 0:
                String text = TextUtils.isEmpty(sender) ? yyMsg.content : sender + ": " + yyMsg.content;
                holder.content.setText(text);
                break;              
            case 1:
            case 2:
            case 4:
                String media = mMsgTypeArray[msgType];
                if (TextUtils.isEmpty(sender)) {
                    holder.content.setText(media);
                } else {    
                    holder.content.setText(sender + ": " + media);
                    String content = sender + ": " + yyMsg.content;
                }
                break;
            case 3:
                String media2 = AlbumMessageUtils.getAlbumMessageString(yyMsg.content);
                holder.content.setText(media2);
                break;
            default:
                break;
        }   
    }

    /**
     * Returns null when the contact is not stored locally, and queues that uid for a fetch.
     * Reposting the task collapses bindings within 200 ms into one batch.
     */
    private ContactInfoStruct getContactInfo(int uid) {
        ContactInfoStruct info = ContactInfoUtils.getFriendInfo(mContext, uid);
        if (info == null) {
            synchronized (mUnknownUids) {
                mUnknownUids.add(uid);
            }
            ReqThread.handler().removeCallbacks(mFetchUserTask);
            ReqThread.handler().postDelayed(mFetchUserTask, 200);
        }
        return info;
    }
    
    private static class ChatHistoryItemHolder {
        CircleImageView headIcon;
        TextView unreadText;
        LinearLayout unreadLayout;
        ImageView ivNewMsgNotify;
        ImageView ivNoMsgNotify;
        ImageView callStates;
        TextView name;
        TextView time;         
        TextView content;
        FrameLayout contentView;
    }
    
    static class ChatRecord {
        ChatListItem item;
        int        type;
        boolean    isNewMsgNotify = true;
        String     chatName;
        boolean    isTop;
        int        unRead;
        String     phone;

        /**
         * The column indexes 13 to 17 depend on the query's column order. Column 15 equal to 0
         * means notifications are on.
         */
        public ChatRecord(Cursor cursor) {
            item     = MessageUtils.cursor2data(cursor);
            chatName = cursor.getString(13);
            isTop    = cursor.getInt(14) == 1;
            isNewMsgNotify = (cursor.getInt(15) == 0)?true:false;
            unRead   = cursor.getInt(16);   
            phone    = cursor.getString(17);  
        }
    }
    
    @Override
    public void onLazyLoad(int firstVisibleItem, int lastVisibleItem) {
        Log.d(TAG, "first item: " + firstVisibleItem + ",last:" + lastVisibleItem);
        
    }
}
