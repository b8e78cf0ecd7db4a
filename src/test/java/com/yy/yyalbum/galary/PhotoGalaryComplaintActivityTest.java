package com.yy.yyalbum.galary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.face.ShadowFaceDetector;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.proto.cmn.PPostInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class PhotoGalaryComplaintActivityTest {
    private static PhotoGalaryComplaintActivity open(int owner, long postId) {
        return Robolectric.buildActivity(PhotoGalaryComplaintActivity.class, new Intent().putExtra(
                PhotoGalaryComplaintActivity.COMPLAINT_TRANSFERDATA_KEY,
                new ComplaintTransferData(owner, postId, "sunset"))).setup().get();
    }

    /**
     * Job 45: picking a reason and confirming reports the square post; a report of a post the
     * server does not know fails with the network tip, and confirm is enabled again either way.
     */
    @Test
    public void reportsThePostWithTheChosenReason() {
        TestSession.registerAndLogin("reporter");
        int uid = TestSession.net().sdkUserData().uid;
        GramModel gram = YYAlbumApplication.instance().getModel(GramModel.class);
        assertEquals(0, TestSession.await(l -> gram.addPost(Collections.singletonList("00112233445566778899aabbccddeeff"), "sunset", l)));
        PPostInfo post = TestSession.server().posts(uid).get(0);

        PhotoGalaryComplaintActivity report = open(uid, post.f0post_id);
        ListView reasons = report.findViewById(R.id.complaintlistview);
        reasons.performItemClick(reasons.getAdapter().getView(3, null, reasons), 3, 3);
        Button confirm = report.findViewById(R.id.confirm_btn);
        confirm.performClick();
        assertTrue(TestSession.waitFor(confirm::isEnabled));
        assertEquals(report.getString(R.string.complaint_committed_success), ShadowToast.getTextOfLatestToast());

        PhotoGalaryComplaintActivity unknown = open(uid, post.f0post_id + 1000);
        Button again = unknown.findViewById(R.id.confirm_btn);
        again.performClick();
        assertTrue(TestSession.waitFor(again::isEnabled));
        assertEquals(unknown.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
    }
}
