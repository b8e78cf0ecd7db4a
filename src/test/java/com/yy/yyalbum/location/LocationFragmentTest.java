package com.yy.yyalbum.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.main.MainPageController;
import com.yy.yyalbum.photo.PhotoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {
    private static final long HOUR = 3600000L;
    /**
     * Fixed base time; every photo time below is an offset from it.
     */
    private static final long T0 = 1400000000000L;
    private PhotoModel mPhotos;
    private String mParis;

    static String names(List<LocationGroups.LocationGroup> groups) {
        StringBuilder sb = new StringBuilder();
        // Each group is written as name:count, separated by spaces; trim drops the trailing space.
        for (LocationGroups.LocationGroup g : groups) sb.append(g.mName).append(':').append(g.mPhotoCount).append(' ');
        return sb.toString().trim();
    }

    /** Runs the app's delayed work (the place lookup waits 5 s) until the groups read expected. */
    private boolean groupsAre(String expected) {
        return TestSession.waitFor(() -> {
            // Each poll moves the clock 500 ms, so the 5 s lookup delay has passed after ten
            // polls.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return names(mPhotos.getLocationGroups()).equals(expected);
        });
    }

    /**
     * Two photos in Shanghai, one in Paris five days later, one without GPS two hours before the
     * first (it takes its neighbour's place) and one without GPS three days earlier (unknown).
     */
    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        TestMedia.add(170, 31.22, 121.46, T0);
        TestMedia.add(171, 31.24, 121.48, T0 + HOUR);
        mParis = TestMedia.add(172, 48.85, 2.35, T0 + 120 * HOUR);
        // At T0 - 2 h this photo is nearest the Shanghai pair, giving Shanghai a count of 3. The
        // one at T0 - 72 h stays unknown.
        TestMedia.add(173, 0, 0, T0 - 2 * HOUR);
        TestMedia.add(174, 0, 0, T0 - 72 * HOUR);
        TestSession.registerAndLogin("places");
        mPhotos = YYAlbumApplication.instance().getModel(PhotoModel.class);
    }

    /** Jobs 28 and 30: places come from the geocoder, grouped by city at home and by country abroad. */
    @Test
    public void photosAreGroupedByGeocodedPlaceAndShownOnTheTab() {
        // If the wait times out, the message shows the groups as they were found.
        assertTrue(names(mPhotos.getLocationGroups()), groupsAre("France:1 上海市:3 未知地点:1"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setCurrentPage(MainPageController.PAGE_LOCATION);
        ListView list = main.findViewById(R.id.locationFragmentListView);
        // More than four rows are awaited; titles() skips rows that lack the title view.
        TestSession.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 4);
        assertEquals(View.VISIBLE, list.getVisibility());
        // A null select ticks nothing; this call only reads the titles.
        assertEquals("[France, 上海市, 未知地点]", titles(list, null).toString());

        // Job 30: ticking the France title selects its photo; share opens the editor with it, and
        // delete (confirmed) removes it from the phone and the tab.
        titles(list, "France");
        // Share only starts the editor; the France photo stays selected for the delete that
        // follows.
        main.findViewById(R.id.editpanel_sharebtn).performClick();
        Intent share = TestSession.nextStarted();
        assertEquals(ImageFilterActivity.class.getName(), share.getComponent().getClassName());
        main.findViewById(R.id.editpanel_deletebtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSession.waitFor(() -> names(mPhotos.getLocationGroups()).equals("上海市:3 未知地点:1")));
        // After deletion the model has no path for the Paris md5.
        assertEquals(null, mPhotos.getLocalPhotoPath(mParis));
    }

    /** The place titles on the list; ticks the select box of the one named select. */
    private static List<String> titles(ListView list, String select) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.locationTitleCountry);
            if (name == null) continue;
            titles.add(name.getText().toString());
            if (name.getText().toString().equals(select)) row.findViewById(R.id.locationTitleSelect).performClick();
        }
        return titles;
    }

    /** Job 29: a typed place name renames the chosen photos; an empty name changes nothing. */
    @Test
    public void locationEditRenamesSelectedPhotos() {
        assertTrue(groupsAre("France:1 上海市:3 未知地点:1"));
        ArrayList<String> selection = new ArrayList<>();
        selection.add(mParis);
        ActivityController<LocationEditActivity> c = Robolectric.buildActivity(LocationEditActivity.class,
                new Intent().putStringArrayListExtra(LocationEditActivity.KEY_PHOTO_MD5S, selection)).setup();
        LocationEditActivity edit = c.get();
        ListView grid = edit.findViewById(R.id.locationEditList);
        TestSession.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // With the input still empty, confirm must leave the screen open.
        edit.findViewById(R.id.locationEditConfirmBtn).performClick();
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.locationEditInput)).setText("Lyon");
        edit.findViewById(R.id.locationEditConfirmBtn).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Only the Paris photo is renamed; the other groups keep their counts.
        assertEquals("Lyon:1 上海市:3 未知地点:1", names(mPhotos.getLocationGroups()));
    }
}
