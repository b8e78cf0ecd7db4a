/*
 * Binds a list of PostInfo posts to feed rows for a ListView: one inflated item_square view per
 * post, with nested adapters for the photo grid, the liker grid and the comment list. getView
 * reuses rows through a ViewHolder, then fills the owner header, likes and comments sections from
 * the post and from the follow-relation cache that callers fill through putRelation. Each row owns
 * one click listener and one comment-item listener, and both have their position reset on every
 * bind. Those listeners either open activities directly or report to the OnMoreActionClickListener
 * set by the host. Data changes go through notifyDataSetChanged, which hands itself off when
 * called from a non-main thread.
 */
package com.yy.yyalbum.square;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.MiniUserInfo;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUtils;

import java.util.Date;
import java.util.List;

/**
 * Rows are post rows only; mAppend reserves extra positions after the posts, and positions past
 * the list resolve to no post.
 */
public class SquareAdapter extends BaseAdapter {
    public static final int PAGE_SIZE = 20;
    public static final int MAX_LIKER_SIZE = 5;
    //分页辅助项数量，为加载更多，重试等辅助项预留的数据位置。
    private int mAppend = 0;

    private List<PostInfo> mItems;
    private Context mContext;
    private boolean mHasLoadedFromServer = false;
    private int mUid;
    private UserInfoModel mUserInfoModel;

    /**
     * Follow relation per user uid, read when binding a row's follow button; a uid with no entry
     * hides that button.
     */
    private SparseArray<Byte> mUserRelationSparseArray = new SparseArray<Byte>();
    private OnMoreActionClickListener mMoreActionClickListener;
    public SquareAdapter(Context context ,int uid, UserInfoModel userInfoModel) {
        mContext = context;
        mUid = uid;
        mUserInfoModel = userInfoModel;
    }

    public void putRelation(Integer key, Byte value) {
        mUserRelationSparseArray.put(key, value);
    }

    public Byte getRelation(Integer key) {
        return mUserRelationSparseArray.get(key);
    }

    public boolean isHasLoadedFromServer() {
        return mHasLoadedFromServer;
    }

    public void setHasLoadedFromServer(boolean mHasLoadedFromServer) {
        this.mHasLoadedFromServer = mHasLoadedFromServer;
    }

