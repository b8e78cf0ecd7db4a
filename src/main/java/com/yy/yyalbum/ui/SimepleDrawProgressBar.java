/*
 * Draws a horizontal progress bar as rounded rectangles: a transparent full-size rectangle, then a
 * white rectangle inset by 1dp, then a themed purple bar inset by 2dp whose right edge scales with
 * mCurrentProgress / mMaxProgress. onMeasure stores the final size in mWidth and mHeight, and
 * onDraw reads them, so drawing depends on a measure pass having run first. setProgress triggers a
 * redraw. setMaxProgress does not.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLUtils;

public class SimepleDrawProgressBar extends View {
    private static final float PROGRESSBAR_BG_MARIN = 1.0f;
    private static final float PROGRESSBAR_DRAW_MARGIN = 2.0f;
    /**
     * 进度条最大值
     */
    private float mMaxProgress = 100;
    /**
     * 进度条当前值
     */
    private float mCurrentProgress = 100;
    /**
     * 画笔
     */
    private Paint mPaint;
    /**
     * 控件宽高
     */
    private int mWidth, mHeight;

    public SimepleDrawProgressBar(Context context) {
        super(context);
        initView(context);
    }

    public SimepleDrawProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SimepleDrawProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
    }   

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);       //消除锯齿 
        // The corner radius is 40% of the height, truncated: a 30px-high bar gets radius 12 on
        // every layer.
        int round = (int) ((float)mHeight * 0.4f);
        mPaint.setColor(Color.TRANSPARENT);
        RectF rectBg = new RectF(0, 0, mWidth,mHeight);
        canvas.drawRoundRect(rectBg, round, round, mPaint);

        mPaint.setColor(Color.WHITE);
        // The margins are converted from dp with VLUtils, while onMeasure uses the local dipToPx
        // for the default height.
        int bgMargin = VLUtils.dip2px(PROGRESSBAR_BG_MARIN);
        int progressDrawMargin = VLUtils.dip2px(PROGRESSBAR_DRAW_MARGIN);
        RectF roundRectBg = new RectF(bgMargin, bgMargin, mWidth - bgMargin, mHeight - bgMargin);
        canvas.drawRoundRect(roundRectBg, round, round, mPaint);

        float section = mCurrentProgress / mMaxProgress;  //求解当前现百分比 
        // Only the right edge is scaled, so the left edge stays at the margin. With mWidth 200, a
        // 4px margin and progress 50 of 100, the bar spans x 4 to 98, since 196 * 0.5 = 98.
        RectF rectProgressBg = new RectF(progressDrawMargin, progressDrawMargin, (mWidth - progressDrawMargin) * section, mHeight - progressDrawMargin);
        mPaint.setColor(getResources().getColor(R.color.theme_purple));   //进度条颜色
        //画圆角矩形
        canvas.drawRoundRect(rectProgressBg, round, round, mPaint);
    }


    /**
     * dip转换px
     */
    private int dipToPx(int dip) {
        // Rounds away from zero. At density 1.5, 15dp gives 15 * 1.5 + 0.5 = 23.0, so 23px. At
        // density 2.0, 15 * 2 + 0.5 = 30.5, which truncates to 30px.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f * (dip >= 0 ? 1 : -1));
    }

    /**
     * 设置最大进度
     */
    public void setMaxProgress(float maxProgress) {
        // No redraw is requested here, so the new maximum only shows on the next invalidate, for
        // example from setProgress.
        this.mMaxProgress = maxProgress;
    }

    /**
     * 设置当前进度
     */
    public void setProgress(float progress) {

        // Values above the maximum are capped to it. Values below zero are stored as given.
        this.mCurrentProgress = progress > mMaxProgress ? mMaxProgress : progress;
        invalidate();
    }

    /**
     * 获取进度最大值
     */
    public float getMaxCount() {
        return mMaxProgress;
    }

    /**
     * 获取当前进度值
     */
    public float getCurrentCount() {
        return mCurrentProgress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthDrawableSize = 0;
        // The default height is 15dp. It is used when the parent leaves the height unspecified,
        // and as the upper bound under AT_MOST.
        int heightDrawableSize = dipToPx(15);
        //处理宽
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            mWidth = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            // AT_MOST takes the full offered width, the same as EXACTLY, so a wrap_content bar
            // fills the space its parent allows.
            mWidth = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
            // With no width constraint the bar measures zero wide.
            mWidth = widthDrawableSize;
        }
        //处理高
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            mHeight = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
            mHeight = heightDrawableSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            // Under wrap_content the height is the smaller of the offered size and 15dp.
            mHeight = Math.min(heightSpecSize, heightDrawableSize);
        }
        setMeasuredDimension(mWidth, mHeight);
    }
}
