/*
 * Applies one filter to a bitmap and delivers the result through a callback, either as a bitmap
 * or, for the file task type, also as a JPEG saved in the filter directory. execute records the
 * inputs and builds an id from the md5, size type and filter index. It then tries the in-memory
 * image cache, then a saved file, and only then runs the filter on an AsyncTask. Each result goes
 * through onGetOutputBitmapResult, which shows it on the weakly held view, caches it, and then
 * either reports completion or starts the file write. Set the callback before execute, because the
 * null-input, no-filter and cache-hit cases report synchronously.
 */
package com.yy.yyalbum.imagefilter;

import HaoRan.ImageFilter.IImageFilter;
import HaoRan.ImageFilter.Image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.vl.VLApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageFilterProcessTask
{
    public static final int FILTER_TASK_TYPE_OUTPUTBIMAP = 0;
    public static final int FILTER_TASK_TYPE_OUTPUTFILE = 1;

    public static final int FILTER_TASK_RESULT_CODE_SUCCESS = 0;
    public static final int FILTER_TASK_RESULT_CODE_FAIL = 1;

    private String mOutputFilePath;
    private ImageSizeType mImageSizeType;

    private ImageFilterModel mFilterModel;

    private String mPhotoMd5;
    private String mPhotoId;

    private Bitmap mOrgBitmap;
    private IImageFilter mImageFilter;
    private int mFilterIndex;
    /**
     * Set only in onGetOutputBitmapResult. On the no-filter path the task finishes with this still
     * null, so callers then need getOrgBitmap.
     */
    private Bitmap mResultBitmap;

    private AsyncTask<Void, Void, Bitmap> mImageFilterTask;
    private AsyncTask<Void, Void, String> mImageOutputTask;

    private int mTaskType = FILTER_TASK_TYPE_OUTPUTBIMAP;
    private int mResultCode = FILTER_TASK_RESULT_CODE_SUCCESS;

    public interface ImageFilterProcessTaskCallback
    {
        void onTaskCanceled(ImageFilterProcessTask task);

        void onTaskFinished(ImageFilterProcessTask task);
    }

    private ImageFilterProcessTaskCallback mCallback;

    public void setTaskCallback(ImageFilterProcessTaskCallback callback)
    {
        mCallback = callback;
    }

    public Bitmap getOrgBitmap()
    {
        return mOrgBitmap;
    }

    public Bitmap getResultBitmap()
    {
        return mResultBitmap;
    }

    public IImageFilter getImageFilter()
    {
        return mImageFilter;
    }

    public String getPhotoMd5()
    {
        return mPhotoMd5;
    }

    public ImageSizeType getImageSizeType()
    {
        return mImageSizeType;
    }

    public int getImageFilterIndex()
    {
        return mFilterIndex;
    }

    public String getOutputFilePath()
    {
        return mOutputFilePath;
    }

    public String getPhotoId()
    {
        return mPhotoId;
    }

    public int getResultCode()
    {
        return mResultCode;
    }

    /**
     * Held weakly so a pending task does not keep the view alive; assigned only by the ImageView
     * overloads of execute.
     */
    private WeakReference<ImageView> mImageViewRef;

    /**
     * Used both as the memory-cache key and as the file name. For md5 abc, a size type printing as
     * MIDDLE and filter index 3 it gives abc_MIDDLE_3.jpg; a filter missing from the model's list
     * gives index -1.
     */
    public static String buildFilterBitmapId(String photoMd5, ImageSizeType sizeType, int filterIndex)
    {
        return photoMd5 + "_" + sizeType + "_" + filterIndex + ".jpg";
    }

    public String getBuildFilterBitmapId()
    {
        return buildFilterBitmapId(mPhotoMd5, mImageSizeType, mFilterIndex);
    }

    public ImageFilterProcessTask()
    {
        mFilterModel = VLApplication.instance().getModel(ImageFilterModel.class);
    }

    /**
     * The md5 and size type come from the view itself.
     */
    public void execute(FilterEffectImageView imageView, Bitmap bitmap, IImageFilter imageFilter)
    {
        execute(imageView, bitmap, imageView.getPhotoMd5(), imageView.getImageSizeType(), imageFilter);
    }

    public void execute(ImageView imageView, Bitmap bitmap, String photoMd5, ImageSizeType sizeType
            , IImageFilter imageFilter)
    {
        mImageViewRef = new WeakReference<ImageView>(imageView);
        execute(bitmap, photoMd5, sizeType, imageFilter);
    }

    public void execute(Bitmap bitmap, String photoMd5, ImageSizeType sizeType
            , IImageFilter imageFilter)
    {
        execute(bitmap, photoMd5, sizeType, imageFilter, FILTER_TASK_TYPE_OUTPUTBIMAP);
    }

    public void execute(Bitmap bitmap, String photoMd5, ImageSizeType sizeType
            , IImageFilter imageFilter, int taskType)
    {
        mPhotoMd5 = photoMd5;
        mImageSizeType = sizeType;
        // The index must be known before the id is built, because the id embeds it.
        mFilterIndex = mFilterModel.getFilterIndex(imageFilter);
        mOrgBitmap = bitmap;
        mImageFilter = imageFilter;
        mTaskType = taskType;
        mPhotoId = getBuildFilterBitmapId();

        // A missing source bitmap fails at once with a synchronous cancel callback and starts no
        // work.
        if (mOrgBitmap == null)
        {
            mResultCode = FILTER_TASK_RESULT_CODE_FAIL;

            if (mCallback != null)
            {
                mCallback.onTaskCanceled(this);
            }
            return;
        }

        // With no filter the id is the bare md5 and the task finishes immediately. There is no
        // result bitmap, no caching and no file, even for the file task type.
        if (imageFilter == null)
        {
            mPhotoId = mPhotoMd5;
            if (mCallback != null)
            {
                mCallback.onTaskFinished(this);
            }
            return;
        }

        // A memory hit is passed with isFromCache true, so it is not stored again. A bitmap
        // decoded from the saved file is passed with false, which puts it back into the memory
        // cache.
        Bitmap cacheBitmap = readBitmapFromCache(getBuildFilterBitmapId());
        if (cacheBitmap != null)
        {
            onGetOutputBitmapResult(cacheBitmap, true);
        }
        else
        {
            File bitmapFilePath = new File(mFilterModel.imageFilterDir(),getBuildFilterBitmapId());
            if (bitmapFilePath.exists()) {
                cacheBitmap = BitmapFactory.decodeFile(bitmapFilePath.getAbsolutePath());
                if (cacheBitmap != null) {
                    onGetOutputBitmapResult(cacheBitmap,false);
                    return;
                }
            }

            // AsyncTask.execute must be called on the main thread; the result then comes back in
            // onPostExecute.
            mImageFilterTask = new ImageFilterTask(mImageFilter).execute();
        }
    }

    /**
     * Sets FAIL and cancels whichever task exists. The cancel callback fires for the bitmap type
     * only if the filter task was started, and for the file type only if the output task was
     * started, so a cache hit or a file task still filtering gets no callback. A cancelled
     * AsyncTask skips onPostExecute, so no finish callback follows.
     */
    public void cancel()
    {
        mResultCode = FILTER_TASK_RESULT_CODE_FAIL;

        if (mImageFilterTask != null)
        {
            mImageFilterTask.cancel(true);
            if (mCallback != null && mTaskType == FILTER_TASK_TYPE_OUTPUTBIMAP)
            {
                mCallback.onTaskCanceled(this);
            }
        }

        if (mTaskType == FILTER_TASK_TYPE_OUTPUTFILE && mImageOutputTask != null)
        {
            mImageOutputTask.cancel(true);
            if (mCallback != null)
            {
                mCallback.onTaskCanceled(this);
            }
        }
    }

    /**
     * A null bitmap is ignored without any callback. Otherwise the result is stored and shown
     * first, so it is already available when the callback runs.
     */
    private void onGetOutputBitmapResult(Bitmap bitmap,boolean isFromCache)
    {
        if (bitmap != null)
        {
            mResultBitmap = bitmap;

            if (mImageViewRef != null)
            {
                ImageView imageView = mImageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            if (!isFromCache)
            {
                String filterIdString = getBuildFilterBitmapId();
                writeBitmapToCache(filterIdString, bitmap);
            }

            switch (mTaskType)
            {
                case FILTER_TASK_TYPE_OUTPUTBIMAP:
                    if (mCallback != null)
                    {
                        mCallback.onTaskFinished(this);
                    }
                    break;
                case FILTER_TASK_TYPE_OUTPUTFILE:
                    // For the file type the finish callback waits until the JPEG has been written.
                    mImageOutputTask = new ImageOutputTask(bitmap).execute();
                    break;
            }

        }
    }

    private void onGetOutputFileResult(String filePath)
    {
        if (filePath != null)
        {
            mOutputFilePath = filePath;
            File file = new File(mOutputFilePath);
            // mPhotoId becomes the last path element, for example abc_MIDDLE_3.jpg for the path
            // built in ImageOutputTask.
            mPhotoId = file.getName();
            if (mCallback != null)
            {
                mCallback.onTaskFinished(this);
            }
        }
    }

    private Bitmap readBitmapFromCache(String filterIdString)
    {
        CacheModel cacheModel = VLApplication.instance().getModel(CacheModel.class);
        Bitmap bitmap = cacheModel.getImageCache().get(filterIdString);
        return bitmap;
    }

    private void writeBitmapToCache(String filterIdString, Bitmap bitmap)
    {
        CacheModel cacheModel = VLApplication.instance().getModel(CacheModel.class);
        cacheModel.getImageCache().put(filterIdString, bitmap);
    }

    /**
     * Reads the outer mOrgBitmap when it runs rather than at construction, and returns null when
     * the filter run throws.
     */
    public class ImageFilterTask extends AsyncTask<Void, Void, Bitmap>
    {
        private IImageFilter filter;

        public ImageFilterTask(IImageFilter imageFilter)
        {
            filter = imageFilter;
        }

        @Override
        public Bitmap doInBackground(Void... params)
        {
            Image destImage = null;
            Bitmap resultBitmap = null;
            try {
                Bitmap bitmap = mOrgBitmap;
                if (bitmap == null) {
                    return null;
                }

                destImage = new Image(bitmap);

                // without a filter the original image is returned unchanged
                if (filter != null) {
                    destImage = filter
                            .process(destImage);
                    destImage.copyPixelsFromBuffer();
                }

                resultBitmap = destImage.getImage();
            }
            catch (Exception e )
            {
                if (destImage != null && destImage.destImage.isRecycled()) {
                    destImage.destImage.recycle();
                    destImage.destImage = null;
                    System.gc();
                }
            } finally {
                if (destImage != null && destImage.image.isRecycled()) {
                    destImage.image.recycle();
                    destImage.image = null;
                    System.gc();
                }
            }


            return resultBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if (result != null)
            {
                super.onPostExecute(result);
                // A null result from a failed filter run is reported as a cancel below.
                onGetOutputBitmapResult(result,false);
            }
            else
            {
                mResultCode = FILTER_TASK_RESULT_CODE_FAIL;
                if (mCallback != null)
                {
                    mCallback.onTaskCanceled(ImageFilterProcessTask.this);
                }
            }
        }

    }

    /**
     * Writes the bitmap as a JPEG on a worker thread, then hands its path to onGetOutputFileResult
     * on the main thread.
     */
    public class ImageOutputTask extends AsyncTask<Void, Void, String>
    {
        private Bitmap mOutputBitmap;

        public ImageOutputTask(Bitmap bitmap)
        {
            mOutputBitmap = bitmap;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            saveBitmapToFile(mOutputBitmap, mFilterModel.imageFilterDir(),
                    getBuildFilterBitmapId());
            // imageFilterDir ends with a slash, so this matches the file written above.
            // saveBitmapToFile reports nothing back, so this path is returned in every case.
            return mFilterModel.imageFilterDir() + getBuildFilterBitmapId();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            onGetOutputFileResult(result);
        }

        public void saveBitmapToFile(Bitmap bm,String fileDir,String fileName){
            // At a density other than 1 the bitmap is redrawn through an identity Matrix at the
            // same width and height before it is compressed.
            if(VLApplication.instance().screenDensity()!=1){
                Matrix matrix = new Matrix();
                int width = bm.getWidth();
                int height = bm.getHeight();
                bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
            }

            File fo = new File(fileDir);
            if (!fo.exists()) {
                fo.mkdirs();
            }

            // Any earlier file with the same name is deleted first. JPEG quality 100 is the
            // highest setting, and write errors are only printed.
            File f = new File(fileDir, fileName);
            if(f.exists()) {
                f.delete();
            }

            try {
               FileOutputStream out = new FileOutputStream(f);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
               out.flush();
               out.close();
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            }

        }

    }


}
