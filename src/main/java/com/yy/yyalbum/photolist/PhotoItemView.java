/*
 * Shows one photo cell in a list and turns taps, long presses and select-button clicks into calls
 * on the listeners set from outside, toggling the bound PhotoItem's selection state along the way.
 * setData binds an item and must run before any click, draw-time callback or updateNoti, since all
 * of them read mData. When the item's section group has mode 1 and the item's state is 1, the view
 * registers itself with the DownloadModel for that photo's md5, and the download callbacks then
 * show progress, success or failure on the select button. The registration is dropped when another
 * item is bound or the view leaves the window.
 */
package com.yy.yyalbum.photolist;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.OnFileDownloadProgressListener;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.ui.PhotoImageView;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;

public class PhotoItemView extends RelativeLayout implements OnFileDownloadProgressListener {
    /**
     * When true, a long press that no listener consumed toggles the item's selection state.
     */
    private boolean mLongClickSelEnabled = true;
    /**
     * Gates the draw-time mask callback in onDraw.
     */
    private static final boolean AUTO_LOAD_MORE = true;
    public PhotoItemView(Context context) {
        super(context);
        init(context);
    }

    public PhotoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setLongClickSelEnabled(boolean b) {
        mLongClickSelEnabled = b;
    }

    /**
     * RelativeLayout is a ViewGroup, which skips onDraw by default, so setWillNotDraw(false) is
     * needed for the draw-time mask callback to run; the layout must be inflated before the
     * findViewById lookups.
     */
    private void init(Context context) {
        setWillNotDraw(false);
        mDownloadModel = VLApplication.instance().getModel(DownloadModel.class);
        LayoutInflater.from(context).inflate(R.layout.photolist_item_view, this);
        mImageView = (PhotoImageView) findViewById(R.id.iv_image);
        mSelButton = (CheckButton) findViewById(R.id.ib_select);
        mIVFlag = (ImageView) findViewById(R.id.iv_flag);
        mMaskTV = (TextView) findViewById(R.id.tv_mask);
        mNotiPoint = (ImageView) findViewById(R.id.iv_notify);

        // Assumes setData has already run, since mData is read without a null check.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.showMask()) {
                    if (mOnPhotoItemMaskListener != null) {
                        mOnPhotoItemMaskListener
                                .onPhotoItemMask(PhotoItemView.this, v, mData, false);
                        // Marking the mask as run here stops onDraw from firing the mask callback
                        // again for this item.
                        mHasRunMask = true;
                    } else {
                        VLDebug.logW("onPhotoItemMask but no listener" + mData);
                    }
                } else {
                    if (mOnPhotoItemClickListener != null) {
                        mOnPhotoItemClickListener.onPhotoItemClicked(PhotoItemView.this, v, mData);
                        mHasRunMask = true;
                    } else {
                        VLDebug.logW("onPhotoItemClicked but no listener" + mData);
                    }
                }
            }
        });
        mImageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The listener's return value decides whether the default selection toggle below
                // runs.
                boolean ret = false;
                if (mOnPhotoItemLongClickListener != null) {
                    ret = mOnPhotoItemLongClickListener
                            .onPhotoItemLongClicked(PhotoItemView.this, v, mData);
                } else {
                    VLDebug.logW("onPhotoItemLongClickedbut no listener" + mData);
                }
                // 若返回沒有處理（false），則default behavior為切換選中
                if (!ret && mLongClickSelEnabled) {
                    // Toggle example: state 1 becomes 2, while 2, 0 or any other value becomes 1.
                    if (mData.state() == 1) {
                        mData.setState(2);
                    } else {
                        mData.setState(1);
                    }
                    mSelButton.setState(mData.state(), mData.sec().secGroup().mode(),
                            false);
                    // Only in section group mode 0 is the section asked to run setUnckeckIfNone
                    // after the toggle.
                    if (mData.sec().secGroup().mode() == 0) {
                        mData.sec().setUnckeckIfNone();
                    }
                    // Returning true consumes the long press, so the platform does not also
                    // deliver a click to the image.
                    ret = true;
                    if (mOnPhotoItemStateChangeListener != null) {
                        mOnPhotoItemStateChangeListener
                                .onPhotoItemStateChanged(PhotoItemView.this, v, mData);
                    }
                }
                // Debug builds show the item's face id and photo md5 in a toast on every long
                // press.
                if (VLDebug.DEBUG) {
                    StringBuilder sb = new StringBuilder();
                    if (!TextUtils.isEmpty(mData.faceId())) {
                        sb.append("faceId=");
                        sb.append((mData.faceId()));
                        sb.append("\n");
                    }
                    if (!TextUtils.isEmpty(mData.photoMd5())) {
                        sb.append("photoMd5=");
                        sb.append((mData.photoMd5()));
                    }
                    Toast.makeText(getContext(),
                            sb.toString(),
                            Toast.LENGTH_LONG).show();
                }
                return ret;
            }
        });
        // Toggles the same way as a long press, but ignores mLongClickSelEnabled and skips the
        // mode-0 section step.
        mSelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mData.state() == 1) {
                    mData.setState(2);
                } else {
                    mData.setState(1);
                }
                mSelButton.setState(mData.state(), mData.sec().secGroup().mode(), false);
                if (mOnPhotoItemStateChangeListener != null) {
                    mOnPhotoItemStateChangeListener
                            .onPhotoItemStateChanged(PhotoItemView.this, v, mData);
                } else {
                    VLDebug.logW("onPhotoItemSelClicked but no listener: " + mData);
                }
            }
        });
    }

    private PhotoImageView mImageView;
    private CheckButton mSelButton;
    private ImageView mIVFlag;
    private ImageView mNotiPoint;
    private PhotoItem mData;
    private OnPhotoItemStateListener mOnPhotoItemStateChangeListener;
    private OnPhotoItemClickListener mOnPhotoItemClickListener;
    private OnPhotoItemLongClickListener mOnPhotoItemLongClickListener;
    private TextView mMaskTV;
    private OnPhotoItemMaskListener mOnPhotoItemMaskListener;
    /**
     * Reset by setData and set once the mask callback has run for the bound item, so onDraw
     * reports at most once per binding unless a click got there first.
     */
    private boolean mHasRunMask;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (AUTO_LOAD_MORE) {
            if (mData != null) {
                if (mData.showMask() && !mHasRunMask) {
                    if (mOnPhotoItemMaskListener != null) {
                        mOnPhotoItemMaskListener
                                .onPhotoItemMask(PhotoItemView.this, PhotoItemView.this, mData,
                                        true);
                        mHasRunMask = true;
                    } else {
                        VLDebug.logW("auto onPhotoItemMask but no listener" + mData);
                    }
                }
            }
        }
    }

    /**
     * Rebinds a possibly recycled view, so every visible part is reset from the new item rather
     * than left from the previous one.
     */
    public void setData(PhotoItem data, ImageSizeType sizeType) {
        if (mData != null) {
            // Unregisters from the old item's download and clears the progress shown, so callbacks
            // for the old photo cannot update this cell.
            mDownloadModel.removeDownloadListener(mData.photoMd5(), this);
            mSelButton.setProgress(-1);
        }

        mData = data;
        mHasRunMask = false;

        // Group mode 1 is the only case that listens for downloads, and only for items whose state
        // is 1.
        if (mData.sec() != null && mData.sec().secGroup() != null
               && mData.sec().secGroup().mode() == 1) {
            if (mData.state() == 1) {
                mDownloadModel.addDownloadListener(mData.photoMd5(), this);
            }
            // A nonzero inLocal forces the button to state 0, whatever the item's own state is.
            if(mData.inLocal()  != 0) {
                mSelButton.setState(0, mData.sec().secGroup().mode(), false);
            } else {
                mSelButton.setState(mData.state(), mData.sec().secGroup().mode(), false);
            }
        } else {
            // Outside group mode 1 the button is always drawn with mode 0.
            mSelButton.setState(mData.state(), 0, false);
        }

        // An empty photo md5 falls back to the default image; face items load by their face md5
        // but still need a photo md5 to get there.
        if (!TextUtils.isEmpty(mData.photoMd5())) {
            if (mData.isFace()) {
                mImageView.setPhoto(mData.faceMd5(), ImageCat.FACE, sizeType);
            } else {
                mImageView.setPhoto(mData.photoMd5(), mData.imageCat(), sizeType);
            }
        } else {
            mImageView.setImageResource(R.drawable.default_image);
        }
        // The flag icon shows only when the group's flagType is 1 and the photo is local.
        if (mData.sec() != null && mData.sec().secGroup() != null
               && mData.sec().secGroup().flagType() == 1 && mData.inLocal() != 0) {
            mIVFlag.setVisibility(VISIBLE);
        } else {
            mIVFlag.setVisibility(GONE);
        }
        if (mData.showMask()) {
            mMaskTV.setVisibility(VISIBLE);
            // Concatenating with "" passes a String, because setText with a bare int would be read
            // as a string resource id.
            mMaskTV.setText("" + mData.moreCount());
        } else {
            mMaskTV.setVisibility(GONE);
        }
        mNotiPoint.setVisibility(mData.showNoti() ? VISIBLE : GONE);
    }

    /**
     * Drops the download registration so a detached view gets no more progress or result
     * callbacks.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mData != null) {
            mDownloadModel.removeDownloadListener(mData.photoMd5(), this);
        }
    }

    /**
     * Refreshes only the notification dot from the bound item.
     */
    public void updateNoti() {
        mNotiPoint.setVisibility(mData.showNoti() ? VISIBLE : GONE);
    }

    public void setOnPhotoItemClickListener(OnPhotoItemClickListener l) {
        mOnPhotoItemClickListener = l;
    }

    public void setOnPhotoItemLongClickListener(OnPhotoItemLongClickListener l) {
        mOnPhotoItemLongClickListener = l;
    }

    public void setOnPhotoItemSelClickListener(OnPhotoItemStateListener l) {
        mOnPhotoItemStateChangeListener = l;
    }

    public void setOnPhotoItemMaskListener(OnPhotoItemMaskListener l) {
        mOnPhotoItemMaskListener = l;
    }

    public interface OnPhotoItemStateListener {
        void onPhotoItemStateChanged(PhotoItemView photoItemView, View v, PhotoItem item);
    }

    public interface OnPhotoItemClickListener {
        void onPhotoItemClicked(PhotoItemView photoItemView, View v, PhotoItem item);
    }

    public interface OnPhotoItemLongClickListener {
        boolean onPhotoItemLongClicked(PhotoItemView photoItemView, View v, PhotoItem item);
    }

    public interface OnPhotoItemMaskListener {
        void onPhotoItemMask(PhotoItemView photoItemView, View v, PhotoItem item,
                boolean isFromOnDraw);
    }

    /**
     * Fetched once in init from the application and shared by registration, unregistration and the
     * download callbacks.
     */
    private DownloadModel mDownloadModel;
    @Override
    public void onProgress(String fileMd5, final int bytesWritten, final int totalSize) {
        if (mData.sec() != null && mData.sec().secGroup() != null
             && mData.sec().secGroup().mode() == 1 &&
                mSelButton != null) {
            // Integer percentage, for example 512 of 2048 bytes gives 51200 / 2048 = 25.
            final int progress = bytesWritten * 100 / totalSize;
            if (progress >= 0) {
                // The update goes through post so the button is changed on the view's UI thread,
                // whichever thread reports progress.
                post(new Runnable() {
                    @Override public void run() {
                        mSelButton.setProgress(progress);
                    }
                });
            }
        }
    }

    /**
     * Start, finish and cancel events are ignored; the button keeps whatever it last showed.
     */
    @Override public void onStart(String fileMd5) {

    }

    @Override public void onFinish(String fileMd5) {

    }

    @Override public void onSuccess(String fileMd5, TaskResult result) {
        if (mData.sec() != null && mData.sec().secGroup() != null
              && mData.sec().secGroup().mode() == 1) {
            // In group mode 1, success sets the item's state to 0 and then shows the flag and a
            // state-0 button on the UI thread.
            mData.setState(0);
            mData.setInLocal(1); // 此处为影响图片本地状态，确保会显示标注
            post(new Runnable() {
                @Override public void run() {
                    mIVFlag.setVisibility(VISIBLE);
                    if (mSelButton != null) {
                        mSelButton.setState(0, 1,
                                false);
                    }
                }
            });
        }
    }

    @Override public void onFailure(String fileMd5, TaskResult result) {
        if (mData.sec() != null && mData.sec().secGroup() != null
              && mData.sec().secGroup().mode() == 1) {
            // In group mode 1, failure sets the item's state to 2 and shows the button in state 2
            // with mode 1.
            mData.setState(2);
            if (mSelButton != null) {
                post(new Runnable() {
                    @Override public void run() {
                        mSelButton.setState(2, 1, false);
                    }
                });
            }
        }
    }

    @Override public void onCancelled(String fileMd5) {

    }

}
