/*
 * A grid cell for one PhotoItem. It shows the thumbnail, a control icon over the top-right
 * quarter, an upload progress circle and a state icon, and it reports taps to listeners together
 * with its section and position. updateViewData rebinds the item, mode, section and position, then
 * calls updateView, which picks what is visible for modes 0 to 3 and, in mode 3, for the item's
 * upload state. In mode 3 it also registers or releases a ProgressWrapper with UploadModel, keyed
 * by the photo's MD5. ProgressWrapper reposts upload callbacks through VLTaskScheduler and reaches
 * the view through a weak reference; onStart, onPrgress and onFinish then drive the progress
 * circle. The listener is released when the cell is rebound to another item, when the mode or
 * state no longer needs it, and when the cell is detached from the window.
 */
package com.yy.yyalbum.local.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.SimpleUploadListener;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.local.PhotoItem;
import com.yy.yyalbum.local.PhotoPartition;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.ui.CircleProgressView;
import com.yy.yyalbum.ui.PhotoImageView;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.lang.ref.WeakReference;

public class PhotoItemView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    protected ImageView mControlIcon;

    /**
     * A touch area laid out over the top-right quarter of the cell; onClick treats taps on it
     * exactly like taps on mControlIcon.
     */
    protected View mControlView;

    protected CircleProgressView mProgressView;

    protected ImageView mStateIcon;

    protected PhotoImageView mPhotoView;

    protected OnPhotoControlClickListener mCtrlClickListener;

    protected OnPhotoItemClickListener mItemClickListener;

    protected OnPhotoItemLongClickListener mItemLongClickListener;

    protected OnPhotoCheckChangedListener mCheckChangedListener;

    protected PhotoItem mItem;

    /**
     * Section and position are handed back to every listener as parIndex and childIndex.
     */
    protected int mSection;

    protected int mPosition;

    /**
     * Selects the display in updateView. Only the values 0 to 3 change anything there, and only
     * mode 1 makes control taps toggle the check state.
     */
    protected int mMode;

    PhotoModel mPhotoModel;

    private static final boolean DEBUG_UPLOAD = false;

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

    public void setOnPhotoItemClickListener(OnPhotoItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnPhotoControlClickListener(OnPhotoControlClickListener listener) {
        mCtrlClickListener = listener;
    }

    public void setOnPhotoCheckChangedListener(OnPhotoCheckChangedListener listener) {
        mCheckChangedListener = listener;
    }

    public void setOnPhotoItemLongClickListener(OnPhotoItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    protected SectionChangedHandler mSectionChangedHandler;

    public void setSectionChangedHandler(SectionChangedHandler handler) {
        mSectionChangedHandler = handler;
    }

    protected void init(Context context) {
        mPhotoModel = YYAlbumApplication.instance().getModelManager().getModel(PhotoModel.class);
        LayoutInflater.from(context).inflate(R.layout.photo_list_item_grid_item, this);
        mPhotoView = (PhotoImageView)findViewById(R.id.photo_list_item_grid_item_photo);
        mControlIcon = (ImageView)findViewById(R.id.photo_list_item_grid_item_control);
        mStateIcon = (ImageView)findViewById(R.id.photo_list_item_grid_item_state);
        mProgressView = (CircleProgressView)findViewById(R.id.photo_list_item_grid_item_progress);
        mControlView = findViewById(R.id.photo_list_item_control_area);

        mControlIcon.setOnClickListener(this);
        mProgressView.setOnClickListener(this);
        mPhotoView.setOnClickListener(this);
        mPhotoView.setOnLongClickListener(this);
        mControlView.setOnClickListener(this);
    }

    /**
     * Non-null exactly while registered with UploadModel, so registerListener and releaseListener
     * can each run repeatedly without adding or removing twice.
     */
    ProgressWrapper mProgressWrapper;

    /**
     * Removes the listener using the current mItem's MD5, so it must run before mItem is replaced;
     * otherwise it would try to remove it under the new photo's key.
     */
    protected void releaseListener() {
        if(mProgressWrapper != null) {
            UploadModel model = YYAlbumApplication.instance().getModel(UploadModel.class);
            model.removeUploadListener(mItem.getPhotoInfo().mPhotoMd5, mProgressWrapper);
            mProgressWrapper = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Overrides the frame's placement of the control area after the normal layout pass. For a
        // 200x200 cell it lands at left 100, top 0, right 200, bottom 100.
        int w = (right - left);
        int h = (bottom - top);
        mControlView.layout(w / 2, 0, w, h / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        // Re-measures the control area at half the parent's size, keeping the parent's modes. For
        // example, EXACTLY 200 by EXACTLY 200 becomes EXACTLY 100 by EXACTLY 100, matching the
        // quarter used in onLayout.
        mControlView.measure(MeasureSpec.makeMeasureSpec(wSize / 2, wMode),
                MeasureSpec.makeMeasureSpec(hSize / 2, hMode));

    }

    /**
     * Does nothing if a wrapper is already registered. It needs a bound mItem, because the MD5 key
     * comes from the item.
     */
    protected void registerListener() {
        if(mProgressWrapper == null) {
            mProgressWrapper = new ProgressWrapper(this);
            UploadModel model = YYAlbumApplication.instance().getModel(UploadModel.class);
            model.addUploadListener(mItem.getPhotoInfo().mPhotoMd5, mProgressWrapper);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing before the cell leaves the window stops UploadModel from delivering callbacks
        // to a cell that is no longer shown.
        releaseListener();
        super.onDetachedFromWindow();
    }

    /**
     * When a different item arrives, the old item's listener is removed and the photo view is told
     * its content changed, before any field is overwritten. Rebinding the same item keeps the
     * registration. For a null item the fields are still stored, but updateView and the thumbnail
     * load do nothing.
     */
    protected void updateViewData(PhotoItem item, PhotoPartition partition, int section, int position, int mode) {
        if (mItem != null && item != mItem) {
            releaseListener();
            mPhotoView.notifyContentChanged();
        }
        mItem = item;
        mMode = mode;
        mPosition = position;
        mSection = section;
        updateView();
        if (item != null) {
            mPhotoView.setPhoto(item.getPhotoInfo().mPhotoMd5, ImageCat.NORMAL,
                    ImageSizeType.THUMBNAIL);
        }
    }

    protected void updateView() {
        if (mItem != null) {
            boolean showState = mItem.showStateIcon();
            int uploadState = mItem.getUploadState();
            // Mode 0 hides the progress circle, the control icon and the touch area, and drops any
            // upload listener.
            if (mMode == 0) {
                mProgressView.setVisibility(GONE);
                mControlIcon.setVisibility(GONE);
                mControlView.setVisibility(GONE);
                releaseListener();
            } else if (mMode == 1) {
                mProgressView.setVisibility(GONE);
                mControlIcon.setVisibility(VISIBLE);
                mControlView.setVisibility(VISIBLE);
                mControlIcon.setImageResource(mItem.isChecked() ? R.drawable.ic_checkbox_allselect
                        : R.drawable.ic_checkbox_unselect);
                releaseListener();
            } else if (mMode == 2) {
                mProgressView.setVisibility(GONE);
                mControlIcon.setVisibility(View.INVISIBLE);
                releaseListener();
            } else if (mMode == 3) {
                // The control icon appears for states 1 and 2, but the tap area only for state 1.
                boolean showControl = (uploadState == 1 || uploadState == 2);
                mControlIcon.setVisibility(showControl ? VISIBLE : GONE);
                mControlView.setVisibility(uploadState == 1 ? View.VISIBLE : View.GONE);
                if (uploadState == 1) {
                    mControlIcon.setImageResource(R.drawable.ic_item_ctrl_unupload);
                } else if (uploadState == 2) {
                    mControlIcon.setImageResource(R.drawable.ic_item_ctrl_allupload);
                }
                // In state 3 the circle shows 100 once the item is marked successful, otherwise
                // the item's stored progress.
                if (uploadState == 3) {
                    mProgressView.setVisibility(VISIBLE);
                    if (mItem.isSuccess()) {
                        mProgressView.setProgress(100);
                    } else {
                        mProgressView.setProgress(mItem.getProgress());
                    }
                } else {
                    mProgressView.setVisibility(GONE);
                }
                // 只在状态为2、3的item注册监听器，其他状态的item均不注册监听器
                if (uploadState == 2
                        || uploadState == 3) {
                    registerListener();
                } else {
                    releaseListener();
                }
            }
            // This check runs in every mode: the state icon appears only when the item allows it
            // and its upload state is 4.
            if (showState && uploadState == 4) {
                mStateIcon.setVisibility(VISIBLE);
                mStateIcon.setImageResource(R.drawable.ic_item_upload);
            } else {
                mStateIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Package-private so other list code can free the photo view's image loader.
     */
    void release() {
        mPhotoView.releaseLoader();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while no item is bound.
        if (mItem != null) {
            if(v == mControlIcon || v == mControlView) {
                // In mode 1 the check flag is toggled on the item and the icon redrawn right away,
                // then the listener is told the new value. In any other mode the tap is forwarded
                // as a control click.
                if(mMode == 1) {
                    boolean check = !mItem.isChecked();
                    mItem.setChecked(check);
                    mControlIcon.setImageResource(check ? R.drawable.ic_checkbox_allselect
                            : R.drawable.ic_checkbox_unselect);
                    if (mCheckChangedListener != null) {
                        mCheckChangedListener.onPhotoCheckChanged(this, mItem, mSection, mPosition,
                                check);
                    }
                }
                else {
                    if (mCtrlClickListener != null) {
                        mCtrlClickListener.onPhotoControlClick(this, mItem, mSection, mPosition);
                    }
                }
            }
            else if(v == mProgressView) {
                if (mCtrlClickListener != null) {
                    mCtrlClickListener.onPhotoControlClick(this, mItem, mSection, mPosition);
                }
            }
            else if(v == mPhotoView) {
                if (mItemClickListener != null) {
                    mItemClickListener.onPhotoItemClick(this, mItem, mSection, mPosition);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false when no listener is set, so the long press is not consumed.
        return mItemLongClickListener != null ? mItemLongClickListener.onPhotoItemLongClick(this,
                mItem, mSection, mPosition) : false;
    }

    public interface OnPhotoControlClickListener {
        public void onPhotoControlClick(PhotoItemView view, PhotoItem item, int parIndex,
                int childIndex);
    }

    public interface OnPhotoItemClickListener {
        public void onPhotoItemClick(PhotoItemView view, PhotoItem item, int parIndex, int childIndex);
    }

    public interface OnPhotoCheckChangedListener {
        public void onPhotoCheckChanged(PhotoItemView view, PhotoItem item, int parIndex,
                int childIndex, boolean isChecked);
    }

    public interface OnPhotoItemLongClickListener {
        public boolean onPhotoItemLongClick(PhotoItemView view, PhotoItem item, int parIndex,
                int childIndex);
    }
    
    public interface SectionChangedHandler {
        public void notifySectionChanged(int sectionIndex);
    }

    /**
     * Tells the section handler first so its owner can refresh that section, then resets the
     * circle to 0 and reapplies updateView.
     */
    public void onStart(String fileMd5) {
        if (mItem != null) {
            if(mSectionChangedHandler != null) {
                mSectionChangedHandler.notifySectionChanged(mSection);
            }
            mProgressView.setProgress(0);
            updateView();
        }
    }

    /**
     * The progress argument is a byte count (ProgressWrapper forwards bytesWritten) and is
     * converted to a percentage of the photo's size. The multiplication uses long, so 1,500,000
     * bytes of a 3,000,000-byte photo gives 150,000,000 / 3,000,000 = 50 without int overflow. If
     * the circle is still hidden, onStart runs first to show it.
     */
    public void onPrgress(String fileMd5, int progress) {
        int size = mItem.getPhotoInfo().mSize;
        // size为0时无法计算进度
        if (size == 0) {
            return;
        }
        if (mProgressView.getVisibility() != View.VISIBLE) {
            onStart(fileMd5);
        }
        int newProgress = (int)((progress) * 100L / size);
        mProgressView.setProgress(newProgress);
    }

    /**
     * On success the item is marked successful only when the MD5 matches the bound item, since the
     * cell may have been rebound, but the circle is set to 100 either way. On failure the view is
     * redrawn from the item's own state.
     */
    public void onFinish(String fileMd5, boolean success) {
        if (success) {
            if (TextUtils.equals(mItem.getPhotoInfo().mPhotoMd5, fileMd5)) {
                mItem.setSuccess(true);
            }
            mProgressView.setProgress(100);
        }
        else {
            updateView();
        }
    }

    /**
     * Holds the view weakly, so a listener still registered in UploadModel does not keep the view
     * in memory. Each callback becomes a type code and is rescheduled before it touches the view.
     */
    private static class ProgressWrapper extends SimpleUploadListener {

        private static final int NOTI_TYPE_START = 1;

        private static final int NOTI_TYPE_PROGRESS = 2;

        private static final int NOTI_TYPE_SUCCESS = 3;

        private static final int NOTI_TYPE_FAILURE = 4;

        /**
         * Static, so it is shared by all wrappers; the failure toast shows at most once per 7
         * seconds across all cells.
         */
        private static long sNotiFailureTime;

        WeakReference<PhotoItemView> mRef;

        public ProgressWrapper(PhotoItemView view) {
            mRef = new WeakReference<PhotoItemView>(view);
        }

        private void invokeListener(final int type, final String fileMd5, final int arg) {
            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

                @Override
                protected void process(boolean canceled) {
                    // The view may have been collected by the time the block runs; the event is
                    // then dropped.
                    final PhotoItemView view = mRef.get();
                    if (view != null) {
                        if (type == NOTI_TYPE_START) {
                            view.onStart(fileMd5);
                        }
                        else if (type == NOTI_TYPE_PROGRESS) {
                            view.onPrgress(fileMd5, arg);
                        }
                        else if (type == NOTI_TYPE_SUCCESS) {
                            view.onFinish(fileMd5, true);
                        }
                        else if (type == NOTI_TYPE_FAILURE) {
                            view.onFinish(fileMd5, false);
                            long currentTime = System.currentTimeMillis();
                            // With failures at 0 s, 3 s and 8 s, the toast shows at 0 s and 8 s
                            // (8000 ms > 7000 ms) and is suppressed at 3 s.
                            if ((currentTime - sNotiFailureTime) > 7000) {
                                sNotiFailureTime = currentTime;
                                Toast.makeText(view.getContext(), R.string.toast_local_photo_upload_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

            });
        }

        @Override
        public void onProgress(String fileMd5, int bytesWritten) {
            invokeListener(NOTI_TYPE_PROGRESS, fileMd5, bytesWritten);
        }

        @Override
        public void onStart(String fileMd5) {
            invokeListener(NOTI_TYPE_START, fileMd5, 0);
        }

        @Override
        public void onSuccess(String fileMd5, TaskResult result) {
            invokeListener(NOTI_TYPE_SUCCESS, fileMd5, 0);
        }

        @Override
        public void onFailure(String fileMd5, TaskResult result) {
            invokeListener(NOTI_TYPE_FAILURE, fileMd5, 0);
        }

    }
}
