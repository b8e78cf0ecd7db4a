/*
 * One page of the guide pager: a logo image, a caption and a guide picture, supplied by
 * newInstance and bound to views in onCreateView. The values live in plain fields, not in the
 * arguments Bundle. If the framework recreates the fragment through its empty constructor, it
 * shows the defaults declared here.
 */
package com.yy.yyalbum.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;

public final class GuideFragment extends Fragment {
    
    private int mLogo = R.drawable.bg_tv_1;
    private String mText = "";
    private int mContent = R.drawable.bg_guide_1;
    
    public static GuideFragment newInstance(int contentLogo, String contextText, int contentGuideImage) {
        GuideFragment fragment = new GuideFragment();
        fragment.mLogo = contentLogo;
        fragment.mText = contextText;
        fragment.mContent = contentGuideImage;
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_guide_item, null);
        ImageView ivLogo = (ImageView)v.findViewById(R.id.iv_logo);
        ivLogo.setImageResource(mLogo);
        TextView tvDesc = (TextView)v.findViewById(R.id.tv_desc);
        tvDesc.setText(mText);
        ImageView ivGuide = (ImageView)v.findViewById(R.id.iv_guide);
        ivGuide.setImageResource(mContent);
        return v;
    }
}
