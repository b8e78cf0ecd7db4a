/*
 * Tests reporting a square post and liking a post from its viewer. Each test registers a fresh
 * account and adds one post through GramModel.addPost. It then reads that post back from the
 * server's list for the uid to get its id. open wraps owner, post id and text in
 * ComplaintTransferData for the complaint screen. chooseReason taps a reason row the way the list
 * would, using the index as both position and id.
 */
package com.yy.yyalbum.galary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.proto.cmn.PPostInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalaryComplaintActivityTest {
    private static PhotoGalaryComplaintActivity open(int owner, long postId) {
        return Robolectric.buildActivity(PhotoGalaryComplaintActivity.class, new Intent().putExtra(
                PhotoGalaryComplaintActivity.COMPLAINT_TRANSFERDATA_KEY,
                new ComplaintTransferData(owner, postId, "sunset"))).setup().get();
    }

    private static void chooseReason(PhotoGalaryComplaintActivity report, int index) {
        ListView reasons = report.findViewById(R.id.complaintlistview);
        // The row view is built from the adapter because performItemClick needs a view for the
        // clicked row.
        reasons.performItemClick(reasons.getAdapter().getView(index, null, reasons), index, index);
    }

    /**
     * Job 45: confirm is off until a reason is picked; picking one and confirming reports the
     * square post; a report of a post the server does not know fails with the network tip, and
     * confirm is enabled again either way.
     */
    @Test
    public void reportsThePostWithTheChosenReason() {
        TestSession.registerAndLogin("reporter");
        int uid = TestSession.net().sdkUserData().uid;
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        // A result of 0 means the server accepted the post; the md5 is a fixed hex string with no
        // local file behind it.
        assertEquals(0, TestSession.await(l -> gram.addPost(Collections.singletonList("00112233445566778899aabbccddeeff"), "sunset", l)));
        // A fresh account has exactly one post, so index 0 is the one just added.
        PPostInfo post = TestSession.server().posts(uid).get(0);

        PhotoGalaryComplaintActivity report = open(uid, post.f0post_id);
        Button confirm = report.findViewById(R.id.confirm_btn);
        assertFalse(confirm.isEnabled());
        chooseReason(report, 3);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Confirm is turned back on once the answer arrives, so this wait marks the end of the
        // request before the toast is read.
        assertTrue(TestSession.waitFor(confirm::isEnabled));
        assertEquals(report.getString(R.string.complaint_committed_success), ShadowToast.getTextOfLatestToast());

        // An id 1000 past the real one is not a post of this account on the server.
        PhotoGalaryComplaintActivity unknown = open(uid, post.f0post_id + 1000);
        chooseReason(unknown, 1);
        Button again = unknown.findViewById(R.id.confirm_btn);
        again.performClick();
        // The failure path must also turn confirm back on, or this wait times out.
        assertTrue(TestSession.waitFor(again::isEnabled));
        assertEquals(unknown.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Job 44: in a post's viewer a like is sent once and counted; a second tap only says it is
     * liked.
     */
    @Test
    public void postViewerLikesOnce() {
        TestSession.registerAndLogin("liker");
        int uid = TestSession.net().sdkUserData().uid;
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        String md5 = "ffeeddccbbaa99887766554433221100";
        assertEquals(0, TestSession.await(l -> gram.addPost(Collections.singletonList(md5), "lake", l)));
        PPostInfo post = TestSession.server().posts(uid).get(0);
        ArrayList<PhotoGalaryExtraData> extras = new ArrayList<>();
        // The test reads like state from this list, so it depends on the viewer changing the same
        // objects it was given.
        extras.add(new PhotoGalaryExtraData(post.f0post_id, uid, false, 0, 0, "lake"));
        PhotoGalaryActivity viewer = Robolectric.buildActivity(PhotoGalaryActivity.class, new Intent()
                .putStringArrayListExtra(PhotoGalaryActivity.KEY_PHOTO_MD5S, new ArrayList<>(Collections.singletonList(md5)))
                .putExtra(PhotoGalaryActivity.KEY_GALARY_TYPE, 8)
                .putParcelableArrayListExtra(PhotoGalaryActivity.KEY_GALARY_EXTRA_DATAS, extras)).setup().get();

        viewer.findViewById(R.id.likebtn).performClick();
        TextView likes = viewer.findViewById(R.id.likenumtextview);
        // Waits for the like to be acknowledged before checking the count.
        assertTrue(TestSession.waitFor(extras.get(0)::getIsLike));
        assertEquals(1, extras.get(0).getLikeNum());
        // Only checks that the label contains a 1, not its exact wording.
        assertTrue(likes.getText().toString().contains("1"));
        // The second tap is answered with the already-liked toast, and no second like is counted.
        viewer.findViewById(R.id.likebtn).performClick();
        assertEquals(viewer.getString(R.string.has_liked), ShadowToast.getTextOfLatestToast());
        assertEquals(1, extras.get(0).getLikeNum());
    }
}
