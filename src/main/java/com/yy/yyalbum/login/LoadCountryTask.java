/*
 * Loads a country list off the UI thread, groups it into letter sections by pinyin, and pushes it
 * into a SimpleArrayAdapter and a list owned by the caller. doInBackground picks hot or all
 * countries, wraps each with its pinyin, sorts by pinyin and inserts a header row wherever the
 * first letter changes. It then refills the adapter's own counts array with rows per section,
 * which the adapter's section lookup reads. onPostExecute replaces the caller's list and the
 * adapter contents on the UI thread and closes the progress dialog that onPreExecute opened.
 */
package com.yy.yyalbum.login;

import android.content.Context;
import android.os.AsyncTask;

import com.yy.yyalbum.R;
import com.yy.yyalbum.util.Pinyin;
import com.yy.yyalbum.vl.VLActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class LoadCountryTask extends AsyncTask<Boolean, Void, ArrayList<SimpleListData>> {
	/**
	 * Marker set as the data of the trailing row that moveToSimpleData appends, so that row can be
	 * told apart from rows carrying a Country.
	 */
	public static final Object MORE_COUNTRY = new Object(); 
	
	
	private VLActivity mContext;
	private SimpleArrayAdapter mCountryAdapter;
	private ArrayList<SimpleListData> mListData;
	
	public LoadCountryTask(VLActivity context, SimpleArrayAdapter countryAdapter, ArrayList<SimpleListData> listData) {
		mContext = context;
		mCountryAdapter = countryAdapter;
		mListData = listData;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mContext.showProgressDialog(null, mContext.getString(R.string.loading), false);
	}
	
	@Override
	protected ArrayList<SimpleListData> doInBackground(Boolean... params) {
		ArrayList<Country> countries;
		// The first argument picks the source: true loads hot countries, false all of them.
		// execute() must be given at least one non-null Boolean, or this line throws.
		if (params[0]) {
			countries = CountryUtil.hotCountries(mContext);
		} else {
			countries = CountryUtil.allCountries(mContext);
		}
		ArrayList<SimpleListData> listData = new ArrayList<SimpleListData>();
		LinkedList<DataWrapper> wrapperList = convertToWrapperList(mContext, countries);
		sortToSimpleData(wrapperList, listData);
		
		// counts() hands back the adapter's live array, so zeroing and counting here changes what
		// getPositionForSection sums. A header row counts toward its own letter, so a letter with
		// one header and 3 countries adds 4.
		int[] counts = mCountryAdapter.counts();
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		for (SimpleListData data : listData) {
			if (data.isSection) {
				counts[mCountryAdapter.getSectionIndex(data.title)]++;
			} else {
				Country country = (Country) data.data;
				counts[mCountryAdapter.getSectionIndex(country.name)]++;
			}
		}
		
		return listData;
	}
	
	@Override
	protected void onPostExecute(ArrayList<SimpleListData> listData) {
		// The caller's list is emptied and refilled in place, so any other holder of that list
		// sees the new rows.
		mListData.clear();
		mListData.addAll(listData);
		mCountryAdapter.clear();
		if (listData != null) {
			for (SimpleListData d : listData) {
				mCountryAdapter.add(d);
			}
		}
		mContext.hideProgressDialog();
	}
	
	/**
	 * Builds a flat list with no headers: each row reads "Name (+prefix)", and one more row with
	 * the "more country" text and MORE_COUNTRY as data is added last.
	 */
	void moveToSimpleData(
			ArrayList<Country> countries,
			ArrayList<SimpleListData> listData) {
		for (Country info : countries) {
			SimpleListData data = new SimpleListData(
					info.name + " (+" + info.prefix + ")", false, info);
			listData.add(data);
		}
		String more = mContext.getResources().getText(R.string.more_country).toString();
		listData.add(new SimpleListData(more, false, MORE_COUNTRY));
	}
	
	public static LinkedList<DataWrapper> convertToWrapperList(Context context,
			ArrayList<Country> countries) {
		LinkedList<DataWrapper> wrapperList = new LinkedList<DataWrapper>();
		
		for (Country info : countries) {
			SimpleListData data = new SimpleListData(
					info.name, false, info);
			String pinyin = Pinyin.getPinYin(context, info.name);
			// The section letter is the first char of the pinyin; an empty pinyin string throws
			// here.
			DataWrapper wrapper = new DataWrapper(data, pinyin, pinyin.charAt(0));
			wrapperList.add(wrapper);
		}
		return wrapperList;
	}
	
	public static void sortToSimpleData(LinkedList<DataWrapper> wrapperList,
			ArrayList<SimpleListData> listData) {
		// Plain String.compareTo ordering; the header pass below depends on this sort putting
		// equal first letters next to each other.
		Collections.sort(wrapperList, new Comparator<DataWrapper>() {
			@Override
			public int compare(DataWrapper arg0, DataWrapper arg1) {
				return arg0.pinyin.compareTo(arg1.pinyin);
			}
		});
		
		// ch starts at 0, so the first wrapper whose letter is not the zero char opens a header.
		// For first letters X, X, Y the rows come out as header X, row, row, header Y, row.
		char ch = 0;
		for (DataWrapper wrapper : wrapperList) {
			if (ch != wrapper.firstLetter) {
				ch = wrapper.firstLetter;
				listData.add(new SimpleListData(String.valueOf(ch), true, null));
			}
			listData.add(wrapper.data);
		}
	}
	
	/**
	 * Pairs a row with its pinyin sort key and the letter used for its section header.
	 */
	static class DataWrapper {
		public SimpleListData data;
		public String pinyin;
		public char firstLetter;
		
		public DataWrapper(SimpleListData data, String pinyin, char firstLetter) {
			this.data = data;
			this.pinyin = pinyin;
			this.firstLetter = firstLetter;
		}
	}
}
