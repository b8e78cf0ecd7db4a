/*
 * Holds the photo jobs used by the prepare flow and the executor that runs them. PhotoJobExecutor
 * keeps a download queue and an add-to-cloud queue and pops downloads first. It starts the next
 * job only when the current one reports through its VLResHandler, so jobs run one after another
 * and a failure stops the chain. DownloadJob saves a photo under the public DCIM folder, appends
 * an extension that PhotoTypeUtils detects from its leading bytes, and registers it locally.
 * AddToCloudJob uploads a local file and then waits, with a timeout, for a message confirming the
 * cloud add.
 */
package com.yy.yyalbum.albumui;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.OnFileUploadProgressListener;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.photo.FileInfo;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoUploadUtils
{
    /**
     * Builds the target as the public DCIM directory plus /yyalbum/images/ plus the MD5 with no
     * extension, creating the directories if missing; DownloadJob later renames the file to add
     * one.
     */
    public static String getDownloadFilePath( String photoMD5 )
    {
        String dir = Environment
                .getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM )
                + "/yyalbum/images";
        File dirFile = new File( dir );
        if ( !dirFile.exists() )
            dirFile.mkdirs();
        
        return dir + "/" + photoMD5;
    }
    
    static public class PhotoTypeUtils
    {
        /**
         * Each entry holds a lowercase hex prefix of a file's leading bytes, followed by the MIME
         * type and extension for that prefix. Lookups take the first entry whose prefix matches,
         * in this order.
         */
        public final static List< String[] > sFileTypes = new ArrayList< String[] >();
        static
        {
            sFileTypes.add( new String[] { "ffd8ff", "image/jpeg", "jpg" } );
            sFileTypes.add( new String[] { "89504e47", "image/png", "png" } );
            sFileTypes.add( new String[] { "47494638", "image/gif", "gif" } );
            sFileTypes.add( new String[] { "49492a00", "image/tiff", "tiff" } );
            sFileTypes.add( new String[] { "424d", "image/bmp", "bmp" } );
            sFileTypes.add( new String[] { "38425053", "image/x-photoshop",
                    "psd" } );
        }
        
        /**
         * Returns null when the header cannot be read or no prefix matches.
         */
        public static String getMimeType( String filePath )
        {
            String type = null;
            String fileHead = getFileHeader( filePath );
            if ( fileHead != null )
            {
                for ( String[] item : sFileTypes )
                {
                    if ( fileHead.startsWith( item[0] ) )
                    {
                        type = item[1];
                        break;
                    }
                }
            }
            return type;
        }
        
        public static String getFileType( String filePath )
        {
            String fileType = null;
            String fileHead = getFileHeader( filePath );
            // Unlike getMimeType, this also treats an empty header as unknown; null is returned
            // when nothing matches.
            if ( !TextUtils.isEmpty( fileHead ) )
            {
                for ( String[] item : sFileTypes )
                {
                    if ( fileHead.startsWith( item[0] ) )
                    {
                        fileType = item[2];
                        break;
                    }
                }
            }
            return fileType;
        }
        
        /**
         * Reads into a four-byte buffer and returns it as eight hex characters. Any exception,
         * such as a missing file, yields null, and the stream is closed in every case.
         */
        public static String getFileHeader( String filePath )
        {
            String fileHead = null;
            FileInputStream is = null;
            try
            {
                is = new FileInputStream( filePath );
                byte[] b = new byte[4];
                is.read( b, 0, b.length );
                fileHead = bytesToHexString( b );
            }
            catch ( Exception e )
            {
                
            }
            finally
            {
                if ( is != null )
                {
                    try
                    {
                        is.close();
                    }
                    catch ( IOException e )
                    {
                        
                    }
                }
            }
            return fileHead;
        }
        
        private static String bytesToHexString( byte[] src )
        {
            
            StringBuilder stringBuilder = new StringBuilder();
            // A null or empty array gives null rather than an empty string.
            if ( src == null || src.length <= 0 )
            {
                return null;
            }
            for ( int i = 0; i < src.length; i++ )
            {
                // Masking maps a negative byte to 0..255, so -1 becomes 255 and prints ff. Values
                // below 16 get a leading zero, so 10 prints 0a and every byte yields two
                // characters.
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString( v );
                if ( hv.length() < 2 )
                {
                    stringBuilder.append( 0 );
                }
                stringBuilder.append( hv );
            }
            return stringBuilder.toString();
            
        }
    }
    
    /**
     * Downloads one photo by MD5 at original size and reports once through the handler given to
     * execute; mListener, if set, also receives the result.
     */
    public static class DownloadJob implements PhotoJob
    {
        String mMd5;
        ImageCat mImageCat;
        VLResHandler mCallback;
        PhotoJobListener mListener;
        
        public DownloadJob( String photoMD5, ImageCat imageCat )
        {
            mMd5 = photoMD5;
            mImageCat = imageCat;
        }
        
        public void setListener( PhotoJobListener listener )
        {
            mListener = listener;
        }
        
        public void execute( VLResHandler handler )
        {
            mCallback = handler;
            final String path = getDownloadFilePath( mMd5 );
            int uid = getModel( PhotoModel.class ).getPhotoUid( mMd5 );
            getModel( DownloadModel.class ).addDownloadTask( mMd5, path, uid,
                    mImageCat, ImageSizeType.ORIGIN, new VLResHandler( 2 )
                    {
                        @Override
                        protected void handler( boolean success )
                        {
                            // On success the file is renamed from path to path.type, e.g. from
                            // .../abc to .../abc.png when the header matches the png entry. Local
                            // registration and the media scan happen only after the rename
                            // succeeds. A rename failure reports -2, and a failed download reports
                            // -1.
                            if ( success )
                            {
                                File file = new File( path );
                                String type = PhotoTypeUtils.getFileType( path );
                                if ( TextUtils.isEmpty( type ) )
                                {
                                    type = "jpg"; // fall back to jpg when the header is unknown
                                }
                                String rename = path + "." + type;
                                if ( file.renameTo( new File( rename ) ) )
                                {
                                    handleDownloadSuccess( rename );
                                    notifyCallback( true, 0, "" );
                                }
                                else
                                    notifyCallback( false, -2, "rename fail" );
                            }
                            else
                            {
                                notifyCallback( false, -1, "download failed" );
                            }
                            // The listener gets the download's own success flag, independent of
                            // whether the rename worked.
                            if ( mListener != null )
                                mListener.onResult( success );
                        }
                    }
                            );
        }
        
        /**
         * Reports at most once: the callback is nulled after use, so any later call only logs a
         * warning.
         */
        private void notifyCallback( boolean success, int error,
                String errorString )
        {
            if ( mCallback != null )
            {
                if ( success )
                    mCallback.handlerSuccess();
                else
                    mCallback.handlerError( error, errorString );
                mCallback = null;
            }
            else
                VLDebug.logW( "notifyCallback: callback is null" );
        }
        
        /**
         * Adds the renamed file to the local photo model and broadcasts a media scanner request
         * for it.
         */
        private void handleDownloadSuccess( String renamePath )
        {
            getModel( PhotoModel.class )
                    .manuallyAddLocalPhoto( renamePath );
            Uri uri = Uri.fromFile( new File( renamePath ) );
            Intent scanFileIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri );
            YYAlbumApplication.instance().sendBroadcast( scanFileIntent );
        }
        
    }
    
    /**
     * Ensures one photo is in the cloud. It succeeds at once if the stored record already says so;
     * otherwise it uploads the local file and waits for message 106 carrying this MD5, failing if
     * a scheduled timeout fires first.
     */
    public static class AddToCloudJob implements PhotoJob,
            OnFileUploadProgressListener, VLMessageManager.VLMessageHandler
    {
        
        String mMd5;
        VLResHandler mCallback;
        /**
         * Fires if no matching message arrives in time after a successful upload; it unregisters
         * the message handler and reports error -1 once.
         */
        VLBlock mTimeoutBlock = new VLBlock()
        {
            
            @Override
            protected void process( boolean b )
            {
                releaseListener();
                if ( mCallback != null )
                {
                    mCallback.handlerError( -1, "add timeout" );
                    mCallback = null;
                }
            }
        };
        
        public AddToCloudJob( String photoMD5 )
        {
            mMd5 = photoMD5;
        }
        
        @Override
        public void execute( VLResHandler handler )
        {
            mCallback = handler;
            
            String path = null;
            String mimetype = null;
            // Only the first FileInfo for the MD5 is used; with no entries or an empty path, the
            // job fails with -1 without uploading.
            List< FileInfo > infoList = getModel( PhotoModel.class ).getPhotoFileInfo( mMd5 );
            if ( !infoList.isEmpty() )
            {
                path = infoList.get( 0 ).mPath;
                mimetype = infoList.get( 0 ).mMimeType;
            }
            if ( TextUtils.isEmpty( path ) )
            {
                handler.handlerError( -1, "path not found " + mMd5 );
                return;
            }
            
            PhotoInfo info = getModel( PhotoModel.class )
                    .getPhotoDB( mMd5 );
            // 2: already in cloud
            if ( info.mInCloud == 2 )
            {
                notifyCallback( true, 0, null );
                return;
            }
            
            // The job registers itself as the upload listener for this MD5 before queueing the
            // upload, so the upload callbacks below can reach it.
            UploadModel um = getModel( UploadModel.class );
            um.addUploadListener( mMd5, this );
            um.addUploadTask( mMd5, path, ImageCat.NORMAL,
                    PhotoType.mimeType2PhotoType( mimetype ),
                    16 );
        }
        
        private void notifyCallback( boolean success, int error,
                String errorString )
        {
            if ( mCallback != null )
            {
                if ( success )
                    mCallback.handlerSuccess();
                else
                    mCallback.handlerError( error, errorString );
                mCallback = null;
            }
            else
                VLDebug.logW( "notifyCallback: callback is null" );
        }
        
        //OnFileUploadProgressListener start
        @Override
        public void onProgress( String fileMd5, int percentage )
        {
        }
        
        @Override
        public void onStart( String fileMd5 )
        {
        }
        
        @Override
        public void onFinish( String fileMd5 )
        {
        }
        
        @Override
        public void onSuccess( String fileMd5, TaskResult r )
        {
            // The record is read again here. If it already shows the cloud state, the job succeeds
            // now; otherwise completion comes from onMessage or from the timeout block.
            PhotoInfo info = getModel( PhotoModel.class ).getPhotoDB(
                    mMd5 );
            if ( info.mInCloud == 2 )
                notifyCallback( true, 0, null );
            else
            {
                // wait for the add-to-cloud message, giving up after 30 s
                VLTaskScheduler.instance.schedule( 30 * 1000, 2, mTimeoutBlock );
                YYAlbumApplication.instance().getMessageManager()
                        .registerMessageHandler( this, 106 );
            }
        }
        
        @Override
        public void onFailure( String fileMd5, TaskResult r )
        {
            VLDebug.logD( "onFailure " + fileMd5 + " " + mCallback );
            // Upload failure and cancellation both report -2, with the MD5 in the message.
            notifyCallback( false, -2, "upload onFailure " + fileMd5 );
        }
        
        @Override
        public void onCancelled( String fileMd5 )
        {
            VLDebug.logD( "onCancelled " + mMd5 );
            notifyCallback( false, -2, "upload cancel " + mMd5 );
        }
        
        //OnFileUploadProgressListener end
        
        //VLMessageHandler START
        @Override
        public void onMessage( int msgID, Object aArgument )
        {
            // Only message 106 carrying this job's MD5 completes it. The timeout is cancelled and
            // the handler unregistered first, so the timeout block cannot also report an error.
            if ( msgID == 106 )
            {
                String md5 = ( String ) aArgument;
                if ( TextUtils.equals( mMd5, md5 ) )
                {
                    VLTaskScheduler.instance.cancel( mTimeoutBlock, false );
                    releaseListener();
                    notifyCallback( true, 0, null );
                }
            }
        }
        //VLMessageHandler END
        
        private void releaseListener()
        {
            YYAlbumApplication.instance().getMessageManager()
                    .unregisterMessageHandler( this );
        }
    }
    
    /**
     * The executor advances only when a job reports through the handler passed to execute; a job
     * that never reports leaves the queue stalled.
     */
    public static interface PhotoJob
    {
        void execute( VLResHandler handler );
    }
    
    /**
     * Queue and flag access is synchronized, but run itself is not. Each run pops one job, taking
     * downloads before add-to-cloud jobs and each queue in insertion order.
     */
    public static class PhotoJobExecutor
    {
        List< PhotoJob > mDownloadJobs = new LinkedList< PhotoJob >();
        List< PhotoJob > mAddToCloudJobs = new LinkedList< PhotoJob >();
        boolean mIsCancel = false;
        ExecutorListener mListener;
        PhotoJob mCurJob;
        int mCurr;
        int mTotal;
        
        public PhotoJobExecutor( ExecutorListener listener )
        {
            mListener = listener;
        }
        
        synchronized public int getDownloadQueueSize()
        {
            return mDownloadJobs.size();
        }
        
        synchronized public int getAddToCloudQueueSize()
        {
            return mAddToCloudJobs.size();
        }
        
        /**
         * Adding a download job clears the cancel flag, so a later run proceeds instead of
         * reporting a cancel; addJobs leaves the flag as it is.
         */
        synchronized public void addDownloadJob( PhotoJob job )
        {
            mIsCancel = false;
            mDownloadJobs.add( job );
        }
        
        synchronized public void addJobs( List< PhotoJob > downloadJobs,
                List< PhotoJob > addtoCloudJobs )
        {
            mDownloadJobs.addAll( downloadJobs );
            mAddToCloudJobs.addAll( addtoCloudJobs );
        }
        
        synchronized private PhotoJob popNextJob()
        {
            if ( mDownloadJobs.size() > 0 )
                return mDownloadJobs.remove( 0 );
            if ( mAddToCloudJobs.size() > 0 )
                return mAddToCloudJobs.remove( 0 ); // add to cloud
            return null;
        }
        
        /**
         * Trace for one download and one add job: run pops the download and starts it, and its
         * success bumps mCurr and calls run again, which pops the add job. That job's success
         * calls run a third time, which finds both queues empty and reports onFinish(true). Any
         * job error reports onFinish(false) and leaves the remaining jobs queued.
         */
        public void run()
        {
            if ( mIsCancel )
            {
                if ( mListener != null )
                    mListener.onCancel( this );
                return;
            }
            mCurJob = popNextJob();
            if ( mCurJob != null )
            {
                mCurJob.execute( new VLResHandler()
                {
                    @Override
                    protected void handler( boolean success )
                    {
                        if ( success )
                        {
                            mCurr++;
                            PhotoJobExecutor.this.run();
                        }
                        else
                        {
                            if ( mListener != null )
                                mListener.onFinish( PhotoJobExecutor.this, false );
                        }
                    }
                } );
                // Progress is reported after the job has been started, so the popped job is
                // already out of its queue when the listener reads the sizes.
                if ( mListener != null )
                    mListener.onProgress( this );
            }
            else
            {
                if ( mListener != null )
                    mListener.onFinish( this, true );
            }
        }
        
        synchronized public void cancel()
        {
            // Clears the pending downloads and sets the flag. The flag takes effect at the next
            // run, which starts after the current job succeeds and then reports onCancel instead
            // of starting another job; if the current job fails, onFinish(false) is reported
            // instead.
            mDownloadJobs.clear();
            mIsCancel = true;
        }
        
    }
    
    public static interface PhotoJobListener
    {
        void onResult( boolean success );
    }
    
    public static interface ExecutorListener
    {
        /**
         * onProgress fires after each job starts; a chain of runs ends with a single call to
         * either onFinish or onCancel.
         */
        void onProgress( PhotoJobExecutor executor );
        
        void onFinish( PhotoJobExecutor executor, boolean success );
        
        void onCancel( PhotoJobExecutor executor );
    }
    
    public static <T> T getModel( Class< T > cls )
    {
        // Looks up the model instance of the given class from the application object.
        return YYAlbumApplication.instance().getModel( cls );
    }
}
