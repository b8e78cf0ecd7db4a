/*
 * Drives the Cloud tab against a stub server. The setup marks Wi-Fi connected, adds two camera
 * photos to the test media store and logs in, then uploads both photos, deletes one from the phone
 * and opens MainActivity on the cloud page until its grid lists two items. The helpers find an md5
 * by file path through PhotoModel, check cloud state in both the photo database and the stub
 * server, and read grid items out of the CloudFragment's data source. The download tests hold
 * DownloadModel threads inside handlers gated by CountDownLatch pairs, so a task can be queued,
 * cancelled or asked for again while others are still running.
 */
package com.yy.yyalbum.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.local.UploadHelper;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.main.MainPageController;
import com.yy.yyalbum.photo.PhotoDelUtils;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photolist.PhotoDataWrap;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.vl.VLResHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 24-26: two photos backed up through the app's upload, one then removed from the phone, so
 * the Cloud tab holds one cloud-only photo and one in both places.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPhotosTest {
    private PhotoModel mPhotos;
    private MainActivity mMain;
    private StubServer mServer;
    /**
     * User id from the login, used both to query the stub server and to tag download tasks.
     */
    private int mUid;
    private String mCloudOnly, mBoth;
    /**
     * Content of the photo later deleted from the phone, read while the file still exists so
     * downloads can be compared byte for byte.
     */
    private byte[] mCloudOnlyBytes;

    @Before
    public void backUp() throws Exception {
        // on Wi-Fi, so cloud photos load without asking
        Context app = YYAlbumApplication.instance();
        // The network state is set on the application's ConnectivityManager shadow before login
        // and before any page is built.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestMedia.install();
        long now = System.currentTimeMillis();
        // 86400000 ms is one day and 3600000 ms one hour, so the two photos carry different times
        // as well as different content.
        String gone = TestMedia.addPhoto("Camera", "x.jpg", 0x804020, now - 86400000L);
        String kept = TestMedia.addPhoto("Camera", "y.jpg", 0x208040, now - 3600000L);
        // Must run before the deletion further down, which removes this file.
        mCloudOnlyBytes = Files.readAllBytes(new File(gone).toPath());
        TestSession.registerAndLogin("cloud");
        mServer = TestSession.server();
        mUid = TestSession.net().sdkUserData().uid;
        mPhotos = YYAlbumApplication.instance().getModel(PhotoModel.class);
        // The md5s exist only once PhotoModel has indexed the new files, so setup polls until both
        // paths resolve.
        assertTrue(TestSession.waitFor(() -> md5Of(gone) != null && md5Of(kept) != null));
        mCloudOnly = md5Of(gone);
        mBoth = md5Of(kept);
        HashSet<String> both = new HashSet<String>();
        both.add(mCloudOnly);
        both.add(mBoth);
        // Both md5s go to the upload in a single call.
        UploadHelper.uploadPhoto(both);
        // inCloud needs the local record and the server to agree, so this waits for the whole
        // round trip.
        assertTrue(TestSession.waitFor(() -> inCloud(mCloudOnly) && inCloud(mBoth)));
        final boolean[] deleted = new boolean[1];
        // The callback's arguments are ignored; only its firing matters, and the next lines
        // confirm the file is gone.
        PhotoDelUtils.deletePhotoFromLocalSilent(mCloudOnly, (n, cloud, failed, reason) -> deleted[0] = true);
        assertTrue(TestSession.waitFor(() -> deleted[0]));
        assertFalse(new File(gone).exists());

        Intent intent = new Intent(YYAlbumApplication.instance(), MainActivity.class);
        // Selects the cloud page, which browseAndOpenViewer checks as ViewPager index 1.
        intent.putExtra(MainActivity.KEY_PAGEID, MainPageController.PAGE_CLOUD);
        mMain = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // One item is cloud-only and one is in both places.
        assertTrue(TestSession.waitFor(() -> items().size() == 2));
    }

    /**
     * Walks every md5 PhotoModel reports as local and returns the one whose stored path equals the
     * given path, or null while the file is not yet indexed, which the waits in setup poll on.
     */
    private String md5Of(String path) {
        ArrayList<String> md5s = new ArrayList<String>();
        mPhotos.getLocalPhotoMd5s(true, null, md5s, false);
        for (String md5 : md5s) {
            if (path.equals(mPhotos.getLocalPhotoPath(md5))) {
                return md5;
            }
        }
        return null;
    }

    /**
     * True only when the local record is marked INCLOUD_ADDED, the stub server holds an upload for
     * the md5, and the md5 is in the user's server photo list; a missing local record gives false
     * rather than throwing.
     */
    private boolean inCloud(String md5) {
        PhotoInfo info = mPhotos.getPhotoDB(md5);
        return info != null && info.mInCloud == PhotoInfo.INCLOUD_ADDED && mServer.uploaded(mUid, md5) != null
                && mServer.photos(mUid).stream().anyMatch(p -> md5.equals(p.f0photo_md5));
    }

    /**
     * Returns the first CloudFragment attached to the activity, or null before the page has
     * created it.
     */
    private CloudFragment cloud() {
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            if (f instanceof CloudFragment) {
                return (CloudFragment) f;
            }
        }
        return null;
    }

    /**
     * Flattens the fragment's data source, keeping only TYPE_ROW wraps, each holding a list of
     * PhotoItem. It returns an empty list while the fragment is absent, so waits on the size keep
     * polling instead of failing.
     */
    @SuppressWarnings("unchecked")
    private List<PhotoItem> items() {
        List<PhotoItem> ret = new ArrayList<PhotoItem>();
        if (cloud() != null) {
            List<PhotoDataWrap> wraps = new ArrayList<PhotoDataWrap>();
            cloud().ds().listItems(wraps);
            for (PhotoDataWrap w : wraps) {
                if (w.type == PhotoDataWrap.TYPE_ROW) {
                    ret.addAll((List<PhotoItem>) w.data);
                }
            }
        }
        return ret;
    }

    /**
     * Null when the md5 is not in the grid, so check would then fail on the null item.
     */
    private PhotoItem item(String md5) {
        for (PhotoItem p : items()) {
            if (md5.equals(p.photoMd5())) {
                return p;
            }
        }
        return null;
    }

    /** Ticks a photo's check button as PhotoItemView does; the top edit panel appears. */
    private void check(String md5) {
        PhotoItem p = item(md5);
        p.setState(1);
        cloud().onPhotoItemStateChanged(null, null, p);
        assertNotNull(mMain.findViewById(R.id.editpanel_downloadbtn));
    }

    @Test
    public void browseAndOpenViewer() {
        // opened by the deep link to the cloud page
        assertEquals(1, ((ViewPager) mMain.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(0, item(mCloudOnly).inLocal());
        assertTrue(item(mBoth).inLocal() != 0);
        // Clicking the photo kept on the phone must start the viewer with both grid md5s and
        // galary type 2.
        cloud().onPhotoItemClicked(null, null, item(mBoth));
        Intent viewer = TestSession.nextStarted();
        assertEquals(PhotoGalaryActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra(PhotoGalaryActivity.KEY_GALARY_TYPE, 0));
        assertEquals(2, viewer.getStringArrayListExtra(PhotoGalaryActivity.KEY_PHOTO_MD5S).size());
    }

    /**
     * A cloud-only photo opened while another size of it downloads (the grid's thumbnail, held
     * here in its handler) shows once that download ends.
     */
    /** A download handler that holds its download thread: counts held down, then waits for release. */
    private static VLResHandler holding(CountDownLatch held, CountDownLatch release) {
        // The handler ignores succeed, so it holds the thread even when that download fails; an
        // interrupt while waiting becomes a RuntimeException.
        return new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @Test
    public void openWhileItsThumbnailDownloadsShowsThePhoto() throws Exception {
        DownloadModel dm = YYAlbumApplication.instance().getModel(DownloadModel.class);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The thumbnail download runs in the background, and its handler holds a download thread
        // until release.
        dm.addDownloadTask(mCloudOnly, new File(mMain.getCacheDir(), "thumb_tmp").getPath(), mUid, ImageCat.NORMAL,
                ImageSizeType.THUMBNAIL, holding(held, release));
        // Past this point the thumbnail download is in its handler and has not yet ended.
        assertTrue(held.await(60, TimeUnit.SECONDS));
        PhotoGalaryActivity viewer = Robolectric.buildActivity(PhotoGalaryActivity.class, new Intent()
                .putStringArrayListExtra(PhotoGalaryActivity.KEY_PHOTO_MD5S, new ArrayList<String>(List.of(mCloudOnly)))
                .putExtra(PhotoGalaryActivity.KEY_PHOTO_IDX, 0)
                .putExtra(PhotoGalaryActivity.KEY_GALARY_TYPE, 2)).setup().get();
        assertTrue(TestSession.waitFor(() -> viewer.findViewById(R.id.imageView) != null));
        // the viewer's image job has asked for its size once the load thread gets past it
        CountDownLatch asked = new CountDownLatch(1);
        // Handler messages run in the order they were posted, so once this one runs, everything
        // queued on the cache thread before it has been handled.
        YYAlbumApplication.instance().getModel(CacheModel.class).handler().post(asked::countDown);
        assertTrue(asked.await(60, TimeUnit.SECONDS));
        // Only now does the held thumbnail download end; the viewer must then get its image.
        release.countDown();
        ImageView photo = viewer.findViewById(R.id.imageView);
        assertTrue(TestSession.waitFor(() -> photo.getDrawable() != null));
    }

    @Test
    public void aDownloadCancelledWhileQueuedCanBeAskedForAgain() throws Exception {
        DownloadModel dm = YYAlbumApplication.instance().getModel(DownloadModel.class);
        // Waits out any download the grid started for this md5, so the new tasks start from
        // nothing in flight.
        assertTrue(TestSession.waitFor(() -> !dm.isPhotoDownloading(mCloudOnly)));
        // three downloads hold the pool's three threads in their handlers
        CountDownLatch held = new CountDownLatch(3);
        CountDownLatch release = new CountDownLatch(1);
        // The md5s are made-up names; holding ignores success, so each of these tasks still
        // occupies a thread.
        for (String md5 : List.of("held1", "held2", "held3")) {
            dm.addDownloadTask(md5, new File(mMain.getCacheDir(), md5).getPath(), mUid, ImageCat.NORMAL,
                    ImageSizeType.ORIGIN, holding(held, release));
        }
        assertTrue(held.await(60, TimeUnit.SECONDS));
        File path = new File(mMain.getCacheDir(), "again");
        // With the pool held, this task can only be queued, and it is cancelled before it ever
        // runs.
        dm.addDownloadTask(mCloudOnly, path.getPath(), mUid, ImageCat.NORMAL, ImageSizeType.ORIGIN, null);
        dm.cancelDownloadTask(mCloudOnly);
        // The cancellation must take effect at once for a queued task.
        assertFalse(dm.isPhotoDownloading(mCloudOnly));

        // Releases the pool, then asks again for the same md5 and path; the download must succeed
        // and write the original photo's bytes.
        release.countDown();
        final boolean[] done = new boolean[1];
        dm.addDownloadTask(mCloudOnly, path.getPath(), mUid, ImageCat.NORMAL, ImageSizeType.ORIGIN, new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                done[0] = succeed;
            }
        });
        assertTrue(TestSession.waitFor(() -> done[0]));
        assertArrayEquals(mCloudOnlyBytes, Files.readAllBytes(path.toPath()));
    }

    /** As a Wi-Fi loss does: the old download still counts until it stops, so one asked for again waits for it. */
    @Test
    public void aDownloadAskedForAgainAfterCancellingAllWaitsForTheOldOne() throws Exception {
        DownloadModel dm = YYAlbumApplication.instance().getModel(DownloadModel.class);
        assertTrue(TestSession.waitFor(() -> !dm.isPhotoDownloading(mCloudOnly)));
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This handler holds only on success, so held counts down only after the old download has
        // actually fetched the photo.
        dm.addDownloadTask(mCloudOnly, new File(mMain.getCacheDir(), "old").getPath(), mUid, ImageCat.NORMAL,
                ImageSizeType.ORIGIN, new VLResHandler() {
                    @Override
                    protected void handler(boolean succeed) {
                        if (succeed) {
                            held.countDown();
                            try {
                                release.await();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
        assertTrue(held.await(60, TimeUnit.SECONDS));
        // Cancels while the old task's handler is still blocked, so the md5 still counts as
        // downloading.
        dm.cancelAllDownloadTask();
        assertTrue(dm.isPhotoDownloading(mCloudOnly));

        File path = new File(mMain.getCacheDir(), "again");
        final boolean[] done = new boolean[1];
        // The new request is queued while the old one still counts; releasing the old one
        // afterwards must let this one finish with the right bytes.
        dm.addDownloadTask(mCloudOnly, path.getPath(), mUid, ImageCat.NORMAL, ImageSizeType.ORIGIN, new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                done[0] = succeed;
            }
        });
        release.countDown();
        assertTrue(TestSession.waitFor(() -> done[0]));
        assertArrayEquals(mCloudOnlyBytes, Files.readAllBytes(path.toPath()));
    }

    @Test
    public void downloadToPhone() throws Exception {
        // The download button exists only once a photo is checked.
        check(mCloudOnly);
        mMain.findViewById(R.id.editpanel_downloadbtn).performClick();
        // Waits until the database marks the photo local and gives it a path, then compares that
        // file with the original bytes.
        assertTrue(TestSession.waitFor(() -> mPhotos.getPhotoDB(mCloudOnly).mInLocal != 0
                && mPhotos.getLocalPhotoPath(mCloudOnly) != null));
        File back = new File(mPhotos.getLocalPhotoPath(mCloudOnly));
        assertArrayEquals(mCloudOnlyBytes, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void downloadWithoutNetworkSaysItFailed() {
        check(mCloudOnly);
        ConnectivityManager cm = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        // Both Wi-Fi and mobile are set disconnected and the active network cleared, after
        // checking the photo.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, none);
        shadowOf(cm).setActiveNetworkInfo(null);
        mMain.findViewById(R.id.editpanel_downloadbtn).performClick();
        String fail = mMain.getString(R.string.cloud_download_fail);
        // The failure shows as a toast with the cloud_download_fail text, and the photo stays not
        // local.
        assertTrue(TestSession.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, mPhotos.getPhotoDB(mCloudOnly).mInLocal);
    }

    @Test
    public void deletingFromThePhoneAPhotoNoLongerThereStillAnswers() {
        final boolean[] answered = new boolean[1];
        // The photo was already deleted from the phone in setup; the callback must fire anyway.
        PhotoDelUtils.deletePhotoFromLocalSilent(mCloudOnly, (n, cloud, failed, reason) -> answered[0] = true);
        assertTrue(TestSession.waitFor(() -> answered[0]));
    }

    @Test
    public void deleteFromCloudOnly() {
        check(mCloudOnly);
        mMain.findViewById(R.id.editpanel_deletebtn).performClick();
        // Deleting goes through a confirm dialog; its positive button starts the cloud deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success needs both the server to drop the md5 and the grid to shrink to one item.
        assertTrue(TestSession.waitFor(() -> mServer.photos(mUid).stream().noneMatch(p -> mCloudOnly.equals(p.f0photo_md5))
                && items().size() == 1));
        // The photo that is also on the phone stays on the server.
        assertEquals(1, mServer.photos(mUid).size());
    }
}
