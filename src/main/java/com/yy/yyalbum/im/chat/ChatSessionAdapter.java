/*
 * Binds a chat session's list of messages to ListView rows, picking one of four row layouts:
 * notices, link cards built from JSON, incoming messages and outgoing messages. Each row keeps a
 * holder object in its view tag so recycled rows skip repeated lookups. ViewStub children are
 * inflated only when a message first needs them. The content type decides whether a row shows
 * text, a picture grid with a progress strip, or an album-invitation card, and outgoing rows also
 * show a send state. Clicks, long presses and the invitation buttons open dialogs or pages, delete
 * messages, or rewrite a message's stored content, then refresh the list through
 * notifyDataSetChanged.
 */
package com.yy.yyalbum.im.chat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.album.AlbumMessageUtils;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.album.proto.PReplyMemberInvitationResp;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.CacheModel.ImageLoadListener;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.im.ImModel;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.datatypes.ChatListItem;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.datatypes.YYNoticeMessage;
import com.yy.yyalbum.im.util.EmailSpannableStringUtil;
import com.yy.yyalbum.im.util.ImUtil;
import com.yy.yyalbum.im.util.UrlSpannableStringUtil;
import com.yy.yyalbum.im.widget.ImDownPicProgressLinearLayout;
import com.yy.yyalbum.im.widget.ImPicProgressLinearLayout;
import com.yy.yyalbum.im.widget.ImUpPicProgressLinearLayout;
import com.yy.yyalbum.im.widget.VariableFontTextView;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.ui.NetworkImageView;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter is also the click and long-click listener for avatars and message bodies, and it
 * dispatches in onClick and onLongClick on the view id. The message each handler acts on is read
 * from the view's tag, so every binder that registers this listener must also set that tag.
 */
