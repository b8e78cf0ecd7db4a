/*
 * Shows a grid of seven share targets and a square-share button for photos passed in the fragment
 * arguments as MD5 strings. onCreateView resolves those MD5s to local file paths and file URIs
 * through ImageFilterModel. A grid tap is routed by its position to a ShareModel call, sometimes
 * after several photos are merged into one JPEG with ShareUtils.makeJPG inside a scheduled block.
 * Results come back through CommonShareCallback, which shows toasts and, when the checkbox is
 * ticked, follows with an automatic square share. mShareToSquareStatus gates square shares, and
 * the host activity must implement OnShareToSquareClickedListener.
 */
package com.yy.yyalbum.share;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.imagefilter.ImageFilterModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.sns.share.CheckInstallationUitls;
import com.yy.yyalbum.sns.share.ShareCallback;
import com.yy.yyalbum.sns.share.ShareException;
import com.yy.yyalbum.sns.share.ShareModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUmengAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends YYAlbumBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private View mShareToSquareBtn;
	private ShareGridAdapter mAdapter;
	private GridView mGridView;
	private ShareModel mShareModel;
	private ImageFilterModel mImageFilterModel;
	
	private EditText mDescriptionEditText;
	private CheckBox mShareToSquareCheckBox;
	
	private OnShareToSquareClickedListener mListener;
	
	/**
	 * Argument key for an ArrayList of photo MD5 strings; a missing list is treated as empty.
	 */
	public static final String INTENT_KEY_SHARE_PHOTO_MD5S = "SHARE_PHOTO_MD5S";
	
	// 微信好友
	private final int WEIXIN_FRIEND = 0;
	// 微信朋友圈
	private final int WEIXIN_PENGYOUQUAN = 1;
	// QQ空间
	private final int QZONE = 2;
	// 新浪微博
	private final int WEIBO_SINA = 3;
	// QQ
	private final int QQ = 4;
	// 人人网
	private final int RENREN = 5;
	// 腾讯微博
	private final int WEIBO_QQ = 6;
	
	/**
	 * Values of mShareToSquareStatus; shareToSquare only starts a request while the status is
	 * INITIAL.
	 */
	private final int INITIAL = 0;
	private final int SUCCESS = 1;
	private final int FAILED = 2;
	
	/**
	 * Target width in pixels of the merged image that ShareUtils.makeJPG builds for multi-photo
	 * shares.
	 */
	private final int WIDTH = 480;
	
	/**
	 * The three arrays are indexed by grid position, so their order must match the position
	 * constants above; initData builds the grid items in this same order.
	 */
	private final int[] SHAER_ICONS = {
					R.drawable.icon_share_weixin_friend, R.drawable.icon_share_weixin_pengyouquan, R.drawable.icon_share_qzone,
					R.drawable.icon_share_weibo_sina, R.drawable.icon_share_qq,
					R.drawable.icon_share_renren, R.drawable.icon_share_weibo_qq };
	
	private final int[] SHARE_TEXTS = {
					R.string.share_weixin_friend, R.string.share_weixin_pengyouquan, R.string.share_qzone, 
					R.string.share_weibo_sina, R.string.share_qq, 
					R.string.share_renren, R.string.share_weibo_qq};
	
	/**
	 * Client names used in the not-installed toast, indexed by position; both WeChat positions
	 * share one entry.
	 */
	private final int[] CLIENT_TEXTS = {
				R.string.share_weixin_client, R.string.share_weixin_client, R.string.share_qzone_client, 
				R.string.share_weibo_sina_client, R.string.share_qq_client,
				R.string.share_renren_client, R.string.share_weibo_qq_client};
	
	private ArrayList<String> mPhotoMd5s = new ArrayList<String>();
	/**
	 * Paths and URIs stay index-aligned, so entry k of each refers to the same photo. They can be
	 * shorter than mPhotoMd5s because MD5s with no local path are dropped.
	 */
	private ArrayList<String> mPhotoAbsPaths = new ArrayList<String>();
	private ArrayList<Uri> mPhotoUris = new ArrayList<Uri>();
	
	/**
	 * Kept across clicks; once it is SUCCESS, the square button only notifies the host and does
	 * not share again.
	 */
	private int mShareToSquareStatus = INITIAL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_share, container, false);
		mGridView = (GridView) v.findViewById(R.id.share_grid);
		mAdapter = new ShareGridAdapter(getActivity());
		mGridView.setAdapter(mAdapter);
		
		mImageFilterModel = getModel(ImageFilterModel.class);
		
		mDescriptionEditText = (EditText) v.findViewById(R.id.share_edit_text);
		mShareToSquareCheckBox = (CheckBox) v.findViewById(R.id.share_to_square_checkbox);
		
		// getArguments must be non-null here, so the fragment has to be created with an arguments
		// bundle.
		mPhotoMd5s = getArguments().getStringArrayList(INTENT_KEY_SHARE_PHOTO_MD5S);
		if (mPhotoMd5s == null) {
			mPhotoMd5s = new ArrayList<String>();
		}
		
		// initData fills mAdapter, so it must run after the adapter is created above.
		initData();
		
		// Example: three MD5s where one has no local file give two paths and two URIs, while
		// square sharing still sends all three MD5s.
		mPhotoAbsPaths.clear();
		mPhotoUris.clear();
		for (String photoMd5 : mPhotoMd5s) {
			String path = mImageFilterModel.getLocalPhotoPath(photoMd5);
			if (path != null) {
				mPhotoAbsPaths.add(path);
			}
		}
		
		for (String photoAbsPath : mPhotoAbsPaths) {
			File externalFile = new File(photoAbsPath);
			Uri uri = Uri.fromFile(externalFile);
			mPhotoUris.add(uri);
		}

		mGridView.setOnItemClickListener(this);
		
		mShareModel = new ShareModel();
		mShareToSquareBtn = v.findViewById(R.id.share_to_square_btn);
		mShareToSquareBtn.setOnClickListener(this);
		return v;
	}
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// Fails at attach time if the host does not implement the listener, since the
			// square-share code calls mListener without a null check.
			mListener = (OnShareToSquareClickedListener) activity;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString()
	                + " must implement OnShareToSquareClickedListener");
	    }
	}
	
	private String getDescription() {
		return mDescriptionEditText.getText().toString();
	}
	
	private boolean isChecked() {
		return mShareToSquareCheckBox.isChecked();
	}
	
	private void initData() {
		List<ShareGridAdapter.Item> items = new ArrayList<ShareGridAdapter.Item>();
		for (int i = 0; i < SHAER_ICONS.length; i++) {
			ShareGridAdapter.Item item = new ShareGridAdapter.Item();
			item.iconId = SHAER_ICONS[i];
			item.textId = SHARE_TEXTS[i];
			items.add(item);
		}
		
		mAdapter.setItems(items);
	}
	
	/**
	 * auto is true when this is triggered after a successful third-party share with the checkbox
	 * ticked; it changes the progress text and shows a toast instead of notifying the listener. A
	 * status of SUCCESS or FAILED makes the call do nothing until clickShareToSquare resets it.
	 */
	private void shareToSquare(final boolean auto) {
		if (mPhotoMd5s.size() < 1) {
			showToast(R.string.share_no_selected_photos);
		} else {
			if(mShareToSquareStatus == INITIAL) {
				showShareingProgressBar(auto);
				mShareModel.shareToSquare(this, mPhotoMd5s, getDescription(), new ShareCallback() {
					
					@Override
					public void onSuccess(ShareModel.ShareType shareType) {
						hideProgressDialog();
						if(!auto) {
							// A manual share notifies the host through a block run by
							// VLTaskScheduler; an automatic share only shows a toast.
							VLTaskScheduler.instance.run(0, new VLBlock(){
								@Override
								protected void process(boolean canceled) {
									mListener.onShareToSquareClicked();
								}
								
							});
						} else {
							showToast(R.string.share_auto_to_yy_success);
						}
						mShareToSquareStatus = SUCCESS; 
						
						final NetModel model = getModel(NetModel.class);
						// The square-share broadcast is only sent when NetModel.loginST returns 2.
						if (model.loginST() == 2) {
							broadcastMessage(YYAlbumConstants.MSG_SHARE_TO_SQUARE, null, null);
						}
					}
					
					@Override
					public void onFailed(ShareException e) {
						VLDebug.logE("Square ShareCallback, e: " + e);
						hideProgressDialog();
						if(auto) {
							showToast(R.string.share_auto_to_yy_failed);
						} else {
							showToast(R.string.share_failed);
						}
						mShareToSquareStatus = FAILED; 
					}
					
					@Override
					public void onCancel() {
					}
				});
						
            }
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.share_to_square_btn:
				clickShareToSquare();
				break;
		}
	}
	
	/**
	 * After a successful square share, clicks only notify the host. Otherwise the status,
	 * including FAILED, is reset to INITIAL so shareToSquare can run again, but only when the
	 * network is available.
	 */
	public void clickShareToSquare(){
		if(mShareToSquareStatus == SUCCESS) {
			mListener.onShareToSquareClicked();
		} else {
			mShareToSquareStatus = INITIAL;
			if (!NetworkStatUtils.isNetworkAvailable(app())) {
				showToast(R.string.network_not_available);
			} else {
				shareToSquare(false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		if (mPhotoUris.size() < 1) {
			showToast(R.string.share_no_selected_photos);
		} else {
			if (!NetworkStatUtils.isNetworkAvailable(app())) {
				showToast(R.string.network_not_available);
			} else {
				// The text sent to targets is the typed description followed by the share_tail
				// string.
				final String content = getDescription() + getString(R.string.share_tail);
				final ShareCallback shareCallback = new CommonShareCallback(position);
				final Activity activity = getActivity();
				switch (position) {
					case WEIXIN_FRIEND:
						ShareModel.shareToWeixinFriendByClient(getActivity(), mPhotoUris, content, shareCallback);
						break;
					case WEIXIN_PENGYOUQUAN:
						ShareModel.shareToWeixinTimeLineByClient(getActivity(), mPhotoUris, content, shareCallback);
						break;
					case QZONE:
						// One photo is shared through shareToQQZone with its file path. Several
						// photos go to the QZone client if it is installed; otherwise they are
						// merged into one JPEG of width WIDTH and that file is shared.
						if (mPhotoUris.size() == 1) {
							mShareModel.shareToQQZone(activity, mPhotoAbsPaths.get(0), shareCallback);
						} else {
							if(CheckInstallationUitls.isQQZoneInstalled(activity)) {
								mShareModel.shareToQQZoneByClient(activity, mPhotoUris, content, shareCallback);
							} else {
								showShareingProgressBar();
								// merge the photos into one image off the main thread
								VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
									@Override
									protected void process(boolean canceled) {
										// The block may run after the fragment is detached; a null
										// activity skips the merge and the share.
										Activity act = ShareFragment.this.getActivity();
										if(act != null) {
											updateProgressDialog(null, getString(R.string.share_mergeing));
											String path = ShareUtils.makeJPG(mImageFilterModel.imageFilterDir(), mPhotoAbsPaths, WIDTH);
											// makeJPG returns null when no photo decodes or saving
											// fails. Failing through shareCallback hides the
											// dialog and shows the failure toast.
											if (path == null) {
												shareCallback.onFailed(ShareException.shareException());
												return;
											}
											hideProgressDialog();
											mShareModel.shareToQQZone(activity, path, shareCallback);
										}
									}
								});
							} 
						}
						break;
					case WEIBO_SINA:
						if (mPhotoUris.size() == 1) {
							// For a single photo, the progress dialog is shown only when the Weibo
							// client is missing.
							if(!CheckInstallationUitls.isSinaWeiboInstalled(activity)) {
								showShareingProgressBar();
							}
							mShareModel.shareToSinaWeibo(activity, mPhotoUris.get(0), content, shareCallback);
						} else {
							if(CheckInstallationUitls.isSinaWeiboInstalled(activity)) {
								mShareModel.shareToSinaWeiboByClient(activity, mPhotoUris, content, shareCallback);
							} else {
								showShareingProgressBar();
								VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
									@Override
									protected void process(boolean canceled) {
										Activity act = ShareFragment.this.getActivity();
										if(act != null) {
											updateProgressDialog(null, getString(R.string.share_mergeing));
											// The merged file is shared as a file URI in a
											// single-photo Weibo share.
											String path = ShareUtils.makeJPG(mImageFilterModel.imageFilterDir(), mPhotoAbsPaths, WIDTH);
											if (path == null) {
												shareCallback.onFailed(ShareException.shareException());
												return;
											}
											File externalFile = new File(path);
											Uri uri = Uri.fromFile(externalFile);
											updateProgressDialog(null, getString(R.string.shareing));
											mShareModel.shareToSinaWeibo(activity, uri, content, shareCallback);
										}
									}
								});
							} 
						}
						break;
					case QQ:
						if (mPhotoUris.size() == 1) {
							mShareModel.shareToQQFriend(activity, mPhotoAbsPaths.get(0), shareCallback);
						} else {
							mShareModel.shareToQQFriendByClient(activity, mPhotoUris, content, shareCallback);
						}
						break;
					case RENREN:
						// A single photo uses the RenRen client when it is installed, otherwise
						// the path-based share with a progress dialog. Several photos are always
						// merged first, and the merged file is then shared by client or by path,
						// with installation checked again inside the block.
						if (mPhotoUris.size() == 1) {
							if (CheckInstallationUitls.isRenRenInstalled(activity)) {
								mShareModel.shareToRenRenByClient(activity, mPhotoUris.get(0), content, shareCallback);
							} 
							else {
								showShareingProgressBar();
								mShareModel.shareToRenRen(activity, mPhotoAbsPaths.get(0), content, shareCallback);
							}
						} else {
							showShareingProgressBar();
							VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
								@Override
								protected void process(boolean canceled) {
									Activity act = ShareFragment.this.getActivity();
									if (act != null) {
										updateProgressDialog(null, "正在合并照片");
										String path = ShareUtils.makeJPG(mImageFilterModel.imageFilterDir(), mPhotoAbsPaths, WIDTH);
										if (path == null) {
											shareCallback.onFailed(ShareException.shareException());
											return;
										}
										File externalFile = new File(path);
										Uri uri = Uri.fromFile(externalFile);
										if (CheckInstallationUitls.isRenRenInstalled(activity)) {
											mShareModel.shareToRenRenByClient(activity, uri, content, shareCallback);
											hideProgressDialog();
										} else {
											updateProgressDialog(null, getString(R.string.shareing));
											mShareModel.shareToRenRen(activity, path, content, shareCallback);
										}
									}
								}
							});
						}
						break;
					case WEIBO_QQ:
						// Tencent Weibo has no fallback without its client: a toast built from
						// SHARE_TEXTS names the target and nothing is shared.
						if (!CheckInstallationUitls.isQQWeiboInstalled(activity)) {
							showToast(getString(SHARE_TEXTS[position]) + getString(R.string.not_installed));
						} else {
							if (mPhotoUris.size() == 1) {
								if (CheckInstallationUitls.isQQWeiboInstalled(activity)) {
									mShareModel.shareToQQWeiboByClient(activity, mPhotoUris.get(0), content, shareCallback);
								}
							} else {
								showShareingProgressBar();
								VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
									@Override
									protected void process(boolean canceled) {
										Activity act = ShareFragment.this.getActivity();
										if (act != null) {
											updateProgressDialog(null, "正在合并照片");
											String path = ShareUtils.makeJPG(mImageFilterModel.imageFilterDir(), mPhotoAbsPaths, WIDTH);
											if (path == null) {
												shareCallback.onFailed(ShareException.shareException());
												return;
											}
											File externalFile = new File(path);
											Uri uri = Uri.fromFile(externalFile);
											if (CheckInstallationUitls.isQQWeiboInstalled(activity)) {
												mShareModel.shareToQQWeiboByClient(activity, uri, content, shareCallback);
												hideProgressDialog();
											}
										}
									}
								});
							} 
						}
						break;
				}
			}
		}
	}
	
	private void showShareingProgressBar() {
		showShareingProgressBar(false);
	}
	
	/**
	 * auto selects the square-sharing text instead of the generic sharing text.
	 */
	private void showShareingProgressBar(boolean auto) {
		if(auto) {
			showProgressDialog(null, getString(R.string.square_shareing), true);
		} else {
			showProgressDialog(null, getString(R.string.shareing), true);
		}
	}

	/**
	 * Result handler for third-party shares, bound to the grid position of the target.
	 */
	class CommonShareCallback implements ShareCallback {
		
		private int mPosition; 
		
		public CommonShareCallback(int pos) {
			mPosition = pos;
		}
		
		@Override
		public void onFailed(ShareException e) {
			VLDebug.logE("ThirdParty ShareCallback, position:" + mPosition + ", e: " + e);
			hideProgressDialog();
			// Code 4 gives a not-installed toast naming the client from CLIENT_TEXTS, code 1 the
			// OAuth-failed toast, and any other code the generic failure toast.
			if(e.getCode() == 4) {
				showToast(getString(CLIENT_TEXTS[mPosition]) + getString(R.string.not_installed));
			} else if(e.getCode() == 1) {
				showToast(R.string.oauth_failed);
			} else {
				showToast(R.string.share_failed);
			}
		}

		@Override
		public void onSuccess(ShareModel.ShareType shareType) {
			hideProgressDialog();
			boolean needToast = false;
			// Only the SDK and API share types get a success toast; other types show none.
			switch(shareType) {
				case SDK:
				case API:
					needToast = true;
					break;
				default:
					break;
			}
			// With the checkbox ticked, a successful third-party share also starts an automatic
			// square share, subject to the status gate in shareToSquare.
			if(isChecked()) {
				shareToSquare(true);
			}
			if(needToast) {
				showToast(R.string.share_success);
			}
			// Every success reports the SharePhoto action event through VLUmengAdapter.
			VLUmengAdapter.onActionEvent(VLApplication.instance(), "SharePhoto", 1);
		}
		
		@Override
		public void onCancel() {
			hideProgressDialog();
		}
	}

	/**
	 * Implemented by the host activity; called after a successful manual square share, and when
	 * the square button is pressed after one.
	 */
	public interface OnShareToSquareClickedListener {
		public void onShareToSquareClicked();
	}
}
