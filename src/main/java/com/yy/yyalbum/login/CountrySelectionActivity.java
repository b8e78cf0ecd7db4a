/*
 * Shows a searchable country list with an alphabet index bar and returns the tapped country's ISO
 * code to the caller as an activity result. onCreate needs a nonzero EXTRA_FROM. It highlights the
 * country named by EXTRA_COUNTRY_ISO. It then passes the adapter and mCountryList to a
 * LoadCountryTask. mCountryList is the master list that search reads: a non-blank query rebuilds
 * the visible rows through filterList, and an empty query copies the master list back. Both paths
 * recompute the adapter's per-section counts. Tapping the "more" row starts another
 * LoadCountryTask, and tapping a country ends the screen with RESULT_OK.
 */
package com.yy.yyalbum.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.widget.AlphabetBar;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class CountrySelectionActivity extends YYAlbumBaseActivity{
    
    public static final String EXTRA_COUNTRY_ISO = "extra_country_iso";
    public static final String EXTRA_FROM = "extra_from";
    
    /**
     * Values for EXTRA_FROM. A missing extra reads as 0, which makes onCreate finish at once.
     */
    public static final int FROM_PHONEREGISTER = 1;
    public static final int FROM_LOGIN_BY_ALL = 2;
    public static final int REQUEST_CODE_COUNTRY_SELECTION = 1;
    
    private YYCountryListView mLvCountry;
    private DefaultRightTopBar mTopBar;
    private EditText mSearchEditText;
    private ImageView mCleaner;
    private int mFrom;
    
    private SimpleArrayAdapter mCountryAdapter;
    /**
     * Backing list handed to the adapter. filterList swaps its contents in place, so it must stay
     * the same object the adapter was built with.
     */
    private ArrayList<SimpleListData> mListData = new ArrayList<SimpleListData>();
    /**
     * Unfiltered rows, both section headers and countries, given to LoadCountryTask. Search
     * filters from it and restores from it.
     */
    private ArrayList<SimpleListData> mCountryList = new ArrayList<SimpleListData>();
    private Country mCurCountry;
    
    /**
     * Answers false to the base activity hook, as LaunchActivity does. This screen is opened from
     * the registration and login flows.
     */
    @Override
    protected boolean needCheckLoginInfo() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_country_selection);
        
        // Any caller must pass FROM_PHONEREGISTER or FROM_LOGIN_BY_ALL. With no extra, the
        // activity closes before any view is wired, and the later fields stay null.
        mFrom = getIntent().getIntExtra(EXTRA_FROM, 0);
        if (mFrom == 0) {
            finish();
        } else {
            mTopBar = (DefaultRightTopBar)findViewById(R.id.tb_topbar);
            mTopBar.setTitle(getString(R.string.choose_country));
            performSearchBar();
            mLvCountry = (YYCountryListView)findViewById(R.id.lv_yy_country);
            
            // Returning false hides the keyboard without consuming the touch, so the list still
            // scrolls and receives item clicks.
            mLvCountry.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard();
					return false;
				}
			});
            
            mCountryAdapter = new SimpleArrayAdapter(this, 0, mListData);
            mCountryAdapter.setItemLayout(R.layout.item_country);
            
            // countryByISOCode falls back to a default country for an unknown code, so any
            // non-empty extra gives a highlighted row. An empty extra leaves mCurCountry null and
            // nothing highlighted.
            String countryIso = getIntent().getStringExtra(EXTRA_COUNTRY_ISO);
            if(!TextUtils.isEmpty(countryIso)) {
                mCurCountry = CountryUtil.countryByISOCode(this, countryIso);
            }
            if(mCurCountry != null) {
                mCountryAdapter.setCurSelObj(mCurCountry);
            }
            mLvCountry.setAdapter(mCountryAdapter);
            
            mLvCountry.listView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SimpleListData data = (SimpleListData)(parent.getAdapter().getItem(position));
                    // MORE_COUNTRY is a sentinel compared by reference. Its row loads more entries
                    // instead of returning a result.
                    if (data.data == LoadCountryTask.MORE_COUNTRY) {
                        new LoadCountryTask(CountrySelectionActivity.this, mCountryAdapter, mCountryList).execute(false);
                    } else {
                        mCurCountry = (Country)data.data;
                        Intent intent = new Intent();
                        // The class only labels the result intent. setResult delivers it to
                        // whichever activity started this one for a result. Any other nonzero
                        // mFrom still returns the code, with no class set.
                        if(mFrom == FROM_PHONEREGISTER) {
                            intent.setClass(CountrySelectionActivity.this, PhoneRegisterActivity.class);
                        } else if(mFrom == FROM_LOGIN_BY_ALL) {
                            intent.setClass(CountrySelectionActivity.this, LoginByAllActivity.class);
                        }
                        intent.putExtra(EXTRA_COUNTRY_ISO, mCurCountry.code);
                        CountrySelectionActivity.this.setResult(Activity.RESULT_OK, intent);
                        CountrySelectionActivity.this.finish();
                    }
                }
            });
            
            mLvCountry.showIndexBar(0);
            mFloatView = (TextView) findViewById(R.id.tv_float);
            // While a finger is on the alphabet bar, the floating label shows that section's name.
            // It is hidden on release or when the section has no name.
            mLvCountry.alphabetBar().setOnSectionChangedListener(new AlphabetBar.OnSectionChangedListener() {

                @Override
                public void onSectionCancel() {
                    mFloatView.setVisibility(View.GONE);
                }

                @Override
                public void onSectionChanged(int section) {
                    String index = mCountryAdapter.getSectionName(section);
                    if (TextUtils.isEmpty(index)) {
                        mFloatView.setVisibility(View.GONE);
                    } else {
                        mFloatView.setVisibility(View.VISIBLE);
                        mFloatView.setText(index);
                    }
                }
            });
            
            // Initial load. The search watcher relies on mCountryList being filled before the user
            // types.
            new LoadCountryTask(this, mCountryAdapter, mCountryList).execute(false);
        }
    }
    
    /**
     * Wires the search box and its clear button. Clearing sets the text to "", which fires
     * onTextChanged with an empty key and restores the full list.
     */
    private void performSearchBar() {
        mSearchEditText = (EditText)findViewById(R.id.search_et);
        mSearchEditText.addTextChangedListener(mTextWatcher);
        
        mCleaner = (ImageView)findViewById(R.id.clear_search_iv);
        mCleaner.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mSearchEditText.setText("");
            }
        });
    }
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        
        @Override
        @SuppressLint({"DefaultLocale", "NewApi"})
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming makes a whitespace-only query count as empty, so it shows the full list
            // instead of filtering.
            String key = s.toString().trim();
            if(key != null && !key.equalsIgnoreCase("")) {
                mCleaner.setVisibility(View.VISIBLE);
                filterList(key);
            } else {
                mCleaner.setVisibility(View.GONE);
                mCountryAdapter.clear();
                // ArrayAdapter.addAll exists only from API 11, so older devices add rows one at a
                // time.
                if (Build.VERSION.SDK_INT >= 11) {
                    mCountryAdapter.addAll(mCountryList);
                } else {
                    for (SimpleListData data : mCountryList) {
                        mCountryAdapter.add(data);
                    }
                }
                // counts() is the adapter's own array, changed in place. Each row adds one to its
                // section, and headers count too. For example, header "A" plus two countries
                // starting with A gives that section 3.
                int[] counts = mCountryAdapter.counts();
                for (int i = 0; i < counts.length; i++) {
                    counts[i] = 0;
                }
                for (SimpleListData data : mCountryList) {
                    if (data.isSection) {
                        counts[mCountryAdapter.getSectionIndex(data.title)]++;
                    } else {
                        Country countryInfo = (Country) data.data;
                        counts[mCountryAdapter.getSectionIndex(countryInfo.name)]++;
                    }
                }
            }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * Case-insensitive substring match on country names. For example, "an" becomes "AN" and
     * matches any name containing "an", wherever it appears. LoadCountryTask's helpers then
     * regroup the matches into sorted rows.
     */
    @SuppressLint("DefaultLocale")
    private void filterList(String key) {
        if(TextUtils.isEmpty(key)) {
            return ;
        }
        key = key.toUpperCase();
        ArrayList<Country> filterCountry = new ArrayList<Country>();
        SimpleListData data;
        Country country;
        for (Iterator<SimpleListData> it = mCountryList.iterator(); it.hasNext();) {
            data = it.next();
            // Old header rows are skipped here. The rows shown after filtering come only from
            // sortToSimpleData.
            if (!data.isSection) {
                country = (Country) data.data;
                if (country.name != null 
                        && country.name.toUpperCase().contains(key)) {
                    filterCountry.add(country);
                }
            }
        }
        
        ArrayList<SimpleListData> countryData = new ArrayList<SimpleListData>();
        LinkedList<LoadCountryTask.DataWrapper> sortedResult = LoadCountryTask.convertToWrapperList(this, filterCountry);
        LoadCountryTask.sortToSimpleData(sortedResult, countryData);
        // Counts must match the new rows before notifyDataSetChanged, or the index bar would jump
        // to sections of the old list.
        int[] counts = mCountryAdapter.counts();
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
        for (Iterator<SimpleListData> it = countryData.iterator(); it.hasNext();) {
            data = it.next();
            if (data.isSection) {
                counts[mCountryAdapter.getSectionIndex(data.title)]++;
            } else {
                country = (Country) data.data;
                counts[mCountryAdapter.getSectionIndex(country.name)]++;
            }
        }
        // Filled in place because the adapter holds this same list object. notifyDataSetChanged
        // then redraws it.
        mListData.clear();
        mListData.addAll(countryData);
        mCountryAdapter.notifyDataSetChanged();
    }
    
    /**
     * Floating section label, assigned in onCreate and driven by the alphabet bar listener.
     */
    private TextView mFloatView;
}
