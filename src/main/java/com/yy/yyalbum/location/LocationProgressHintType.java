/*
 * Shows one list row that holds either the progress of grouping photos by location, a
 * mobile-network tip with a button, or nothing, depending on a LocationProgressHintData.
 * onViewCreate inflates the layout once, stores a ViewHolder as the view's tag and wires the tip
 * button. onViewUpdate then reads that tag, so it must only be given views built by onViewCreate.
 */
package com.yy.yyalbum.location;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLListView;

public class LocationProgressHintType implements VLListView.VLListViewType<LocationProgressHintType.LocationProgressHintData> {
    // ------------------------------ inner classes -----------------------------------
    public static class LocationProgressHintData {
        /**
         * This tip is shown only when mShowProgress is false, because progress takes priority.
         */
        public boolean mShowNetTip = false;
        
        public boolean mShowProgress = false;
        public int mProgressTotal = 0;
        public int mProgressCurrent = 0;
    }
    
    public class ViewHolder {
        public TextView mTextView;
        public View mNetTip;
    }
    
    // ------------------------------ methods of VLListViewType -----------------------------------
    @Override
    public View onViewCreate(VLListView listView, int position, LayoutInflater inflater, LocationProgressHintData data) {
        View view = inflater.inflate(R.layout.location_progress_hint, null);
        
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mTextView = (TextView) view.findViewById(R.id.locationProgressHint);
        viewHolder.mNetTip = view.findViewById(R.id.locationNetTipHint);
        
        // The tag lets onViewUpdate reach both child views without looking them up again on every
        // update.
        view.setTag(viewHolder);
        
        Button tip1_btn = (Button) viewHolder.mNetTip.findViewById(R.id.btn_tip);
        tip1_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tip asks the cache model to turn on mobile network use. The row
                // itself is not changed here and keeps showing the tip until the next update.
                VLApplication.instance().getModel(CacheModel.class).turnonMobileNet();
            }
        });
    
        return view;
    }

    @Override
    public void onViewUpdate(VLListView listView, int position, View view, LocationProgressHintData data) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        
        if (data.mShowProgress) {
            // The counts are shown as given, so current 3 and total 10 give "(3/10)". Nothing is
            // clamped, so current can exceed total if the data does.
            String text = "正在按地点整理照片... (" + data.mProgressCurrent + "/" + data.mProgressTotal + ")";
            viewHolder.mTextView.setText(text);
            
            viewHolder.mTextView.setVisibility(View.VISIBLE);
            viewHolder.mNetTip.setVisibility(View.GONE);
            
        } else if (data.mShowNetTip) {
            viewHolder.mTextView.setVisibility(View.GONE);
            viewHolder.mNetTip.setVisibility(View.VISIBLE);
            
        } else {
            viewHolder.mTextView.setVisibility(View.GONE);
            viewHolder.mNetTip.setVisibility(View.GONE);
        }
    }
}