    public void setOnMoreActionClickListener(OnMoreActionClickListener l) {
        this.mMoreActionClickListener = l;
    }
    @Override
    public boolean isEmpty() {
        // With mAppend at 0, this is true only once a list has been set and it holds no posts; a
        // null list counts as not empty, so a ListView's empty view stays hidden before the first
        // setItems.
        return mItems != null && getCount() == mAppend;
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0 rows even if mAppend is nonzero; otherwise helper rows are
        // counted after the posts, e.g. 20 posts with mAppend 1 give 21.
        return (mItems == null || mItems.size() == 0) ? 0 : mItems.size() + mAppend;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the posts, such as helper rows, and negative positions give null rather
        // than throwing.
        return (null != mItems
                && position >= 0 && position < mItems.size()) ? mItems
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //如果是分页辅助项，则重新生成
        if(null != convertView){
            // A recycled view tagged true under loading_more_item_type is a paging helper row, not
            // a post row, so it is dropped and a fresh post row is inflated instead of reading its
            // tag as a ViewHolder.
            Object layoutTypeObject = convertView
                    .getTag(R.id.loading_more_item_type);
            if (layoutTypeObject instanceof Boolean
                    && (Boolean)layoutTypeObject == true) {
                convertView = null;
            }
        }
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflating with a null parent leaves the layout params unset; ListView supplies
            // default ones when the row is added.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_square, null);
            // Listeners are created once per inflated row and shared by all its clickable views;
            // only their stored position changes when the row is rebound.
            CustomOnClickListener customOnClickListener = new CustomOnClickListener();
            CustomOnItemClickListener customOnItemClickListener = new CustomOnItemClickListener();
            viewHolder = getInitViewHolder(convertView);
            viewHolder.onClickListener = customOnClickListener;
            viewHolder.onItemClickListener = customOnItemClickListener;
            viewHolder.moreActionView.setOnClickListener(viewHolder.onClickListener);
            viewHolder.moreLikes.setOnClickListener(viewHolder.onClickListener);
            viewHolder.moreComments.setOnClickListener(viewHolder.onClickListener);
            viewHolder.headerView.setOnClickListener(viewHolder.onClickListener);
            viewHolder.nicknameView.setOnClickListener(viewHolder.onClickListener);
            viewHolder.followBtn.setOnClickListener(viewHolder.onClickListener);
            viewHolder.likeIconView.setOnClickListener(viewHolder.onClickListener);
            viewHolder.commentIconView.setOnClickListener(viewHolder.onClickListener);
            viewHolder.commentListView.setOnItemClickListener(viewHolder.onItemClickListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        PostInfo postInfo = (PostInfo)getItem(position);
        initOwerAndDescriptionView(postInfo, viewHolder);
        initLikesView(postInfo, viewHolder);
        initCommentsView(postInfo, viewHolder);
        // The footer spacing is hidden only when the post has no comments, no likes and an empty
        // or null description, e.g. a photo-only post with no reactions.
        if(postInfo.commentCount == 0 && postInfo.likeCount == 0 && TextUtils.isEmpty(postInfo.description))
            viewHolder.squareItemFooterPadding.setVisibility(View.GONE);
        else
            viewHolder.squareItemFooterPadding.setVisibility(View.VISIBLE);
        // Positions are updated on every bind because a recycled row's listeners still hold the
        // position of the post it showed before.
        viewHolder.onClickListener.setPosition(position);
        viewHolder.onItemClickListener.setPosition(position);
        return convertView;
    }

    private void initOwerAndDescriptionView(PostInfo postInfo, ViewHolder viewHolder) {
        if (postInfo != null){
            // The owner's official status is passed along with the avatar in both branches;
            // without an icon URL the default head icon is used, and a null owner counts as not
            // official.
            if(postInfo.owner != null && !TextUtils.isEmpty(postInfo.owner.iconUrl))
                viewHolder.headerView.setImageUrl(postInfo.owner.iconUrl, mUserInfoModel.isOfficial(mContext, postInfo.owner.uid));
            else
                viewHolder.headerView.setImageResource(R.drawable.album_headicon, postInfo.owner != null && mUserInfoModel.isOfficial(mContext, postInfo.owner.uid));
            if(postInfo.owner != null){
                viewHolder.nicknameView.setText(postInfo.owner.name);
            }
            Byte relation = postInfo.owner != null ? mUserRelationSparseArray.get(postInfo.owner.uid) : null;
            // The button shows only when a relation is cached for the owner and it is neither 1
            // nor 3; no cached entry, including for a null owner, hides it.
            if(relation != null && relation.byteValue() != 1 && relation.byteValue() != 3){
                viewHolder.followBtn.setVisibility(View.VISIBLE);
            } else
                viewHolder.followBtn.setVisibility(View.GONE);
            // timestamp is in seconds and Date takes milliseconds, so 1500 becomes 1,500,000; the
            // long literal makes the multiplication run in long arithmetic.
            viewHolder.timeView.setText(SquareUtils.timeago(
                    new Date(postInfo.timestamp * 1000l)));
            if (postInfo.photos != null && postInfo.photos.size() > 0){
                // The photo count picks the grid's column count through getColumnNums, e.g. 4
                // photos give 2 columns.
                viewHolder.squarePhotoGridView.setNumColumns(getColumnNums(postInfo.photos.size()));
                viewHolder.squarePhotoAdapter.setItems(postInfo.photos);
                viewHolder.squarePhotoAdapter.setPostInfo(postInfo);
            }
            else{
                // A post without photos clears the reused photo adapter, so a recycled row does
                // not keep the previous post's images.
                viewHolder.squarePhotoAdapter.setItems(null);
                viewHolder.squarePhotoAdapter.setPostInfo(null);
            }
            viewHolder.descView.setText(SquareUtils.filterString(postInfo.description));
        }

    }

    private void initLikesView(PostInfo postInfo, ViewHolder viewHolder) {

        if (postInfo.likeCount > 0){
            // The summary text appears only when the server count exceeds the likers carried in
            // the post, e.g. likeCount 12 with 5 likers shows "...12次赞"; with 5 of 5 it is hidden.
            if (postInfo.likeCount > postInfo.likes.size()) {
                viewHolder.moreLikes.setText("..." + postInfo.likeCount + "次赞");
                viewHolder.moreLikes.setVisibility(View.VISIBLE);
            } else {
                viewHolder.moreLikes.setVisibility(View.GONE);
            }
            viewHolder.squareLikersAdapter.setItems(postInfo.likes);
            if(postInfo.isLiked)
                viewHolder.likeIconView.setImageResource(R.drawable.square_liked);
            else
                viewHolder.likeIconView.setImageResource(R.drawable.square_notlike);
            viewHolder.likeContainer.setVisibility(View.VISIBLE);
        } else {
            // With no likes, the whole like container is hidden.
            viewHolder.likeContainer.setVisibility(View.GONE);
        }
    }

    private void initCommentsView(PostInfo postInfo, ViewHolder viewHolder) {
        if (postInfo.commentCount > 0){
            // Same rule as for likes: "查看所有N条评论" shows only when commentCount, e.g. 30, exceeds
            // the comments carried in the post, e.g. 3.
            if (postInfo.commentCount > postInfo.comments.size()) {
                viewHolder.moreComments.setText("查看所有" + postInfo.commentCount
                        + "条评论");
                viewHolder.moreComments.setVisibility(View.VISIBLE);
            } else {
                viewHolder.moreComments.setVisibility(View.GONE);
            }
            viewHolder.squareCommentersAdapter.setItems(postInfo.comments);
            viewHolder.commentContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.commentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every child view once per inflated row and gives each nested grid or list its own
     * adapter, so later binds only swap adapter data.
     */
    private ViewHolder getInitViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.squareItemFooterPadding = convertView.findViewById(R.id.item_square_footer_padding);
        viewHolder.headerView = (CircleImageView) convertView.findViewById(R.id.square_list_item_header_avator);
        viewHolder.nicknameView = (TextView) convertView.findViewById(R.id.square_list_item_header_nickname);
        viewHolder.followBtn = (ImageView) convertView.findViewById(R.id.square_list_item_btn_follow);
        viewHolder.timeView = (TextView) convertView.findViewById(R.id.square_list_item_header_time_txt);
        viewHolder.squarePhotoGridView = (SquarePhotosGridView) convertView.findViewById(R.id.square_list_item_body_photos);
        viewHolder.squarePhotoAdapter= new SquarePhotosAdapter(mContext);
        viewHolder.squarePhotoGridView.setAdapter(viewHolder.squarePhotoAdapter);
        viewHolder.descView = (TextView) convertView.findViewById(R.id.square_list_item_body_desc);
        viewHolder.moreActionView =  convertView.findViewById(R.id.square_list_item_footer_more_action);
        viewHolder.moreLikes = (TextView) convertView.findViewById(R.id.square_list_item_footer_like_num);
        viewHolder.moreComments = (TextView) convertView.findViewById(R.id.square_list_item_footer_comment_num);
        viewHolder.likeIconView = (ImageView) convertView.findViewById(R.id.square_list_item_footer_like_icon);
        viewHolder.likeContainer = convertView.findViewById(R.id.square_list_item_footer_like_container);
        viewHolder.likerGridView = (SquarePhotosGridView) convertView.findViewById(R.id.square_list_item_footer_liker_list);
        viewHolder.squareLikersAdapter = new SquareLikersAdapter(mContext, mUserInfoModel);
        viewHolder.likerGridView.setAdapter(viewHolder.squareLikersAdapter);
        viewHolder.commentIconView = (ImageView) convertView.findViewById(R.id.square_list_item_footer_comment_icon);
        viewHolder.commentContainer =  (LinearLayout) convertView.findViewById(R.id.square_list_item_footer_comment_container);
        viewHolder.commentListView = (SquareCommentersListView) convertView.findViewById(R.id.square_list_item_footer_comment_detail_list);
        viewHolder.squareCommentersAdapter = new SquareCommentersAdapter(mContext);
        viewHolder.commentListView.setAdapter(viewHolder.squareCommentersAdapter);
        return viewHolder;
    }

    /**
     * Keeps the caller's list object itself, so later addItems, addFirstItems and removeItem
     * change that same list.
     */
    public void setItems(List<PostInfo> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void addItems(List<PostInfo> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void removeItem(PostInfo item) {
        mItems.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Resolves the post first; a position outside the posts yields null, and removing null leaves
     * the list unchanged unless it holds a null entry.
     */
    public void removeItem(int position) {
        PostInfo postInfo = (PostInfo)getItem(position);
        removeItem(postInfo);
    }

    public void addFirstItems(List<PostInfo> items) {
        // Inserts at index 0 and keeps the given order, so every existing post's position shifts
        // by items.size().
        mItems.addAll(0, items);
        notifyDataSetChanged();
    }

    /**
     * Caches one row's child views and nested adapters, and is stored as the row view's tag.
     */
    private static class ViewHolder {
        View squareItemFooterPadding;
        CircleImageView headerView;
        TextView nicknameView;
        TextView timeView;
        ImageView followBtn;
        SquarePhotosGridView squarePhotoGridView;
        SquarePhotosAdapter squarePhotoAdapter;
        CustomOnClickListener onClickListener;
        CustomOnItemClickListener onItemClickListener;
        TextView descView;
        View moreActionView;
        TextView moreLikes;
        TextView moreComments;
        View likeContainer;
        ImageView likeIconView;
        SquarePhotosGridView likerGridView;
        SquareLikersAdapter squareLikersAdapter;
        ImageView commentIconView;
        LinearLayout commentContainer;
        SquareCommentersListView commentListView;
        SquareCommentersAdapter squareCommentersAdapter;
    }

    /**
     * Callbacks the host implements for row actions; the positions are the adapter positions
     * passed to getView.
     */
    public interface OnMoreActionClickListener {
        void onLikeClick(int position);
        void onCommentClick(int position, MiniUserInfo commenter);
        void onDeleteClick(int position);
        void onMoreActionClick(int position, View actionView);
        void onRetryClick(View loadingView);
        void onFollowClick(int position, View followView);
        void onRecommendClick(int position);
    }

    /**
     * 根据一行依次展示1 - n列规则，当图片数量为 2,4张时，2列比较适合，当为 3,5,6,7,8,9 时，3列比较合适
     * @param size 图片数量
     * @return 列数
     */
    private int getColumnNums(int size) {
        // Examples: 1 photo gives 1 column, 2 or 4 give 2, and 3 or 5 and above give 3; a size of
        // 0 would also give 3, but the caller here only passes a positive count.
        int res = 3;
        switch (size) {
            case 1:
                res = 1;
                break;
            case 2:
            case 4:
                res = 2;
                break;
            default:
                res = 3;
                break;
        }
        return res;
    }

    @Override
    public void notifyDataSetChanged() {
        // ListView observers must be notified on the UI thread, so calls from other threads are
        // handed to VLTaskScheduler as a block; SquareAdapter.super is needed because a plain
        // super inside the anonymous block would refer to VLBlock.
        if (!VLUtils.threadInMain()) {
            VLTaskScheduler.instance.run(0, new VLBlock() {
                @Override
                protected void process(boolean e) {
                    SquareAdapter.super.notifyDataSetChanged();
                }
            });
        } else {
            super.notifyDataSetChanged();
        }
    }
    /**
     * Handles all of the row's plain clicks by dispatching on the clicked view's id; the post is
     * read at click time from the stored position.
     */
    private class CustomOnClickListener implements View.OnClickListener {
        int mPosition;
        public void setPosition(int position) {
            this.mPosition = position;
        }
        @Override
        public void onClick(View v) {
            PostInfo postInfo = (PostInfo)getItem(mPosition);
            if(v.getId() == R.id.square_list_item_footer_more_action){
                if(mMoreActionClickListener != null)
                    mMoreActionClickListener.onMoreActionClick(mPosition, v);
            }else if(v.getId() == R.id.square_list_item_footer_like_num){
                SquareMoreActivity.startActivityToLikes(mContext, postInfo.postId, postInfo.owner.uid, postInfo.likeCount, postInfo.commentCount);
            }else if(v.getId() == R.id.square_list_item_footer_comment_num){
                SquareMoreActivity.startActivityToComments(mContext, postInfo.postId, postInfo.owner.uid, postInfo.likeCount, postInfo.commentCount);
            }else if(v.getId() == R.id.square_list_item_header_avator
                    || v.getId() == R.id.square_list_item_header_nickname){
                UserProfileActivity.startActivity(mContext, postInfo.owner.uid);
            }else if(v.getId() == R.id.square_list_item_footer_like_icon) {
                mMoreActionClickListener.onLikeClick(mPosition);
            }else if(v.getId() == R.id.square_list_item_footer_comment_icon) {
                mMoreActionClickListener.onCommentClick(mPosition, null);
            }else if(v.getId() == R.id.square_list_item_btn_follow){
                mMoreActionClickListener.onFollowClick(mPosition, v);
            }
        }
    }

    /**
     * Handles a tap on one comment in the row's comment list; parent's position is the comment
     * index, and mPosition is the post.
     */
    private class CustomOnItemClickListener implements AdapterView.OnItemClickListener {
        private int mPosition;
        void setPosition(int position) {
            this.mPosition = position;
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PostInfo postInfo = (PostInfo)getItem(mPosition);
            MiniUserInfo commenter = null;
            // A reply goes to the commenter unless that is the current user, in which case it goes
            // to replyToUser unless that is the user too; e.g. with mUid 7, a comment by 7
            // replying to 9 yields 9, a comment by 7 replying to 7 yields null, and a comment with
            // no commenter also yields null.
            if(postInfo.comments.get(position).commenter != null){
                if(postInfo.comments.get(position).commenter.uid != mUid)
                    commenter = postInfo.comments.get(position).commenter;
                else{
                    if(postInfo.comments.get(position).replyToUser != null
                            && postInfo.comments.get(position).replyToUser.uid != mUid)
                        commenter = postInfo.comments.get(position).replyToUser;
                }
            }
            mMoreActionClickListener.onCommentClick(mPosition, commenter);
        }

    }
}