public class ChatSessionAdapter extends BaseAdapter implements OnClickListener
                                                      , OnLongClickListener {
    public static final String EXTRA_MESSAGE = "yy_message";
    private static final String TAG = ChatSessionAdapter.class.getSimpleName();
    
    // constant
    private static final int TYPE_SEND = 0;
    private static final int TYPE_RECEIVE = 1;
    private static final int TYPE_NOTICE = 2;
    private static final int TYPE_EXPAND = 3;
    /**
     * Must equal the number of distinct non-negative types above, because getViewTypeCount returns
     * it and the ListView sizes its recycle pools from it.
     */
    private static final int TYPE_MAX_COUNT = 4;
    
    // ui
    private Context mContext;
    private CacheModel mCacheModel;
    /**
     * Holds 80 dp until the constructor runs, then the thumbnail side in pixels. At a display
     * density of 2.0 it becomes 160 px. Both grid cells and grid sizing in performGvPictures read
     * it.
     */
    private int mGvIvSizePx = 80;
    /**
     * Holds 5 dp until the constructor converts it to pixels (10 px at density 2.0). It is used as
     * the grid cell spacing and as the margin between the agree and deny buttons.
     */
    private int mGvSpacePx = 5;
    
    // immessage
    @SuppressLint("UseSparseArrays")
	private HashSet<Integer> mUnknownUids = new HashSet<Integer>();
    
    // data
    private List<ChatListItem> mList = new ArrayList<ChatListItem>();
    
    /**
     * Refreshed with a copy of mList's elements each time notifyDataSetChanged runs, so it mirrors
     * the list as it was at the last refresh.
     */
    private List<ChatListItem> mLastList = new ArrayList<ChatListItem>();
    
    // contact
    private ContactInfoStruct mContact;
    /**
     * Built once from the logged-in user's info. Outgoing avatars show it, and the invitation
     * cards compare its uid with the fromUid, toUid and opUid fields to decide what to show.
     */
    private ContactInfoStruct mMyInfo;
    
    private UserInfoModel mUserInfoModel;

    /**
     * The context must be a YYAlbumBaseActivity, since it is cast to one to fetch the cache and
     * user models. The list is stored by reference, so deletions made here also change the
     * caller's list.
     */
    public ChatSessionAdapter(Context context, ContactInfoStruct contact, List<ChatListItem> list) {
        this.mContext = context;
        this.mList = list;
        this.mCacheModel = ((YYAlbumBaseActivity)mContext).getModel(CacheModel.class);
        this.mContact = contact;
        this.mUserInfoModel = ((YYAlbumBaseActivity)mContext).getModel(UserInfoModel.class);
        mMyInfo = new ContactInfoStruct(mUserInfoModel.myUserInfo());
        
        // The two dp fields are converted in place with the screen's display metrics, which is why
        // they must not be read as dp after this point.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.mGvIvSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mGvIvSizePx, metrics);
        this.mGvSpacePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mGvSpacePx, metrics);
    }

    @Override
    public int getCount() {
        
        // mList is read with no null check here, so the constructor's list argument must not be
        // null.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // An empty list yields null. A position out of range on a non-empty list throws from
        // List.get.
        if (mList != null && !mList.isEmpty()) {
            return mList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The -1 default stays for items that are not YYMessage. It equals AdapterView's ignore
        // type, so such rows are never recycled.
        int type = -1;
        ChatListItem record = mList.get(position);
        if (record instanceof YYMessage) {
            // The branch comments label content type 2 as a notice and 4 as an expand card. For
            // every other content type, direction 0 chooses the send layout.
            int msgType = YYMessage.typeOfMessage(((YYMessage)record).content);
            if (msgType == 2) { // notice message
                type = TYPE_NOTICE;
            } else if (msgType == 4) { // expand message
                type = TYPE_EXPAND;
            } else if (((YYMessage)record).direction == 0) { // out message
                type = TYPE_SEND;
            } else { // in message
                type = TYPE_RECEIVE;
            }
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ListView hands in a convertView from the pool chosen by getItemViewType, so these
        // branches must pick the same layout for each item. Items that are not YYMessage get back
        // the convertView unchanged.
        ChatListItem record = mList.get(position);
        if (record instanceof YYMessage) {
            YYMessage yyMsg = (YYMessage) record;
            int msgType = YYMessage.typeOfMessage(((YYMessage)record).content);
            if (msgType == 2) {
                // Content of type 2 is cast to YYNoticeMessage, so notice items must be instances
                // of that subclass or this throws ClassCastException.
                convertView = performNoticeMessage(position, convertView, (YYNoticeMessage) yyMsg);
            } else if (msgType == 4) {
                convertView = performExpandMessage(position, convertView, yyMsg);
            } else if (((YYMessage)record).direction == 1) {
                convertView = performInBoxMessage(position, yyMsg, convertView);
            } else {
                convertView = performOutBoxMessage(position, yyMsg, convertView);
            }
        }
        
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        
        return TYPE_MAX_COUNT;
    }

    /**
     * Both branches leave mLastList holding the same elements as mList before observers are told
     * to redraw. This override also runs after every delete made through deleteTextMsg.
     */
    @Override
    public void notifyDataSetChanged() {
        if(mLastList.size() == 0) {
            mLastList.addAll(mList);
        } else {
            mLastList.clear();
            mLastList.addAll(mList);
        }
        
        super.notifyDataSetChanged();
    }
    
    @Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}

    /**
     * Both avatar ids open the profile of the ContactInfoStruct that performCallAvatar stored as
     * the tag. Official accounts never get this listener, so their avatars do nothing on tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_avatar_inbox: {
            ContactInfoStruct info = (ContactInfoStruct) v.getTag();
            UserProfileActivity.startActivity(mContext, info.uid);
            break;
        }
        case R.id.iv_avatar_outbox: {
            ContactInfoStruct info = (ContactInfoStruct) v.getTag();
            UserProfileActivity.startActivity(mContext, info.uid);
            break;
        }
        default:
            break;
        }
    }

    /**
     * The text and text-picture cases return false and leave the long click unconsumed. The
     * picture stub case and any unknown id return true and consume it.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean ret = false;
        switch (v.getId()) {
        case R.id.tv_text_msg_inbox:
        case R.id.tv_text_msg_outbox:
            showTextOpDialog((YYMessage)v.getTag());
            break;
        case R.id.stub_inbox_message_pic:
        case R.id.stub_outbox_message_pic:
            YYMessage tag = (YYMessage)v.getTag();
            // This flag is computed from the view id and passed on to showPictureOpDialog.
            boolean isOutbox = v.getId() == R.id.stub_outbox_message_pic;
            showPictureOpDialog(tag, isOutbox);
            ret = true;
            break;
        case R.id.layout_im_stub_inbox_msg_text_pic:
        case R.id.layout_im_stub_outbox_text_pic:
            showTextPicOpDialog((YYMessage)v.getTag());
            break;
        default:
            ret = true;
            break;
        }
        return ret;
    }

    /**
     * The uid is masked to an unsigned 32-bit value only for the log line. For example, -1 is
     * logged as 4294967295. Nothing is stored.
     */
    public void setPeerUidForSingleChat(int peerUid) {
        Log.d(TAG, "setPeerPhoneForSingleChat peerUid:" + (peerUid & 0xFFFFFFFFL));
    }

    /**
     * Fires for a long press on a single thumbnail inside a picture grid. It reads the message
     * from the grid's tag, which performGvPictures sets, passes true as the outbox flag, and
     * consumes the event.
     */
    private OnItemLongClickListener mItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            GridView gvImages = (GridView) parent;
            if (gvImages != null) {
                YYMessage yyMsg = (YYMessage) gvImages.getTag();
                if (yyMsg != null) {
                    showPictureOpDialog(yyMsg, true);
                }
            }
            return true;
        }
    };
    
    /**
     * Opens the photo gallery at the tapped thumbnail's md5. The provider returns the adapter's
     * current md5 list when the gallery asks for the batch, and the trailing 9 is passed to the
     * gallery as given.
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, View v, int position,
                long id) {
            ImImageAdapter imageAdapter = (ImImageAdapter)parent
                    .getAdapter();
            if (imageAdapter != null) {
                String photoMd5 = String
                        .valueOf(imageAdapter.getItem(position));
                PhotoGalaryActivity.startActivity(mContext, photoMd5,
                        new BatchPhotoMd5sProvider() {
                            public ArrayList<String> getBatchPhotoMd5s() {
                                return imageAdapter.getPhotoMd5s();
                            }
                        }, 9);
            }
        }
    };
    
    /**
     * Below API 11 the service is the old android.text.ClipboardManager. From API 11 on it is
     * android.content.ClipboardManager, and the cast has to match the running version or it
     * throws.
     */
    @SuppressLint("NewApi")
	private void copyToClipBoard(String text) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Object clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if(sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager cb = (android.text.ClipboardManager) clipboard;
            cb.setText(text);
        } else {
            android.content.ClipboardManager cb = (android.content.ClipboardManager) clipboard;
            cb.setText(text);
        }
    }

    /**
     * Text-picture and picture messages are deleted the same way as text messages.
     */
    private void deleteTextPicMsg(YYMessage textPicMsg) {
        deleteTextMsg(textPicMsg);
    }

    /**
     * Errors from the storage delete are only printed. The message is still removed from mList by
     * equals, and the list is redrawn, so the row disappears even if the stored copy remains.
     */
    private void deleteTextMsg(YYMessage msg) {
        try {
            MessageUtils.delete(mContext, msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        if (mList != null) {
            mList.remove(msg);
            notifyDataSetChanged();
        }
    }
    /**
     * Bound to every outgoing row's resend button by setOutBoxMsgState. The message comes from the
     * plain tag and the holder from the tag keyed by the picture stub id. Choosing option 0
     * retries the send.
     */
    private OnClickListener mResendClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            final YYMessage yyMsg = (YYMessage)v.getTag();
            final OutBoxHolder holder = (OutBoxHolder)v.getTag(R.id.stub_outbox_message_pic);
            final String[] options = {mContext.getString(R.string.im_resend), mContext.getString(R.string.im_cancel)};
            final VLResHandler dlgHandler = new VLResHandler(0) {
                protected void handler(boolean ok) {
                    // param() carries the index of the chosen option. Index 0 is the resend entry
                    // and index 1 is the cancel entry, which does nothing.
                    int ndx = Integer.valueOf((Integer)param());
                    if(0 == ndx) {
                        // When the network check fails, this handler shows its own toast and skips
                        // the retry.
                        boolean availNet = NetworkStatUtils.checkNetworkStatOrToast(mContext);
                        if(!availNet) {
                            Toast.makeText(mContext, mContext.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
                        } else {
                            // Picture messages, content type 1, are retried by running the upload
                            // again through performOutGvPictures with sending enabled. All other
                            // types go to ImModel.resend.
                            if(1 == YYMessage.typeOfMessage(yyMsg.content)) {
                                performOutGvPictures(yyMsg, holder, true);
                            } else {
                                ImModel.resend(yyMsg);
                            }
                        }
                    }
                }
            };
            VLDialog.showSelectListialog(mContext, mContext.getString(R.string.im_send_failed), options, dlgHandler);
        }
    };

    /**
     * A null contact shows the plain default icon and sets no tag or listener. Otherwise the icon
     * is either the default drawable or the head icon URL, and in both cases the official flag is
     * passed so the view can mark official accounts.
     */
    private void performCallAvatar(CircleImageView avatar, ContactInfoStruct info) {
        avatar.setVisibility(View.VISIBLE);
        if (info == null) {
            avatar.setImageResource(R.drawable.album_headicon);
        } else {
            if(info.headIconUrl == null || info.headIconUrl.equalsIgnoreCase("")) {
                avatar.setImageResource(R.drawable.album_headicon, mUserInfoModel.isOfficial(mContext, info.uid));
            } else {
                avatar.setImageUrl(info.headIconUrl, mUserInfoModel.isOfficial(mContext, info.uid));
            }
            avatar.setTag(info);
            if (!ImUtil.isOfficialAccount(info.uid)) {
                avatar.setOnClickListener(this);
            }
        }
    }
    
    /**
     * Notice rows use no holder and look up the text view on every bind. parse() must run before
     * getText and getClickableText. Tapping the clickable part turns on auto backup, deletes this
     * notice from storage and from the list, and shows a toast.
     */
    private View performNoticeMessage(final int position, View convertView, final YYNoticeMessage yyMsg) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.im_session_notice, null);
        }
        TextView tvNotice = (TextView)convertView.findViewById(R.id.tv_message_notice);
        
        yyMsg.parse();
        tvNotice.setText(ImUtil.getClickableSpan(yyMsg.getText(), yyMsg.getClickableText(), new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SettingModel setModel = YYAlbumApplication.instance().getModel(SettingModel.class);
                setModel.enalbeAutoBackup();
                deleteTextMsg(yyMsg);
                Toast.makeText(mContext, "处理成功", Toast.LENGTH_SHORT).show();
            }
        }));
        // LinkMovementMethod is needed for the clickable span to receive taps at all.
        tvNotice.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        return convertView;
    }
    
    /**
     * Content is a fixed "/{rmexpand" prefix, one separator character, then JSON. The prefix is 10
     * characters, so parsing starts at index 11. The JSON type 1 selects the single-card stub and
     * type 2 the multi-item stub. Every field is optional, and items without a title, image or
     * link keep null values.
     */
    private View performExpandMessage(final int position, View convertView, final YYMessage yyMsg) {
        ExpandHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.im_expand, null);
        } else {
            convertView.setOnClickListener(null);// clear the listener left by a recycled view
            holder = (ExpandHolder) convertView.getTag();
        }
        performTimestamp(position, yyMsg, convertView);
        int type = 0;
        String title = null;
        String imgUrl = null;
        String gotoUrl = null;
        String summary = null;
        List<ExpandHolder.Item> listData = new ArrayList<ExpandHolder.Item>();
        
        try {
            // A content string shorter than the prefix makes substring throw, and the catch below
            // handles it like malformed JSON.
            String jsonString = yyMsg.content.substring("/{rmexpand".length() + 1);
            JSONObject json = new JSONObject(jsonString);
            if(json.has("type")) {
                type = json.getInt("type");
            }
            if(json.has("msg")) {
                title = json.getString("msg");
            }
            if(json.has("entity")) {
                JSONObject json1 = (JSONObject)json.getJSONObject("entity");
                if(json1.has("imgurl")) {
                    imgUrl = json1.getString("imgurl");
                }
                if(json1.has("gotourl")) {
                    gotoUrl = json1.getString("gotourl");
                }
                if(json1.has("resume")) {
                    summary = json1.getString("resume");
                }
                JSONArray jsonArr = null;
                if(json1.has("items")) {
                     jsonArr = (JSONArray) json1.getJSONArray("items");
                }
                if(jsonArr != null) {
                    for(int i = 0; i < jsonArr.length(); ++i) {
                        JSONObject jsonTmp = (JSONObject)jsonArr.getJSONObject(i);
                        if(jsonTmp != null) {
                            ExpandHolder.Item item = new ExpandHolder.Item();
                            if(jsonTmp.has("title")) {
                                item.itemTitle = jsonTmp.getString("title");
                            }
                            if(jsonTmp.has("imgurl")) {
                                item.itemImgUrl = jsonTmp.getString("imgurl");
                            }
                            if(jsonTmp.has("gotourl")) {
                                item.itemGotoUrl = jsonTmp.getString("gotourl");
                            }
                            listData.add(item);
                        }
                    }
                }
            }
        } catch (Exception e1) { // -------------------delete message and return for json-------------------------
            // Any parse failure deletes the message from storage and from mList, which triggers a
            // redraw. This pass returns the row hidden so nothing half-bound is shown.
            VLDebug.logW("performExpandMessage throw exeption. msg=" + e1.getMessage());
            deleteTextMsg(yyMsg);
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        
        // Well-formed cards of any other type are hidden but not deleted, so they stay in storage
        // and in the list.
        if(1 != type && 2 != type) {
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        
        convertView.setVisibility(View.VISIBLE);
        
        // A new holder is tied to the type of its first message; the branches below bind the
        // fields of the current type's layout, inflating its stub when a recycled view needs it.
        if(holder == null) {
            holder = new ExpandHolder();
            findExpandView(convertView, holder, type);
            convertView.setTag(holder);
        }
        if(1 == type) {//load single layout
            // findExpandView must run again even for an existing holder. It repoints tvTitle and
            // ivImg at the subtree of the current type; without it, text for a type 1 card could
            // land in the multi view left by an earlier type 2 message.
            findExpandView(convertView, holder, type);
            holder.singleView.setVisibility(View.VISIBLE);
            if(holder.multiView != null) {
                holder.multiView.setVisibility(View.GONE);
            }
        } else if(2 == type) {//load multi layout
            findExpandView(convertView, holder, type);
            holder.multiView.setVisibility(View.VISIBLE);
            if(holder.singleView != null) {
                holder.singleView.setVisibility(View.GONE);
            }
        }
        
        // A final copy is needed so the click listeners below can capture the link.
        final String gotoUrlTmp = gotoUrl;
        
        holder.ivImg.setImageUrl(imgUrl);
        holder.tvTitle.setText(title);
        
        // tvSummary is only set once a single card has been bound. In that case both the image and
        // the whole row open the card's link in the web view, titled with the peer's name.
        if(holder.tvSummary != null) {
            holder.tvSummary.setText(summary);
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.startActivityURL(mContext, gotoUrlTmp, mContact.name);
                }
            };
            holder.ivImg.setOnClickListener(listener);
            convertView.setOnClickListener(listener);
        }
        
        // The list is sized to fit every item without scrolling, at 70 dp per item, and the multi
        // container adds 160 dp more. For example, three items give a 210 dp list and a 370 dp
        // container.
        if(holder.lvThumbTitle != null) {
            holder.ivImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.startActivityURL(mContext, gotoUrlTmp, mContact.name);
                }
            });
            holder.expandAdapter.setSourceData(listData);
            holder.lvThumbTitle.setAdapter(holder.expandAdapter);
            LayoutParams params = holder.lvThumbTitle.getLayoutParams();
            params.height = ImUtil.dip2px(listData.size() * 70);
            holder.lvThumbTitle.setLayoutParams(params);
            LayoutParams viewPara = holder.multiView.getLayoutParams();
            viewPara.height = ImUtil.dip2px(listData.size() * 70 + 140 + 20);
            holder.multiView.setLayoutParams(viewPara);
        }
        return convertView;
    }
    /**
     * ex: expand
     * ex_item: expand item
     */
    private void findExpandView(View convertView, ExpandHolder holder, int type) {
        // Inflates each stub at most once per holder. After inflation a ViewStub removes itself
        // from the hierarchy, so a second findViewById for its id would return null; the null
        // checks on singleView and multiView prevent that. A type other than 1 or 2 is only
        // logged.
        if(1 != type && 2 != type) {
            VLDebug.logD("expand view is null, type =" + type + ",must be 1 or 2.");
            return ;
        }
        
        if(1 == type) {
            if(holder.singleView == null) {
                ViewStub vsSingle = (ViewStub) convertView.findViewById(R.id.stub_im_ex_single);
                holder.singleView = vsSingle.inflate();
            }
            holder.tvTitle = (TextView)holder.singleView.findViewById(R.id.ex_tv_title);
            holder.ivImg = (NetworkImageView)holder.singleView.findViewById(R.id.ex_iv_img);
            holder.tvSummary = (TextView)holder.singleView.findViewById(R.id.ex_tv_summary);
        } else if(2 == type) {
            if(holder.multiView == null) {
                ViewStub vsMulti = (ViewStub) convertView.findViewById(R.id.stub_im_ex_multi);
                holder.multiView = vsMulti.inflate();
            }
            holder.tvTitle = (TextView)holder.multiView.findViewById(R.id.ex_tv_title);
            holder.ivImg = (NetworkImageView)holder.multiView.findViewById(R.id.ex_iv_img);
            holder.lvThumbTitle = (ListView)holder.multiView.findViewById(R.id.ex_list_item);
            // The item adapter is created once per holder and reused. ExpandAdapter.setSourceData
            // replaces its contents on each bind.
            if(holder.expandAdapter == null) {
                holder.expandAdapter = new ExpandAdapter();
            }
        }
    }
    
    /**
     * A new view gets its holder from findInboxView, and a recycled view reads it back from the
     * tag. Content types 0, 1 and 3 each set the visibility of the text, picture and text-picture
     * children. Any other type changes none of them, so the row keeps whatever the recycled view
     * last showed.
     */
    private View performInBoxMessage(final int position, final YYMessage yyMsg, View convertView) {
        InBoxViewHolder holder = null;
        if (convertView == null) {
            Log.d(TAG, "INBOX Convert View is Null");
            holder = new InBoxViewHolder();
            convertView = View.inflate(mContext, R.layout.im_inbox_item, null);
            findInboxView(convertView, holder, yyMsg);
        } else {
            Log.d(TAG, "INBOX Convert View is !!! not !!! Null !!!");
            holder = (InBoxViewHolder) convertView.getTag();
        }
        performTimestamp(position, yyMsg, convertView);
        
        // Incoming rows show the peer contact passed to the constructor, not a per-message sender.
        performCallAvatar(holder.avatar, mContact);
        
        int msgType = YYMessage.typeOfMessage(yyMsg.content);
        switch (msgType)
        {
            case 0: {
                holder.picChild.setVisibility(View.GONE);
                holder.textChild.setVisibility(View.VISIBLE);
                if (holder.textPicChild != null) {
                    holder.textPicChild.setVisibility(View.GONE);
                }
                holder.textMessage.setTag(yyMsg);
                holder.textMessage.setOnLongClickListener(this);
                // swallow the touch-up of a view whose content description
                // has been flagged with "onLongClick".
                holder.textMessage.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The touch listener runs before the text view's own handling, so
                        // returning true keeps LinkMovementMethod from acting on the release that
                        // ends a flagged long press. Clearing the flag makes the next ordinary tap
                        // work again.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	String content = (String) v.getContentDescription();
                            if (content != null
                                    && content.contains("onLongClick")) {
                                v.setContentDescription(null);
                                return true;
                            }
                        }
                        return false;
                    }
                });
				// URL spans are applied first and email spans are added to the result, so both
				// kinds of link end up in one string.
				SpannableString spannableString = new SpannableString(
						yyMsg.content);
				spannableString = UrlSpannableStringUtil
						.genClickUrlSpannableString(mContext, spannableString,
								yyMsg.content);
				spannableString = EmailSpannableStringUtil
						.genClickUrlSpannableString(mContext, spannableString,
								yyMsg.content);
				holder.textMessage.setText(spannableString);
				holder.textMessage.setMovementMethod(LinkMovementMethod
						.getInstance());
                break;
            }
            // The picture child carries the message as its tag because onLongClick reads it from
            // there to build the delete dialog.
            case 1: {
                holder.textChild.setVisibility(View.GONE);
                holder.picChild.setVisibility(View.VISIBLE);
                holder.picChild.setTag(yyMsg);
                holder.picChild.setOnClickListener(this);
                holder.picChild.setOnLongClickListener(this);
                if (holder.textPicChild != null) {
                    holder.textPicChild.setVisibility(View.GONE);
                }
                performInGvPictures(yyMsg, holder);
                break;
            }
            // A text-picture stub is inflated only the first time this row view shows such a
            // message. After that the inflated child is reused and only its visibility changes.
            case 3: {
                holder.textChild.setVisibility(View.GONE);
                holder.picChild.setVisibility(View.GONE);
                
                if(holder.textPicChild == null) {
                    inflateInboxView(convertView, holder);
                }
                holder.textPicChild.setVisibility(View.VISIBLE);
                holder.textPicChild.setTag(yyMsg);
                holder.textPicChild.setOnLongClickListener(this);
                performInTextPicture(yyMsg, holder);
                break;
            }
        }
        
        return convertView;
    }
    
    /**
     * Every holder gets its own ImImageAdapter, so each row's grid keeps its own md5 list. The
     * text-picture stub is inflated up front only when the first message bound to the view is of
     * that type.
     */
    private void findInboxView(View convertView, InBoxViewHolder holder, YYMessage yyMsg) {
        holder.textChild   = (LinearLayout)convertView.findViewById(R.id.stub_inbox_message_text);
        holder.picChild    = (RelativeLayout)convertView.findViewById(R.id.stub_inbox_message_pic);
        holder.avatar      = (CircleImageView)convertView.findViewById(R.id.iv_avatar_inbox);
        holder.textMessage = (VariableFontTextView)convertView.findViewById(R.id.tv_text_msg_inbox);
        holder.gvImages    = (GridView)convertView.findViewById(R.id.gv_in_images);
        holder.pbPic       = (ImDownPicProgressLinearLayout)convertView.findViewById(R.id.pb_in_im);
        holder.imageAdapter= new ImImageAdapter(mContext);
        if(YYMessage.typeOfMessage(yyMsg.content) == 3) {
            inflateInboxView(convertView, holder);
        }
        convertView.setTag(holder);
    }
    /**
     * The stub can be inflated only once per row view, so callers must call this only while
     * textPicChild is still null.
     */
    private void inflateInboxView(View convertView, InBoxViewHolder holder) {
        ViewStub vsTextPic = (ViewStub) convertView.findViewById(R.id.stub_inbox_msg_txt_pic);
        holder.textPicChild = (RelativeLayout) vsTextPic.inflate();
        holder.ivCover      = (ImageView)holder.textPicChild.findViewById(R.id.iv_cover_md5);
        holder.tvShareInfo  = (TextView)holder.textPicChild.findViewById(R.id.tv_share_baby_info);
        holder.opView       = (LinearLayout)holder.textPicChild.findViewById(R.id.ll_op);
        holder.tvAgree      = (TextView)holder.textPicChild.findViewById(R.id.tv_agree);
        holder.tvDeny       = (TextView)holder.textPicChild.findViewById(R.id.tv_deny);
    }
    
    /**
     * Mirrors the incoming binder but also sets the send-state spinner and resend button first,
     * from yyMsg.status, and shows the current user's avatar.
     */
    private View performOutBoxMessage(final int position, final YYMessage yyMsg, View convertView) {
        OutBoxHolder holder = null;
        if (convertView == null) {
            Log.d(TAG, "OUTBOX Convert View is  Nul");
            convertView = View.inflate(mContext, R.layout.im_outbox_item, null);
            holder = new OutBoxHolder();
            findOutboxView(convertView, holder, yyMsg);
        } else {
            Log.d(TAG, "OUTBOX Convert View is !!! not !!! Null !!!");
            holder = (OutBoxHolder)convertView.getTag();
        }
        performTimestamp(position, yyMsg, convertView);
        // This runs before the content switch. It rebinds the resend button's tags on every bind,
        // so a recycled row never resends the message it showed before.
        setOutBoxMsgState(holder, yyMsg, yyMsg.status);
        
        performCallAvatar(holder.avatar, mMyInfo);
        
        int msgType = YYMessage.typeOfMessage(yyMsg.content);
        switch (msgType)
        {
            case 0: {
                holder.picChild.setVisibility(View.GONE);
                holder.textChild.setVisibility(View.VISIBLE);
                if (holder.textPicChild != null) {
                    holder.textPicChild.setVisibility(View.GONE);
                }
                holder.textMessage.setTag(yyMsg);
                holder.textMessage.setOnLongClickListener(this);
                // swallow the touch-up of a view whose content description
                // has been flagged with "onLongClick".
                holder.textMessage.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	String content = (String) v.getContentDescription();
                            if (content != null
                                    && content.contains("onLongClick")) {
                                v.setContentDescription(null);
                                return true;
                            }
                        }
                        return false;
                    }
                });
				SpannableString spannableString = new SpannableString(
						yyMsg.content);
				spannableString = UrlSpannableStringUtil
						.genClickUrlSpannableString(mContext, spannableString,
								yyMsg.content);
				spannableString = EmailSpannableStringUtil
						.genClickUrlSpannableString(mContext, spannableString,
								yyMsg.content);
				holder.textMessage.setText(spannableString);
				holder.textMessage.setMovementMethod(LinkMovementMethod
						.getInstance());
                break;
            }
            case 1: {
                holder.textChild.setVisibility(View.GONE);
                holder.picChild.setVisibility(View.VISIBLE);
                if (holder.textPicChild != null) {
                    holder.textPicChild.setVisibility(View.GONE);
                }
                holder.picChild.setTag(yyMsg);
                holder.picChild.setOnClickListener(this);
                holder.picChild.setOnLongClickListener(this);
                // The upload progress widget is given the peer's uid.
                holder.pbPic.addToUid(mContact.uid);
                // The upload progress strip is shown only while the status is 1. Other statuses
                // show the grid with no progress.
                performOutGvPictures(yyMsg, holder, yyMsg.status == 1);
                break;
            }
            case 3: {
                holder.textChild.setVisibility(View.GONE);
                holder.picChild.setVisibility(View.GONE);
                
                if(holder.textPicChild == null) {
                    inflateOutboxView(convertView, holder);
                }
                holder.textPicChild.setVisibility(View.VISIBLE);
                holder.textPicChild.setTag(yyMsg);
                holder.textPicChild.setOnLongClickListener(this);
                performOutTextPicture(yyMsg, holder);
                break;
            }
        }
        return convertView;
    }
    
    /**
     * Content is "/{rmtextpicture", one separator character, then JSON, so parsing starts at index
     * 16. albumId, albumName, coverMd5, fromUid, toUid and op_invite are required. count,
     * senderName, opUid and opName default to 0 or null. A missing required key shows the
     * unknown-message text and hides every control.
     */
    private void performInTextPicture(final YYMessage yyMsg, InBoxViewHolder holder) {
        String jsonString = yyMsg.content.substring("/{rmtextpicture".length() + 1);
        long albumId;
        String albumName;
        String coverMd5;
        int fromUid;
        int toUid;
        int op_invite;
        int count;
        String sender;
        int opUid;
        String opName;
        try {
            JSONObject json = null;
            json = new JSONObject(jsonString);
            albumId = json.getLong("albumId");
            albumName = json.getString("albumName");
            coverMd5 = json.getString("coverMd5");
            fromUid = json.getInt("fromUid");
            toUid = json.getInt("toUid");
            op_invite = json.getInt("op_invite");
            if(json.has("count")) {
                count = json.getInt("count");
            } else {
                count = 0;
            }
            if(json.has("senderName")) {
                sender = json.getString("senderName");
            } else {
                sender = null;
            }
            
            if(json.has("opUid")) {
                opUid = json.getInt("opUid");
            } else {
                opUid = 0;
            }
            if(json.has("opName")) {
                opName = json.getString("opName");
            } else {
                opName = null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            holder.tvAgree.setVisibility(View.GONE);
            holder.tvDeny.setVisibility(View.GONE);
            holder.opView.setVisibility(View.GONE);
            holder.ivCover.setVisibility(View.GONE);
            holder.tvShareInfo.setText(R.string.im_share_baby_unknown_msg);
            return ;
        }
        
        // The cover is reset to the default image and its click is cleared before the async load.
        // That way a recycled row never shows another album's cover or opens another album while
        // the thumbnail loads.
        holder.ivCover.setVisibility(View.VISIBLE);
        holder.ivCover.setImageResource(R.drawable.default_image);
        holder.ivCover.setOnClickListener(null);
        if(!TextUtils.isEmpty(coverMd5)) {
            mCacheModel.requestLoadBitmap(coverMd5, ImageCat.SQUARE,
                    ImageSizeType.THUMBNAIL, new ImageLoadListener() {
                        @Override
                        public void onLoad(String imageId,
                                Bitmap bitmap) {
                            // The load callback applies the bitmap only when the returned id
                            // matches the requested md5 and the bitmap is non-null. A failed load
                            // leaves the default image.
                            if (imageId.equals(coverMd5)
                                    && bitmap != null) {
                                holder.ivCover.setImageBitmap(bitmap);
                            }
                        }
                    });
        }
        // Without a senderName, the label falls back to a generated chat id for fromUid, formatted
        // through getUserId.
        String name= "";
        if(TextUtils.isEmpty(sender)) {
            name = getUserId(fromUid);
        } else {
            name = sender;
        }
        
        // An operator who is the current user is shown with the "you" string, which wins over any
        // opName in the JSON.
        if(opUid == mMyInfo.uid) {
            opName = mContext.getString(R.string.you);
        } else if(TextUtils.isEmpty(opName)) {
            opName = getUserId(opUid);
        }
        // This sets the default request text. Most op_invite branches below overwrite it with a
        // more specific string.
        String strShareBaby = mContext.getString(R.string.im_share_baby_request_recv, name, albumName);
        ImUtil.formatMessageImText(holder.tvShareInfo, strShareBaby);
        
        // op_invite 0 shows the agree and deny buttons. Values 3 to 7 show notification text, and
        // only 3 and 5 keep the cover visible. Values 1 and 2 pick the text by whether the current
        // user is toUid or fromUid. Any other value falls back to the unknown-message text.
        if(op_invite == 0) {
            holder.opView.setVisibility(View.VISIBLE);
            initOpeAgreeTextView(holder, yyMsg, toUid, fromUid, albumId, coverMd5, albumName);
            initOpDenyTextView(holder, yyMsg, toUid, fromUid, albumId, coverMd5, albumName);
        } else if(op_invite == 3) {
            holder.tvAgree.setVisibility(View.GONE);
            holder.tvDeny.setVisibility(View.GONE);
            holder.opView.setVisibility(View.GONE);
            String strInfo = mContext.getString(R.string.im_share_baby_notify_new, name, albumName, count);
            ImUtil.formatMessageImText(holder.tvShareInfo, strInfo);
            setupCoverAction(holder.ivCover, albumId);
        } else if(op_invite == 1) {
            holder.tvDeny.setVisibility(View.GONE);
            // A row whose toUid and fromUid both differ from the current user keeps the default
            // request text and the previous visibility of the op area.
            if(toUid == mMyInfo.uid) {
                holder.opView.setVisibility(View.GONE);
                setupCoverAction(holder.ivCover, albumId);
            } else if(fromUid == mMyInfo.uid) {
                if(TextUtils.isEmpty(sender)) {
                    name = getUserId(toUid);
                } else {
                    name = sender;
                }
                holder.opView.setVisibility(View.GONE);
                String strInfo = mContext.getString(R.string.im_share_baby_respone_agree, name, albumName);
                ImUtil.formatMessageImText(holder.tvShareInfo, strInfo);
            }
        } else if(op_invite == 4) {
            holder.tvAgree.setVisibility(View.GONE);
            holder.tvDeny.setVisibility(View.GONE);
            holder.opView.setVisibility(View.GONE);
            holder.ivCover.setVisibility(View.GONE);
            // This format receives count as a string, while the op_invite 3 branch passes it as an
            // int.
            String strInfo = mContext.getString(R.string.im_share_baby_notify_delete, name, albumName, String.valueOf(count));
            ImUtil.formatMessageImText(holder.tvShareInfo, strInfo);
        } else if(op_invite == 5) {
            holder.tvAgree.setVisibility(View.GONE);
            holder.tvDeny.setVisibility(View.GONE);
            holder.opView.setVisibility(View.GONE);
            String strInfo = mContext.getString(R.string.im_share_baby_notify_join, name, albumName);
            ImUtil.formatMessageImText(holder.tvShareInfo, strInfo);
        } else if(op_invite == 6) {
            holder.tvAgree.setVisibility(View.GONE);
            holder.tvDeny.setVisibility(View.GONE);
            holder.opView.setVisibility(View.GONE);
            holder.ivCover.setVisibility(View.GONE);
            String strInfo = mContext.getString(R.string.im_share_baby_notify_quit, name, albumName);
            ImUtil.formatMessageImText(holder.tvShareInfo, strInfo);
        } else if(op_invite == 7) {
            holder.tvAgree.setVisibility(View.GONE);
            holder.tvDeny.setVisibility(View.GONE);
            holder.opView.setVisibility(View.GONE);
            holder.ivCover.setVisibility(View.GONE);
            String strInfo = mContext.getString(R.string.im_share_baby_notify_remove_member, name, opName, albumName);
            ImUtil.formatMessageImText(holder.tvShareInfo, strInfo);
        } else if(op_invite == 2) {
            holder.tvAgree.setVisibility(View.GONE);
            // For the invitee, the op area stays visible with the deny button turned into the
            // plain deny tip. For the inviter, the op area is hidden and the deny-response text
            // names the invitee.
            if(toUid == mMyInfo.uid) {
                holder.opView.setVisibility(View.VISIBLE);
                String denyTip = mContext.getString(R.string.im_content_deny_tip, name);
                updateOpTextView(holder.tvDeny, denyTip);
            } else if(fromUid == mMyInfo.uid) {
                if(TextUtils.isEmpty(sender)) {
                    name = getUserId(toUid);
                } else {
                    name = sender;
                }
                holder.opView.setVisibility(View.GONE);
                String strInfo = mContext.getString(R.string.im_share_baby_respone_deny, name, albumName);
                ImUtil.formatMessageImText(holder.tvShareInfo, strInfo);
            }
        } else {
            holder.tvAgree.setVisibility(View.GONE);
            holder.tvDeny.setVisibility(View.GONE);
            holder.opView.setVisibility(View.GONE);
            holder.ivCover.setVisibility(View.GONE);
            holder.tvShareInfo.setText(R.string.im_share_baby_unknown_msg);
        }
    }

    /**
     * Tapping the cover returns to MainActivity, passing 4 and the album id.
     */
    private void setupCoverAction(View coverView, final long albumId) {
        coverView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                MainActivity.backToMain(mContext, 4, albumId);
            }
        });
    }

    /**
     * Uses a generated chat id formatted into the im_chat_user string as a display label when no
     * name is known.
     */
    private String getUserId(int uid) {
        return YYAlbumApplication.instance().getString(R.string.im_chat_user
                , String.valueOf(ChatUtils.genChatIdByUid(uid)));
    }

    /**
     * The deny button takes half the op row through weight 1 with a zero width, with mGvSpacePx on
     * its left. The agree button mirrors this with a right margin, which leaves a gap between
     * them. Tapping it shows a progress dialog and sends the reply with code 1.
     */
    private void initOpDenyTextView(final InBoxViewHolder holder, final YYMessage yyMsg, final int toUid, final int fromUid, final long albumId, final String coverMd5, final String albumName) {
        holder.tvDeny.setVisibility(View.VISIBLE);
        holder.tvDeny.setText(mContext.getString(R.string.im_content_deny));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1f;
        params.leftMargin = mGvSpacePx;
        holder.tvDeny.setLayoutParams(params);
        holder.tvDeny.setTextColor(holder.tvAgree.getResources().getColor(R.color.setting_text_color_gray));
        holder.tvDeny.setBackgroundResource(R.drawable.btn_im_content_gray);
        holder.tvDeny.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ProgressDialog dlg = VLDialog.showProgressDialog(
                        mContext, "", mContext.getString(R.string.op_running), true);
                AlbumModel albumModel = YYAlbumApplication.instance().getModel(AlbumModel.class);
                albumModel.replyMemberInvitation(toUid, fromUid, albumId, 1, new ResResultListener<PReplyMemberInvitationResp>() {
                    @Override
                    public void onOpSuccess(PReplyMemberInvitationResp res) {
                        // The UI updates in the success callback are posted through
                        // VLTaskScheduler rather than run directly in the callback.
                        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                            
                            @Override
                            protected void process(boolean canceled) {
                                VLDialog.hideProgressDialog(dlg);
                                /**
                                 * send deny msg to member
                                 */
                                ((ChatSessionActivity)mContext).sendReplyInvitation(albumId, albumName, coverMd5, fromUid, toUid
                                        , 2);
                                // Storing 2 makes the card rebind through the op_invite 2 branch
                                // of performInTextPicture, so the deny tip also shows after the
                                // row is recycled or reloaded.
                                updateBabyInvitaionContent(yyMsg, 2);
                                
                                String denyTip = mContext.getString(R.string.im_content_deny_tip, mContact.name);
                                
                                updateOpTextView(holder.tvDeny, denyTip);
                                // v is the tapped deny button itself, so this repeats the same
                                // update as the line above. Because updateOpTextView removes the
                                // click listener, the reply cannot be sent twice from this row.
                                updateOpTextView((TextView)v, denyTip);
                                
                                holder.tvAgree.setVisibility(View.GONE);
                                
                            }

                        });
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        VLDialog.hideProgressDialog(dlg);
                        Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                
            }
        });
    }

    /**
     * The agree button mirrors the deny button's layout, with the margin on its right. It sends
     * the reply with code 0. On success it notifies the album's other members, stores op_invite 1
     * and hides the op row. It also makes the cover open the album, as setupCoverAction does.
     */
    private void initOpeAgreeTextView(final InBoxViewHolder holder, final YYMessage yyMsg, final int toUid, final int fromUid, final long albumId, final String coverMd5, final String albumName) {
        holder.tvAgree.setText(mContext.getString(R.string.im_content_agree));
        holder.tvAgree.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1f;
        params.rightMargin = mGvSpacePx;
        holder.tvAgree.setLayoutParams(params);
        holder.tvAgree.setTextColor(holder.tvAgree.getResources().getColor(R.color.setting_text_color_green));
        holder.tvAgree.setBackgroundResource(R.drawable.btn_im_content_green);
        holder.tvAgree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog dlg = VLDialog.showProgressDialog(
                        mContext, "", mContext.getString(R.string.op_running), true);
                AlbumModel albumModel = YYAlbumApplication.instance().getModel(AlbumModel.class);
                                albumModel.replyMemberInvitation(toUid, fromUid, albumId, 0, new ResResultListener<PReplyMemberInvitationResp>() {
                                    @Override
                                    public void onOpSuccess(PReplyMemberInvitationResp res) {
                                        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                                            
                                            @Override
                                            protected void process(boolean canceled) {
                                                VLDialog.hideProgressDialog(dlg);
                                                /**
                                                 * send join msg to other group members
                                                 */
                                                AlbumMessageUtils.sendJoinMsgToOthers(albumId);
                                                // Storing 1 matches the op_invite 1 branch of
                                                // performInTextPicture, so after a redraw the
                                                // invitee sees the cover action without the buttons.
                                                updateBabyInvitaionContent(yyMsg, 1);
                                                holder.opView.setVisibility(View.GONE);
                                                holder.ivCover.setOnClickListener(new OnClickListener() {
                                                    
                                                    @Override
                                                    public void onClick(View v) {
                                                        MainActivity.backToMain(mContext, 4, albumId);
                                                    }
                                                });
                                            }

                                        });
                                    }

                                    @Override
                                    public void onOpFailed(int reqSeq, int reason) {
                                        VLDialog.hideProgressDialog(dlg);
                                        Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
            }
        });
    }

    /**
     * Turns a button into full-width plain gray text with a transparent background and no click
     * listener. A null view is ignored.
     */
    private void updateOpTextView(TextView tv, String text) {
        if(tv != null) {
            tv.setText(text);
            tv.setOnClickListener(null);
            tv.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            tv.setLayoutParams(params);
            tv.setTextColor(tv.getResources().getColor(R.color.setting_text_color_gray));
            tv.setBackgroundDrawable(null);
            tv.setBackgroundColor(tv.getResources().getColor(R.color.transparent));
        }
    }

    /**
     * Updates the in-memory message first and then the stored content, using the same prefix and
     * one ":" separator that the parsers skip by offset. If the JSON does not parse, both copies
     * stay unchanged.
     */
    private void updateBabyInvitaionContent(YYMessage yyMsg, int opResp) {
      String jsonString = yyMsg.content.substring("/{rmtextpicture".length() + 1);
      JSONObject json;
      try {
          json = new JSONObject(jsonString);
          json.put("op_invite", opResp);
      } catch (Exception e) {
          e.printStackTrace();
          return ;
      }
      String updatedContent = "/{rmtextpicture" + ":" + json.toString();
      yyMsg.content = updatedContent;
      
      MessageUtils.updateMessageContent(mContext, yyMsg.id, updatedContent);
    }

    /**
     * The card is shown only when the current user sent the invitation and it is still open,
     * op_invite 0. In every other case the whole text-picture child is hidden. A parse failure
     * returns early and leaves whatever the recycled view last showed.
     */
    private void performOutTextPicture(final YYMessage yyMsg, final OutBoxHolder holder) {
        final String coverMd5;
        final String albumName;
        int fromUid;
        int op_invite;
        String jsonString = yyMsg.content.substring("/{rmtextpicture".length() + 1);
        try {
            JSONObject json = null;
            json = new JSONObject(jsonString);
            albumName = json.getString("albumName");
            coverMd5 = json.getString("coverMd5");
            fromUid = json.getInt("fromUid");
            op_invite = json.getInt("op_invite");
        } catch (Exception e1) {
            e1.printStackTrace();
            return ;
        }
        if (fromUid == mMyInfo.uid && op_invite == 0) {
            holder.ivCover.setImageResource(R.drawable.default_image);
            mCacheModel.requestLoadBitmap(coverMd5, ImageCat.SQUARE,
                    ImageSizeType.THUMBNAIL, new ImageLoadListener() {
                        @Override
                        public void onLoad(String imageId,
                                Bitmap bitmap) {
                            if (imageId.equals(coverMd5)
                                    && bitmap != null) {
                                holder.ivCover.setImageBitmap(bitmap);
                            }
                        }
                    });
            // A fixed fallback name is used when the peer has no name.
            String s = mContact.name != null ? mContact.name : "该好友";
            String strShareBaby = mContext.getString(R.string.im_share_baby_request_send, s, albumName);
            holder.tvShareInfo.setText(strShareBaby);
            // Highlights the album name inside the sentence.
            ImUtil.highlight(holder.tvShareInfo, albumName);
        } else {
            holder.textPicChild.setVisibility(View.GONE);
        }
    }

    /**
     * Pending md5s are listed before finished ones. The download strip is shown only when
     * something is pending, with the total set to done plus pending and the progress starting at
     * the done count. For example, 2 done and 3 pending give a total of 5, progress starting at 2,
     * and a 5-image grid.
     */
    private void performInGvPictures(final YYMessage yyMsg, final InBoxViewHolder holder) {
        GridView gvImages = holder.gvImages;
        ImImageAdapter imageAdapter = holder.imageAdapter;
        ImDownPicProgressLinearLayout pbPic = holder.pbPic;
    
        Collection<String> todoList = yyMsg.getPhotodMd5sOfTodo();
        int lenTodo = todoList == null ? 0 : todoList.size();
        Collection<String> doneList = yyMsg.getPhotoMd5sOfDone();
        int lenDone = doneList == null ? 0 : doneList.size();
        
        ArrayList<String> allPhotoMd5List = new ArrayList<String>();
        pbPic.setVisibility(View.GONE);
        if (lenTodo > 0)
        {
            allPhotoMd5List.addAll(todoList);
            pbPic.setVisibility(View.VISIBLE);
            pbPic.setTotalCount(lenDone + lenTodo);
            pbPic.initProgress(lenDone);
            pbPic.setMd5s(allPhotoMd5List);
            pbPic.setOnImPicDoneListener(new ImPicProgressLinearLayout.onImPicDoneListener() {
                
                @Override
                public void onSuccess() {
                    // When every pending download finishes, the message is marked done and its
                    // content is saved. A later bind then finds no pending md5s and hides the
                    // strip.
                    yyMsg.setPicMsgDone();
                    MessageUtils.updateMessageContent(mContext, yyMsg.id, yyMsg.content);					
                }
                
                @Override
                public void onFailure() {
                    
                }
            });
        }
        
        if (lenDone > 0) {
            allPhotoMd5List.addAll(doneList);
        }

        // setPhotoMd5s ignores an empty list, and a zero count skips performGvPictures entirely.
        imageAdapter.setPhotoMd5s(allPhotoMd5List);
        int imageNum = allPhotoMd5List.size();
        // if images.length is 0
        if (imageNum == 0) {
        } else {
            performGvPictures(yyMsg, gvImages, imageAdapter, pbPic, imageNum);
        }
    }
    
    /**
     * bSendPic is true while the status is 1 or when the resend dialog retries. Only then are the
     * upload strip and its listener set up. With it false, the grid just shows the pending md5s
     * followed by the finished ones.
     */
    private void performOutGvPictures(final YYMessage yyMsg, final OutBoxHolder holder, boolean bSendPic) {
        GridView gvImages = holder.gvImages;
        ImImageAdapter imageAdapter = holder.imageAdapter;
        ImUpPicProgressLinearLayout pbPic = holder.pbPic;
        
        Collection<String> todoList = yyMsg.getPhotodMd5sOfTodo();
        int lenTodo = todoList == null ? 0 : todoList.size();
        Collection<String> doneList = yyMsg.getPhotoMd5sOfDone();
        int lenDone = doneList == null ? 0 : doneList.size();
        
        ArrayList<String> allPhotoMd5List = new ArrayList<String>();
        if (lenTodo > 0) { allPhotoMd5List.addAll(todoList); }
        
        pbPic.setVisibility(View.GONE);
        if(lenTodo > 0 && bSendPic) {
            pbPic.setVisibility(View.VISIBLE);
            pbPic.setTotalCount(lenDone + lenTodo);
            pbPic.initProgress(lenDone);
            pbPic.setOnImPicDoneListener(new ImPicProgressLinearLayout.onImPicDoneListener() {

                @Override
                public void onSuccess() {    
                    // After all uploads succeed, the message is sent with status 1. A return of -1
                    // sets status 5 and saves it, which makes setOutBoxMsgState show the resend
                    // button.
                    yyMsg.status = 1;
                    if (-1 == ImModel.sendWithSeq(yyMsg)) {
                        VLDebug.logI("upload pic of picmsg success,but send msg failure.");
                        yyMsg.status = 5;
                        try {
                            MessageUtils.update(mContext, yyMsg);
                            setOutBoxMsgState(holder, yyMsg, yyMsg.status);
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure() {
                    VLDebug.logI("upload pic of picmsg failured.");
                    // A failed upload also stores status 5 and hides the strip, so the row offers
                    // resend.
                    yyMsg.status = 5;
                    try {
                        MessageUtils.update(mContext, yyMsg);
                        pbPic.setVisibility(View.GONE);
                        setOutBoxMsgState(holder, yyMsg, yyMsg.status);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The md5 list is handed to the strip only after the completion listener is attached.
            pbPic.setMd5s(allPhotoMd5List);
        }
        
        if (lenDone > 0) { allPhotoMd5List.addAll(doneList); }

        imageAdapter.setPhotoMd5s(allPhotoMd5List);
        int imageNum = allPhotoMd5List.size();
        // if images.length is 0
        if (imageNum == 0)
        {
        }
        else
        {
            performGvPictures(yyMsg, gvImages, imageAdapter, pbPic, imageNum);
        }
    }
    
    /**
     * Lays out up to three columns. Rows are (n - 1) / 3 + 1, which is n / 3 rounded up. One to
     * three images use n columns, four use two columns (2 by 2), and five or more use three. For
     * example, with 80 px cells and 5 px spacing, five images make 3 columns by 2 rows, giving 250
     * by 165 px.
     */
    private void performGvPictures(YYMessage yyMsg, GridView gvImages, ImImageAdapter imageAdapter, ImPicProgressLinearLayout pbPic,int imageNum) {
        gvImages.setAdapter(imageAdapter);

        int maxNumOfCol = 3;
        int rowNum = ((imageNum - 1) / maxNumOfCol) + 1;
        if (imageNum == 0) {

        } else { // images.length > 0
            int columnNum = maxNumOfCol;
            if (imageNum < maxNumOfCol + 1) {
                // For 1 to 3 images the remainder modulo 4 is n itself, so the column count equals
                // the number of images.
                columnNum = imageNum % (maxNumOfCol + 1);
            } else if (imageNum == maxNumOfCol + 1) {
                columnNum = 2; // four images are laid out as 2x2
            } else {
                columnNum = maxNumOfCol;
            }
            gvImages.setNumColumns(columnNum);
            LayoutParams params = gvImages.getLayoutParams();
            params.width = mGvIvSizePx * columnNum + mGvSpacePx
                    * (columnNum - 1);
            params.height = mGvIvSizePx * rowNum + mGvSpacePx * (rowNum - 1);
            gvImages.setLayoutParams(params);
            
            // The progress strip is resized to the grid's width so it lines up under the pictures.
            LayoutParams pbParams = pbPic.getLayoutParams();
            pbParams.width = params.width;
            pbPic.setLayoutParams(pbParams);
            gvImages.setHorizontalSpacing(mGvSpacePx);
            gvImages.setVerticalSpacing(mGvSpacePx);

            gvImages.setOnItemClickListener(mItemClickListener);
            
            // The message is stored on the grid so mItemLongClickListener can find it from the
            // AdapterView.
            gvImages.setTag(yyMsg);
            gvImages.setOnItemLongClickListener(mItemLongClickListener);
        }
    }
    
    /**
     * Same lookup as findInboxView, plus the send-state spinner and resend button.
     */
    private void findOutboxView(View convertView, final OutBoxHolder holder, final YYMessage yyMsg) {
        holder.avatar        = (CircleImageView)convertView.findViewById(R.id.iv_avatar_outbox);
        holder.pbMsgSendStatus = (ProgressBar)convertView.findViewById(R.id.pb_msg_state);
        holder.ibMsgResend   = (ImageButton)convertView.findViewById(R.id.ib_msg_resend);
        holder.textChild     = (LinearLayout)convertView.findViewById(R.id.stub_outbox_message_text);
        holder.picChild      = (RelativeLayout)convertView.findViewById(R.id.stub_outbox_message_pic);
        holder.textMessage   = (VariableFontTextView)convertView.findViewById(R.id.tv_text_msg_outbox);
        holder.gvImages      = (GridView)convertView.findViewById(R.id.gv_out_images);
        holder.pbPic         = (ImUpPicProgressLinearLayout)convertView.findViewById(R.id.pb_out_im);
        holder.imageAdapter  = new ImImageAdapter(mContext);
        if(YYMessage.typeOfMessage(yyMsg.content) == 3) {
            inflateOutboxView(convertView, holder);
        }
        convertView.setTag(holder);
    }
    /**
     * As with the inbox, the stub can be inflated only once per row view. The outgoing card has no
     * agree or deny controls.
     */
    private void inflateOutboxView(View convertView, OutBoxHolder holder) {
        ViewStub vsTextPic = (ViewStub) convertView.findViewById(R.id.stub_outbox_msg_txt_pic);
        holder.textPicChild = (RelativeLayout) vsTextPic.inflate();
        holder.ivCover      = (ImageView)holder.textPicChild.findViewById(R.id.iv_cover_md5);
        holder.tvShareInfo  = (TextView)holder.textPicChild.findViewById(R.id.tv_share_baby_info);
    }
    
    /**
     * The time header is shown for the first row, for rows whose position modulo 10 equals the
     * list size modulo 10, or when the gap to the previous item is over 180000 ms (3 minutes). For
     * example, with 25 items, rows 5, 15 and 0 show it regardless of the gap. Checking position 0
     * first avoids reading index -1.
     */
    private void performTimestamp(int position, ChatListItem yyMsg, View convertView)
    {
        TextView messageTime = (TextView)convertView.findViewById(R.id.tv_message_time);
        // user time stamp
        if(position == 0 || (position % 10) == (((mList.size()) % 10)) || (Math.abs(mList.get(position).time - mList.get(position - 1).time) > 180000)) {
            messageTime.setText(ImUtil.getDateTimeSecondInChinese(yyMsg.time));
            messageTime.setVisibility(View.VISIBLE);
        } else {
            messageTime.setVisibility(View.GONE);
        }
    }
    
    /**
     * The plain tag holds the message, and the tag keyed by the picture stub id holds the holder,
     * which is what mResendClickListener reads back. Statuses 1, 2 and 10 show the spinner, 5 and
     * 11 show the resend button, and 3, 7, 8, 9, 13 and 14 show neither. Any other value leaves
     * both as the recycled view had them.
     */
    private void setOutBoxMsgState(OutBoxHolder holder, ChatListItem msg, int msgState) {
        holder.ibMsgResend.setOnClickListener(mResendClickListener);
        holder.ibMsgResend.setTag(msg);
        holder.ibMsgResend.setTag(R.id.stub_outbox_message_pic, holder);
        switch (msgState) {
        case 1:
        case 2:
        case 10:
            holder.pbMsgSendStatus.setVisibility(View.VISIBLE);
            holder.ibMsgResend.setVisibility(View.GONE);
            break;
        case 5:
        case 11:
            holder.pbMsgSendStatus.setVisibility(View.GONE);
            holder.ibMsgResend.setVisibility(View.VISIBLE);
            break;
        case 3:
        case 7:
        case 8:
        case 9:
        case 13:
        case 14:
            holder.pbMsgSendStatus.setVisibility(View.GONE);
            holder.ibMsgResend.setVisibility(View.GONE);
            break;
        }
    }
    
    /**
     * Option 0 deletes the message and option 1 cancels. The outbox flag does not change the
     * dialog.
     */
    private void showPictureOpDialog(final YYMessage msg, final boolean outbox) {
        final String[] options = {mContext.getString(R.string.im_chat_list_delete_btn_text), mContext.getString(R.string.cancel)};
        final VLResHandler dlgHandler = new VLResHandler(0) {
            protected void handler(boolean ok) {
                int ndx = Integer.valueOf((Integer)param());
                if (0 == ndx) { //delete icon
                	deleteTextPicMsg(msg);
                }
                
            }
        };
        
        String title = mContext.getString(R.string.info);
        VLDialog.showSelectListialog(mContext, title, options, dlgHandler);
    }
    
    /**
     * Same two options as the picture dialog. Deleting removes the whole invitation card.
     */
    private void showTextPicOpDialog(final YYMessage msg) {
        final String[] options = {mContext.getString(R.string.im_chat_list_delete_btn_text), mContext.getString(R.string.cancel)};
        final VLResHandler dlgHandler = new VLResHandler(0) {
            protected void handler(boolean ok) {
                int ndx = Integer.valueOf((Integer)param());
                if (0 == ndx) { 
                    deleteTextMsg(msg);
                }
                
            }
        };
        
        String title = mContext.getString(R.string.info);
        VLDialog.showSelectListialog(mContext, title, options, dlgHandler);
    }
    
    /**
     * The option order fixes the indexes: 0 deletes, 1 copies the raw content text to the
     * clipboard, and 2 cancels.
     */
    private void showTextOpDialog(final YYMessage msg) {
        final String[] options = {
                mContext.getString(R.string.im_chat_list_delete_btn_text), mContext.getString(R.string.im_chat_list_copy_btn_text),  mContext.getString(R.string.cancel)
        };
        final VLResHandler dlgHandler = new VLResHandler(0) {
            protected void handler(boolean ok) {
                int ndx = Integer.valueOf((Integer)param());
                if (0 == ndx) {
                    deleteTextMsg(msg);
                }
                if (1 == ndx) {
                    copyToClipBoard(msg.content);
                }
            }
        };
        
        String title = mContext.getString(R.string.info);
        VLDialog.showSelectListialog(mContext, title, options, dlgHandler);
    }

    /**
     * An inner class, so it can use the outer adapter's pixel cell size and cache model. Its own
     * mContext field shadows the outer one.
     */
    public class ImImageAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> mMd5List;

        public ImImageAdapter(Context c) {
            mContext = c;
            mMd5List = new ArrayList<String>();
        }

        /**
         * Empty input is ignored and the previous list kept. Otherwise the contents are replaced.
         */
        public void setPhotoMd5s(List<String> md5s) {
            if (md5s.size() != 0) {
                mMd5List.clear();
                mMd5List.addAll(md5s);
            }
        }
        
        /**
         * Returns the live internal list. The gallery provider in mItemClickListener reads it when
         * the gallery asks for the batch.
         */
        public ArrayList<String> getPhotoMd5s() {
            return mMd5List;
        }
        
        @Override
        public int getCount() {
            return mMd5List.size();
        }

        @Override
        public Object getItem(int position) {
            return mMd5List.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * New cells get the fixed square size, center-crop scaling and the default image. Recycled
         * cells keep their last bitmap until the thumbnail request for the new md5 returns one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams(mGvIvSizePx,
                        mGvIvSizePx));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.default_image);
            } else {
                imageView = (ImageView) convertView;
            }
            
            final String photoMd5 = mMd5List.get(position);
            final ImageView view = imageView;
            mCacheModel.requestLoadBitmap(photoMd5, ImageCat.NORMAL,
                    ImageSizeType.THUMBNAIL, new ImageLoadListener() {
                        @Override
                        public void onLoad(String imageId,
                                Bitmap bitmap) {
                            if (imageId.equals(photoMd5)
                                    && bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
            return imageView;
        }
    }
    
    /**
     * Backs the multi-item card's list. Each row shows a thumbnail and title, and tapping it opens
     * the item's link titled with the peer's name.
     */
    public class ExpandAdapter extends BaseAdapter {
        
        List<ExpandHolder.Item> mData = new ArrayList<ExpandHolder.Item>();
        
        public ExpandAdapter() {
            
        }

        /**
         * Replaces the contents rather than appending, then notifies, so rebinding a recycled card
         * shows only the current card's items.
         */
        public void setSourceData(List<ExpandHolder.Item> srcData) {
            mData.clear();
            mData.addAll(srcData);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return mData.size();
        }
        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = View.inflate(mContext, R.layout.im_expand_multi_img_item, null);
            }
            NetworkImageView ivThumb = (NetworkImageView)convertView.findViewById(R.id.ex_iv_thumb);
            TextView tvTitleItem = (TextView)convertView.findViewById(R.id.ex_item_tv_title);
            ExpandHolder.Item item = mData.get(position);
            ivThumb.setImageUrl(item.itemImgUrl);
            tvTitleItem.setText(item.itemTitle);
            
            convertView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    WebViewActivity.startActivityURL(mContext, item.itemGotoUrl, mContact.name);
                    
                }
            });
            return convertView;
        }
    }
    
    /**
     * Filled by findOutboxView. The last three fields stay null until the text-picture stub is
     * inflated, which is why binders check textPicChild before touching them.
     */
    static final class OutBoxHolder {
        CircleImageView avatar;
        ProgressBar pbMsgSendStatus;
        ImageButton ibMsgResend;
        LinearLayout textChild;
        VariableFontTextView textMessage;
        RelativeLayout picChild;
        GridView gvImages;
        ImUpPicProgressLinearLayout pbPic;
        ImImageAdapter imageAdapter;
        
        RelativeLayout textPicChild;
        ImageView ivCover;
        TextView tvShareInfo;
    }
    
    /**
     * Filled by findInboxView. The text-picture fields and the op controls stay null until
     * inflateInboxView runs.
     */
    static final class InBoxViewHolder {
        CircleImageView avatar;
        LinearLayout textChild;
        VariableFontTextView textMessage;
        RelativeLayout picChild;
        GridView gvImages;
        ImDownPicProgressLinearLayout pbPic;
        ImImageAdapter imageAdapter;
        
        RelativeLayout textPicChild;
        ImageView ivCover;
        TextView tvShareInfo;
        
        LinearLayout opView;
        TextView tvDeny;
        TextView tvAgree;
    }
    
    static final class NoticeViewHolder {
        TextView messageNotice;
    }
    
    /**
     * singleView and multiView are each inflated at most once per row. tvTitle and ivImg point
     * into whichever layout findExpandView bound last.
     */
    static final class ExpandHolder {
        
        static final class Item {
            String itemTitle;
            String itemImgUrl;
            String itemGotoUrl;
        }
        
        View singleView;
        View multiView;
        TextView tvTitle;
        com.yy.yyalbum.ui.NetworkImageView ivImg;
        TextView tvSummary;
        ListView lvThumbTitle;
        ExpandAdapter expandAdapter;
    }
}
