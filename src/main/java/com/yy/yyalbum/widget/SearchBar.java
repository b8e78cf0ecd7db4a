/*
 * Reports a search key to a SearchListener when the keyboard's action key is pressed or the clear
 * button is tapped, passing the trimmed text in both cases.
 */
package com.yy.yyalbum.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;

/**
 * Search box: the keyboard's search (or enter) key searches for the trimmed text; the clear button
 * empties it and searches for "", which ends the search.
 */
public class SearchBar extends LinearLayout {

	public interface SearchListener {
		void onSearch(String key);
	}

	private EditText mEdit;
	private View mClear;
	private SearchListener mListener;

	public SearchBar(Context context) {
		super(context);
		init(context);
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_search_bar, this);
		mEdit = (EditText) findViewById(R.id.friend_search_edt);
		mClear = findViewById(R.id.clear_search_iv);
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions come without an event; a hardware enter searches on key up only.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					search();
				}
				// Returning true for every action, key down included, keeps the editor from also
				// handling the key itself.
				return true;
			}
		});
		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is shown only while the box holds text.
				mClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also hides the clear button through the watcher above, and the
				// search that follows reports an empty key.
				mEdit.setText("");
				search();
			}
		});
	}

	public void setSearchLister(SearchListener l) {
		mListener = l;
	}

	private void search() {
		if (mListener != null) {
			// A key of only spaces trims to an empty string, the same result as clearing.
			mListener.onSearch(mEdit.getText().toString().trim());
		}
	}
}
