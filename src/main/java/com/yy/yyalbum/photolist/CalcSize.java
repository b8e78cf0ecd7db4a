/*
 * Holds shared, mutable static sizes for the photo grid. calc fills the screen, margin and square
 * cell sizes from the display and a dimension resource, and calcMaxBmpSize records the canvas
 * bitmap limit once. Readers get the built-in defaults until those methods have run.
 */
package com.yy.yyalbum.photolist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLDebug;

public class CalcSize
{	
	/**
	 * Defaults used before calc runs; every field is public and static, so any caller may
	 * overwrite them.
	 */
	public static int SCREEN_WIDTH = 720;
	public static int SCREEN_HEIGHT = 1280;
	public static int IMAGE_WIDTH = 90;
	public static int IMAGE_HEIGHT = 90;
	public static int MARGIN_WIDTH = 10; // Grid spacing
	public static int MARGIN_HEIGHT = 10; // Grid spacing
	public static int MAX_BMP_WIDTH = 2048;
	public static int MAX_BMP_HEIGHT = 2048;
	
	/**
	 * Set on the first calcMaxBmpSize call so later calls return without touching the canvas.
	 */
	private static boolean sMaxBmpSizeCalced = false;
	
	public static void calc(Context c) {
		WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        
        MARGIN_WIDTH = c.getResources().getDimensionPixelSize(R.dimen.photo_list_grid_item_space);
        MARGIN_HEIGHT = MARGIN_WIDTH;
        
        SCREEN_WIDTH = outMetrics.widthPixels;
        SCREEN_HEIGHT = outMetrics.heightPixels;
        // Normalizes to portrait so the width is always the shorter side, whatever the current
        // orientation.
        if(SCREEN_WIDTH > SCREEN_HEIGHT) {
        	SCREEN_WIDTH = outMetrics.heightPixels;
        	SCREEN_HEIGHT = outMetrics.widthPixels;
        }
        // Three cells and two gaps fill the short side; for example 720 px with a 10 px gap gives
        // (720 - 20) / 3 = 233 by integer division, leaving 1 px unused.
        IMAGE_WIDTH = (SCREEN_WIDTH - MARGIN_WIDTH * 2) / 3;
        IMAGE_HEIGHT = IMAGE_WIDTH;
	    
	    VLDebug.logV("PhotoImageView calcSize IMAGE_WIDTH = %d, MARGIN_WIDTH = %d, MARGIN_HEIGHT=%d", IMAGE_WIDTH, MARGIN_WIDTH, MARGIN_HEIGHT);
	}
	
	@SuppressLint("NewApi") 
	public static void calcMaxBmpSize(Canvas canvas) {
	    if(!sMaxBmpSizeCalced) {
	        sMaxBmpSizeCalced = true;
	        
	        // Canvas.getMaximumBitmapWidth and getMaximumBitmapHeight exist from API 14; on older
	        // devices the 2048 defaults stay, and the flag is already set, so no retry happens.
	        if(Build.VERSION.SDK_INT >=14 ) {
	            MAX_BMP_WIDTH = canvas.getMaximumBitmapWidth();
	            MAX_BMP_HEIGHT = canvas.getMaximumBitmapHeight();
	        }
	    }
	}
}
