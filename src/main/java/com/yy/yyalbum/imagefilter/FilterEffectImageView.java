/*
 * Shows a photo loaded by the parent PhotoImageView, and when a non-zero filter index is set and
 * filter use is switched on, it passes the loaded bitmap to a single reused
 * ImageFilterProcessTask. The filter used is the one the application's ImageFilterModel returns
 * for that index. The view registers itself as the task's callback while it is constructed. It
 * sends onLoadStart to an optional FilterEffectImageViewCallback when processing begins and relays
 * the task's finish as onLoadFinished. handleImageLoaded reads the index and the flag when the
 * load returns, so both must be set before then. A blank flag stays true until a non-empty photo
 * is requested, and onDraw checks it before any caption drawing.
 */
package com.yy.yyalbum.imagefilter;

import HaoRan.ImageFilter.IImageFilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.ui.PhotoImageView;
import com.yy.yyalbum.vl.VLDebug;

//使用滤镜效果的图片显示控件
public class FilterEffectImageView extends PhotoImageView implements
        ImageFilterProcessTask.ImageFilterProcessTaskCallback {
    /**
     * Lets the owner show progress. onLoadStart fires when filter processing begins on a loaded
     * bitmap, and onLoadFinished fires when the task reports it is done. Neither fires for an
     * unfiltered load.
     */
    public static interface FilterEffectImageViewCallback {
        void onLoadStart();

        void onLoadFinished();
    }

    /**
     * One task instance serves every load. A change of filter cancels this task rather than
     * creating a new one.
     */
    private ImageFilterProcessTask mTask = new ImageFilterProcessTask();
    private FilterEffectImageViewCallback mCallback;
    /**
     * 0 means no filter. handleImageLoaded then shows the bitmap unchanged, and setImageFilter
     * skips cancelling while the index is 0.
     */
    private int mFilterIndex;
    private boolean mUseFilterEffect = false;

    private PhotoSelectItemData mData = null;
    private Paint mPaint;
    /**
     * True until setPhoto accepts a non-empty md5. onDraw only looks at the caption when it is
     * false.
     */
    private boolean mBlankFlag;

    public FilterEffectImageView(Context context) {
        super(context);
        this.mPaint = new Paint();
        this.mBlankFlag = true;
        initImageView();
    }

    public FilterEffectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        this.mBlankFlag = true;
        initImageView();
    }

    public FilterEffectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        this.mBlankFlag = true;
        initImageView();
    }

    // -----------------------------------------------------------------------------
    // Set callback and filter
    // -----------------------------------------------------------------------------

    public void initImageView() {
        this.setBackgroundResource(R.color.photo_view_bg);
        // Registers this view so the task's cancel and finish events come back to onTaskCanceled
        // and onTaskFinished.
        this.mTask.setTaskCallback(this);
        this.mBlankFlag = true;
    }
    
    //设置图片显示状态改变回调对象
    public void setCallback(FilterEffectImageViewCallback callback) {
        this.mCallback = callback;
    }

    //设置滤镜操作索引
    public void setImageFilter(int index) {
        // Only a real change does anything. A running task is cancelled only if a filter was
        // active before: going from 3 to 5 cancels, going from 0 to 5 does not. The new index is
        // used at the next handleImageLoaded.
        if (this.mFilterIndex != index) {
            if (this.mFilterIndex != 0) {
                cancelImageFilterTask();
            }
            this.mFilterIndex = index;
        }
    }

    //设置是否具有滤镜
    public void setUseFilterEffect(boolean userFilterEffect) {
        this.mUseFilterEffect = userFilterEffect;
    }
    
    //拿到改标志是否具有滤镜
    public boolean getUseFilterEffect() {
        return this.mUseFilterEffect;
    }

    //获得md5
    public String getPhotoMd5() {
        return this.mPhotoMd5;
    }
    
    //获得显示尺寸 类型
    public ImageSizeType getImageSizeType() {
        return mSizeType;
    }

    //取消任务
    public void cancelImageFilterTask() {
        this.mTask.cancel();
    }

    //设置图片数据
    public void setData(PhotoSelectItemData data) {
        this.mData = data;
        // Redraws so onDraw picks up the new caption data.
        invalidate();
    }
    
    //在指定区域内以尽量大的字号居中绘制文字
    private static void drawTextInRect(Canvas canvas, Paint paint, String srcText,
                                       int boxCenterX, int boxCenterY, int textMinSize, int textMaxSize, int wh[]){
        // wh is both input and output. It holds the box size on entry, and on return it holds the
        // measured text bounds at the chosen size.
        int boxWidth = wh[0];
        int boxHeight = wh[1];
        Rect bounds = new Rect();
        int initTextSize;
        while (true) {
            // Binary search on the text size between the two limits. With 6 and 1024 the first
            // size tried is 515.
            initTextSize = (textMaxSize + textMinSize)/2;
            paint.setTextSize(initTextSize);
            paint.getTextBounds(srcText, 0, srcText.length(), bounds);
            // Too big in either direction, so lower the upper limit. When the gap shrinks to 1,
            // fall back to the lower limit and measure again so the bounds match the size that is
            // drawn.
            if(bounds.width() > boxWidth || bounds.height() > boxHeight) {
                textMaxSize = initTextSize;
                if((textMaxSize - textMinSize) == 1) {
                    initTextSize = textMinSize;
                    paint.setTextSize(initTextSize);
                    paint.getTextBounds(srcText, 0, srcText.length(), bounds);
                    break;
                }
            } else if(bounds.width() < boxWidth || bounds.height() < boxHeight) {
                textMinSize = initTextSize;
                if((textMaxSize - textMinSize) == 1) {
                    break;
                }
            } else {
                break;
            }
        }
        wh[0] = bounds.width();
        wh[1] = bounds.height();
        // bounds are measured from the drawing origin, and top is negative above the baseline.
        // Subtracting left and top centres the actual glyph box on the given point instead of the
        // baseline start.
        int x = boxCenterX - bounds.left - bounds.width()/2;
        int y = boxCenterY - bounds.top - bounds.height()/2;
        canvas.drawText(srcText, x, y, paint);
        return;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final boolean enableDrawText = false;
        
        if(enableDrawText && mBlankFlag == false && mData != null) {
            if(mData.mText.length() > 0) {
                int w = getWidth();
                int h = getHeight();
                int tw;
                int th;
                int cx;
                int cy;
                // Maps image coordinates to view pixels, assuming the image fills the view and is
                // cropped around its centre. A portrait image scales to the view width and sheds
                // half its extra height at the top. Example: w 1080 and an image of 540x1000 give
                // ratio 2 and a scaled height of 2000; with h 1920 the centre y moves up by
                // (2000-1920)/2 = 40.
                if(mData.mRelImageWidth <= mData.mRelImageHeight) {
                    double ratio = (double)(w)/(double)(mData.mRelImageWidth);
                    tw = (int)(mData.mTextWidth * ratio);
                    th = (int)(mData.mTextHeight * ratio);
                    cx = (int)(mData.mTextCenterX * ratio);
                    cy = (int)(mData.mTextCenterY * ratio - (mData.mRelImageHeight * ratio - h)/2);
                } else {
                    // Landscape images scale to the view height instead, and x moves by half the
                    // horizontal overflow.
                    double ratio = (double)(h)/(double)(mData.mRelImageHeight);
                    tw = (int)(mData.mTextWidth * ratio);
                    th = (int)(mData.mTextHeight * ratio);
                    cx = (int)(mData.mTextCenterX * ratio - (mData.mRelImageWidth * ratio - w)/2);
                    cy = (int)(mData.mTextCenterY * ratio);
                }
                // save and restore keep the rotation about the text centre limited to this
                // caption.
                canvas.save();
                canvas.rotate(mData.mTextRotate, cx, cy);
                mPaint.setColor(mData.mTextColor);
                mPaint.setStyle(Paint.Style.FILL);
                drawTextInRect(canvas, mPaint, mData.mText, cx, cy, 6, 1024, new int[]{tw, th});
                canvas.restore();
            }
        }
        
    }

    public void setBlankFlag(boolean blankFlag) {
        this.mBlankFlag = blankFlag;
        this.invalidate();
    }

    @Override
    public void setPhoto(String photoMd5, ImageCat cat, ImageSizeType sizeType) {
        //如果 为空,忽略
        if (TextUtils.isEmpty(photoMd5)) {
            // An empty md5 leaves the current image, the blank flag and the load state as they
            // were.
            VLDebug.logE("ignore empty photoMd5");
            return;
        }
        
        super.mIsLoadDone = false;
        super.setPhoto(photoMd5, cat, sizeType);
        // A photo has now been requested, so the caption may be drawn.
        this.mBlankFlag = false;
    }
    
    //处理滤镜从加载返回操作
    @Override
    protected void handleImageLoaded(Bitmap bitmap) {
        // The parent's handling runs first. A null bitmap sets no image here.
        super.handleImageLoaded(bitmap);
        
        //如果成功加载图片
        if (bitmap != null) {
            //if filter value != 0, start filter task
            //如果滤镜存在,需要添加效果   处理      
            if(mFilterIndex != 0 && mUseFilterEffect) {
                // With a callback set, the unfiltered bitmap is shown while the filter runs and
                // the owner is told processing started. Without one, this method does not set the
                // unfiltered bitmap.
                if (this.mCallback != null) {
                    //设置显示改对象的图片
                    this.setImageBitmap(bitmap);
                    this.mCallback.onLoadStart();
                }
                // The filter is looked up on every load, so the index is resolved when the bitmap
                // arrives.
                ImageFilterModel model = YYAlbumApplication.instance().getModel(ImageFilterModel.class);
                IImageFilter imageFilter = model.getImageFilter(mFilterIndex);
                //开始执行滤镜转换
                this.mTask.execute(this, bitmap, imageFilter);
            } else {
                //不存在 将该原始数据设置到当前图片 
                this.setImageBitmap(bitmap);
            }
        }   
    }
    
    @Override
    public void onTaskCanceled(ImageFilterProcessTask task) {
        //if task has been canceled, do nothing
        //目前不做处理
    }

    @Override
    public void onTaskFinished(ImageFilterProcessTask task) {
        //回调滤镜结束
        if (this.mCallback != null) {
            // Only completion is relayed. A cancelled task produces no callback here.
            this.mCallback.onLoadFinished();
        }
    }
}
