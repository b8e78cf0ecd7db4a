/*
 * Hosts the square screen: a pull-down panel with follow and recommended buttons and a container
 * holding one of two child list fragments. setTab updates the button styles and swaps the child
 * fragment in square_container. Child fragments report touch and scroll events back here, and
 * these are forwarded to the hosting activity or to whatever delegate was set. Edit-panel calls
 * are forwarded in the same way. The pull-down panel may open only when the current child's list
 * is scrolled to the top. A mBackTo flag set from outside makes the next onCreateView or onResume
 * reset to a freshly built follow tab.
 */
package com.yy.yyalbum.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.im.contact.ContactListActivity;
import com.yy.yyalbum.main.OnBackPressListener;
import com.yy.yyalbum.main.OnTouchScrollEventListener;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.main.TriggerCallback;
import com.yy.yyalbum.ui.AnimationShowHideViewWrapper;
import com.yy.yyalbum.ui.PullDownView;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.widget.SquareShareBottomBar;

import java.util.List;

public class SquareFragment extends YYAlbumBaseFragment implements View.OnClickListener, OnBackPressListener, OnTouchScrollEventListener, PanelControlProxy, PullDownView.PanelStateChangeListener, PullDownView.PullDownChecker{

	/**
	 * Tab indices; they choose the child fragment in setCurrentFragment and are also used as the
	 * children's type.
	 */
	public static final int TAB_FOLLOW = 0;
	public static final int TAB_RECOMMENDED = 1;
	
	private Button mPanelFollowBtn;
	private Button mPanelRecommendedBtn;
	private ImageButton mSearchButton;
	
	private SquareShareBottomBar mSquareShareBarView;
	private AnimationShowHideViewWrapper mSquareShareBarViewWrapper;
	
	/**
	 * Consumed once, by whichever of onCreateView or onResume runs next, then cleared.
	 */
	private boolean mBackTo;
	
	/**
	 * Starts on the follow tab; it stays set across view recreation, so onCreateView restores the
	 * last tab shown.
	 */
	private int mCurrentTab = TAB_FOLLOW;

	private PullDownView mPullDownView;
	private InternalPullDownClickListener mPullDownClickListener = new InternalPullDownClickListener();
	
	/**
	 * Mirrors the PullDownView's panel state from onPanelStateChanged; onScrollChanged uses it to
	 * open the panel at most once per time it becomes available.
	 */
	private boolean mPanelAvailable = false;
	
	private SquareFollowFragment mFollowFragment;
	
	private SquareRecommendedFragment mRecommendedFragment; 

	private OnTouchScrollEventListener mListViewTouchScrollDelegate;
	
	private PanelControlProxy mPanelControlProxy;
	
	/**
	 * Given to the follow fragment so its empty view can switch this fragment to another tab.
	 */
	private ChangeTabListener mChangeTabListener = new ChangeTabListener() {
		
		@Override
		public void changeTab(int tab) {
			setTab(tab);
		}
	};
	
	public interface ChangeTabListener {
		void changeTab(int tab);
	}

	/**
	 * The activity becomes the delegate only if it implements the interface;
	 * setListTouchScrollDelegate and setPannelControlProxy can replace either delegate, and
	 * whichever assignment runs last wins.
	 */
	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		if(act instanceof PanelControlProxy) {
			mPanelControlProxy = (PanelControlProxy) act;
		}
		if(act instanceof OnTouchScrollEventListener) {
			mListViewTouchScrollDelegate = (OnTouchScrollEventListener) act;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Forcing rebuilds the follow fragment even if it is already current, with the pull-down
		// hint shown.
		if (mBackTo) {
			mCurrentTab = TAB_FOLLOW;
			mBackTo = false;
			setTab(mCurrentTab, true, true);
		}
		
		VLUmengAdapter.onPageStart("SquareFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		VLUmengAdapter.onPageEnd("SquareFragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_square, container, false);
	
		mPullDownView = (PullDownView) v.findViewById(R.id.square_pull_down_view);
		mPanelFollowBtn = (Button)v.findViewById(R.id.square_bt_follow);
		mPanelRecommendedBtn = (Button)v.findViewById(R.id.square_bt_recommended);
		mSearchButton = (ImageButton)v.findViewById(R.id.square_bt_search);
		mSquareShareBarView = (SquareShareBottomBar)v.findViewById(R.id.square_share_bar);
		mSquareShareBarView.setFragment(this);
		mSquareShareBarViewWrapper = new AnimationShowHideViewWrapper(mSquareShareBarView);
		
		mPanelFollowBtn.setOnClickListener(this);
		mPanelRecommendedBtn.setOnClickListener(this);
		mPullDownView.setPullDownChecker(this);
		mPullDownView.setPanelStateChangeListener(this);
		mSearchButton.setOnClickListener(this);
		
		// setTab is forced here because mCurrentTab usually already equals the index, and without
		// force no child fragment would be attached to the new view.
		if(mBackTo){
			mCurrentTab = TAB_FOLLOW;
			mBackTo = false;
		}
		setTab(mCurrentTab, true, true);
		
		return v;
	}
	
