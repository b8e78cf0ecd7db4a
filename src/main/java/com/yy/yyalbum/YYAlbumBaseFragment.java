/*
 * Base fragment that exposes the application singleton and two empty visibility hooks for
 * subclasses to override.
 */
package com.yy.yyalbum;

import com.yy.yyalbum.vl.VLFragment;

/**
 * Fragment基类
 */
public class YYAlbumBaseFragment extends VLFragment{
	
	public YYAlbumApplication app() {
        return (YYAlbumApplication)YYAlbumApplication.instance();
    }
	
	/**
	 * 切换tab页时，页面变为可见时调用，子类可在此重新加载界面
	 */
	public void onFragmentAppear(){
		
	}
	
	/**
	 * 切换tab页时，页面变为不可见时调用，子类可在此停止界面动画
	 */
	public void onFragmentDisappear(){
		
	}
}
