/*
 * Draws a background bitmap stretched over its whole bounds and, on top, a filled highlight one
 * child wide that slides as a ViewPager scrolls. onMeasure splits the width equally among the
 * children, and onPageScrolled uses that slot width to place the highlight and then redraws; this
 * happens only once the layout is set as the pager's OnPageChangeListener.
 */
package com.yy.yyalbum.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;

public class SettingNavLinearLayout extends LinearLayout  implements ViewPager.OnPageChangeListener {
    private Paint mSelectedPaint;
    private RectF mNavRect;
    private RectF mSelectRect;
    private Bitmap mBgBitmap;
    private int mBgHeight;
    private int mBgWidth;
    
    
    @SuppressLint("NewApi")
    public SettingNavLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public SettingNavLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingNavLinearLayout(Context context) {
        super(context);
        init();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int nav_width = getMeasuredWidth();
        int nav_height = getMeasuredHeight();
        
        mNavRect.right = nav_width;
        mNavRect.bottom = nav_height;
        
        int childCount = getChildCount();
        if(childCount > 0) {
            nav_width /= childCount;
        }
        
        mBgWidth = nav_width;
        mBgHeight = nav_height;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Bitmap first, then the highlight over it; the children are drawn after onDraw, so they
        // appear above both.
        canvas.drawBitmap(mBgBitmap, null, mNavRect, null);
        canvas.drawRect(mSelectRect, mSelectedPaint);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int fragNo, float offset, int offsetPx) {
        
        mSelectRect.left = (int)((fragNo + offset) * mBgWidth);
        mSelectRect.top = 0;
        mSelectRect.right = mSelectRect.left + mBgWidth;
        mSelectRect.bottom = mBgHeight;
        
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Every constructor calls this so the rects, paint and bitmap exist before the first measure
     * or draw. The layout paints itself, so it is drawn without a background drawable too.
     */
    private void init() {
        setWillNotDraw(false);
        mNavRect =new RectF(0.f, 0.f, 0.f, 0.f);
        mSelectRect = new RectF(0.f, 0.f, 0.f, 0.f);
        mSelectedPaint = new Paint();
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(getResources().getColor(R.color.tapbar_selected_bg));
        mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.topbar_bg); 
        
    }
}
