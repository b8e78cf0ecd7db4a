/*
 * Renders a tab icon with a notification dot that appears when any album of the tab's type has new
 * photos. While attached, a tab whose album type is not -1 registers for message 504 and runs one
 * check straight away. Tabs whose type is also not 0 recheck after a delay each time that message
 * arrives, and detaching unregisters the tab. The check reads the database in a scheduled block
 * and posts the visibility change back with (0, 0).
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.List;

public class PageIconTab extends FrameLayout implements VLMessageManager.VLMessageHandler {
	private ImageButton mIbIcon;
	private ImageView mIvNoti;
	
	// 相册类型，为-1时不监听相册更新
	private int mAlbumType = 0;
	
	private boolean mScheduledUpdate;
	
	public PageIconTab(Context context) {
		super(context);
		init(context, 0);
	}
	
	public PageIconTab(Context context, int albumType) {
		super(context);
		init(context, albumType);
	}
	
	public PageIconTab(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, 0);
	}

	public PageIconTab(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context, 0);
	}

	private void init(Context context, int albumType){
		LayoutInflater.from(context).inflate(R.layout.page_icon_tab, this);
		mIbIcon = (ImageButton) findViewById(R.id.ib_icon);
		mIvNoti = (ImageView) findViewById(R.id.iv_notify);
		mIvNoti.setVisibility(View.GONE);
		mAlbumType = albumType;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Type -1 opts out entirely: no handler and no check, so the dot stays hidden as init left
		// it.
		if (mAlbumType != -1) {
			YYAlbumApplication.instance().getMessageManager().registerMessageHandler(PageIconTab.this, 504);
			updateNoti(0);
		}
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (mAlbumType != -1) {
			YYAlbumApplication.instance().getMessageManager().unregisterMessageHandler(PageIconTab.this);
		}
		super.onDetachedFromWindow();
	}
	
	public void setIconImageResource(int id){
		mIbIcon.setImageResource(id);
	}
	
	private void updateNoti(final int delay) {
		// The flag is raised before scheduling and dropped when the block starts. Messages
		// arriving while a check is queued are merged into it, and one arriving during the
		// database scan queues a fresh check.
		mScheduledUpdate = true;
		VLTaskScheduler.instance.schedule(delay, 2, new VLBlock() {
			@Override
			protected void process(final boolean isCanceled) {
				mScheduledUpdate = false;
				NetModel netModel = YYAlbumApplication.instance().getModel(NetModel.class);
				final int st = netModel.loginST();
				// With login state 0 the check stops early and leaves the dot as it was.
				if (st == 0) {
					return;
				}
				
				AlbumModel albumModel = YYAlbumApplication.instance().getModel(AlbumModel.class);
				List<AlbumInfo> albums = albumModel.getAlbumsByTypeDB(mAlbumType);
				
				int newPhotoCount = 0;
				for (AlbumInfo albumInfo : albums) {
					newPhotoCount += albumModel.getNewPhotoCountDB(albumInfo.albumId);
					// Only whether the count is positive matters, so the scan stops at the first
					// album with new photos. With no albums the count stays 0 and the dot is
					// hidden.
					if (newPhotoCount > 0) {
						break;
					}
				}
				
				final boolean showNoti = newPhotoCount > 0;
				
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					@Override
					protected void process(boolean isCanceled) {
						mIvNoti.setVisibility(showNoti ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}

	@Override
	public void onMessage(int message, Object param) {
		if (message == 504) {			
			// Type 0 tabs check once on attach but do not recheck on this message.
			if (mAlbumType != 0) {
				if (!mScheduledUpdate) {
					updateNoti(UPDATE_TIP_DELAY);
				}
			}
		}
	}
	
	final static int UPDATE_TIP_DELAY = 500; 
}
