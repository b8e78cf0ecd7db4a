/*
 * Encodes and decodes this app's QR codes. The content is URL_TEMP followed by Base64 of a UTF-8
 * JSON object whose "type" field selects a person payload (uid) or an album payload (type, id,
 * creator, name). encodeContact and encodeAlbumInfo build that string, and encodeQRCode renders it
 * as a black-and-white bitmap with the quiet zone cropped. Going the other way, decodeQRImage
 * reads the text from an image file or bitmap, and decode turns it back into a key/value map.
 */
package com.yy.yyalbum.setting.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.vl.VLDebug;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public final class QRCodeHelper {
	/**
	 * 二维码内容的url前缀，后接base64编码的json(type, others)
	 */
	public static final String URL_TEMP = "http://photos.example/u/";
	
	/**
	 * 二维码类型
	 */
	public static final int QRCODE_TYPE_PERSON = 0;
	public static final int QRCODE_TYPE_ALBUM = 1;
	
	public static final String KEY_TYPE = "type";
	
	/*
	 * 0
	 */
	public static final String KEY_UID = "uid";
	
	/*
	 * 1
	 */
	public static final String KEY_ALBUM_TYPE = "album_type";
	public static final String KEY_ALBUM_ID = "album_id";
	public static final String KEY_ALBUM_CREATER = "album_creater";
	public static final String KEY_ALBUM_NAME = "album_name";
	
	/**
	 * 图片压缩的参考宽度，高度
	 */
	public static final float COMPRESS_WIDTH = 400.0f;
	public static final float COMPRESS_HEIGHT = 400.0f;
	
	private QRCodeHelper() {}
	
	/**
	 * Reads the image size first without loading pixels, then loads a downsampled copy.
	 */
	public static String decodeQRImage(String path) {
		// 获取图片原始大小
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		float height = opts.outHeight;
		float width = opts.outWidth;
		// The sample rate is the truncated mean of the two side ratios against 400. For example,
		// 1600x1200 gives (3+4)/2 = 3.5, so 3. Images under about 400 pixels give 0, which is
		// raised to 1.
		int compressRate = (int) ((height/COMPRESS_HEIGHT + width/COMPRESS_WIDTH) / 2.0f);
		if (compressRate <= 0)
			compressRate = 1;
		
		opts.inSampleSize = compressRate;
		bitmap = BitmapFactory.decodeFile(path, opts);
		return decodeQRImage(bitmap);
	}
	
	/**
	 * Returns null for a null bitmap or when no QR code can be read. The given bitmap is recycled,
	 * so callers must not use it afterwards.
	 */
	public static String decodeQRImage(Bitmap bmp) {
		if (bmp == null)
			return null;
		
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		
		bmp.recycle();
		
		RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
		BinaryBitmap bBmp = new BinaryBitmap(new HybridBinarizer(source));
		QRCodeReader qrCodeReader = new QRCodeReader();
		try {
			Result result = qrCodeReader.decode(bBmp);
			return result.getText();
		} catch (NotFoundException | ChecksumException | FormatException e) {}
		return null;
	}
	
	public static Bitmap encodeQRCode(String content, int width, int height) {
		Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
		// UTF-8 keeps non-ASCII album names intact, and medium error correction is used.
		hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8"); // 字符串转换字节流的编解码方式
		hintMap.put(EncodeHintType.MARGIN, 1); // 设置外边距
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		Bitmap bitmap;
		try {
			BitMatrix byteMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);
			
			//剪切掉白色的外边距部分
			int margin = findWhiteMargin(byteMatrix);
			int w = byteMatrix.getWidth() - margin * 2;
			int h = byteMatrix.getHeight() - margin * 2;
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; ++y) {
				for (int x = 0; x < w; ++x) {
					if (byteMatrix.get(x + margin, y + margin))
						pixels[y * w + x] = 0xff000000;
					else
						pixels[y * w + x] = 0xffffffff;
				}
			}
			
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		} catch (WriterException e) {
			VLDebug.logEx(Thread.currentThread(), e);
			bitmap = null;
		}

		return bitmap;
	}
	
	/**
	 * Walks the main diagonal to the first dark cell, which is the corner of the top-left finder
	 * pattern, and returns one less than that index. For example, a first dark cell at (5,5) gives
	 * a margin of 4, so a 200-wide matrix becomes 192 wide. A matrix with no dark cell on the
	 * diagonal gives 0.
	 */
	private static int findWhiteMargin(BitMatrix byteMatrix) {
		int w = byteMatrix.getWidth();
		for (int i = 0; i < w; ++i) {
			if (byteMatrix.get(i, i)) {
				return i - 1;
			}
		}
		
		return 0;
	}

	public static boolean isYYAlbumQRCode(String content) {
		return !MyTextUtil.isEmpty(content) && content.startsWith(URL_TEMP);
	}

	/**
	 * Builds {"type":0,"uid":uid}, encodes it as Base64 and adds URL_TEMP in front. Any exception
	 * makes the result null.
	 */
	public static String encodeContact(Context context, int uid) {
		String ret = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put(KEY_TYPE, QRCODE_TYPE_PERSON);
			jObj.put(KEY_UID, uid);
			String str = jObj.toString();
			byte[] bytes = str.getBytes("UTF-8");
			// Base64.DEFAULT can insert line breaks, and decode reads them back with the same
			// flag.
			byte[] enBytes = Base64.encode(bytes, Base64.DEFAULT);
			String data = new String(enBytes, "UTF-8");
			
			ret = URL_TEMP + data;
			VLDebug.logI("Result = " + ret);
		} catch (Exception e) {
			VLDebug.logEx(Thread.currentThread(), e);
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Same scheme as encodeContact, with type 1 and the four album fields.
	 */
	public static String encodeAlbumInfo(Context context, int uid, int albumType, long albumId, String albumName) {
		String ret = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put(KEY_TYPE, QRCODE_TYPE_ALBUM);
			jObj.put(KEY_ALBUM_TYPE, albumType);
			jObj.put(KEY_ALBUM_ID, albumId);
			jObj.put(KEY_ALBUM_CREATER, uid);
			jObj.put(KEY_ALBUM_NAME, albumName);
			
			String str = jObj.toString();
			byte[] bytes = str.getBytes("UTF-8");
			byte[] enBytes = Base64.encode(bytes, Base64.DEFAULT);
			String data = new String(enBytes, "UTF-8");
			
			ret = URL_TEMP + data;
			VLDebug.logI("Result = " + ret);
		} catch (Exception e) {
			VLDebug.logEx(Thread.currentThread(), e);
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Returns null when the text lacks URL_TEMP or fails Base64 or JSON parsing. Otherwise the map
	 * always holds "type".
	 */
	public static Map<String, Object> decode(String content) {
		Map<String, Object> ret = null;
		if (!isYYAlbumQRCode(content))
			return null;
		
		try {
			String data = content.substring(URL_TEMP.length());
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);
			String str = new String(bytes, "UTF-8");
			VLDebug.logI("Params = " + str);
			JSONObject jObj = new JSONObject(str);
			
			ret = new HashMap<String, Object>();
			Object objType = jObj.opt(KEY_TYPE);
			ret.put(KEY_TYPE, objType);
			
			// The per-type keys are added only for an integer type of 0 or 1. Missing JSON keys
			// come back from opt as null values in the map.
			if (objType instanceof Integer) {
				int type = (Integer) objType;
				if (type == QRCODE_TYPE_PERSON) {
					Object objUid = jObj.opt(KEY_UID);
					ret.put(KEY_UID, objUid);
				} else if (type == QRCODE_TYPE_ALBUM) {
					Object objAlbumId = jObj.opt(KEY_ALBUM_ID);
					Object objAlbumType = jObj.opt(KEY_ALBUM_TYPE);
					Object objAlbumCreater = jObj.opt(KEY_ALBUM_CREATER);
					Object objAlbumName = jObj.opt(KEY_ALBUM_NAME);
					
					ret.put(KEY_ALBUM_ID, objAlbumId);
					ret.put(KEY_ALBUM_TYPE, objAlbumType);
					ret.put(KEY_ALBUM_CREATER, objAlbumCreater);
					ret.put(KEY_ALBUM_NAME, objAlbumName);
				}
			}
			
		} catch (Exception e) {
			VLDebug.logEx(Thread.currentThread(), e);
			
			ret = null;
		}
		
		return ret;
	}
	
}
