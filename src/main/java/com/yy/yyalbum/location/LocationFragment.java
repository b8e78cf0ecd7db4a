/*
 * Shows the user's photos grouped by location in a list that a collapsed group renders as a cover
 * title plus up to two cover rows, and an expanded group renders as date titles followed by photo
 * grids. Data flows from PhotoModel into the shared mLocationGroups in onUpdatePrepare, and
 * onUpdateUi then rebuilds every list row from it. Photo-change messages trigger reloads, while
 * GPS and network messages only update the shared hint row in place. While photos are selected,
 * top and bottom edit panels from the host activity offer cancel, delete, share and location-edit
 * actions on the selected md5s, and each exit path clears the selection and hides both panels.
 */
package com.yy.yyalbum.location;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.main.OnTouchScrollEventListener;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.photo.PhotoDelUtils;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.ui.QuickScrollBar;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLListView;
import com.yy.yyalbum.vl.VLTask;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUmengAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationFragment extends YYAlbumBaseFragment implements QuickScrollBar.ScrollOffsetCallback {
	/**
	 * Request code matched in onActivityResult; a successful result for it triggers a media rescan
	 * so the new camera photo appears.
	 */
	private static final int REQ_CAMERA_CAPTURE = 200;
	
    private QuickScrollBar mQuickScrollBar;
    private LocationQuickScrollAdapter mQuickScrollAdapter;
    private View mLocationNoneFrame;
    private View mLocationLoading;
    private View mLocationNoneCamera;
    /**
     * Set in onAttach only when the host activity implements the interface, otherwise it stays
     * null; onListViewTotalOffsetChanged checks for that.
     */
    private OnTouchScrollEventListener mListViewTouchScrollListener;
    /**
     * Like the scroll listener, this is assigned in onAttach only if the activity implements
     * PanelControlProxy; onFragmentDisappear null-checks it before hiding the panels.
     */
    protected PanelControlProxy mPanelControlProxy;

	@Override
	public void onResume() {
		super.onResume();
		VLUmengAdapter.onPageStart("LocationFragment");
		onMessage(YYAlbumConstants.MSG_CACHE_MOBILE_SWITCH_CHANGE, null);
		onMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		VLUmengAdapter.onPageEnd("LocationFragment");
	}
	
	/**
	 * Photo-change messages call requestRun on this task instead of calling notifyReload directly;
	 * doTask must call notifyFinish so the task is reported finished after the reload is
	 * requested.
	 */
	private VLTask mReloadTask = new VLTask(2, 1, 1000) {
		protected void doTask(Object inputParam) {
			notifyReload();
			super.notifyFinish(true, null, null);
		}
	};
	
	@Override
	public void onMessage(int msgId, final Object msgParam) {
		if (msgId == YYAlbumConstants.MSG_PHOTOINFO_ADDED || msgId == YYAlbumConstants.MSG_PHOTOINFO_POIGROUP_CHANGED ||
				msgId == YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED || msgId == YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED) {
			// mLocationGroups.mLocationGroups stays null until the first onUpdatePrepare, so
			// change messages that arrive before the first load don't queue a reload.
			if (mLocationGroups.mLocationGroups != null)
				mReloadTask.requestRun(null, null);
		}  else if (msgId == YYAlbumConstants.MSG_GPS_QUERY_UPDATE) {
			// Progress is read before scheduling and captured by the block. Null hides the bar;
			// {3, 10} shows 3 of 10, while {10, 10} hides it because current is no longer below
			// total.
			final int[] res = mPhotoModel.getGpsQueryProgress();
			
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					if (res == null)
						mHintData.mShowProgress = false;
					else {
						mHintData.mProgressCurrent = res[0];
						mHintData.mProgressTotal = res[1];
						mHintData.mShowProgress = mHintData.mProgressCurrent < mHintData.mProgressTotal;
					}
					
					// mHintData is the same object held by the hint row, so redrawing is enough
					// and the list doesn't have to be rebuilt.
					mListView.notifyDataSetChanged();
				}
			});
				
		} else if (msgId == YYAlbumConstants.MSG_CACHE_MOBILE_SWITCH_CHANGE) {
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
		    		boolean isWifiOn = NetworkStatUtils.isWifiAvailable(VLApplication.instance());
		    		// The tip appears only when mobile-network caching is switched off and Wi-Fi
		    		// is not available at the same time.
		    		mHintData.mShowNetTip = mCacheModel.isMobileNetOff() && !isWifiOn;
					mListView.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Runs the batch delete behind a progress dialog. The completion callback ends selection mode
	 * and reloads before choosing a toast: any failure count wins, then the async-success message
	 * when the delete is pending and there is no network, otherwise plain success.
	 */
	private void doDeletePhotos(List<String> photoMd5s, boolean bCloud, boolean bLocal) {
		showProgressDialog(getString(R.string.photo_delete_title), getString(R.string.photo_delete_progress_msg), false);
		PhotoDelUtils.deletePhotos(photoMd5s, bCloud, bLocal, null, new PhotoDelUtils.BatchResultListener(){
			@Override
			public void onBatchOpFinish(int nSucc, boolean bNeedAsyncDel, int nFail, int failreason) {
	            hideEditPannel();
	            // Selection is cleared before notifyReload so the rebuilt rows don't show photos
	            // that were just deleted as selected.
	            mLocationGroups.clearSelection();
	            notifyReload();
	            hideProgressDialog();
            	
	            if (nFail > 0)
	            	showToast(getString(R.string.delete_fail_msg, nFail));
	            else if (bNeedAsyncDel && !NetworkStatUtils.isNetworkAvailable(getActivity()))
	            	showToast(R.string.delete_suc_msg_async);
	            else 
	    			showToast(R.string.delete_suc_msg);            	
			}
		});
	}
	
    public void showEditPannel() {
		// Callers must already be in selection mode; the panel actions all read
		// mLocationGroups.getSelection().
		VLDebug.Assert(mLocationGroups.mSelecting);
		
    	// 添加最上层的BottomEditPannel，顶部操作栏
		View bottomView = mPanelControlProxy.showEditPannel(R.layout.editpanel_top_location_menu, 0);
		bottomView.findViewById(R.id.editpanel_cancelbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationGroups.clearSelection();
				mListView.notifyDataSetChanged();
				hideEditPannel();
			}
		});
		bottomView.findViewById(R.id.editpanel_deletebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // The selection is passed to the dialog, and the list the callback hands back
		        // (aPhotoMd5s) is what actually gets deleted.
		        final ArrayList<String> photoMd5s = mLocationGroups.getSelection();
				PhotoDelUtils.ShowDeleteDialog(getActivity(), photoMd5s, false, new PhotoDelUtils.DeleteListenerCallback() {
					@Override
					public void OnDoDelete(final List<String> aPhotoMd5s, final boolean bCloud, final boolean bLocal) {
						// The delete is scheduled as a separate block rather than run inside the
						// dialog's callback.
						VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
							@Override
							protected void process(boolean canceled) {
								doDeletePhotos(aPhotoMd5s, bCloud, bLocal);							
							}
						});
					}
                });
			}
		});
		bottomView.findViewById(R.id.editpanel_sharebtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        final ArrayList<String> photoMd5s = mLocationGroups.getSelection();
		        // Sharing needs between 1 and 9 selected photos; for example, 10 selected shows
		        // the too-many toast and nothing opens.
		        if (photoMd5s.isEmpty()) {
		        	showToast(R.string.share_no_selected_photos);
		        	return;
		        }
		        if (photoMd5s.size() > 9) {
		        	showToast(R.string.share_selected_photos_too_more);
		        	return;
		        }

				// The provider returns every local and cloud photo md5 from PhotoModel, while the
				// current selection is passed separately as the last argument.
				ImageFilterActivity.startActivity(LocationFragment.this, new BatchPhotoMd5sProvider() {
					public ArrayList<String> getBatchPhotoMd5s() {
						ArrayList<String> photoMd5s = new ArrayList<String>();
				        PhotoModel photoModel = getModel(PhotoModel.class);  
				        photoModel.getAllLocalCloudPhotoMd5s(photoMd5s);
				        return photoMd5s;
					}
				}, photoMd5s);
			}
		});
		
		// 显示底部操作栏
		bottomView = mPanelControlProxy.showEditPannel(R.layout.editpanel_bottom_edit, 1);
		
		bottomView.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        final ArrayList<String> photoMd5s = mLocationGroups.getSelection();
		        // An empty selection stops with a toast; otherwise the edit screen opens and guide
		        // step 1 is marked finished.
		        if (photoMd5s.size() == 0) {
		        	showToast("请先选择照片");
		        	return;
		        }
		        LocationEditActivity.startActivity(LocationFragment.this, photoMd5s);
		        ((YYAlbumBaseActivity)getActivity()).finishTipGuide(1);				
			}
		});
		
    	// 检测一二引导
    	UserInfoModel userModel = getModel(UserInfoModel.class);
        // The edit-location tip shows only while guide step 1 is unfinished, and the edit button
        // finishes that step.
        if (!userModel.isGuideFinish(1)) {
        	YYAlbumBaseActivity actv = (YYAlbumBaseActivity)getActivity();
        	actv.showTipGuide(getString(R.string.guide_tip_edit_location));
        }
    }
    
	/**
	 * Hides both edit panels and any guide tip; it casts the current activity to
	 * YYAlbumBaseActivity for the tip.
	 */
	public void hideEditPannel() {
    	mPanelControlProxy.hideEditPannel(0);
    	mPanelControlProxy.hideEditPannel(1);
    	
    	YYAlbumBaseActivity actv = (YYAlbumBaseActivity)getActivity();
    	actv.hideTipGuide();
    }
	
	@Override
    public void onFragmentDisappear() { 
        super.onFragmentDisappear();
        
		mLocationGroups.clearSelection();
		if (mPanelControlProxy != null)
			hideEditPannel();
		
		notifyUpdate();  
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof PanelControlProxy) {
			mPanelControlProxy = (PanelControlProxy)activity;
		}
		if (activity instanceof OnTouchScrollEventListener) {
			mListViewTouchScrollListener = (OnTouchScrollEventListener)activity;
		}
	}

    /**
     * Field initializers run before this body, so mLocationGroups already exists here. The
     * back-reference is set, and null groups mark the "not yet loaded" state that onMessage and
     * onUpdateUi test.
     */
    public LocationFragment() {
    	mLocationGroups.mLocationFragment = this;
    	mLocationGroups.mLocationGroups = null;
    	mLocationGroups.mSelecting = false;
    }
    
    private VLListView mListView;
    /**
     * Both models are fetched in field initializers, during construction, before onAttach or
     * onCreateView.
     */
    private PhotoModel mPhotoModel = getModel(PhotoModel.class);  
    private CacheModel mCacheModel = getModel(CacheModel.class);
    /**
     * A single hint object shared with the hint row; onMessage mutates it and then calls
     * notifyDataSetChanged.
     */
    private LocationProgressHintType.LocationProgressHintData mHintData = new LocationProgressHintType.LocationProgressHintData(); 
    /**
     * Holds the loaded groups, expansion flags and selection; the row data objects built in
     * onUpdateUi keep a reference to it rather than copies.
     */
    private LocationGroups mLocationGroups = new LocationGroups();
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);

    	View rootView = inflater.inflate(R.layout.fragment_location, null);
    	
		// listview
    	mListView = new VLListView(getActivity(), (ListView)rootView.findViewById(R.id.locationFragmentListView));
        // Every row type passed to dataAddTail in onUpdateUi must be registered here first.
        mListView.registerType(VLListView.VLDummyHeightType.class);
        mListView.registerType(VLListView.VLDummyStringType.class);
        mListView.registerType(LocationGrid0Type.class);
        mListView.registerType(LocationGrid1Type.class);
        mListView.registerType(LocationGrid2Type.class);
        mListView.registerType(LocationCoverTitleType.class);
        mListView.registerType(LocationDayTitleType.class);
        mListView.registerType(LocationProgressHintType.class);
    	mListView.listView().setDivider(null);
        
    	// quickscrollbar
        mQuickScrollBar = (QuickScrollBar) rootView.findViewById(R.id.locationFragmentQuickScrollBar);
        mQuickScrollAdapter = new LocationQuickScrollAdapter();
        mQuickScrollBar.setup(mListView.listView(), mQuickScrollAdapter);
        mQuickScrollBar.setScrollOffsetCallback(this);
        
        // 没有图
        mLocationNoneFrame = rootView.findViewById(R.id.locationFragmentNoneFrame);
        mLocationNoneCamera = rootView.findViewById(R.id.locationFragmentTextCamera);
        mLocationLoading = rootView.findViewById(R.id.locationFragmentTextLoading);
		// Until the first onUpdateUi with loaded data, only the loading text is visible.
		mLocationNoneFrame.setVisibility(View.INVISIBLE);
		mListView.listView().setVisibility(View.INVISIBLE);
		mQuickScrollBar.setVisibility(View.INVISIBLE);
		mLocationLoading.setVisibility(View.VISIBLE);

        mLocationNoneCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 调用相机
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);    
				File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "yyalbum");    
	            if (!folder.exists()){ ;    
	            folder.mkdirs();    
	            }    
				SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());    
	            String filename = timeStampFormat.format(new Date());       
	            File imagefile = new File(folder.getPath() + File.separator + "IMG_" + filename + ".jpg");    
				Uri uri = Uri.fromFile(imagefile);    
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);    
				
				EmptyView.launchCameraApp(getActivity());
			}
        });
        
        // The root must be focusable in touch mode to receive key events. Back in selection mode
        // exits selection and consumes the key, and returning false leaves back handling to the
        // system otherwise.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK && mLocationGroups.mSelecting) {
   		        	mLocationGroups.clearSelection();
			        mListView.notifyDataSetChanged();
			        hideEditPannel();				            	 
					return true;
		        }
		        return false;
			}
        });
        
        // These message ids feed onMessage; onDestroyView unregisters the handler, so messages are
        // only handled while the view exists.
        registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_ADDED, 
        		YYAlbumConstants.MSG_PHOTOINFO_POIGROUP_CHANGED,
        		YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED,
        		YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED,
        		YYAlbumConstants.MSG_GPS_QUERY_UPDATE,
        		YYAlbumConstants.MSG_CACHE_MOBILE_SWITCH_CHANGE);
        
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	VLApplication.instance().getMessageManager().unregisterMessageHandler(this);
    }

    /**
     * Stores the model's groups into the shared holder; onUpdateUi reads them from there and
     * returns early while they are still null.
     */
    protected void onUpdatePrepare() {
    	List<LocationGroups.LocationGroup> locationGroups = mPhotoModel.getLocationGroups();
    	
    	mLocationGroups.mLocationGroups = locationGroups;
    }
    
    protected void onUpdateUi() {
    	LocationGroups locationGroups = mLocationGroups;
    	if (locationGroups.mLocationGroups == null)
    		return;
    	
    	// The quick-scroll adapter is updated even when there are no groups.
    	mQuickScrollAdapter.update(locationGroups);
    	
    	// With zero groups, only the empty frame with its camera prompt is shown.
    	if (locationGroups.mLocationGroups.size() == 0) {
    		mLocationNoneFrame.setVisibility(View.VISIBLE);
    		mListView.listView().setVisibility(View.INVISIBLE);
    		mQuickScrollBar.setVisibility(View.INVISIBLE);
    		mLocationLoading.setVisibility(View.INVISIBLE);
    	} else {
    		mLocationNoneFrame.setVisibility(View.INVISIBLE);
    		mListView.listView().setVisibility(View.VISIBLE);
    		mQuickScrollBar.setVisibility(View.VISIBLE);
    		mLocationLoading.setVisibility(View.INVISIBLE);
    	}
    	
        // The whole list is rebuilt on every update, and dataCommit at the end publishes the new
        // rows.
        mListView.dataClear();
        // 增加一行dummy, 顶位
        mListView.dataAddTail(VLListView.VLDummyHeightType.class, 38);
        
        // The progress hint is always the second row, after the fixed-height spacer.
        mListView.dataAddTail(LocationProgressHintType.class, mHintData);
        for (int g = 0; g < locationGroups.mLocationGroups.size(); g++) {
        	LocationGroups.LocationGroup lgroup = locationGroups.mLocationGroups.get(g);
        	// A collapsed group shows its cover rows using date index 0 and rows 0 and 1; a
        	// negative cover row type means that row is left out.
        	if (!lgroup.mExpanded) {
        		// 显示封面标题
        		mListView.dataAddTail(LocationCoverTitleType.class, new LocationCoverTitleType.LocationCoverTitleData(locationGroups, g));
        		
        		// 显示封面
        		if (lgroup.mCoverRow0Type >= 0) {
        			LocationGridData data = new LocationGridData(locationGroups, g, 0, 0);
        			addDataRow(lgroup.mCoverRow0Type, data);
        		}
        		if (lgroup.mCoverRow1Type >= 0) {
        			LocationGridData data = new LocationGridData(locationGroups, g, 0, 1);
        			addDataRow(lgroup.mCoverRow1Type, data);
        		}
        		
        		continue;
        	}
        	
    		// 显示group内容
            for (int d = 0; d < lgroup.mDateGroups.size(); d++) {
           		// 显示日期标题
            	mListView.dataAddTail(LocationDayTitleType.class, new LocationDayTitleType.LocationDayTitleData(locationGroups, g, d));
            	
            	// 显示图片表格
        		LocationGroups.DateGroup dateGroup = lgroup.mDateGroups.get(d);
            	int cnt = dateGroup.mPhotoMd5s.size();
            	// This is the row count for a date group, cnt/3 rounded up: 7 photos give 6/3+1 =
            	// 3 rows, and 3 give 1. Integer division truncates toward zero, so 0 photos still
            	// give (-1)/3+1 = 1 row.
            	int row = (cnt-1)/3 + 1;
            	for (int r = 0; r < row; r++) {
        			LocationGridData data = new LocationGridData(locationGroups, g, d, r);
            		// The first two rows of the first date group reuse the cover row types, so an
            		// expanded group starts with its cover layout. A negative type here falls
            		// through addDataRow to grid 0.
            		if (d == 0 && r == 0) // 封面
            			addDataRow(lgroup.mCoverRow0Type, data);
            		else if (d == 0 && r == 1) // 封面
            			addDataRow(lgroup.mCoverRow1Type, data);
            		else
            			addDataRow(0, data);
            	}
            }
        }
        
        mListView.dataCommit();
    }

    /**
     * Maps row types 0, 1 and 2 to their grid classes; any other value, including negative, falls
     * back to LocationGrid0Type.
     */
    private void addDataRow(int type, LocationGridData data) {
    	if (type == 0)
    		mListView.dataAddTail(LocationGrid0Type.class, data);
    	else if (type == 1)
    		mListView.dataAddTail(LocationGrid1Type.class, data);
    	else if (type == 2)
    		mListView.dataAddTail(LocationGrid2Type.class, data);
    	else
    		mListView.dataAddTail(LocationGrid0Type.class, data);
    }

	@Override
	public void onListViewTotalOffsetChanged(int scrollY) {
        // Forwards the quick-scroll bar's total offset to the activity when it implements the
        // listener; otherwise the offset is dropped.
        if (mListViewTouchScrollListener != null)
        	mListViewTouchScrollListener.onScrollChanged(scrollY, LocationFragment.this, null);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        // A successful result for request 476 sends the user back to the main screen through
        // MainActivity.backToMain.
        if (requestCode == 476) {
        	if (resultCode == Activity.RESULT_OK) {
        		MainActivity.backToMain(getActivity(), 5);
        	}
        } else if (requestCode == REQ_CAMERA_CAPTURE) { // 拍照
        	if (resultCode == Activity.RESULT_OK) {
                Intent mediaScanIntent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? Intent.ACTION_MEDIA_SCANNER_SCAN_FILE : Intent.ACTION_MEDIA_MOUNTED);
    	        // Asks for a rescan of external storage so the gallery picks up the new camera
    	        // photo; media-mounted is only broadcast where the platform still allows it.
    	        Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
    	        mediaScanIntent.setData(contentUri);
    	        getActivity().sendBroadcast(mediaScanIntent);
        	}
        } else if (requestCode == 1) { // edit location
        	// A successful location edit ends selection mode the same way the cancel button does.
        	if (resultCode == Activity.RESULT_OK) {
			    mLocationGroups.clearSelection();
			    mListView.notifyDataSetChanged();
			    hideEditPannel();
        	}
        }
	}
}
