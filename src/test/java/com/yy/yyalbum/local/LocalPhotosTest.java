/*
 * Exercises MainActivity's Local tab over three photos the app scanned itself: two in Camera ten
 * days ago, one minute apart, and one in Trip three days ago, which the tests expect as two day
 * partitions. The @Before method adds the files, logs in, waits until PhotoModel lists all three
 * and has synced, then waits for the photo fragment's two partitions. Selection goes through
 * onItemLongClicked, actions through the edit panel's buttons, and confirmations through the
 * latest AlertDialog. Uploads and cloud deletes are checked on StubServer for the logged-in uid.
 * The chooser tests pass photos between SelectPhotosActivity and LocalAlbumPhotoSelectActivity
 * through result intents.
 */
package com.yy.yyalbum.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.chat.ChatPeers;
import com.yy.yyalbum.im.chat.SelectPhotosActivity;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.photo.FolderGroup;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Jobs 16-21 and 23: the Local tab over photos the app's own media scan found. */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotosTest {
    /**
     * 24 * 60 * 60 * 1000 ms.
     */
    private static final long DAY = 86400000L;
    private PhotoModel mPhotos;
    private MainActivity mMain;
    /**
     * Absolute paths of the three files, as addPhoto returns them.
     */
    private String mOld1, mOld2, mNew;

    @Before
    public void scan() throws Exception {
        TestMedia.install();
        long now = System.currentTimeMillis();
        mOld1 = TestMedia.addPhoto("Camera", "a.jpg", 0xff0000, now - 10 * DAY);
        // 60000 ms after a.jpg, so b.jpg falls on the same day and is the newer of the two.
        mOld2 = TestMedia.addPhoto("Camera", "b.jpg", 0x00ff00, now - 10 * DAY + 60000);
        mNew = TestMedia.addPhoto("Trip", "c.jpg", 0x0000ff, now - 3 * DAY);
        TestSession.registerAndLogin("local");
        mPhotos = YYAlbumApplication.instance().getModel(PhotoModel.class);
        // Both conditions must hold before the activity is built, or the fragment could load from
        // a scan that is not finished.
        assertTrue(TestSession.waitFor(() -> localMd5s().size() == 3 && mPhotos.isLSyncDone()));
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSession.waitFor(() -> photos() != null && photos().mData != null && photos().mData.size() == 2));
    }

    private List<String> localMd5s() {
        ArrayList<String> md5s = new ArrayList<String>();
        mPhotos.getLocalPhotoMd5s(true, null, md5s, false);
        return md5s;
    }

    /**
     * Looked up on every call; null until the fragment is attached, which photos() passes on as
     * null.
     */
    private LocalFragment local() {
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalFragment) {
                return (LocalFragment) f;
            }
        }
        return null;
    }

    private LocalPhotoFragment photos() {
        return local() == null ? null : local().mPhotoFragment;
    }

    /**
     * Counts the items the fragment shows, which can be fewer than PhotoModel holds once the
     * filter is on.
     */
    private int shownCount() {
        int n = 0;
        for (PhotoPartition p : photos().mData) {
            n += p.getPhotoItems().size();
        }
        return n;
    }

    /** Long-presses the newest photo (selection mode opens the top edit panel). */
    private String selectNewest() {
        // Partition 0 comes first in newest-first order, so its first item is c.jpg; the long
        // press returns true when it starts selection.
        PhotoItem item = photos().mData.get(0).getPhotoItems().get(0);
        assertTrue(photos().onItemLongClicked(item, 0, 0));
        return item.getPhotoInfo().mPhotoMd5;
    }

    private void confirmDialog() {
        // The wait's result is not asserted; a dialog that never appears fails on the next line
        // instead.
        TestSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void browseByDateThenByFolderAndOpenOne() {
        // newest day first: c.jpg alone, then the day with a.jpg and b.jpg
        assertEquals(1, photos().mData.get(0).getPhotoItems().size());
        assertEquals(2, photos().mData.get(1).getPhotoItems().size());
        assertEquals(mNew, mPhotos.getLocalPhotoPath(photos().mData.get(0).getPhotoItems().get(0).getPhotoInfo().mPhotoMd5));

        local().mBtAlbum.performClick();
        // Folders load asynchronously; two are expected, Camera and Trip.
        assertTrue(TestSession.waitFor(() -> local().mAlbumFragment != null && local().mAlbumFragment.mAdapter.getCount() == 2));
        LocalAlbumFragment albums = local().mAlbumFragment;
        int camera = -1;
        for (int i = 0; i < 2; i++) {
            FolderGroup g = albums.mAdapter.getData().get(i);
            // The folder order is not assumed, so Camera is found by its path suffix.
            if (g.path.endsWith("/Camera")) {
                camera = i;
                // Nothing is backed up yet, so the cloud count is 0 of 2.
                assertEquals(2, g.totalCount);
                assertEquals(0, g.cloudCount);
            }
        }
        assertTrue(camera >= 0);
        // A null convertView makes the adapter build a fresh row for the tap.
        View row = albums.mAdapter.getView(camera, null, albums.mListView);
        row.findViewById(R.id.photo_list_album_item_layout).performClick();
        Intent open = TestSession.nextStarted();
        assertEquals(LocalAlbumPhotoActivity.class.getName(), open.getComponent().getClassName());
        // The folder path sent is the directory holding a.jpg.
        assertEquals(new File(mOld1).getParent(), open.getStringExtra("folder_path"));
        // the refresh after the tap re-binds the recycled row
        assertEquals(row, albums.mAdapter.getView(camera, row, albums.mListView));
    }

    @Test
    public void backUpSelectedThenShowOnlyNotBackedUp() throws Exception {
        String md5 = selectNewest();
        mMain.findViewById(R.id.editpanel_uploadbtn).performClick();
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            confirmDialog(); // backing up over mobile data asks first
        }
        StubServer server = TestSession.server();
        int uid = TestSession.net().sdkUserData().uid;
        // The upload counts only when the bytes arrived, the local record shows INCLOUD_ADDED and
        // the server lists the photo under its md5.
        assertTrue(TestSession.waitFor(() -> server.uploaded(uid, md5) != null
                && mPhotos.getPhotoDB(md5).mInCloud == PhotoInfo.INCLOUD_ADDED
                && server.photos(uid).stream().anyMatch(p -> md5.equals(p.f0photo_md5))));
        // The stored bytes must equal the file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(new File(mNew).toPath()), server.uploaded(uid, md5));

        // The first tap shows only photos not backed up: a.jpg and b.jpg in one partition. The
        // second tap brings all three back.
        local().mBtFilter.performClick();
        assertEquals(mMain.getString(R.string.toast_local_photo_show_not_upload_only), ShadowToast.getTextOfLatestToast());
        assertTrue(TestSession.waitFor(() -> photos().mData.size() == 1 && shownCount() == 2));
        local().mBtFilter.performClick();
        assertTrue(TestSession.waitFor(() -> shownCount() == 3));
    }

    /** Taps a dialog's button when one is up (backing up over mobile data asks first; pausing asks how). */
    private void answerDialog(int button) {
        // isShowing is checked because the latest dialog may be one already dismissed earlier.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(button).performClick();
        }
    }

    @Test
    public void backUpAfterAPauseLeavesUploadModeWhenDone() {
        StubServer server = TestSession.server();
        int uid = TestSession.net().sdkUserData().uid;
        // the stand-in answers nothing while held, so each backup is still running in upload mode
        synchronized (server) {
            selectNewest();
            mMain.findViewById(R.id.editpanel_uploadbtn).performClick();
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(ChatPeers.waitAdvancing(() -> photos().mAdapter.getMode() == 3));
            mMain.findViewById(R.id.editpanel_pausebtn).performClick();
            answerDialog(DialogInterface.BUTTON_NEGATIVE); // pause for now
            assertTrue(ChatPeers.waitAdvancing(() -> photos().mAdapter.getMode() == 1));
        }
        // Cancel leaves selection mode before a photo from the older day is long-pressed.
        mMain.findViewById(R.id.editpanel_cancelbtn).performClick();
        PhotoItem old = photos().mData.get(1).getPhotoItems().get(0);
        synchronized (server) {
            assertTrue(photos().onItemLongClicked(old, 1, 0));
            mMain.findViewById(R.id.editpanel_uploadbtn).performClick();
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(ChatPeers.waitAdvancing(() -> photos().mAdapter.getMode() == 3));
        }
        // Once the lock is released the upload completes, and the mode must return to 0.
        assertTrue(ChatPeers.waitAdvancing(() -> server.uploaded(uid, old.getPhotoInfo().mPhotoMd5) != null
                && photos().mAdapter.getMode() == 0));
        // and the finish notice is up (its delayed work is done before the next test)
        NotificationManager notices = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(ChatPeers.waitAdvancing(() -> shadowOf(notices).getNotification(BackupNotiManager.NOTI_ID_BACKUP_FINISH) != null));
    }

    @Test
    public void deleteSelectedLocalPhoto() {
        String md5 = selectNewest();
        mMain.findViewById(R.id.editpanel_deletebtn).performClick();
        confirmDialog();
        // The file is deleted, and both the model and the shown list drop to two.
        assertTrue(TestSession.waitFor(() -> !new File(mNew).exists() && localMd5s().size() == 2 && shownCount() == 2));
        assertFalse(localMd5s().contains(md5));
        // The media store also holds two rows, so the delete removes its entry as well as the
        // file.
        android.database.Cursor c = mMain.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void deleteBackedUpPhotoAlsoFromCloud() {
        HashSet<String> one = new HashSet<String>();
        String md5 = photos().mData.get(0).getPhotoItems().get(0).getPhotoInfo().mPhotoMd5;
        one.add(md5);
        // The upload is started through UploadHelper directly, so no edit panel or dialog is
        // involved.
        UploadHelper.uploadPhoto(one);
        StubServer server = TestSession.server();
        int uid = TestSession.net().sdkUserData().uid;
        assertTrue(TestSession.waitFor(() -> server.photos(uid).size() == 1
                && photos().mData.get(0).getPhotoItems().get(0).getPhotoInfo().mInCloud == PhotoInfo.INCLOUD_ADDED));
        selectNewest();
        mMain.findViewById(R.id.editpanel_deletebtn).performClick();
        // a backed-up photo offers "also delete in the cloud"
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is taken to be the cloud option, and it is ticked before confirming.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSession.waitFor(() -> !new File(mNew).exists() && server.photos(uid).isEmpty()));
        // The two Camera photos are untouched locally.
        assertEquals(2, localMd5s().size());
    }

    @Test
    public void backUpOfflineOnlyWarns() {
        ConnectivityManager cm = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both calls are needed: one clears the active network, the other the list of all
        // networks.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        String md5 = selectNewest();
        mMain.findViewById(R.id.editpanel_uploadbtn).performClick();
        assertEquals(mMain.getString(R.string.toast_local_photo_network_not_available), ShadowToast.getTextOfLatestToast());
        // No bytes reach the server, and the photo is not left marked as uploading.
        assertEquals(null, TestSession.server().uploaded(TestSession.net().sdkUserData().uid, md5));
        assertFalse(Utils.isPhotoUploading(md5));
    }

    @Test
    public void shareNeedsASelection() {
        PhotoItem item = photos().mData.get(0).getPhotoItems().get(0);
        photos().onItemLongClicked(item, 0, 0);
        // The same item pressed twice leaves nothing selected.
        photos().onItemLongClicked(item, 0, 0); // a second long-press unticks it
        mMain.findViewById(R.id.editpanel_sharebtn).performClick();
        assertEquals(mMain.getString(R.string.share_no_selected_photos), ShadowToast.getTextOfLatestToast());
        // Every activity started is drained, and none may be the filter screen.
        for (Intent next; (next = shadowOf(mMain).getNextStartedActivity()) != null; ) {
            assertFalse(ImageFilterActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void shareSelectedOpensImageFilter() {
        String md5 = selectNewest();
        mMain.findViewById(R.id.editpanel_sharebtn).performClick();
        Intent next = TestSession.nextStarted();
        assertEquals(ImageFilterActivity.class.getName(), next.getComponent().getClassName());
        // Only the selected md5 is checked, while all three local md5s go along as the full set.
        assertEquals(md5, next.getStringArrayListExtra("checkedPhotoMd5").get(0));
        assertEquals(1, next.getStringArrayListExtra("checkedPhotoMd5").size());
        assertEquals(3, next.getStringArrayListExtra("allPhotoMd5").size());
    }

    /** In the chooser's folder list, opens the folder and picks its photo at index; returns its md5. */
    private String pickInFolder(SelectPhotosActivity chooser, LocalFragment local, String folder, int index) {
        FolderAdapter folders = local.mAlbumFragment.mAdapter;
        // Assumes exactly two folders: if row 0 is not the wanted folder, row 1 is.
        int row = folders.getData().get(0).path.endsWith("/" + folder) ? 0 : 1;
        folders.getView(row, null, local.mAlbumFragment.mListView).findViewById(R.id.photo_list_album_item_layout).performClick();
        // The tap starts the picker for a result under REQ_SELECT_PHOTO, carrying the folder's
        // path.
        ShadowActivity.IntentForResult start = TestSession.nextStartedForResult();
        assertEquals(LocalAlbumPhotoSelectActivity.class.getName(), start.intent.getComponent().getClassName());
        assertEquals(LocalAlbumPhotoSelectActivity.REQ_SELECT_PHOTO, start.requestCode);
        assertTrue(start.intent.getStringExtra(LocalAlbumPhotoSelectActivity.INTENT_KEY_FOLDER_PATH).endsWith("/" + folder));
        // Robolectric does not launch the started activity, so the picker is built from the
        // captured intent.
        LocalAlbumPhotoSelectActivity pick = Robolectric.buildActivity(LocalAlbumPhotoSelectActivity.class, start.intent).setup().get();
        assertTrue(TestSession.waitFor(() -> pick.mPhotoFragment.mData != null && pick.mPhotoFragment.mData.size() == 1));
        PhotoItem item = pick.mPhotoFragment.mData.get(0).getPhotoItems().get(index);
        // The picker opens in selection mode, so this press toggles index on.
        assertTrue(pick.mPhotoFragment.onItemLongClicked(item, 0, index)); // opens in selection mode: toggles
        pick.findViewById(R.id.topbar).findViewById(R.id.layout_right).performClick();
        assertTrue(pick.isFinishing());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The all-md5s extra holds every photo in the folder, which matches the folder's total
        // count.
        assertEquals(folders.getData().get(row).totalCount, result.getStringArrayListExtra(LocalAlbumPhotoSelectActivity.EXTRA_ALL_MD5S).size());
        ArrayList<String> selected = result.getStringArrayListExtra(LocalAlbumPhotoSelectActivity.EXTRA_SELECTED_MD5S);
        assertEquals(1, selected.size());
        assertEquals(item.getPhotoInfo().mPhotoMd5, selected.get(0));
        assertNotNull(mPhotos.getPhotoDB(selected.get(0)));
        // Hands the picker's result back to the chooser as the system would.
        shadowOf(chooser).receiveResult(start.intent, Activity.RESULT_OK, result);
        return selected.get(0);
    }

    @Test
    public void pickPhotosInFoldersReturnsThem() {
        // the chat's photo chooser: Albums, then a tap on a folder opens its picker
        SelectPhotosActivity chooser = Robolectric.buildActivity(SelectPhotosActivity.class).setup().get();
        // The chooser hosts its LocalFragment in fragment_container.
        LocalFragment local = (LocalFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        local.mBtAlbum.performClick();
        assertTrue(TestSession.waitFor(() -> local.mAlbumFragment != null && local.mAlbumFragment.mAdapter.getCount() == 2));
        // This Camera pick (index 1) must be replaced by the later Camera pick.
        pickInFolder(chooser, local, "Camera", 1);
        String trip = pickInFolder(chooser, local, "Trip", 0);
        // a folder opened again: its new pick replaces its earlier one, the other folder's stays
        String camera = pickInFolder(chooser, local, "Camera", 0);
        chooser.findViewById(R.id.topbar).findViewById(R.id.layout_right).performClick();
        ArrayList<String> sent = shadowOf(chooser).getResultIntent().getStringArrayListExtra(LocalAlbumPhotoSelectActivity.EXTRA_SELECTED_MD5S);
        assertEquals(new HashSet<String>(List.of(trip, camera)), new HashSet<String>(sent));
        // The size check, together with the set check, rules out a duplicate or a leftover earlier
        // Camera pick.
        assertEquals(2, sent.size());
    }

    @Test
    public void folderPickerTurnedShowsTheSameFolder() {
        Intent i = new Intent(YYAlbumApplication.instance(), LocalAlbumPhotoSelectActivity.class)
                .putExtra(LocalAlbumPhotoSelectActivity.INTENT_KEY_FOLDER_PATH, new File(mOld1).getParent());
        ActivityController<LocalAlbumPhotoSelectActivity> turned = Robolectric.buildActivity(LocalAlbumPhotoSelectActivity.class, i).setup();
        // recreate destroys the activity and builds it again from saved state, as a configuration
        // change does.
        turned.recreate();
        LocalAlbumPhotoSelectActivity pick = turned.get();
        assertTrue(TestSession.waitFor(() -> pick.mPhotoFragment.mData != null && pick.mPhotoFragment.mData.size() == 1
                && pick.mPhotoFragment.mData.get(0).getPhotoItems().size() == 2));
        // Exactly one fragment after recreation, so the restored fragment is not added a second
        // time.
        assertEquals(1, pick.getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
    }
}
