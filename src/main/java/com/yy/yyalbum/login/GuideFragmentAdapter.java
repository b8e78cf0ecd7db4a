/*
 * Supplies guide pages to a fragment pager, building each one from three parallel arrays indexed
 * by page position. The page count starts at the number of pictures and can be changed with
 * setCount.
 */
package com.yy.yyalbum.login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.yy.yyalbum.R;

class GuideFragmentAdapter extends FragmentPagerAdapter {
    
    /**
     * The logo, text and pics arrays are parallel by index: entry i of each forms page i.
     */
    protected static final int[] logo = new int[] {
        R.drawable.bg_tv_1, R.drawable.bg_tv_2,
        R.drawable.bg_tv_3, R.drawable.bg_tv_4,
        R.drawable.bg_tv_5
    };
    
    protected static final String[] text = new String[] {
        "完美替代系统相册", "照片原图备份，手机空间瞬间瘦身", 
        "地点、智能人脸识别", "与朋友分享你的故事", 
        "把照片隐藏起来，不怕别人翻手机"
    };
    
    protected static final int[] pics = new int[] {
        R.drawable.bg_guide_1, R.drawable.bg_guide_2, 
        R.drawable.bg_guide_3, R.drawable.bg_guide_4, 
        R.drawable.bg_guide_5
    };
    
    /**
     * Defaults to five pages, one per picture.
     */
    private int mCount = pics.length;

    public GuideFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The modulo wraps positions past the arrays, which is needed because setCount allows up
        // to 10 pages. For example, position 7 with five entries uses index 2, the third page's
        // content.
        return GuideFragment.newInstance(logo[position % logo.length], 
                text[position % text.length], 
                pics[position % pics.length]);
    }

    @Override
    public int getCount() {
        return mCount;
    }
    
    /**
     * Counts outside 1 to 10 are ignored. notifyDataSetChanged makes the pager read the new count.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
}
