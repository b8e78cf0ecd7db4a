/*
 * A loading placeholder that shows either a text message (photo or album wording) or a progress
 * spinner, and never both at once. Constructors without an explicit style, including the ones used
 * when inflating from XML, start in the progress style. setStyle can switch the style later.
 */
package com.yy.yyalbum.local.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yy.yyalbum.R;

public class LoadingView extends FrameLayout {
    ProgressBar mProgBar;

    TextView mProgText;

    public static final int LOADING_STYLE_TEXT_PHOTO = 0;

    public static final int LOADING_STYLE_TEXT_ALBUM = 1;

    /**
     * The default style for the constructors that take no style argument.
     */
    public static final int LOADONG_STYLE_PROGRESS = 2;

    public LoadingView(Context context, int style) {
        super(context);
        init(context, style);
    }

    public LoadingView(Context context) {
        super(context);
        init(context, LOADONG_STYLE_PROGRESS);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, LOADONG_STYLE_PROGRESS);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, LOADONG_STYLE_PROGRESS);
    }

    /**
     * Inflation and both lookups must finish before setStyle, because setStyle changes the
     * visibility of mProgBar and mProgText.
     */
    private void init(Context context, int style) {
        LayoutInflater.from(context).inflate(R.layout.photo_list_loading_local, this);
        mProgBar = (ProgressBar)findViewById(R.id.photo_list_loading_progbar);
        mProgText = (TextView)findViewById(R.id.photo_list_loading_text);
        setStyle(style);
    }

    /**
     * GONE removes the hidden widget from layout, so the visible one takes the whole frame. An
     * unknown style value leaves both widgets unchanged.
     */
    public void setStyle(int style) {
        if (style == LOADING_STYLE_TEXT_PHOTO) {
            mProgBar.setVisibility(View.GONE);
            mProgText.setVisibility(View.VISIBLE);
            mProgText.setText(R.string.local_photo_loading);
        } else if (style == LOADING_STYLE_TEXT_ALBUM) {
            mProgBar.setVisibility(View.GONE);
            mProgText.setVisibility(View.VISIBLE);
            mProgText.setText(R.string.local_album_loading);
        } else if (style == LOADONG_STYLE_PROGRESS) {
            mProgBar.setVisibility(View.VISIBLE);
            mProgText.setVisibility(View.GONE);
        }
    }
}
