/*
 * Backs a complaint list made of a tip row, a separator row and five selectable reasons, each
 * built from a PhotoGalaryComplaintData item whose type picks one of three nested row views. The
 * adapter also handles item clicks: choosing a reason row clears the previous check, marks the new
 * one, redraws the list and reports the reason's index to the registered callback. The reason
 * items sit both in the full row list and in a reason-only list that hold the same objects, so a
 * check set through either list is what getView draws. Strings come from the application's
 * resources, so the application instance must exist before construction.
 */
package com.yy.yyalbum.galary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;

public class PhotoGalaryComplaintAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	
	
	/**
	 * All rows in display order (tip, separator, then the reasons); positions passed in by the
	 * list index this list.
	 */
	private ArrayList<PhotoGalaryComplaintData> mDatas;
	/**
	 * Only the reason rows, so an index here equals a list position minus the two leading rows.
	 */
	private ArrayList<PhotoGalaryComplaintData> mSelectionDatas;
	private PhotoGalaryComplaintAdapterCallback mCallback;
	/**
	 * Index into mSelectionDatas of the checked reason, or -1 before any pick.
	 */
	private int mComplaintIndex = -1;
	
	public PhotoGalaryComplaintAdapter() {
		initDatas();
	}
	
	private void initDatas() {
		PhotoGalaryComplaintData data = null;
		mDatas = new ArrayList<PhotoGalaryComplaintData>();
		
		data = PhotoGalaryComplaintData.newTipTextItem(getStringByResId(R.string.complaint_tip));
		mDatas.add(data);
		
		data = PhotoGalaryComplaintData.newSeperatorItem();
		mDatas.add(data);
		
		mSelectionDatas = new ArrayList<PhotoGalaryComplaintData>();
		data = PhotoGalaryComplaintData.newSelectItem(getStringByResId(R.string.pornography));
		mSelectionDatas.add(data);
		
		data = PhotoGalaryComplaintData.newSelectItem(getStringByResId(R.string.cheat));
		mSelectionDatas.add(data);
		
		data = PhotoGalaryComplaintData.newSelectItem(getStringByResId(R.string.harassment));
		mSelectionDatas.add(data);
		
		data = PhotoGalaryComplaintData.newSelectItem(getStringByResId(R.string.right_infringement));
		mSelectionDatas.add(data);
		
		data = PhotoGalaryComplaintData.newSelectItem(getStringByResId(R.string.others));
		mSelectionDatas.add(data);
		
		// Adds the same objects, not copies, so mChecked changes made through mSelectionDatas show
		// up when rows are drawn from mDatas.
		mDatas.addAll(mSelectionDatas);
	}
	
	
	public void setAdapterCallback(PhotoGalaryComplaintAdapterCallback callback) {
		mCallback = callback;
	}
	
	
	/**
	 * Returns the reason-only index. For example, a click on list position 4 (harassment) yields
	 * 2, and -1 means nothing has been chosen yet.
	 */
	public int getComplaintIndex() {
		return mComplaintIndex;
	}

	
	private String getStringByResId(int resid) {
		return VLApplication.instance().getResources().getString(resid);
	}

	@Override
	public int getCount() {
		return mDatas != null ? mDatas.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return mDatas != null ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The data type doubles as the view type, so it must stay in the range 0 to
		// getViewTypeCount()-1.
		return mDatas.get(position).mDataType;
	}
	
	@Override
	public int getViewTypeCount() {
		return PhotoGalaryComplaintData.ComplaintTypeCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoGalaryComplaintData itemData = mDatas.get(position);
		
		int dataType = getItemViewType(position);
		// A recycled convertView already has this position's type because the list recycles views
		// per view type, so only a new view is built here.
		if (convertView == null) {
			switch (dataType) {
			case PhotoGalaryComplaintData.COMPLAINT_DATATYPE_TIPTEXT:
				convertView = new ComplaintTipTextView(parent.getContext());
				break;
			case PhotoGalaryComplaintData.COMPLAINT_DATATYPE_SEPERATOR:
				convertView = new ComplaintSeperatorView(parent.getContext());
				break;
			case PhotoGalaryComplaintData.COMPLAINT_DATATYPE_SELECTITEM:
				convertView = new ComplaintSelectView(parent.getContext());
				break;
			}
		}
		
		// Row height is reset on every bind because row types differ in height. For example, a
		// separator is 15dp and text rows are 45dp, converted to pixels.
		convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, VLUtils.dip2px(itemData.mItemHeight)));
		switch (dataType) {
		case PhotoGalaryComplaintData.COMPLAINT_DATATYPE_TIPTEXT:
			updateTipTextView(convertView, itemData);
			break;
		case PhotoGalaryComplaintData.COMPLAINT_DATATYPE_SEPERATOR:
			updateSeperatorView(convertView, itemData);
			break;
		case PhotoGalaryComplaintData.COMPLAINT_DATATYPE_SELECTITEM:
			updateSelectView(convertView, itemData);
		}
		
		return convertView;
	}
	
	private void updateTipTextView(View tipView, PhotoGalaryComplaintData data){
		// The instanceof checks guard the casts; a view of another class is left unchanged.
		if(tipView instanceof ComplaintTipTextView){
			ComplaintTipTextView tipTextView = (ComplaintTipTextView)tipView;
			tipTextView.setTipText(data.mTitle);
		}
	}
	
	private void updateSeperatorView(View seperatorView, PhotoGalaryComplaintData data){
		if(seperatorView instanceof ComplaintSeperatorView){
			ComplaintSeperatorView seperator = (ComplaintSeperatorView)seperatorView;
			seperator.doUpdate();
		}
	}
	
	private void updateSelectView(View selectView, PhotoGalaryComplaintData data){
		if(selectView instanceof ComplaintSelectView){
			ComplaintSelectView selectItemView = (ComplaintSelectView)selectView;
			selectItemView.setTitleText(data.mTitle);
			selectItemView.setChecked(data.mChecked);
		}
	}
	
	public static class ComplaintTipTextView extends LinearLayout {
		
		private TextView mTipTextView;
		private Context mContext;
	
		public ComplaintTipTextView(Context context) {
			super(context);
			init(context);
		}
		
		public ComplaintTipTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}
		
		@SuppressLint("NewApi")
		public ComplaintTipTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			
			init(context);
		}
		
		private void init(Context context) {
			mContext = context;
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View root = inflater.inflate(R.layout.layout_complaint_tiptext, null);
			mTipTextView = (TextView)root.findViewById(R.id.complaint_tiptitle);
			
			// The root is inflated without a parent, so its layout params come from this call and
			// make it fill the row.
			addView(root, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		public void setTipText(String tiptext) {
			if (mTipTextView != null) {
				mTipTextView.setText(tiptext);
			}
		}
	}
	
	
	
	public static class ComplaintSelectView extends LinearLayout {
		private TextView mTitleTextView;
		private ImageView mCheckView;
		private boolean mChecked = false;
	
		public ComplaintSelectView(Context context) {
			super(context);
			init(context);
		}
		
		public ComplaintSelectView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}
		
		@SuppressLint("NewApi")
		public ComplaintSelectView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			
			init(context);
		}
		
		private void init(Context context) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View root = inflater.inflate(R.layout.layout_complaint_selectview, null);
			mTitleTextView = (TextView)root.findViewById(R.id.complaint_selecttitle);
			mCheckView = (ImageView)root.findViewById(R.id.complaint_selectcheckview);
			
			addView(root, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		public void setTitleText(String titleString) {
			if (mTitleTextView != null) {
				mTitleTextView.setText(titleString);
			}
		}
		
		/**
		 * The image is touched only when the state flips. The field starts false, so a first call
		 * with false leaves the layout's own visibility in place; an unchecked row hides the image
		 * with GONE.
		 */
		public void setChecked(boolean checked) {
			if (mChecked != checked) {
				mChecked = checked;
				
				if (mCheckView != null) {
					int status = checked ? View.VISIBLE : View.GONE;
					mCheckView.setVisibility(status);
				}
			}
		}
	}
	
	
	public static class ComplaintSeperatorView extends FrameLayout {
		
		public ComplaintSeperatorView(Context context) {
			super(context);
		}
		
		public ComplaintSeperatorView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		
		@SuppressLint("NewApi")
		public ComplaintSeperatorView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		
		/**
		 * Paints the row gray. The separator has no content beyond this background and the height
		 * set in getView.
		 */
		public void doUpdate() {
			setBackgroundResource(R.color.gray);
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int viewType = getItemViewType(position);
		
		// Only reason rows react; clicks on the tip or separator rows do nothing.
		if (viewType == PhotoGalaryComplaintData.COMPLAINT_DATATYPE_SELECTITEM) {
			// The old choice is cleared first so that at most one reason is checked.
			if (mComplaintIndex != -1) {
				mSelectionDatas.get(mComplaintIndex).mChecked = false;
			}
			
			PhotoGalaryComplaintData itemData = (PhotoGalaryComplaintData) getItem(position);
			itemData.mChecked = true;
			// indexOf matches the same object, since PhotoGalaryComplaintData does not override
			// equals. For example, list position 3 (cheat) gives 1.
			mComplaintIndex = mSelectionDatas.indexOf(itemData);
			
			// Redraws the rows so both the cleared mark and the new mark appear before the
			// callback runs.
			notifyDataSetChanged();
			if (mCallback != null) {
				mCallback.onAdapterChangeComplaintIndex(mComplaintIndex);
			}
		}
	}
	
	/**
	 * Receives the reason-only index after each pick, the same value that getComplaintIndex
	 * returns.
	 */
	public interface PhotoGalaryComplaintAdapterCallback {
		public void onAdapterChangeComplaintIndex(int complaintIndex);
	}
}
