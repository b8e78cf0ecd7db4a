/*
 * Renders and edits three upload settings held by SettingModel: auto backup, upload only while
 * charging, and upload only on Wi-Fi. Switch images are read from the model when the view is
 * created, and each click changes the model first and then the image. Turning Wi-Fi-only or auto
 * backup off needs confirmation in a dialog, while turning them on applies at once. updateUI hides
 * the charging and Wi-Fi rows and the Wi-Fi hint while auto backup is off, and the settings are
 * saved when the view is destroyed.
 */
package com.yy.yyalbum.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.vl.VLResHandler;

public class SettingCloudFragment extends YYAlbumBaseFragment implements
		View.OnClickListener {
	private ImageView mSwitchWifi;
	private ImageView mSwitchCharging;
	private ImageView mSwitchAutobackup;
	private View mChargingView;
	private View mWifiView;
	private TextView mCloseWifiText;
	private TextView mDisableAutobackupText;

	private SettingModel settingModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_setting_cloud, null);
		settingModel = getModel(SettingModel.class);

		mSwitchAutobackup = (ImageView) rootView.findViewById(R.id.setting_cloud_enable_autobackup);
		mSwitchAutobackup.setOnClickListener(this);
		mSwitchAutobackup.setImageResource(settingModel.isEnableAutoBackup()
				?R.drawable.ic_switch_on:R.drawable.ic_switch_off);

		mChargingView = rootView.findViewById(R.id.setting_cloud_layout_battery);
		mSwitchCharging = (ImageView) rootView.findViewById(R.id.setting_cloud_battery);
		mSwitchCharging.setOnClickListener(this);
		mSwitchCharging.setImageResource(settingModel.isUploadOnlyCharging()
				?R.drawable.ic_switch_on:R.drawable.ic_switch_off);

		mWifiView = rootView.findViewById(R.id.setting_cloud_layout_wifi);
		mSwitchWifi = (ImageView) rootView.findViewById(R.id.setting_cloud_wifi);
		mSwitchWifi.setOnClickListener(this);
		mSwitchWifi.setImageResource(settingModel.isUploadOnlyWifi()
				?R.drawable.ic_switch_on:R.drawable.ic_switch_off);

		mCloseWifiText = (TextView) rootView.findViewById(R.id.setting_cloud_close_wifi_desc);
		// Both hint texts embed rates from the model; when they are visible is decided in
		// updateUI.
		mCloseWifiText.setText(getString(R.string.smart_backup_wifi_desc, settingModel.getUseWifiRate()));

		mDisableAutobackupText = (TextView) rootView.findViewById(R.id.setting_cloud_disable_autobackup_desc);		
		mDisableAutobackupText.setText(getString(R.string.smart_backup_disable_autobackup_desc
				, settingModel.getEnableAutoBackupRate()));

		// Applies the visibility rules after every switch image is set, and resets the auto-backup
		// image to match the model.
		updateUI();

		return rootView;
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the message handler, then saves the model's settings locally once as the
		// view is torn down.
		app().getMessageManager().unregisterMessageHandler(this);
		settingModel.saveDataToLocal(app());
	}


	@Override
	public void onClick(View v) {
		if(mSwitchCharging==v){
			settingModel.setUploadOnlyCharging(!settingModel.isUploadOnlyCharging());
			mSwitchCharging.setImageResource(settingModel.isUploadOnlyCharging()
					?R.drawable.ic_switch_on:R.drawable.ic_switch_off);
		}else if(mSwitchWifi==v){
			if(settingModel.isUploadOnlyWifi()){
				// Model and image change only if the user confirms; cancelling leaves Wi-Fi-only
				// on.
				showOkCancelDialog("警告", "关闭后可能产生流量费用，确定关闭？", "确定", "取消", false, new VLResHandler(){
					@Override
					protected void handler(boolean succeed) {
						if(succeed){
							settingModel.setUploadOnlyWifi(false);						
							mSwitchWifi.setImageResource(R.drawable.ic_switch_off);
							mCloseWifiText.setVisibility(View.VISIBLE);
						}
					}
				});
			}else{
				settingModel.setUploadOnlyWifi(true);
				mSwitchWifi.setImageResource(R.drawable.ic_switch_on);
				mCloseWifiText.setVisibility(View.GONE);
			}
		}else if(mSwitchAutobackup==v){
			if(settingModel.isEnableAutoBackup()){
				showOkCancelDialog("警告", getString(R.string.setting_cloud_disable_autobackup_tip), "确定", "取消", false, new VLResHandler(){
					@Override
					protected void handler(boolean succeed) {
						if(succeed){
							settingModel.disableAutoBackup();	
							updateUI();						
						}
					}
				});
			}else{
				// Enabling needs no confirmation, and updateUI then reveals the charging and Wi-Fi
				// rows.
				settingModel.enalbeAutoBackup();
				updateUI();
			}
		}
	}

	/**
	 * The disabled-backup hint shows exactly when auto backup is off. The Wi-Fi hint shows only
	 * when auto backup is on and Wi-Fi-only is off.
	 */
	private void updateUI() {
		mDisableAutobackupText.setVisibility(settingModel.isEnableAutoBackup()
				?View.GONE:View.VISIBLE);
		if(settingModel.isEnableAutoBackup()){
			mSwitchAutobackup.setImageResource(R.drawable.ic_switch_on);
			mChargingView.setVisibility(View.VISIBLE);
			mWifiView.setVisibility(View.VISIBLE);
			mCloseWifiText.setVisibility(settingModel.isUploadOnlyWifi()
					?View.GONE:View.VISIBLE);
		}else{
			mSwitchAutobackup.setImageResource(R.drawable.ic_switch_off);
			mChargingView.setVisibility(View.GONE);
			mWifiView.setVisibility(View.GONE);
			mCloseWifiText.setVisibility(View.GONE);
		}
	}

}
