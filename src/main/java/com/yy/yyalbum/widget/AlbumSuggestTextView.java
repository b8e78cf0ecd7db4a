/*
 * Suggests album names as the user types and maps a picked suggestion back to its AlbumInfo.
 * setAlbumType loads the albums of one type in one scheduled block and keeps those with a
 * non-empty name. A second block stores them in mAlbums and installs an adapter of their names.
 * The click handler looks the picked name up in mAlbums, so nothing is suggested until
 * setAlbumType has run.
 */
package com.yy.yyalbum.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Album name input that suggests the names of existing albums of one type; picking a suggestion
 * reports that album.
 */
public class AlbumSuggestTextView extends AutoCompleteTextView {

	public interface OnAlbumSelectedListener {
		void onAlbumSelected(AlbumInfo album);
	}

	private List<AlbumInfo> mAlbums = new ArrayList<AlbumInfo>();
	private OnAlbumSelectedListener mListener;

	public AlbumSuggestTextView(Context context) {
		super(context);
		init();
	}

	public AlbumSuggestTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlbumSuggestTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A threshold of 1 shows suggestions from the first typed character.
		setThreshold(1);
		setDropDownBackgroundResource(R.drawable.bg_name_pulldown);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = (String) parent.getItemAtPosition(position);
				// Matching is by name, so when two albums share a name the first in load order is
				// reported; with no listener set, nothing is reported.
				for (AlbumInfo album : mAlbums) {
					if (name.equals(album.name) && mListener != null) {
						mListener.onAlbumSelected(album);
						return;
					}
				}
			}
		});
	}

	/**
	 * Loads the named albums of this type off the main thread and suggests their names.
	 */
	public void setAlbumType(final int type) {
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				final List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
				final List<String> names = new ArrayList<String>();
				for (AlbumInfo album : YYAlbumApplication.instance().getModel(AlbumModel.class).getAlbumsByTypeDB(type)) {
					if (!TextUtils.isEmpty(album.name)) {
						albums.add(album);
						names.add(album.name);
					}
				}
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						// mAlbums is swapped together with the adapter, so a click looks names up
						// in the same list the suggestions came from.
						mAlbums = albums;
						setAdapter(new ArrayAdapter<String>(getContext(), R.layout.layout_name_item, names));
					}
				});
			}
		});
	}

	public void setOnAlbumSelectedListener(OnAlbumSelectedListener l) {
		mListener = l;
	}
}
