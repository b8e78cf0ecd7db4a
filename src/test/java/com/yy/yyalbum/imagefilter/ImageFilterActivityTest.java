package com.yy.yyalbum.imagefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.share.ShareActivity;
import com.yy.yyalbum.ui.BaseTabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 47-50: choose photos, pick a filter, watermark settings, render and go on to sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterActivityTest {

    /**
     * Two colours far apart, so a filtered render can be told from its source by a colour
     * distance.
     */
    private static final int RED = Color.rgb(200, 40, 40);
    private static final int BLUE = Color.rgb(30, 60, 210);

    /** Logs in with two local photos (reddish, bluish) and opens the editor on both. */
    public static ImageFilterActivity open(String[] md5Out) throws Exception {
        TestMedia.install();
        long now = System.currentTimeMillis();
        // The red photo is stamped an hour ago (3600000 ms) and the blue one two hours ago
        // (7200000 ms).
        String[] paths = { TestMedia.addPhoto("Camera", "red.jpg", RED, now - 3600000L),
                TestMedia.addPhoto("Camera", "blue.jpg", BLUE, now - 7200000L) };
        TestSession.registerAndLogin("editor");
        ArrayList<String> md5s = new ArrayList<String>();
        for (int i = 0; i < paths.length; i++) {
            md5Out[i] = TestMedia.md5(paths[i]);
            md5s.add(md5Out[i]);
        }
        Intent it = new Intent(YYAlbumApplication.instance(), ImageFilterActivity.class);
        it.putStringArrayListExtra("allPhotoMd5", md5s);
        // A separate copy, so every photo starts out checked without the two extras sharing one
        // list.
        it.putStringArrayListExtra("checkedPhotoMd5", new ArrayList<String>(md5s));
        ImageFilterActivity a = Robolectric.buildActivity(ImageFilterActivity.class, it).setup().get();
        return a;
    }

    /**
     * Collects v and all its descendants of type cls in depth-first tree order. pickFilter indexes
     * into this order.
     */
    public static <T extends View> List<T> find(View v, Class<T> cls) {
        List<T> out = new ArrayList<T>();
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) v).getChildAt(i), cls));
            }
        }
        return out;
    }

    static void clickTab(ImageFilterActivity a, int index) {
        BaseTabView tabs = (BaseTabView) a.findViewById(R.id.pagescrolltabs);
        // Tabs are found by an Integer tag equal to their index. Idling then runs what the click
        // queued before the next step.
        tabs.findViewWithTag(index).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks a filter for every selected photo from the filter tab (grid view). */
    public static void pickFilter(ImageFilterActivity a, int index) {
        clickTab(a, ImageFilterActivity.IMAGEFILTER_FILTERSELECT_INDEX);
        find(a.getWindow().getDecorView(), FilterSelectScrollView.FilterSelectItem.class).get(index).performClick();
    }

    /** Renders the selection with "next" and returns the intent that opens the share screen. */
    public static Intent renderAndNext(ImageFilterActivity a) {
        a.findViewById(R.id.imagefilter_nextbtn).performClick();
        final Intent[] next = new Intent[1];
        // other screens the app may start meanwhile (e.g. a space bonus notice) are passed over
        TestSession.waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && ShareActivity.class.getName().equals(i.getComponent().getClassName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        assertNotNull(next[0]);
        return next[0];
    }

    /** The file rendered as id is in the user's filter folder under that name, and not the photo as it was. */
    private static void assertRendered(ImageFilterActivity a, String id, int photoColor) {
        ImageFilterModel model = a.getModel(ImageFilterModel.class);
        String path = model.getLocalPhotoPath(id);
        // A rendered id must resolve to its file in the filter folder.
        assertEquals(model.getImageFilterFilePath(id), path);
        Bitmap out = BitmapFactory.decodeFile(path);
        int c = out.getPixel(out.getWidth() / 2, out.getHeight() / 2);
        // A summed channel difference over 60 means the filter changed the photo. For example, a
        // grey of (88,88,88) differs from RED by 112 + 48 + 48 = 208.
        assertTrue(Math.abs(Color.red(c) - Color.red(photoColor)) + Math.abs(Color.green(c) - Color.green(photoColor))
                + Math.abs(Color.blue(c) - Color.blue(photoColor)) > 60);
    }

    @Test
    public void chooseFilterRenderAndContinueToShare() throws Exception {
        String[] md5 = new String[2];
        ImageFilterActivity a = open(md5);
        assertEquals(2, a.getDatasCount());

        // job 47: untick the second photo in the strip
        PhotoCheckItemView second = null;
        for (PhotoCheckItemView v : find(a.getWindow().getDecorView(), PhotoCheckItemView.class)) {
            // Items without data are skipped. If several items match, the last one wins.
            if (v.mItemData != null && md5[1].equals(v.mItemData.mPhotoMd5)) {
                second = v;
            }
        }
        second.findViewById(R.id.imagefilter_photoitem).performClick();
        assertEquals(1, a.getDatasCount());
        // The data count covers only the checked photos, so the red photo is now at index 0.
        assertEquals(md5[0], a.getItemDataAtIndex(0).photoMd5);

        // job 48: the filter tab, then black-and-white (index 5)
        pickFilter(a, 5);
        assertEquals(5, a.getItemDataAtIndex(0).filterIndex);

        // job 50: only the rendered file goes on to sharing
        Intent next = renderAndNext(a);
        ArrayList<String> ids = next.getStringArrayListExtra("SHARE_PHOTO_MD5S");
        // A rendered id is the md5 plus "_MIDDLE_", the filter index and ".jpg". The unticked blue
        // photo is not passed on.
        assertEquals(Arrays.asList(md5[0] + "_MIDDLE_5.jpg"), ids);
        assertRendered(a, ids.get(0), RED);
    }

    @Test
    public void filterPickedInPreviewAppliesToThatPhotoOnly() throws Exception {
        String[] md5 = new String[2];
        ImageFilterActivity a = open(md5);
        // Lets the strip bind its items before the search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (PhotoSelectItemView v : find(a.getWindow().getDecorView(), PhotoSelectItemView.class)) {
            // Blank items carry no item data, so they are tested first.
            if (!v.isBlankItem() && md5[1].equals(v.getItemData().photoMd5)) {
                v.findViewById(R.id.imagefilter_photoitem).performClick();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Tapping a photo in the strip switches the upper area to the preview gallery.
        assertEquals(ImageFilterActivity.IMAGEFILTER_PHOTOEDITGALARY_INDEX, a.getUpsideFragmentIndex());

        // In the preview, the filter applies only to the photo on show.
        pickFilter(a, 4); // edges
        a.findViewById(R.id.imagefilter_gridbtn).performClick();
        assertEquals(ImageFilterActivity.IMAGEFILTER_PHOTOEDITSELECT_INDEX, a.getUpsideFragmentIndex());
        // The red photo keeps filter 0.
        assertEquals(0, a.getItemDataAtIndex(0).filterIndex);

        // the unfiltered photo goes on under its own md5, the filtered one as its rendered file
        ArrayList<String> ids = renderAndNext(a).getStringArrayListExtra("SHARE_PHOTO_MD5S");
        // Ids keep the photo order. The red photo has no filter, so it goes on under its own md5.
        assertEquals(Arrays.asList(md5[0], md5[1] + "_MIDDLE_4.jpg"), ids);
        assertRendered(a, ids.get(1), BLUE);
    }
}
