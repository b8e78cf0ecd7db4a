/*
 * Checks person albums built from detected faces. The setup gives a logged-in session three
 * photos, with the detector shadow answering for two of them, a charging battery and Wi-Fi. The
 * tests run the app until detection and face upload finish, confirm the result in AlbumModel's
 * database and the stub server's album list, and check that logout unregisters the detection
 * tasks' battery receivers. settle advances Robolectric's system clock while it polls, so delayed
 * work posted by the models comes due.
 */
package com.yy.yyalbum.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.albumui.CheckedItem;
import com.yy.yyalbum.face.FaceDetectTask;
import com.yy.yyalbum.face.FaceInfo;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.face.ShadowFaceDetector;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PAlbumInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonEditActivityTest {
    private static final String FACE = "0,0,40,40,80,80,0.95,0,0,0,30,10,10,60,60";
    private FaceModel mFaces;
    private AlbumModel mAlbums;
    private int mUid;

    /**
     * Two photos on which the detector finds one face each, and one without a face. Detection
     * runs while charging and faces go up on Wi-Fi only.
     */
    @Before
    public void setUp() throws Exception {
        // The map is static on the shadow class, so it is cleared to drop entries left by other
        // tests.
        ShadowFaceDetector.FACES_BY_WIDTH.clear();
        ShadowFaceDetector.FACES_BY_WIDTH.put(200, FACE);
        ShadowFaceDetector.FACES_BY_WIDTH.put(210, ":" + FACE + ":");
        Context app = YYAlbumApplication.instance();
        // A sticky broadcast also reaches receivers registered later, so detection sees the
        // charging status whenever it starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestMedia.install();
        // The first arguments 200 and 210 match the detector map's keys; 220 has no entry, which
        // gives the photo without a face.
        TestMedia.add(200, 0, 0, 1400000000000L);
        TestMedia.add(210, 0, 0, 1400000100000L);
        TestMedia.add(220, 0, 0, 1400000200000L);
        TestSession.registerAndLogin("faces");
        mUid = TestSession.net().sdkUserData().uid;
        mFaces = YYAlbumApplication.instance().getModel(FaceModel.class);
        mAlbums = YYAlbumApplication.instance().getModel(AlbumModel.class);
    }

    /** Idles the app's threads, its delayed work included, until done. */
    static boolean settle(java.util.function.BooleanSupplier done) {
        return TestSession.waitFor(() -> {
            // Each poll moves the clock 500 ms, so posts delayed by the models become due between
            // checks.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    private PAlbumInfo album() {
        List<PAlbumInfo> albums = TestSession.server().albums(mUid);
        // The first album the stub server holds for the user, or null before any exists.
        return albums.isEmpty() ? null : albums.get(0);
    }

    /**
     * Jobs 31-33: detected faces are stored, uploaded and added to the cloud; naming them creates a
     * person album holding both photos and groups the faces; an empty name keeps the screen open;
     * the person can then be renamed.
     */
    @Test
    public void detectedFacesBecomeANamedPerson() {
        // Waits for both faces to be stored and marked INCLOUD_ADDED, not just detected.
        assertTrue(settle(() -> {
            List<FaceInfo> faces = mFaces.loadUngroupedFacesDB();
            return faces.size() == 2 && faces.get(0).mInCloud == FaceInfo.INCLOUD_ADDED
                    && faces.get(1).mInCloud == FaceInfo.INCLOUD_ADDED;
        }));
        List<FaceInfo> faces = mFaces.loadUngroupedFacesDB();

        Intent intent = new Intent().putParcelableArrayListExtra(PersonEditActivity.INTENT_KEY_SELECTED_PHOTOS,
                CheckedItem.fromFaceInfoList(faces));
        PersonEditActivity edit = Robolectric.buildActivity(PersonEditActivity.class, intent).setup().get();
        edit.findViewById(R.id.btn_confirm).performClick();
        // Confirming with the name still empty must leave the screen open.
        assertFalse(edit.isFinishing());
        ((TextView) edit.findViewById(R.id.edit_album_name)).setText("Mum");
        edit.findViewById(R.id.btn_confirm).performClick();
        assertTrue(edit.isFinishing());
        // Naming must produce exactly one album of type 1 holding both photos, and leave no face
        // ungrouped.
        assertTrue(settle(() -> mAlbums.getAlbumsByTypeDB(1).size() == 1
                && mAlbums.getPhotoCountDB(mAlbums.getAlbumsByTypeDB(1).get(0).albumId) == 2
                && mFaces.loadUngroupedFacesDB().isEmpty()));
        assertEquals("Mum", album().f6name);

        AlbumInfo person = mAlbums.getAlbumsByTypeDB(1).get(0);
        // Opening the editor with the album extra pre-fills the current name, and confirming a new
        // one must reach the server.
        PersonEditActivity rename = Robolectric.buildActivity(PersonEditActivity.class,
                new Intent().putExtra(PersonEditActivity.INTENT_KEY_SELECTED_ALBUM, person)).setup().get();
        TextView name = rename.findViewById(R.id.edit_album_name);
        assertEquals("Mum", name.getText().toString());
        name.setText("Mother");
        rename.findViewById(R.id.btn_confirm).performClick();
        assertTrue(settle(() -> "Mother".equals(album().f6name)));
    }

    /**
     * Counts the receivers whose class name starts with FaceDetectTask's name, which also covers
     * its nested and anonymous classes.
     */
    private static long batteryWatchers() {
        return shadowOf(YYAlbumApplication.instance()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver().getClass().getName().startsWith(FaceDetectTask.class.getName())).count();
    }

    /** Logging out stops the detection tasks, and their watch on the battery with them. */
    @Test
    public void loggingOutStopsWatchingTheBattery() {
        assertTrue(settle(() -> mFaces.loadUngroupedFacesDB().size() == 2));
        assertTrue(batteryWatchers() > 0);
        TestSession.net().logout(null);
        // Both the logged-out state and a count of zero are needed, since stopping the tasks
        // follows the logout.
        assertTrue(settle(() -> TestSession.net().loginST() == NetModel.ST_LOGOUT && batteryWatchers() == 0));
    }
}
