/*
 * Shows a single positive number in a text view inflated from a layout, as a LinearLayout that
 * each constructor sets up through init; for zero or a negative number the view turns invisible
 * and the text is cleared.
 */
package com.yy.yyalbum.imagefilter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;

public class PhotoSelectCheckNumView extends LinearLayout{
    private TextView mNumTxt;
    
    protected Context mContext;
    
    public PhotoSelectCheckNumView(Context context) {
        super(context);
        init(context);
    }

    public PhotoSelectCheckNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public PhotoSelectCheckNumView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * The inflated view is added as a full-width child; if the text view id is not found, mNumTxt
     * stays null and setNum does nothing.
     */
    private void init(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.imagefilter_checknum, null);
        if(view != null) {
            mNumTxt = (TextView)view.findViewById(R.id.checknumtxt);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(view, lp);
        }
    }
    
    /**
     * INVISIBLE rather than GONE keeps the view's space, so the surrounding layout does not shift
     * when a count appears or disappears.
     */
    public void setNum(int num) {
        if(mNumTxt != null) {
            if(num > 0) {
                this.setVisibility(View.VISIBLE);
                mNumTxt.setText("" + num);
            }else{
                this.setVisibility(View.INVISIBLE);
                mNumTxt.setText("");
            }
        }
    }
    

}
