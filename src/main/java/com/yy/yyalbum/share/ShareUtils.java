/*
 * Builds one JPEG by stacking photos vertically at a fixed width and saves it under a directory
 * with a random UUID name, returning its path. makeJPG decodes each file twice, first to measure
 * scaled heights and then to draw, and then hands the bitmap to savaBitmap. createPath makes a
 * single directory if it is absent.
 */
package com.yy.yyalbum.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShareUtils {

	/**
	 * Returns the saved file path, or null when no photo decodes or saving fails; files that fail
	 * to decode are skipped.
	 */
	public static String makeJPG(String saveCacheDir, List<String> photoAbsPaths, int width) {
		List<Integer> heights = new ArrayList<Integer>();
		int outHeight = 0;
		int i=0;
		for(i = 0; i < photoAbsPaths.size(); i++){
			Bitmap srcBit = BitmapFactory.decodeFile(photoAbsPaths.get(i));
			if(srcBit != null){
				int height = srcBit.getHeight();
				// Wider photos are scaled down with their aspect ratio kept, while narrower ones
				// keep their height and are stretched to width when drawn. Example: 960x720 at
				// width 480 gives 0.5*720 = 360, and 300x400 keeps 400.
				if(srcBit.getWidth() > width) {
					height = (int)(((float)width / (float)srcBit.getWidth()) * srcBit.getHeight());
				}
				heights.add(height);
				outHeight += height;
				// Each bitmap is recycled after it is measured, so the drawing pass decodes the
				// file again.
				srcBit.recycle();
			} 
		}
		// If no photo decodes, outHeight is 0. Bitmap.createBitmap rejects a height of 0, so
		// null is returned instead.
		if (outHeight == 0) {
			return null;
		}
		Bitmap dstBit = Bitmap.createBitmap(width, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBit);
		canvas.drawColor(0);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		// top is the running y offset, so each photo is drawn directly below the previous one.
		int top = 0;
		// heights only holds entries for photos that could be decoded
		int heightIndex = 0;
		for(i = 0; i < photoAbsPaths.size(); i++){
			Bitmap srcBit = BitmapFactory.decodeFile(photoAbsPaths.get(i));
			if (srcBit == null || heightIndex >= heights.size()) {
				continue;
			}
			int height = heights.get(heightIndex++);
			srcBit = Bitmap.createScaledBitmap(srcBit, width, height, true);
			Rect srcRect = new Rect();
			srcRect.set(0, 0, width, height);
			Rect dstRect = new Rect();
			dstRect.set(0, top, width, height+top);
			canvas.drawBitmap(srcBit, srcRect, dstRect, paint);
			top += height;
			srcBit.recycle();
		}
		String filename = UUID.randomUUID().toString() + ".jpg";
		String s = null;
		try {
			s = savaBitmap(saveCacheDir, filename, dstBit);
		} catch (IOException e) {
			VLDebug.logE("makeJPG, e: " + e);
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * mkdir creates only the last path component, so the parent directory must already exist.
	 */
	public static File createPath(String path) {

		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}

		return file;
	}
	
	/**
	 * Appends a separator to dirName if it is missing and writes the bitmap as a JPEG at quality
	 * 100, overwriting any file of the same name. Returns the full path, or null for a null bitmap
	 * or when compress reports failure.
	 */
	public static String savaBitmap(String dirName, String bitName,
			Bitmap mBitmap) throws IOException {
		String saveFilePath = null;
		
		if(!dirName.endsWith(File.separator)){
			dirName += File.separator;
		}
		
		if(mBitmap == null){
			return null;
		}
		
		File sdFile = new File(dirName);
		if(!sdFile.exists()){
			sdFile.mkdir();
		}
		saveFilePath = dirName + bitName;
		File f = new File(saveFilePath);
		f.createNewFile();

		FileOutputStream fOut = new FileOutputStream(f);

		boolean success = true;
		try {
			success = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			throw e;
		}
		
		if(!success){
			saveFilePath = null;
		}
		
		return saveFilePath;
	}
}
