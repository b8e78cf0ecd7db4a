/*
 * Prepares a set of photos for the cloud behind a modal progress dialog: cloud photos are
 * downloaded first, then every cloud and local photo is added to the cloud, one job at a time, by
 * a PhotoJobExecutor. This object is the executor's listener; it turns queue sizes into progress
 * text and reports the outcome to the caller's VLResHandler. The handler is nulled after its first
 * report, so cancel, failure and finish cannot notify twice. The activity is held weakly, so the
 * dialog appears only while it is alive, but the jobs run either way.
 */
package com.yy.yyalbum.albumui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.albumui.PhotoUploadUtils.AddToCloudJob;
import com.yy.yyalbum.albumui.PhotoUploadUtils.DownloadJob;
import com.yy.yyalbum.albumui.PhotoUploadUtils.ExecutorListener;
import com.yy.yyalbum.albumui.PhotoUploadUtils.PhotoJob;
import com.yy.yyalbum.albumui.PhotoUploadUtils.PhotoJobExecutor;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoPrepareMisson implements ExecutorListener
{
    /**
     * Error code passed to the callback when the user cancels from the dialog or the executor
     * reports a cancel.
     */
    public static final int ERROR_CANCEL = -100;
    ProgressDialog mDialog;
    TextView mMessage;
    int mTotalDown;
    int mTotalAdd;
    WeakReference< Activity > mRefActivity;
    VLResHandler mCallback;
    PhotoJobExecutor mExecutor;
    
    public PhotoPrepareMisson()
    {
    }
    
    public void preparePhotos( YYAlbumBaseActivity activity,
            List< String > localPhotos, List< String > cloudPhotos,
            VLResHandler callback )
    {
        
        mRefActivity = new WeakReference< Activity >( activity );
        mCallback = callback;
        List< PhotoJob > downloadJobs = new ArrayList< PhotoJob >();
        List< PhotoJob > addtoCloudJobs = new ArrayList< PhotoJob >();
        
        // Each cloud MD5 gets both a download job and, below, an add-to-cloud job. The executor
        // drains all downloads first, so a cloud photo is stored and registered locally before its
        // add job looks up its file path.
        for ( String md5 : cloudPhotos )
        {
            DownloadJob job = new DownloadJob( md5, ImageCat.NORMAL );
            downloadJobs.add( job );
        }
        
        for ( String md5 : cloudPhotos )
        {
            AddToCloudJob job = new AddToCloudJob( md5 );
            addtoCloudJobs.add( job );
        }
        
        for ( String md5 : localPhotos )
        {
            AddToCloudJob job = new AddToCloudJob( md5 );
            addtoCloudJobs.add( job );
        }
        // Totals are fixed here and later compared with the remaining queue sizes; with 2 cloud
        // and 3 local photos, mTotalDown is 2 and mTotalAdd is 5.
        mTotalDown = downloadJobs.size();
        mTotalAdd = addtoCloudJobs.size();
        
        // The dialog is created before the executor starts, so the first progress message has a
        // dialog to update.
        showDialog();
        mExecutor = new PhotoJobExecutor( this );
        mExecutor.addJobs( downloadJobs, addtoCloudJobs );
        mExecutor.run();
    }
    
    private void showDialog()
    {
        // Dismisses a dialog still showing from an earlier call before a new one is built.
        hideDialog();
        Activity activity = mRefActivity.get();
        if ( activity != null )
        {
            mDialog = new ProgressDialog(
                    VLDialog.getThemeContext( activity ) );
            mDialog.setMessage( "" );
            mDialog.setTitle( activity.getText( R.string.baby_album_prepare_photo ) );
            // Back presses and outside touches do not dismiss it; the negative button is the only
            // way to cancel.
            mDialog.setCancelable( false );
            mDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    activity.getText( R.string.cancel ),
                    new DialogInterface.OnClickListener()
                    {
                        
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Cancelling clears pending downloads and sets the executor's flag.
                            // The callback is told here and nulled, so the onCancel the executor
                            // raises after the current job finishes sends nothing more.
                            mExecutor.cancel();
                            hideDialog();
                            if ( mCallback != null )
                            {
                                mCallback.handlerError( ERROR_CANCEL, "canceled" );
                                mCallback = null;
                            }
                        }
                        
                    } );
            mDialog.show();
        }
        
    }
    
    private void hideDialog()
    {
        // The reference is cleared only when the dialog was showing; a dialog that is not showing
        // is kept.
        if ( mDialog != null && mDialog.isShowing() )
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }
    
    @Override
    public void onProgress( PhotoJobExecutor executor )
    {
        // The queues already exclude the job just started, so the counts include it: with
        // mTotalDown 3 and two downloads still queued, currDown is 1. The add-to-cloud text takes
        // over once the first add job is popped and currAdd becomes 1.
        int currDown = mTotalDown - executor.getDownloadQueueSize();
        int currAdd = mTotalAdd - executor.getAddToCloudQueueSize();
        String message;
        if ( currAdd == 0 )
            message = YYAlbumApplication.instance().getString(
                    R.string.baby_album_get_cloud,
                    currDown,
                    mTotalDown );
        else
            message = YYAlbumApplication.instance().getString(
                    R.string.baby_album_add_cloud,
                    currAdd,
                    mTotalAdd );
        // The text is applied in a block scheduled with zero delay rather than set directly here.
        // It is applied only if a dialog still exists when the block runs.
        VLTaskScheduler.instance.schedule( 0, 0, new VLBlock()
        {
            
            @Override
            protected void process( boolean canceled )
            {
                if ( mDialog != null )
                {
                    mDialog.setMessage( message );
                }
            }
        } );
    }
    
    @Override
    public void onFinish( PhotoJobExecutor executor, boolean success )
    {
        // The executor passes true when both queues emptied and false when a job reported an
        // error; failure reaches the caller as -1 with an empty message.
        hideDialog();
        if ( mCallback != null )
        {
            if ( success )
            {
                mCallback.handlerSuccess();
                mCallback = null;
            }
            else
            {
                mCallback.handlerError( -1, "" );
                mCallback = null;
            }
        }
    }
    
    @Override
    public void onCancel( PhotoJobExecutor executor )
    {
        
        // Raised when the executor's run finds the cancel flag. After a dialog cancel, mCallback
        // is already null, so this only hides the dialog.
        hideDialog();
        if ( mCallback != null )
        {
            mCallback.handlerError( ERROR_CANCEL, "canceled" );
            mCallback = null;
        }
    }
    
}
