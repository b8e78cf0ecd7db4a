/*
 * Lets the user reorder the main tabs. The order string arrives in the launching intent's extras
 * and goes to the SortTabPannel; on confirm, the pannel's string is returned under the same key
 * with RESULT_OK. A null string or the back key finishes without setting a result, so the caller
 * gets RESULT_CANCELED and keeps its order.
 */
package com.yy.yyalbum.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLUmengAdapter;

public class SortTabActivity extends YYAlbumBaseActivity implements View.OnClickListener {

    public static final String SORT_TAB_REQUEST_DATAKEY = "SORT_TAB_REQUEST_KEY";

    private Button mConfirmBtn;
    
    private SortTabPannel mSortTabPannel;
    
    private void finishSort(String configstr) {
        if (configstr != null) {
            // The launching intent is reused as the result, with its key overwritten by the new
            // string.
            Intent intent = getIntent();
            intent.putExtra(SORT_TAB_REQUEST_DATAKEY, configstr);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorttab);

        mConfirmBtn = (Button)findViewById(R.id.confirm_btn);
        mConfirmBtn.setOnClickListener(this);
        
        mSortTabPannel = (SortTabPannel)findViewById(R.id.sorttab_pannel);
        
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // Without extras, the pannel keeps whatever order it starts with.
        if (data != null) {
            String sortConfigString = data.getString(SORT_TAB_REQUEST_DATAKEY);
            mSortTabPannel.setSortConfigString(sortConfigString);
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (!handled)
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == mConfirmBtn) {
            // The confirm action is recorded before the result is sent.
            VLUmengAdapter.onActionEvent(VLApplication.instance(), "AlbumSortTab", 1);
            finishSort(mSortTabPannel.sortConfigString());
        }
    }
}
