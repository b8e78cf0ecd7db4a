/*
 * Compound view that pairs a single-choice country ListView with an AlphabetBar index drawn over
 * it. Each constructor inflates both children from one layout. The bar is handed the ListView only
 * inside setAdapter, so it has no list to index until then. Callers reach either child through the
 * accessors.
 */
package com.yy.yyalbum.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.widget.AlphabetBar;

public class YYCountryListView extends RelativeLayout {
	private ListView mLvCountry;
	private AlphabetBar mIndexBar;

	public YYCountryListView(Context context) {
		super(context);
		initView(context);
	}

	public YYCountryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public YYCountryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// With attachToRoot true, the layout's views are added to this RelativeLayout, and the
		// returned view is this layout itself.
		final View view = LayoutInflater.from(context).inflate(R.layout.layout_yycountry_listview, this, true);
		mLvCountry = (ListView) view.findViewById(R.id.lv_country);
		mLvCountry.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mIndexBar = (AlphabetBar) view.findViewById(R.id.sideBar);
		// Raises the bar above the overlapping list in the RelativeLayout's drawing order so it
		// stays visible.
		mIndexBar.bringToFront();

	}

	/**
	 * Takes a View visibility constant such as VISIBLE or GONE.
	 */
	public void showIndexBar(int visibility) {
		mIndexBar.setVisibility(visibility);
	}

    public void setAdapter(SimpleArrayAdapter simpleArrayAdapter) {
        mLvCountry.setAdapter(simpleArrayAdapter);
        mIndexBar.setListView(mLvCountry);
    }

   public ListView listView() {
        return mLvCountry;
    }

    public AlphabetBar alphabetBar() {
        return mIndexBar;
    }

}