	/**
	 * The follow fragment is reused unless it is null or force is set. A new one is wired to this
	 * fragment as its scroll delegate, pull-down hint listener and tab changer, and the share bar
	 * is shown. The recommended fragment is built only when null. In both cases the chosen
	 * fragment replaces whatever is in square_container, and the transaction is committed.
	 */
	private void setCurrentFragment(int fragmentIndex, boolean force, boolean showHint){
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if(fragmentIndex == TAB_FOLLOW){
			if(mFollowFragment == null || force){
				mFollowFragment = new SquareFollowFragment();
				mFollowFragment.setListTouchScrollDelegate(this);
				mFollowFragment.setPullDownHintEnable(true);
				mFollowFragment.setPullDownHintVisible(showHint);
				mFollowFragment.setPullDownHintClickListener(mPullDownClickListener);
				mSquareShareBarViewWrapper.show();
				mFollowFragment.setSquareShareBarView(mSquareShareBarView, mSquareShareBarViewWrapper);
				mFollowFragment.setChangeTabListener(mChangeTabListener);
			}
			transaction.replace(R.id.square_container, mFollowFragment);
		}else if(fragmentIndex == TAB_RECOMMENDED || force){
			if(mRecommendedFragment == null){
				mRecommendedFragment = new SquareRecommendedFragment();
				mRecommendedFragment.setListTouchScrollDelegate(this);
				mRecommendedFragment.setPullDownHintEnable(true);
				mRecommendedFragment.setPullDownHintVisible(showHint);
				mRecommendedFragment.setPullDownHintClickListener(mPullDownClickListener);
				mSquareShareBarViewWrapper.show();
				mRecommendedFragment.setSquareShareBarView(mSquareShareBarView, mSquareShareBarViewWrapper);
			}
			transaction.replace(R.id.square_container, mRecommendedFragment);
		}
		transaction.commit();
	}
	
	public SquareFragment setListTouchScrollDelegate(OnTouchScrollEventListener l){
		mListViewTouchScrollDelegate = l;
		return this;
	}
	
	public SquareFragment setPannelControlProxy(PanelControlProxy controller){
		mPanelControlProxy = controller;
		return this;
	}
	
	@Override
	public boolean isReadyForPull() {
		ListView listview = null;
		// Picks the current tab's list; if that child does not exist yet, pulling is refused.
		if(mCurrentTab == TAB_FOLLOW && mFollowFragment != null){
			listview = mFollowFragment.getListView();
		} else if(mCurrentTab == TAB_RECOMMENDED && mRecommendedFragment != null){
			listview = mRecommendedFragment.getListView();
		}
		if(listview != null) {
			View firstChild = listview.getChildAt(0);
			// An empty list has no first child, so top counts as 0 and a pull is allowed. A list
			// scrolled by 5 pixels has a first child top of -5, so the check fails.
			int top = (firstChild == null) ? 0 : firstChild.getTop();
			return listview.getFirstVisiblePosition() == 0 && top == 0;
		}
		return false;
	}

	@Override
	public void onScrollChanged(int l, Object caller,
			TriggerCallback callback) {
		// A positive scroll while the panel is available opens it and clears the flag, so later
		// scrolls don't reopen it until the PullDownView reports it available again.
		if(l > 0 && mPanelAvailable){
			mPanelAvailable = false;
			mPullDownView.showPanel(true);
		}
		if(mListViewTouchScrollDelegate != null) {
			// This fragment is passed on as the caller in place of the original child.
			mListViewTouchScrollDelegate.onScrollChanged(l, this, callback);
		}
	}

	@Override
	public void onDownMotionEvent() {
		if(mListViewTouchScrollDelegate != null) {
			mListViewTouchScrollDelegate.onDownMotionEvent();
		}
	}

