/*
 * Shows a paged guide with a circle indicator that turns to the next page every CIRCLES_RUN_TIMER
 * ms, plus buttons for quick login and registration. onCreate builds the pager, indicator and one
 * Timer; onResume schedules a repeating task on it and onPause cancels that task, while the Timer
 * itself lives until onDestroy. Quick login opens LoginByAllActivity with a login_mode extra of
 * "old" or "new" chosen from the stored login name. A start reason in the intent can open a "not
 * logged in" alert.
 */
package com.yy.yyalbum.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.sns.bind.SNSType;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUmengAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class LoginCirclesActivity extends YYAlbumBaseActivity implements View.OnClickListener {
	public GuideFragmentAdapter mAdapter ;
	public ViewPager mPager;
	public VLBlock mBlock ;
	private SNSType mSnsType ;
	
	private Button mBtnLoginQuick ;
	
	private Button mBtnUserRegister;
	private CirclePageIndicator mIndicator;

	/**
	 * Intent extra key; REASON_NOT_LOGIN makes handleIntent show the not-logged-in alert, any
	 * other value or a missing extra shows nothing.
	 */
	public static final String EXTRA_START_REASON = "start_reason";
	public static final int REASON_NONE = 0;
	public static final int REASON_NOT_LOGIN = 1;

	/**
	 * Milliseconds, used as both the first delay and the repeat period of the page timer.
	 */
	public static final int CIRCLES_RUN_TIMER = 3000;
	
	private Timer mTimer;
	private TimerTask mAnimTask;

	protected boolean needCheckLoginInfo() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_circles);
		

		mAdapter = new GuideFragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		mBtnLoginQuick = (Button) findViewById(R.id.btn_login_quick);
		mBtnLoginQuick.setOnClickListener(this);

		mBtnUserRegister = (Button) findViewById(R.id.btn_user_register);
		mBtnUserRegister.setOnClickListener(this);
		
		getModel(NetModel.class).holdLoginSTNoti();
		
		// Created here because onResume, which runs after onCreate, schedules on it.
		mTimer = new Timer();
		handleIntent();
	}

	private void handleIntent() {
		Intent intent = getIntent();
		int reason = intent.getIntExtra(EXTRA_START_REASON, REASON_NONE);
		if (reason == REASON_NOT_LOGIN) {
			showAlertDialog(
					getString(R.string.info),
					getString(R.string.not_login_yet), true, null);
		}
	}
	
	@Override
	protected void onResume() {
		
	    // A fresh TimerTask each resume: a TimerTask cancelled in onPause cannot be scheduled
	    // again, and Timer.schedule would throw IllegalStateException.
	    mAnimTask = new TimerTask() {
			
			@Override
			public void run() {
				// The Timer thread only hands work to VLTaskScheduler; the indicator is changed
				// inside that block.
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					
					@Override
					protected void process(boolean canceled) {
						// Turns on from the page shown, so a swipe is kept, and wraps back to the
						// first page after the last, so the circles loop without end.
						mIndicator.setCurrentItem((mPager.getCurrentItem() + 1) % mAdapter.getCount());
					}
				});
				
			}
		};
		mTimer.schedule(mAnimTask,CIRCLES_RUN_TIMER,CIRCLES_RUN_TIMER);
	    super.onResume();
	}

	@Override
	protected void onPause() {
		// Cancels only the task; the Timer thread stays alive for the next onResume.
		if(mAnimTask!=null)
			mAnimTask.cancel();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Timer.cancel ends the timer thread, and the Timer cannot be scheduled on afterwards.
		mTimer.cancel();
		mTimer = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_login_quick:
			handleLoginQuick();
			break;
		case R.id.btn_user_register:
			Intent intent;
			intent = new Intent(LoginCirclesActivity.this, PhoneRegisterActivity.class);
			startActivity(intent);
			// Reports an "OpenRegister" analytics event with a value of 1.
			VLUmengAdapter.onActionEvent(this, "OpenRegister", 1);
			break;
		}
	}

	private void handleLoginQuick() {
		Intent intent = new Intent(LoginCirclesActivity.this, LoginByAllActivity.class);
		String loginName = getModel(NetModel.class).sdkUserData().name;
		// "old" only when a login name is stored and SNS.getSNSnsType finds no SNS type for it; an
		// empty name, or one that maps to an SNS type, gives "new".
		if (!TextUtils.isEmpty(loginName) && SNS.getSNSnsType(loginName) == null) {
			intent.putExtra("login_mode", "old");
		} else {
			intent.putExtra("login_mode", "new");
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to SNS only once an SNS type has been set.
        if(mSnsType != null){
        	SNS.onActivityResult(requestCode, resultCode, data, mSnsType);
        }
	}
}
