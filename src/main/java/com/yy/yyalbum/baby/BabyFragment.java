/*
 * Shows the baby tab on top of the shared face-album fragment. It supplies the baby-specific
 * pieces: its data source, the detecting texts, the gallery launch and the empty view. Expanding
 * the no-baby group reloads that group and then refreshes the list. The empty view either reveals
 * the no-baby photos in place or opens the camera, depending on showSuggest. Page start and end
 * are reported under the same name in onResume and onPause.
 */
package com.yy.yyalbum.baby;

import android.content.Context;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.albumui.FaceFragment;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.vl.VLUmengAdapter;

/**
 * The baby tab: baby albums, then the ungrouped baby photos found by face detection, then (on
 * demand) the photos with no baby.
 */
public class BabyFragment extends FaceFragment {
    /**
     * Created lazily by ds(), so every caller reaches it through that method and never reads the
     * field directly.
     */
    private BabyDS mDS = null;

    @Override
    protected void startPhotoGalary(Context context, String curPhotoMd5) {
        PhotoGalaryActivity.startActivity(getActivity(), curPhotoMd5, this, 5);
    }

    @Override
    protected int getDetectingTipRes() {
        return R.string.baby_album_face_detecting;
    }

    @Override
    protected int getDetectingCountRes() {
        return R.string.baby_album_face_detecting_count;
    }

    @Override
    public BabyDS ds() {
        // The first call creates the data source; every later call returns the same instance.
        if (null == mDS) {
            mDS = new BabyDS();
        }
        return mDS;
    }

    @Override
    public void onDestroy() {
        // The new-photo flag is cleared while the data source still exists, before the parent
        // tears the fragment down.
        ds().clearNewPhotoFlag();
        super.onDestroy();
    }

    /** Shows or hides the photos with no baby. */
    public void onExpandChange(boolean expand) {
        // Nothing happens unless setShowMore reports that the state changed. In that case the
        // group is reloaded only on expand, and the list is refreshed in both directions.
        if (ds().noBabySecGroup().setShowMore(expand)) {
            if (expand) {
                ds().reload(0, ds().noBabySecGroup().groupId(), false);
            }
            ds().refresh();
        }
    }

    /**
     * The empty view is rebuilt only when it is an EmptyView; the parent's update runs in every
     * case.
     */
    protected void updateEmtpyView(View view, boolean showSuggest) {
        if (view instanceof EmptyView) {
            setEmptyView((EmptyView) view, showSuggest);
        }
        super.updateEmtpyView(view, showSuggest);
    }

    protected View getEmptyView(boolean showSuggest) {
        EmptyView view = new EmptyView(getActivity());
        setEmptyView(view, showSuggest);
        return view;
    }

    /**
     * With showSuggest the action reveals the photos with no baby in place; otherwise it opens
     * the camera.
     */
    private void setEmptyView(EmptyView view, boolean showSuggest) {
        view.setIcon(R.drawable.ic_hint_baby);
        // With showSuggest the action calls onExpandChange(true), which goes through the same
        // reload and refresh path as a manual expand.
        if (showSuggest) {
            view.setMessageText(getString(R.string.no_baby_photo));
            view.setActionText(getString(R.string.add_manually));
            view.setOnActionTriggeredListener(new EmptyView.OnActionTriggeredListener() {
                @Override
                public void onActionTriggered(EmptyView v) {
                    onExpandChange(true);
                }
            });
        } else {
            view.setMessageText(getString(R.string.no_baby_photo_tips));
            view.setActionText(getString(R.string.take_photo_now));
            view.setOnActionTriggeredListener(new EmptyView.OnActionTriggeredListener() {
                @Override
                public void onActionTriggered(EmptyView v) {
                    EmptyView.launchCameraApp(getActivity());
                }
            });
        }
    }

    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so each visible period is
        // reported as one page view.
        VLUmengAdapter.onPageStart("BabyFragment");
    }

    public void onPause() {
        super.onPause();
        VLUmengAdapter.onPageEnd("BabyFragment");
    }
}
