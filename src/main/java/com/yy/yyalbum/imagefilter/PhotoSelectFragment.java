/*
 * Shows the host activity's photo list as a three-column grid in normal mode, with blank cells
 * filling the fixed rows and filter previews turned on, and passes cell clicks on to the activity.
 * The usual lifecycle order matters: onAttach picks up the click callback, onCreate fetches the
 * list from ImageFilterActivity, and onCreateView builds the list view and adapter once and reuses
 * them. setImageFilter writes one filter index into every item and redraws.
 */
package com.yy.yyalbum.imagefilter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;

import java.util.ArrayList;

public class PhotoSelectFragment extends YYAlbumBaseFragment  implements PhotoSelectAdapter.PhotoSelectItemClickListener{
    public final static int PHOTOEDIT_SELECTPHOTO_COLUMNCOUNT = 3;    
    public final static int PHOTOEDIT_SELECT_COUNT_MAX = 9;
    private View mInnerView;
    private PhotoSelectListView mPhotoSelectListView;
    private PhotoSelectAdapter mPhotoSelectAdapter;
    private ArrayList<PhotoSelectItemData> mDatas;
     
    /**
     * Falls back to an empty list when the host is not an ImageFilterActivity.
     */
    private ArrayList<PhotoSelectItemData> getDatas(){
        ArrayList<PhotoSelectItemData> result = new ArrayList<PhotoSelectItemData>();
        Activity a = this.getActivity();
        if(a instanceof ImageFilterActivity){
            ImageFilterActivity activity = (ImageFilterActivity)a;
            result = activity.getDatas();
        }
        return result;
    }
    
    /**
     * Reads the count from the activity rather than from mDatas, and returns 0 when the host is
     * not an ImageFilterActivity.
     */
    public int getDatasCount(){
        int result = 0;
        Activity a = this.getActivity();
        if(a instanceof ImageFilterActivity){
            ImageFilterActivity activity = (ImageFilterActivity)a;
            result = activity.getDatasCount();
        }
        return result;
    }
    
    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void updateFragmentDisplay() {
        if(mPhotoSelectAdapter != null){
            mPhotoSelectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof EditSelectFragmentCallback){
            mCallback = (EditSelectFragmentCallback)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatas = getDatas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated only once and kept across view re-creation; on later calls it is
        // first detached from its old parent, because Android refuses to add a view that already
        // has a parent.
        if (null == mInnerView) {
            mInnerView = inflater.inflate(R.layout.imagefilter_fragment_photoeditselect, null);
            mPhotoSelectListView = (PhotoSelectListView)mInnerView.findViewById(R.id.imagefilter_photoeditselectlistview);
            mPhotoSelectAdapter = new PhotoSelectAdapter(this.getActivity(), PHOTOEDIT_SELECTPHOTO_COLUMNCOUNT, PhotoSelectAdapter.PHOTOSELECTMODE_NORMAL);
            mPhotoSelectAdapter.setItemClickListener(this);
            mPhotoSelectAdapter.setDatas(mDatas);
            // With blank display the adapter shows its default row count of 3, so the grid always
            // has 3 x 3 cells.
            mPhotoSelectAdapter.setDisplayBlankItem(true);
            mPhotoSelectAdapter.setUseImageFilter(true);
            mPhotoSelectListView.setAdapter(mPhotoSelectAdapter);
            mPhotoSelectAdapter.notifyDataSetChanged();
        } else if (null != mInnerView.getParent() && mInnerView.getParent() instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) mInnerView.getParent();
            parentView.removeView(mInnerView);
        }

        return mInnerView;
    }
    
    public interface EditSelectFragmentCallback{
        public void onEditSelectFragmentClick(PhotoSelectItemView itemView);
    }
    
    private EditSelectFragmentCallback mCallback;
    
    /**
     * Needs onCreate and onCreateView to have run first, since it uses both mDatas and the adapter
     * without null checks.
     */
    public void setImageFilter(int fi) {
        ArrayList<PhotoSelectItemData> datas = mDatas;
        for(PhotoSelectItemData itemData : datas) {
            itemData.filterIndex = fi;
        }
        mPhotoSelectAdapter.setDatas(datas);
        mPhotoSelectAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(PhotoSelectItemView itemView) {
        if(mCallback != null){
            mCallback.onEditSelectFragmentClick(itemView);
        }
    }
}
