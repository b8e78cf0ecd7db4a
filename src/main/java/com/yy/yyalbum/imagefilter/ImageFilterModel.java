/*
 * Keeps a fixed, position-indexed list of filters with matching picker entries, and manages a
 * per-user working directory for filter input and output files. A photo's local path comes first
 * from a map filled by callers; otherwise the cached middle-size copy of the photo is copied into
 * that directory. Raw resources can be copied there as well, and emptying the directory runs as a
 * scheduled block. onCreate must run before the path methods, because it fetches the net and photo
 * models and creates the path map.
 */
package com.yy.yyalbum.imagefilter;

import HaoRan.ImageFilter.BlackWhiteFilter;
import HaoRan.ImageFilter.BrightContrastFilter;
import HaoRan.ImageFilter.EdgeFilter;
import HaoRan.ImageFilter.Gradient;
import HaoRan.ImageFilter.IImageFilter;
import HaoRan.ImageFilter.OldPhotoFilter;
import HaoRan.ImageFilter.SaturationModifyFilter;
import HaoRan.ImageFilter.SceneFilter;

import android.content.Context;
import android.text.TextUtils;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.albumui.PhotoUploadUtils;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.util.Utils;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageFilterModel extends YYAlbumBaseModel
{
	private NetModel mNetModel;
	private PhotoModel mPhotoModel;
	private ArrayList<IImageFilter> mFilterArray;
    private ArrayList<FilterSelectItemContent> mContentArray;
	/**
	 * Maps a photo id to a local file path and is filled only by setLocalPhotoPath; paths produced
	 * by copying from the cache are returned but not stored here.
	 */
	private HashMap<String,String> mPhotoPathMap;


	protected void onCreate() {
		super.onCreate();

		mNetModel = getModel(NetModel.class);
		mPhotoModel = getModel(PhotoModel.class);

		mPhotoPathMap = new HashMap<String,String>();
	}

	@Override
	public void onMessage(int msgId, Object msgParam) {
		super.onMessage(msgId, msgParam);
	}

	/**
	 * Built lazily once. The list position is the filter index used by getFilterIndex and in
	 * filtered-image ids, so the order must stay in step with getFilterSelectItemContents.
	 */
	public ArrayList<IImageFilter> getFilterArray() {
		if (mFilterArray == null)
		{
			mFilterArray = new ArrayList<IImageFilter>();
			mFilterArray.add(null); // 第一个为nullfilter：不做任何处理

			mFilterArray.add(new BrightContrastFilter());
            mFilterArray.add(new SaturationModifyFilter());
            mFilterArray.add(new SceneFilter(5.0f, Gradient.Scene0()));
            mFilterArray.add(new EdgeFilter());
            mFilterArray.add(new BlackWhiteFilter());
            mFilterArray.add(new OldPhotoFilter());
		}
		return mFilterArray;
	}

	/**
	 * The last argument of each entry equals its position, which pairs it with the filter at that
	 * index; for example, entry 4 sits beside EdgeFilter.
	 */
	public ArrayList<FilterSelectItemContent> getFilterSelectItemContents() {
		if (mContentArray == null)
		{
			mContentArray = new ArrayList<FilterSelectItemContent>();
            mContentArray.add(new FilterSelectItemContent(R.drawable.imagefilter_item_photo_org,R.string.imagefilter_effect_null,0));
            mContentArray.add(new FilterSelectItemContent(R.drawable.imagefilter_qssj,R.string.imagefilter_qssj,1));
            mContentArray.add(new FilterSelectItemContent(R.drawable.imagefilter_baloke,R.string.imagefilter_baloke,2));
           	mContentArray.add(new FilterSelectItemContent(R.drawable.imagefilter_1885,R.string.imagefilter_1885,3));
            mContentArray.add(new FilterSelectItemContent(R.drawable.imagefilter_sobeledge, R.string.imagefilter_blacktonedraw, 4));
			mContentArray.add(new FilterSelectItemContent(R.drawable.imagefilter_item_example_61, R.string.imagefilter_effect_61, 5));
			mContentArray.add(new FilterSelectItemContent(R.drawable.imagefilter_item_example_93, R.string.imagefilter_effect_93, 6));
		}
		return mContentArray;
	}

	public IImageFilter getImageFilter(int index)
	{
		ArrayList<IImageFilter> array = getFilterArray();
		return (index >= 0 && index < array.size()) ? array.get(index) : null;
	}

	/**
	 * Matches by reference, so only instances taken from getFilterArray are found; a null filter
	 * gives 0 and any other filter gives -1.
	 */
	public int getFilterIndex(IImageFilter filter)
	{
		int index = -1;
		ArrayList<IImageFilter> array = getFilterArray();
		for (int i = 0 ; i < array.size(); ++i) {
			IImageFilter item = array.get(i);
			if (item == filter) {
				index = i;
				break;
			}
		}
		return index;
	}

	public String imageFilterDir() {
		int uid = mNetModel.sdkUserData().uid;
		// The mask prints the id as unsigned, so a uid of -1 becomes 4294967295; the returned path
		// ends with a slash.
		String suid = String.valueOf(uid&0xFFFFFFFFL);

		String filterFileDir = VLApplication.instance().getExternalAppHomeDir() + "/imagefilter/"+suid+"/";
		return filterFileDir;
	}

	public String getImageFilterFilePath(String filterImageId)
	{
		String filterFileDir = imageFilterDir();
		String destFilePath = filterFileDir + filterImageId;
		return destFilePath;
	}

	public void setLocalPhotoPath(String photoId,String photoPath){
		if(photoId != null) {
		 	mPhotoPathMap.put(photoId, photoPath);
		}
	}
	/**
	 * Returns null when the id is neither mapped nor present in the cache directory, or when
	 * copying fails; the cache file name comes from CacheModel for the NORMAL category at MIDDLE
	 * size.
	 */
	public String  getLocalPhotoPath(String photoId){
		String photoPath = mPhotoPathMap.get(photoId);
		if(null == photoPath){
			String cacheDir = VLApplication.instance().getCacheDir().getAbsolutePath();
			CacheModel cacheModel = getModel(CacheModel.class);
			String fileName = cacheModel.buildKey(photoId, ImageCat.NORMAL, ImageSizeType.MIDDLE);
			File imgearlyFile = new File(cacheDir, fileName);

			if(imgearlyFile.exists()){
			    String destFolderPath = imageFilterDir();
			    File fo = new File(destFolderPath);
			    if (!fo.exists()) {
				   	fo.mkdirs();
			    }

				String type = PhotoUploadUtils.PhotoTypeUtils.getFileType(imgearlyFile.getAbsolutePath());
				if (TextUtils.isEmpty(type)) {
					type = "jpg";
				}

				// For a cache key k and a detected type png this gives the filter directory plus
				// k.png.
				String filePath = destFolderPath + fileName+"."+type;
				if(copyFile(imgearlyFile.getAbsolutePath(),filePath)==0){
					photoPath = filePath;
				}
			}
		}
		return photoPath;
	}

	/**
	 * Copies the raw resource once as <resid>.jpg into the filter directory, and later calls
	 * return the existing file without opening the resource. Read and write failures propagate as
	 * IOException.
	 */
	public String getRawPhotoPath(Context context, int resid) throws IOException{
		String destFolderPath = imageFilterDir();
		File fo = new File(destFolderPath);
		if (!fo.exists()) {
			fo.mkdirs();
		}
		String type = "jpg";
		String filePath = destFolderPath + resid+"."+type;

		File file = new File(filePath);
		if (file.exists()) {
			return filePath;
		}


		InputStream input = context.getResources().openRawResource(resid);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int size = 0;
		// read returns -1 at the end of the stream, which ends the loop; the whole resource is
		// buffered in memory before the file is written.
		while((size=input.read(buffer,0,1024))>=0){
			os.write(buffer,0,size);
		}
		input.close();
		buffer = os.toByteArray();
		FileOutputStream fos = new FileOutputStream(filePath);
		fos.write(buffer);
		fos.close();
		return filePath;
	}

	//判断是否是云图片
	public boolean isPhotoInCloud(String photoId){
		// A photo with a mapped local path always counts as not in the cloud; otherwise it counts
		// as in the cloud only when its database record has mInCloud equal to 2.
		boolean isCloud = false;
		String photoPath = mPhotoPathMap.get(photoId);
		if (null == photoPath) {
			PhotoInfo photoInfo = mPhotoModel.getPhotoDB(photoId);
			if (photoInfo != null && photoInfo.mInCloud == 2) {
				isCloud = true;
			}
		}
		return isCloud;
	}

	//如果是32位，直接返回作为图片标识，否则从本地获取md5
	public String getRealMd5(String photoMd5){
		// A null argument throws NullPointerException here. Other lengths go through
		// getLocalPhotoPath, which may first copy the cached image into the filter directory.
		if (photoMd5.length() != 32) {
			String localPhotoPath = getLocalPhotoPath(photoMd5);
			photoMd5 = Utils.fileMd5(localPhotoPath);
		}
		return photoMd5;
	}

	//文件拷贝
	private int copyFile(String fromFile, String toFile)
	{
		// Returns 0 after copying everything and -1 on any exception, such as a missing source;
		// the target file is created or truncated.
		try
		{
			InputStream fosfrom = new FileInputStream(fromFile);
			OutputStream fosto = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0)
			{
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
			return 0;

		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	//清除使用过的特效图片文件
	public void clearImageFilteredFiles() {
		// imageFilterDir is evaluated when the block runs, so the directory emptied belongs to the
		// user signed in at that time.
		VLBlock block = new VLBlock(){
			@Override
			protected void process(boolean canceled) {
				delAllFile(imageFilterDir());
			}
		};
		VLTaskScheduler.instance.schedule(0, 3, block);
	}

	/**
	 * Empties the directory recursively but leaves the directory itself in place; a missing path
	 * or a plain file is ignored.
	 */
	private void delAllFile(String path) { // 删除完里面所有内容
		String filePath = path;
		File file = new File(filePath);
		if (!file.exists()) return;
		if (!file.isDirectory()) return;
		String[] tempList = file.list();
		File temp = null;
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		for (int i = 0; i < tempList.length; i++) {
			temp = new File(path + tempList[i]);
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// The subdirectory is emptied first because File.delete does not remove a
				// non-empty directory.
				delAllFile(path + tempList[i]);// 先删除文件夹里面的文件
				temp.delete();
			}
		}
	}

}
