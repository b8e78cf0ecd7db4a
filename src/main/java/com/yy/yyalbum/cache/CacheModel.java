/*
 * Loads bitmaps for photo ids through a two-stage job queue and keeps thumbnails in an in-memory
 * LRU cache. requestLoadBitmap answers thumbnail hits at once. Otherwise addJob merges the request
 * into an existing job for the same key or creates a new one, and a MSG_LOAD message makes the
 * cache-load thread run ImageLoadTask. Jobs taken with headToLoad move from the waiting map to the
 * loading map, and jobDone removes them from both, caches thumbnails and notifies listeners
 * through VLTaskScheduler. Bitmap writes to disk run on a separate cache-write thread, and a
 * logout message cancels every job.
 */
package com.yy.yyalbum.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.file.util.Utils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLListMap;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class CacheModel extends YYAlbumBaseModel {
    /**
     * Shares the value 1 with MSG_WRITE. The two go to different handlers, so they never collide.
     */
    private static final int MSG_LOAD = 1;

    private HandlerThread mLoadHT;
    private Handler mLoadHandler;
    
    /**
     * Creates the cache-load thread and its handler on first use. The method is synchronized so
     * concurrent callers get one thread and one handler. The thread is started before getLooper is
     * called, because HandlerThread needs that to return its looper.
     */
    public synchronized Handler handler() {
        if (mLoadHT == null) {
            mLoadHT = new HandlerThread("cache-load");
            mLoadHT.start();
        }
        if (mLoadHandler == null) {
            mLoadHandler = new Handler(mLoadHT.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                    case MSG_LOAD:
                        // Each MSG_LOAD runs the load task once on the cache-load thread, and does
                        // nothing while the task is null.
                        if (mImageLoadTask != null) {
                            mImageLoadTask.run();
                        }
                        break;
                    default:
                        break;
                    }
                }
            };
        }
        return mLoadHandler;
    }
    
    private static final int MSG_WRITE = 1;

    /**
     * Message payload for the write thread: the target file path and the bitmap to store there.
     */
    static class WriteItem {
        public String path;
        public Bitmap bmp;
    }
    
    private HandlerThread mWriteHT;
    private Handler mWriteHandler;

    /**
     * Lazily creates the cache-write thread, separate from cache-load, so disk writes run apart
     * from image loading.
     */
    public synchronized Handler writeHandler() {
        if (mWriteHT == null) {
            mWriteHT = new HandlerThread("cache-write");
            mWriteHT.start();
        }
        if (mWriteHandler == null) {
            mWriteHandler = new Handler(mWriteHT.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                    case MSG_WRITE:
                        WriteItem item = (WriteItem) msg.obj;
                        // Items with no path or no bitmap are dropped without writing.
                        if (item == null || TextUtils.isEmpty(item.path) || item.bmp == null) {
                            break;
                        }
                        try {
                            File file = new File(item.path);
                            OutputStream stream = new FileOutputStream(file);
                            // Writes a JPEG at quality 70, replacing any existing file at that
                            // path. A failure is only printed.
                            item.bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                            stream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                    }
                }
            };
        }
        return mWriteHandler;
    }
    
    // constants
    private static final long MAX_CACHE_SIZE = 56 * 1024 * 1024;

    // models
    private DownloadModel mDownloadModel;

    // data
    private VLListMap<String, ImageLoadJob> mImageLoadJobsQueue;
    /**
     * Holds jobs already handed to the load task by headToLoad. This map and the waiting map are
     * each locked on themselves, and no method here holds both locks at once.
     */
    private VLListMap<String, ImageLoadJob> mImageLoadingJobsQueue;
    /**
     * Holds thumbnails only. Every get and put in this class happens while synchronized on the
     * cache object.
     */
    private ImageLRUCache mImageCache;
    private ImageLoadTask mImageLoadTask;
    /**
     * Maps a photo md5 to a path. It is guarded by its own monitor and emptied by cancelLoadAll.
     */
    private HashMap<String, String> mSpecialExtras = new HashMap<String, String>();
    
    /**
     * There is one job per key, and a repeated request for the same key adds a listener to the
     * existing job instead of creating a new one. mBornTS records the creation time in
     * milliseconds.
     */
    protected class ImageLoadJob {
        protected long mBornTS;
        protected String mKey;
        protected String mPhotoMd5;
        protected ImageCat mImageCat;
        protected ImageSizeType mImageSizeType;
        protected LinkedList<ImageLoadListener> mListeners;
        
        public ImageLoadJob() {
            mBornTS = System.currentTimeMillis();
            mListeners = new LinkedList<ImageLoadListener>();
        }
        
        /**
         * Null listeners are ignored, and a listener already present (by equals) is not added
         * twice, so it is notified once per event.
         */
        public void addListener(ImageLoadListener listener) {
            if (listener != null) {
                synchronized (mListeners) {
                    if (!mListeners.contains(listener))
                        mListeners.add(listener);
                }
            }
        }
        
        public void removeListener(ImageLoadListener listener) {
            if (listener != null) {
                synchronized (mListeners) {
                    mListeners.remove(listener);
                }
            }
        }

        /**
         * Listeners are called inside a block scheduled on VLTaskScheduler rather than on the
         * calling thread, while the listener lock is held. A null bitmap is delivered too, which
         * is how cancelLoadAll reports cancelled jobs.
         */
        public void notifyComplete(final Bitmap bitmap) {
            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    synchronized (mListeners) {
                        for (ImageLoadListener listener : mListeners) {
                            listener.onLoad(mPhotoMd5, bitmap);
                        }
                    }
                }
            });
        }
        
        /**
         * Uses the same delivery path as notifyComplete and passes the byte counts through
         * unchanged.
         */
        public void notifyProgress(final int bytesRead, final int bytesTotal) {
            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    synchronized (mListeners) {
                        for (ImageLoadListener listener : mListeners) {
                            listener.onProgress(mPhotoMd5, bytesRead, bytesTotal);
                        }
                    }
                }
            });

        }
        
    }
    
    /**
     * Both callbacks are empty, so a subclass overrides only the ones it needs.
     */
    public static class ImageLoadListener {
        public void onLoad(String imageId, Bitmap bitmap) {
        }

        public void onProgress(String imageId, int bytesRead, int bytesTotal) {
        }
    }
    
    public class ImageLRUCache extends LruCache<String, Bitmap> {

        public ImageLRUCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Measures entries in bytes, so the cache limit is a byte budget. For example, a 200×200
         * bitmap with 800 row bytes counts as 160,000.
         */
        @Override
        protected int sizeOf(String key, Bitmap value) {
            int size = value.getRowBytes() * value.getHeight();
            return size;
        }
    }
    
    @Override
    protected void onCreate() {
        super.onCreate();

        mDownloadModel = getModel(DownloadModel.class);
        mImageLoadJobsQueue = new VLListMap<String, ImageLoadJob>();
        mImageLoadingJobsQueue = new VLListMap<String, ImageLoadJob>();

        mImageLoadTask = new ImageLoadTask();
        
        // The budget is a tenth of the maximum heap, capped at MAX_CACHE_SIZE (56 × 1024 × 1024 =
        // 58,720,256 bytes). A 256 MiB heap gives 26,843,545 bytes, while a 1 GiB heap gives
        // 107,374,182 and is cut to the cap. The cap also keeps the int cast in range.
        long maxSize = Runtime.getRuntime().maxMemory() / 10;
        if (maxSize > MAX_CACHE_SIZE) {
        	maxSize = MAX_CACHE_SIZE;
        }
        mImageCache = new ImageLRUCache((int) maxSize);
    }
     
    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        
        // logout resets the image load setting
        registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_LGOUTED);
    }

    @Override
    public void onMessage(int msgId, Object param) {
        super.onMessage(msgId, param);
        
        switch (msgId) {
        case YYAlbumConstants.MSG_LOGIN_ST_LGOUTED:
            // Resets the load task's setting, then cancels every waiting and loading job.
            mImageLoadTask.resetImageLoadSetting();
            cancelLoadAll();
            break;
        }
    }

    public boolean isMobileNetOff() {
        return mImageLoadTask.isMobileNetOff();
    }
    
    public void turnonMobileNet() {
        mImageLoadTask.turnonMobileNet();
    }
    
    /**
     * A null or empty md5 or path leaves the map unchanged. A second path for the same md5
     * replaces the first.
     */
    public void addSpecialExtra(String photoMd5, String path) {
        if (!TextUtils.isEmpty(photoMd5) && !TextUtils.isEmpty(path)) {
            synchronized (mSpecialExtras) {
                mSpecialExtras.put(photoMd5, path);
            }
        }
    }
    
    public String getSpecialExtra(String photoMd5) {
        synchronized (mSpecialExtras) {
            return mSpecialExtras.get(photoMd5);
        }
    }
    
    /**
     * Looks for an already cached larger size of the same image. A thumbnail tries MIDDLE and then
     * ORIGIN, a MIDDLE tries ORIGIN, and the first existing file's path is returned. Any other
     * size, or no file found, gives null.
     */
    public String getBiggerCacheFile(String imageId, ImageCat imageCat, ImageSizeType imageSizeType) {
        if (imageSizeType == ImageSizeType.THUMBNAIL) {
            String key = buildKey(imageId, imageCat, ImageSizeType.MIDDLE);
            String filePath = mImageLoadTask.getCacheFilePath(key);
            File file = new File(filePath);
            if (file.exists()) {
                return filePath;
            }

            key = buildKey(imageId, imageCat, ImageSizeType.ORIGIN);
            filePath = mImageLoadTask.getCacheFilePath(key);
            file = new File(filePath);
            if (file.exists()) {
                return filePath;
            }
        } else if (imageSizeType == ImageSizeType.MIDDLE) {
            String key = buildKey(imageId, imageCat, ImageSizeType.ORIGIN);
            String filePath = mImageLoadTask.getCacheFilePath(key);
            File file = new File(filePath);
            if (file.exists()) {
                return filePath;
            }
        }
        return null;
    }

    /**
     * The key is the id, passed through Utils.stringMd5 for AVATAR and LOCAL, followed by the
     * size's ordinal: id abc at the size with ordinal 0 gives abc0. Other categories share a key
     * for the same id and size, so their requests merge into one job. Reordering ImageSizeType
     * would change every key.
     */
    public String buildKey(String imageId, ImageCat imageCat, ImageSizeType imageSizeType) {
        if (imageCat == ImageCat.AVATAR || imageCat == ImageCat.LOCAL) {
            return Utils.stringMd5(imageId) + imageSizeType.ordinal();            
        } else {
            return imageId + imageSizeType.ordinal();
        }
    }

    /**
     * Moves the head of the waiting map to the head of the loading map and returns it, or returns
     * null when nothing is waiting. addJob also inserts at the head, so the most recently added or
     * re-requested job is taken first.
     */
    public ImageLoadJob headToLoad() {
        ImageLoadJob job;
        synchronized(mImageLoadJobsQueue) {
            job = mImageLoadJobsQueue.removeHead();
        }
        
        if (job != null) {
            synchronized(mImageLoadingJobsQueue) {
                mImageLoadingJobsQueue.addHead(job.mKey, job);
            }
        }
        return job;
    }
    
    /**
     * A key that is already waiting gets the listener and moves back to the head. A key that is
     * already loading gets the listener and moves to the loading head. Only a key found in neither
     * map creates a new job, with the caller's listener, at the head of the waiting map.
     */
    private void addJob(String key, String photoMd5, ImageCat imageCat, ImageSizeType imageSizeType,
            ImageLoadListener listener) {
        ImageLoadJob job = null;
        synchronized(mImageLoadJobsQueue) {
            job = mImageLoadJobsQueue.remove(key);
            if (job != null) {
                job.addListener(listener);
                mImageLoadJobsQueue.addHead(key, job);
            }
        }

        ImageLoadJob job2 = null;
        synchronized(mImageLoadingJobsQueue) {
            job2 = mImageLoadingJobsQueue.remove(key);
            if (job2 != null) {
                job2.addListener(listener);
                mImageLoadingJobsQueue.addHead(key, job2);
            }
        }

        if ((job == null) && (job2 == null)) {
            job = new ImageLoadJob();
            job.mKey = key;
            job.mPhotoMd5 = photoMd5;
            job.mImageCat = imageCat;
            job.mImageSizeType = imageSizeType;
            job.addListener(listener);
            
            synchronized(mImageLoadJobsQueue) {
                mImageLoadJobsQueue.addHead(key, job);
            }
            
        }
    }
    
    public void requestLoadBitmap(String photoMd5, ImageCat imageCat, ImageSizeType imageSizeType,
            ImageLoadListener listener) {
        // Only THUMBNAIL sizes are looked up in memory, which matches jobDone caching only
        // thumbnails.
        String key = buildKey(photoMd5, imageCat, imageSizeType);
        if (imageSizeType == ImageSizeType.THUMBNAIL) {
            synchronized(mImageCache) {
                Bitmap bitmap = mImageCache.get(key);
                if (bitmap != null) {
                    // A cache hit calls the listener directly on the calling thread and queues
                    // nothing, so the listener must be non-null here.
                    listener.onLoad(photoMd5, bitmap);
                    return;
                }
            }
        }
        addJob(key, photoMd5, imageCat, imageSizeType, listener);
        // Posts MSG_LOAD only when none is pending, so a burst of requests becomes a single
        // message.
        if (!handler().hasMessages(MSG_LOAD)) {
            handler().sendEmptyMessage(MSG_LOAD);
        }
    }
    
    /**
     * Each waiting and loading job has its download cancelled by md5, and its listeners receive a
     * null bitmap before both maps are cleared. Special extras and any pending MSG_LOAD are
     * dropped as well.
     */
    public void cancelLoadAll() {
        synchronized(mImageLoadJobsQueue) {
            Iterator<ImageLoadJob> itr = mImageLoadJobsQueue.values();
            while (itr.hasNext()) {
                ImageLoadJob job = itr.next();
                mDownloadModel.cancelDownloadTask(job.mPhotoMd5);
                job.notifyComplete(null);
            }
            mImageLoadJobsQueue.clear();
        }
        synchronized(mImageLoadingJobsQueue) {
            Iterator<ImageLoadJob> itr = mImageLoadingJobsQueue.values();
            while (itr.hasNext()) {
                ImageLoadJob job = itr.next();
                mDownloadModel.cancelDownloadTask(job.mPhotoMd5);
                job.notifyComplete(null);
            }
            mImageLoadingJobsQueue.clear();
        }
        synchronized(mSpecialExtras) {
            mSpecialExtras.clear();
        }
        handler().removeMessages(MSG_LOAD);
    }
    
    /**
     * Detaches one listener from the job under this key in either map, and removes a job that is
     * left with no listeners.
     */
    public void cancelLoadBitmap(String imageId, ImageCat imageCat, ImageSizeType imageSizeType,
            ImageLoadListener listener) {
        String key = buildKey(imageId, imageCat, imageSizeType);
        
        ImageLoadJob job;
        synchronized(mImageLoadJobsQueue) {
            job = mImageLoadJobsQueue.get(key);
            if (job != null) {
                job.removeListener(listener);
                if (job.mListeners.isEmpty()) {
                    mImageLoadJobsQueue.remove(key);
                }
            }
        }
        synchronized(mImageLoadingJobsQueue) {
            job = mImageLoadingJobsQueue.get(key);
            if (job != null) {
                job.removeListener(listener);
                if (job.mListeners.isEmpty()) {
                    mImageLoadingJobsQueue.remove(key);
                }
            }
        }
        
        // The download is cancelled only when no job for this image is still waiting or loading.
        if (!hasJobFor(imageId)) {
            mDownloadModel.cancelDownloadTask(imageId);
        }
    }

    /**
     * Scans both maps by md5 alone, so a job of any category or size for the image keeps its
     * download alive.
     */
    private boolean hasJobFor(String photoMd5) {
        synchronized(mImageLoadJobsQueue) {
            Iterator<ImageLoadJob> itr = mImageLoadJobsQueue.values();
            while (itr.hasNext()) {
                if (TextUtils.equals(itr.next().mPhotoMd5, photoMd5)) {
                    return true;
                }
            }
        }
        synchronized(mImageLoadingJobsQueue) {
            Iterator<ImageLoadJob> itr = mImageLoadingJobsQueue.values();
            while (itr.hasNext()) {
                if (TextUtils.equals(itr.next().mPhotoMd5, photoMd5)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands the write to the cache-write thread. A null or empty path, or a null bitmap, only logs
     * a warning.
     */
    public void jobWrite(String path, Bitmap bmp) {
        if (!TextUtils.isEmpty(path) && (bmp != null)) {
            WriteItem item = new WriteItem();
            item.path = path;
            item.bmp = bmp;
            
            Message msg = writeHandler().obtainMessage(MSG_WRITE, item);
            writeHandler().sendMessage(msg);
        } else {
            VLDebug.logW("jobWrite path=" + path + ", bmp=" + bmp);
        }
    }

    public void jobDone(ImageLoadJob job, Bitmap bitmap) {
        
        // Drops any load-handler messages whose token is this job before the job leaves both maps.
        handler().removeCallbacksAndMessages(job);
        
        synchronized (mImageLoadJobsQueue) {
            mImageLoadJobsQueue.remove(job.mKey);
        }

        synchronized (mImageLoadingJobsQueue) {
            mImageLoadingJobsQueue.remove(job.mKey);
        }
        
        // Caches non-null thumbnails before notifying, so a listener that requests the same key
        // again gets a memory hit.
        if ((bitmap != null) && (job.mImageSizeType == ImageSizeType.THUMBNAIL) && (bitmap != null)) {
            synchronized (mImageCache) {
                mImageCache.put(job.mKey, bitmap);
            }
        }
        
        job.notifyComplete(bitmap);
    }

    /**
     * Returns the live cache field itself, not a copy.
     */
    public ImageLRUCache getImageCache() {
        return mImageCache;
    }
}
