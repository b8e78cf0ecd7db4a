/*
 * Shows how much space is used by photos that exist both on the device and in the cloud, and lets
 * the user delete the local copies after confirming. A circular progress bar is animated as
 * deletion messages arrive, and the screen then switches to a panel for sharing the amount freed.
 * mStatus holds the screen state: judgeCurrentCleanState sets the cleaning state when the view is
 * built, the handler moves it to ST_SHARE when the last file is reported deleted, and updateUI
 * renders whichever state is current. Progress values are kilobytes throughout, and the bar's
 * maximum is the external storage total. Every share icon goes through shareCleanInfo, which uses
 * one callback.
 */
package com.yy.yyalbum.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.imagefilter.ImageFilterModel;
import com.yy.yyalbum.sns.share.CheckInstallationUitls;
import com.yy.yyalbum.sns.share.ShareCallback;
import com.yy.yyalbum.sns.share.ShareException;
import com.yy.yyalbum.sns.share.ShareModel;
import com.yy.yyalbum.util.ExternalStorageUtil;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.widget.CircleProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingCleanFragment extends YYAlbumBaseFragment implements
		View.OnClickListener {

	/**
	 * Handler message codes: OP_CONTINUE_FREE marks an intermediate deletion step, and
	 * OP_FINISH_FREE marks the point where the reported position equals the total.
	 */
	protected static final int OP_FINISH_FREE = 0x10000;
	protected static final int OP_CONTINUE_FREE = 0x10001;
	private Button mCleanBtn;
	private CircleProgressBar mCirclePb;
	private TextView mCleanInfo;
	private TextView mCleanPbInfo;
	private TextView mFreeTotalSize;
	private View mViewClean;
	private ImageView mQQ;
	private ImageView mQQZone;
	private ImageView mWeixin;
	private ImageView mPengyou;
	private ImageView mSinawb;

	private ShareModel mShareModel;
	/**
	 * Text passed to every share call; it stays empty until updateUI renders the share state and
	 * fills it from the freed total.
	 */
	private String mShareText = "";
	private View mViewShare;
	/**
	 * Count and byte size from the last cleaning-state render; mPhotoSize is also the starting
	 * amount that shrinks while files are deleted.
	 */
	private int mPhotoCnt = 0;
	private long mPhotoSize = 0;
	/**
	 * External storage size in bytes, read once in onCreateView; it sets the bar maximum in KB and
	 * is the divisor for the used percentage.
	 */
	private long mSDCardTotalSize;

	private SettingModel settingModel;

	private CleanStatus mStatus;

	/**
	 * Bound to the main looper, so progress and view changes that start in onMessage run on the UI
	 * thread. Remaining kilobytes shrink linearly with the deleted count: with mPhotoSize 10485760
	 * bytes (10240 KB), total 4 and position 1, progress is 10240*3/4 = 7680, and at position 4 it
	 * reaches 0. A total of zero skips the division and leaves progress at 0.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(android.os.Message msg) {
			int prg = 0;
			if(msg.arg1>0){
				// remaining size in KB, proportional to the files not yet deleted
				prg = (int)((mPhotoSize>>10)*(msg.arg1-msg.arg2)/msg.arg1);
			}
			switch (msg.what) {
			case OP_FINISH_FREE:
				mCirclePb.setFinishFlag(true);
				mCirclePb.setProgress(prg);
				mStatus = CleanStatus.ST_SHARE;
				// Skipped when the fragment is detached, because updateUI calls getString, which
				// needs an attached activity; the state still becomes ST_SHARE.
				if(getActivity()!=null)
					updateUI();
				break;
			case OP_CONTINUE_FREE:
				mCirclePb.setProgress(prg);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_setting_clean, null);
		mCirclePb = (CircleProgressBar) rootView.findViewById(R.id.setting_clean_pb);
		mSDCardTotalSize = ExternalStorageUtil.getExternalStorageTotalSize();
		// Shifting by 10 converts bytes to KB, matching the units of every setProgress call.
		mCirclePb.setMaxProgress((int)(mSDCardTotalSize>>10));
		mCleanBtn = (Button) rootView.findViewById(R.id.setting_clean_btn);
		mCleanBtn.setOnClickListener(this);
		mCleanInfo = (TextView) rootView.findViewById(R.id.setting_clean_info);		
		mCleanPbInfo = (TextView) rootView.findViewById(R.id.setting_clean_pb_info);
		mViewClean = rootView.findViewById(R.id.view_clean);
		mViewShare = rootView.findViewById(R.id.view_share);		
		mViewShare.setVisibility(View.GONE);
		mFreeTotalSize = (TextView) rootView.findViewById(R.id.tv_share_size_desc);

		mQQ = (ImageView) rootView.findViewById(R.id.iv_qq);
		mQQ.setOnClickListener(this);
		mQQZone = (ImageView) rootView.findViewById(R.id.iv_qqzone);		
		mQQZone.setOnClickListener(this);
		mWeixin = (ImageView) rootView.findViewById(R.id.iv_weixin);		
		mWeixin.setOnClickListener(this);
		mPengyou = (ImageView) rootView.findViewById(R.id.iv_pengyou);
		mPengyou.setOnClickListener(this);
		mSinawb = (ImageView) rootView.findViewById(R.id.iv_sinawb);
		mSinawb.setOnClickListener(this);

		settingModel = getModel(SettingModel.class);		
		mShareModel = getModel(ShareModel.class);

		// Queries sizes, sets the initial state and enables the button before updateUI renders
		// that state.
		judgeCurrentCleanState();
		updateUI();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subscribes to file-deleted notices, which arrive in onMessage.
		registerMessageIds(YYAlbumConstants.MSG_FILE_DELETED);
	}

	@Override
	public void onMessage(final int msgId, Object msgObj) {
		// Only deletion notices that carry a DeletedFileInfo are handled. The total goes into arg1
		// and the current position into arg2. The last file is marked when position equals total,
		// so a run with both values at zero finishes at once.
		if(msgId==YYAlbumConstants.MSG_FILE_DELETED
				&& msgObj instanceof SettingModel.DeletedFileInfo
				){
			SettingModel.DeletedFileInfo deletedInfo = (SettingModel.DeletedFileInfo)msgObj;
			Message msg = mHandler.obtainMessage();
			msg.arg1 = deletedInfo.totalCount;
			msg.arg2 = deletedInfo.curPosotion;
			if(deletedInfo.curPosotion==deletedInfo.totalCount){
				msg.what = OP_FINISH_FREE;
			}else{
				msg.what = OP_CONTINUE_FREE;
			}
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		// Any view other than the clean button is treated as a share target.
		if(mCleanBtn==v){
			// The confirmation text includes mPhotoCnt; uploaded local files are deleted and a
			// usage event is recorded only on OK.
			showOkCancelDialog(getString(R.string.warning), getString(R.string.setting_clean_info_text_toast, mPhotoCnt), 
					getString(R.string.ok),getString(R.string.cancel) 
					, false, new VLResHandler(3) {

						@Override
						protected void handler(boolean succeed) {
							if(succeed){
								settingModel.deleteUploadedFilesInLocal();
								VLUmengAdapter.onActionEvent(VLApplication.instance(), "UseFreeMemory", 1);
							}
						}
					});
		}else{
			shareCleanInfo(v);
		}
	}

	/**
	 * Resolves the raw post image to a file path, then acts on the clicked icon. If the lookup
	 * throws or returns null, a generic failure is reported through the same callback and nothing
	 * is shared.
	 */
	private void shareCleanInfo(View v) {
		final Activity activity = getActivity();
		// Every outcome hides the sharing progress dialog; failure codes 4 and 1 each get their
		// own toast, and any other code gets a generic one.
		ShareCallback callback = new ShareCallback() {
			@Override
			public void onSuccess(ShareModel.ShareType shareType) {
				hideShareing();
			}

			@Override
			public void onFailed(ShareException e) {
				hideShareing();
				if(e.getCode()==4){
					Toast.makeText(activity, "分享失败, 原因：该应用未安装，请先安装。", Toast.LENGTH_SHORT).show();
				}else if(e.getCode()==1){
					Toast.makeText(activity, "分享失败, 原因：授权失败。", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(activity, "分享失败。", Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
			}

			@Override
			public void onCancel() {
				hideShareing();
			}
		};

                String filename;
		try {
			filename = getModel(ImageFilterModel.class).getRawPhotoPath(getActivity(),R.raw.setting_clean_post);
		} catch (IOException e) {
			callback.onFailed(ShareException.otherException());
			e.printStackTrace();
			return;
		}
                
		if(filename==null){
			callback.onFailed(ShareException.otherException());
            return;
		}
                
		// The one-item URI list feeds the client-based share methods, while QQ friend sharing and
		// the QQ Zone fallback take the file path instead.
		Uri uri = Uri.fromFile(new File(filename)); 
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        uriList.add(uri);
        if(mQQ==v){
			mShareModel.shareToQQFriend(getActivity(), filename, callback);
		}else if(mQQZone==v){
			if(CheckInstallationUitls.isQQZoneInstalled(activity)){
				mShareModel.shareToQQZoneByClient(activity, uriList, mShareText, callback);
			}else{
				mShareModel.shareToQQZone(getActivity(), filename, callback);
			}
		}else if(mPengyou==v){
			ShareModel.shareToWeixinTimeLineByClient(activity, uriList, mShareText, callback);
		}else if(mWeixin==v){
			ShareModel.shareToWeixinFriendByClient(activity, uriList, mShareText, callback);
		}else if(mSinawb==v){
			// The progress dialog is shown only when the Sina Weibo client is absent; the callback
			// hides it on every outcome.
			if(!CheckInstallationUitls.isSinaWeiboInstalled(activity)){
				showShareing();
			}
			mShareModel.shareToSinaWeibo(activity, uri, mShareText, callback);
		}
	}

	public static Uri resIdToUri(Context context, int resId) {  
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);  
}  


	private void showShareing() {
		showProgressDialog(null, 		
				getString(R.string.shareing), false);
	}
	private void hideShareing() {
		hideProgressDialog();
	}

	/**
	 * Always starts in the cleaning state. The clean button is enabled and green only when photos
	 * both local and in the cloud have a positive size; otherwise it is disabled and gray.
	 */
	private void judgeCurrentCleanState() {
		settingModel.queryPhotoSizeInfo();		
		long photoSizeInlocalAndIncloud = settingModel.getPhotoSizeOfInLocalAndInCloud();
		mStatus = CleanStatus.ST_FREE_INLOCAL_AND_INCLOUD;
		if(photoSizeInlocalAndIncloud > 0){
			mCleanBtn.setEnabled(true);
			mCleanBtn.setTextColor(getResources().getColor(R.color.setting_text_color_green));
		}else{
			mCleanBtn.setEnabled(false);
			mCleanBtn.setTextColor(getResources().getColor(R.color.setting_text_color_gray));
		}
	}

	/**
	 * Picks the largest binary unit not above size: 1572864 bytes gives ("M", 1.5), and 1023 stays
	 * ("B", 1023.0). Since the thresholds are powers of two, exactly 1024 already counts as K.
	 */
	private Pair<String, Double> getCapacityUnit(long size){
		String usedUnit = "B";
		double usedSize = size;
		if(size >= Math.pow(2, 30)){
			usedUnit = "G";
			usedSize = (double)size / Math.pow(2, 30);
		}else if(size >= Math.pow(2, 20)){
			usedUnit = "M";
			usedSize = (double)size / Math.pow(2, 20);
		}else if(size >= Math.pow(2, 10)){
			usedUnit = "K";
			usedSize = (double)size / Math.pow(2, 10);
		}
		Pair<String, Double> rst = new Pair<String, Double>(usedUnit
				, usedSize);
		return rst;
	}

	private void updateUI() {
		// Share state: hides the cleaning view and shows the share panel, with the model's freed
		// total and this screen's photo size.
		if(mStatus == CleanStatus.ST_SHARE){
			mViewClean.setVisibility(View.GONE);
			mViewShare.setVisibility(View.VISIBLE);
			Pair<String, Double> rst = getCapacityUnit(settingModel.getFreeTotalSize());
			String total_free_desc = getString(R.string.setting_clean_total_free_size, rst.second, rst.first);
			SpannableString msp_total = new SpannableString(total_free_desc);
			// From index 6 to the end, the text is doubled in size and colored, which highlights
			// everything after a fixed-length prefix; index 7 below does the same for the
			// current-size string.
			msp_total.setSpan(new RelativeSizeSpan(2f), 6, total_free_desc.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			msp_total.setSpan(new ForegroundColorSpan(Color.parseColor("#FF808AFF")), 6, total_free_desc.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			mFreeTotalSize.setText(msp_total);

			// Fills mShareText here, so any share made before this point sends empty text.
			mShareText = getString(R.string.share_setting_clean_content, rst.second, rst.first);

			rst = getCapacityUnit(mPhotoSize);
			String current_free_desc = getString(R.string.setting_clean_pb_text_alt, rst.second, rst.first);
			SpannableString msp = new SpannableString(current_free_desc);  
			msp.setSpan(new RelativeSizeSpan(2f), 7, current_free_desc.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			msp.setSpan(new ForegroundColorSpan(Color.parseColor("#FF808AFF")), 7, current_free_desc.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			mCleanPbInfo.setText(msp);
		}else{
			// Reloads count and size from the model each time this branch runs, and sets the bar
			// to the size in KB.
			mPhotoCnt = settingModel.getPhotoCntOfInCloud();
			mPhotoSize = settingModel.getPhotoSizeOfInLocalAndInCloud();

			Pair<String, Double> rst = getCapacityUnit(mPhotoSize);
			double usedSize = rst.second;
			String usedUnit = rst.first;
			mCirclePb.setProgress((int)(mPhotoSize>>10));
			double usedRate = 0;
			// Avoids dividing by a zero storage total; for example, 512 MiB of photos on an 8 GiB
			// card gives 6.25 percent.
			if(0!=mSDCardTotalSize)
				usedRate = (double)mPhotoSize*100/mSDCardTotalSize;

			mCleanInfo.setText(getString(R.string.setting_clean_info_text, mPhotoCnt
					,usedSize, usedUnit));

			mCleanPbInfo.setText(getString(R.string.setting_clean_pb_text
					, usedSize, usedUnit, usedRate)
					);
		}
	}

	/**
	 * Two screen states; the only change made in this class is to ST_SHARE, on OP_FINISH_FREE.
	 */
	private enum CleanStatus{
		ST_FREE_INLOCAL_AND_INCLOUD,
		ST_SHARE
	}
}