	@Override
	public void onUpOrCancelMotionEvent() {
		if(mListViewTouchScrollDelegate != null) {
			mListViewTouchScrollDelegate.onUpOrCancelMotionEvent();
		}
	}

	@Override
	public View showEditPannel(int layoutId, int type) {
		return mPanelControlProxy != null ? mPanelControlProxy.showEditPannel(layoutId, type) : null;
	}

	@Override
	public void hideEditPannel(int type) {
		if(mPanelControlProxy != null) {
			mPanelControlProxy.hideEditPannel(type);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Back is offered only to the current tab's child; if that child does not exist, false
		// reports it as unhandled.
		if(mCurrentTab == TAB_FOLLOW && mFollowFragment!= null){
			return mFollowFragment.handleBack();
		}else if(mCurrentTab == TAB_RECOMMENDED && mRecommendedFragment !=null){
			return mRecommendedFragment.handleBack();
		}
		return false;
	}
	
	@Override
	public void onPanelStateChanged(boolean available) {
		mPanelAvailable = available;
		// The pull-down hint is shown only while the panel is not available, so the two never
		// appear together.
		if(mCurrentTab == TAB_FOLLOW && mFollowFragment != null){
			mFollowFragment.setPullDownHintVisible(!available);
		}else if(mCurrentTab == TAB_RECOMMENDED && mRecommendedFragment != null){
			mRecommendedFragment.setPullDownHintVisible(!available);
		}
	}
	
	private class InternalPullDownClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mPullDownView.showPanel(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		// setTab does nothing if this tab is already current, but handleBack on the child still
		// runs on every tap.
		if(v == mPanelFollowBtn){
			setTab(TAB_FOLLOW);
			if(mFollowFragment != null){
				mFollowFragment.handleBack();
			}
		}else if(v == mPanelRecommendedBtn){
			setTab(TAB_RECOMMENDED);
			if(mRecommendedFragment != null){
				mRecommendedFragment.handleBack();
			}
		}else if(v == mSearchButton){
			ContactListActivity.startActivity(getActivity(), 2);
		}
	}
	
	public void setTab(int index){
		setTab(index, false, false);
	}
	
	/**
	 * Work is skipped when the index is unchanged unless forced; the public overload never forces,
	 * so user taps on the current tab don't rebuild it.
	 */
	private void setTab(int index, boolean force, boolean showHint){
		if(mCurrentTab != index || force){
			mCurrentTab = index;
			changeSelectedPanelBtn(mCurrentTab);
			setCurrentFragment(mCurrentTab, force, showHint);
		}
	}
	
	/**
	 * The left and right drawables follow the follow and recommended buttons. An index that is
	 * neither tab returns early and leaves both buttons as they were.
	 */
	private void changeSelectedPanelBtn(int index){
		Button selected = null;
		Button notSelected = null;
		int selectedRes = R.drawable.btn_pulldown_pannel_left_selected;
		int notSelectedRes = R.drawable.btn_pulldown_pannel_right_normal;
		if (index == TAB_FOLLOW) {
			selected = mPanelFollowBtn;
			notSelected = mPanelRecommendedBtn;
		} else if (index == TAB_RECOMMENDED) {
			selected = mPanelRecommendedBtn;
			notSelected = mPanelFollowBtn;
			selectedRes = R.drawable.btn_pulldown_pannel_right_selected;
			notSelectedRes = R.drawable.btn_pulldown_pannel_left_normal;
		}
		if(selected == null || notSelected == null){
			return;
		}
		selected.setTextColor(getResources().getColor(R.color.photo_list_pannel_text_selected));
		selected.setBackgroundResource(selectedRes);
		notSelected.setTextColor(getResources().getColor(R.color.photo_list_pannel_text_not_selected));
		notSelected.setBackgroundResource(notSelectedRes);
	}
	
	public void setBackTo(boolean backTo) {
		mBackTo = backTo;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 5532 is handled only with RESULT_OK, while 5533 reaches the camera handler whatever the
		// result code. Both conditions are checked independently.
		if(requestCode == 5532
				&& resultCode == Activity.RESULT_OK){
			mSquareShareBarView.afterSelFromAlbum(data, getActivity());
		}if(requestCode == 5533){
			mSquareShareBarView.afterSelFromCamera(getVLActivity(), resultCode);
		}
		// Every result is also passed to each non-null child fragment; getFragments can return
		// null, which the check covers.
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment frag : fragments) {
				if (frag != null) {
					frag.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
}
