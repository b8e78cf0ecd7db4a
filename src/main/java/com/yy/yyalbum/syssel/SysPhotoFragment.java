/*
 * Shows device images from the MediaStore in a three-column grid, loading their paths in batches
 * of 30 from a single cursor that stays open for the fragment's life. LoadTask reads the next
 * batch off the UI thread and appends it to mPhotoPaths. While fewer paths are loaded than the
 * cursor holds, GridAdapter adds one placeholder cell, and drawing that cell starts the next
 * batch. Tapping a real photo sets the activity result to its file Uri and finishes the host
 * activity.
 */
package com.yy.yyalbum.syssel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.photolist.CalcSize;
import com.yy.yyalbum.ui.PhotoImageView;
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.util.ArrayList;

public class SysPhotoFragment extends YYAlbumBaseFragment {
    /**
     * Batch size: each LoadTask run adds at most this many paths.
     */
    private static final int COUNT_PER_LOAD = 30;
    
    private ArrayList<String> mPhotoPaths = new ArrayList<String>();
    private GridAdapter mAdapter = new GridAdapter();
    
    private boolean mIsLoading;
    
    private Cursor mSysPhotoCursor;
    /**
     * Row count of the cursor. It stays 0 until the first query completes, so the grid shows no
     * placeholder before then.
     */
    private int mTotalCount;
    private ContentResolver mResolver;
    
    /**
     * A distinct String instance that marks the placeholder cell. It is compared by reference, so
     * no real path, even one with equal content, can be mistaken for it.
     */
    private static final String DUMMY = new String();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mResolver = getActivity().getContentResolver();
        
        // The first batch starts loading as soon as the fragment is created, before its view
        // exists.
        new LoadTask().execute();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gridView = new GridView(inflater.getContext());
        gridView.setNumColumns(3);
        gridView.setVerticalSpacing(CalcSize.MARGIN_HEIGHT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(mAdapter);
        return gridView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor that was kept open across batches.
        if(mSysPhotoCursor != null) {
            mSysPhotoCursor.close();
        }
    }
    
    class LoadTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            // The progress dialog appears only for the very first load, when nothing is loaded yet
            // and no load is running.
            if((!mIsLoading) && mPhotoPaths.isEmpty()) {
                showProgressDialog(null, getString(R.string.loading), false);
            }
        }
        
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // A task that finds a load already running returns null. onPostExecute then does
            // nothing for it, leaving the running task to deliver its batch.
            if(!mIsLoading) {
                mIsLoading = true;
                // The query runs only once. Later tasks continue reading from the cursor's current
                // position.
                if(mSysPhotoCursor == null) {
                    mSysPhotoCursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    mTotalCount = mSysPhotoCursor.getCount();
                }
                
                ArrayList<String> result = new ArrayList<String>();
                // Stops after 30 collected paths or at the end of the cursor. Rows with an empty
                // path are skipped and not counted.
                while(result.size() < COUNT_PER_LOAD && mSysPhotoCursor.moveToNext()) {
                    String imgPath = mSysPhotoCursor.getString(0);
                    if(!TextUtils.isEmpty(imgPath)) {
                        result.add(imgPath);
                    }
                }
                return result;
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if(result != null) {
                // Clearing the flag here lets the next placeholder draw start another batch.
                mIsLoading = false;
                hideProgressDialog();
                VLDebug.logD("sys photo loaded:" + result.size());
                if(!result.isEmpty()) {
                    mPhotoPaths.addAll(result);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Example: 70 images with 30 loaded gives 31 cells. Once all 70 are loaded, the count
            // is 70 with no placeholder.
            int count = mPhotoPaths.size();
            if(count < mTotalCount) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            if(position < mPhotoPaths.size()) {
                return mPhotoPaths.get(position);
            }
            // Positions past the loaded paths return the placeholder, which getView treats as a
            // request to load more.
            return DUMMY;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoImageView view;
            if(convertView == null) {
                view = new PhotoImageView(parent.getContext());
                view.setLongClickable(false);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        CalcSize.IMAGE_WIDTH - 10, CalcSize.IMAGE_HEIGHT - 10));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                view = (PhotoImageView)convertView;
            }
            
            final String path = (String)getItem(position);
            if(path != DUMMY) {
                view.setPhoto(path, ImageCat.LOCAL, ImageSizeType.THUMBNAIL);
            } else {
                // Drawing the placeholder cell starts the next batch. A repeat draw while that
                // load is pending gets a task that returns without reading.
                new LoadTask().execute();
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on the placeholder do nothing. A null activity means the fragment is
                    // detached, so the click is ignored.
                    if(path != DUMMY) {
                        Activity activity = getActivity();
                        if(activity != null) {
                            Intent intent = new Intent();
                            intent.setData(Uri.fromFile(new File(path)));
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                    }
                }
            });
                
            return view;
        }
    }
}
