/*
 * Screen for creating a person album or editing an existing one: a name field with album
 * suggestions, a round avatar, and a PersonEditFragment that lists photos and faces to pick. The
 * avatar's image id is kept in mCoverMd5. It is set from the incoming album, the first selected
 * item, a head icon chosen in the fragment, or a suggested album. On confirm, the screen calls
 * changeAlbum when the data source holds an album and createAlbum otherwise. The overridden
 * getters turn the current name and cover into a new AlbumInfo or a set of changed attributes.
 */
package com.yy.yyalbum.person;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.albumui.AlbumEditActivity;
import com.yy.yyalbum.albumui.AlbumEditDS;
import com.yy.yyalbum.albumui.AlbumEditFragment;
import com.yy.yyalbum.albumui.CheckedItem;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PAlbumAttrs;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.widget.AlbumSuggestTextView;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.ArrayList;
import java.util.Date;

public class PersonEditActivity extends AlbumEditActivity implements View.OnClickListener,
        AlbumEditFragment.OnHeadIconSelListener, AlbumSuggestTextView.OnAlbumSelectedListener {
    private DefaultRightTopBar mTopbar;
    private AlbumSuggestTextView mNameEdit;
    private CircleImageView mAvatarView;
    private PersonEditFragment mFragment;
    private String mCoverMd5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_edit);
        
        mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
        mTopbar.setTitle(R.string.edit_info_title);
        mTopbar.setLeftBtn(R.drawable.editpanel_cancelbtn_selector, null);
        ImageButton confirm = (ImageButton) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this);

        mAvatarView = (CircleImageView) findViewById(R.id.edit_album_avatar);

        mNameEdit = (AlbumSuggestTextView) findViewById(R.id.edit_album_name);
        mNameEdit.setAlbumType(1);
        mNameEdit.setOnAlbumSelectedListener(this);

        mFragment = (PersonEditFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_person_edit);
        mFragment.setOnHeadIconSelListener(this);

        Intent intent = getIntent();
        ArrayList<CheckedItem> checkedItems = intent
                .getParcelableArrayListExtra("selected_photos");
        AlbumInfo album = intent.getParcelableExtra("selected_album");
        // An album passed in takes precedence over the selected items; with neither, the avatar
        // and name start empty.
        if (album != null) {
            mCoverMd5 = album.cover;
            mAvatarView.setPhoto(album.cover, ImageCat.NORMAL, ImageSizeType.THUMBNAIL);
            mNameEdit.setText(album.name);
        } else if (checkedItems != null && !checkedItems.isEmpty()) {
            CheckedItem item0 = checkedItems.get(0);
            // A face item supplies its face image and a plain photo item supplies its photo image,
            // so the first selection becomes the initial avatar.
            if (item0.isFace)
                onHeadIconSelected(item0.faceMd5);
            else
                onHeadIconSelected(item0.photoMd5);
        }
        initCheckData();
    }

    @Override
    protected AlbumEditDS editDS() {
        // Valid only after onCreate has found the fragment.
        VLDebug.Assert(mFragment != null);
        return mFragment.ds();
    }

    @Override
    public void onAlbumSelected(AlbumInfo album) {
        hideKeyboard();
        mCoverMd5 = album.cover;
        // Picking a suggested name switches to editing that existing album. Its info goes to the
        // data source, the list reloads for its id, and its cover replaces the avatar.
        mFragment.ds().setAlbumInfo(album);
        mFragment.ds().reload(0, album.albumId, false);
        mAvatarView.setPhoto(album.cover, ImageCat.NORMAL, ImageSizeType.THUMBNAIL);
    }
    
    @Override
    protected void OnCreateAlbumSuccess() {
        VLUmengAdapter.onActionEvent(VLApplication.instance(), "CreatePersonTag", 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_confirm: {
            boolean ret = true;
            AlbumInfo album = editDS().getAlbum();
            if (album != null)
                ret = changeAlbum(album.albumId);
            else
                ret = createAlbum();
            // The screen closes with RESULT_OK only when the create or change call returns true;
            // on false it stays open.
            if(ret) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        }
        }
    }

    @Override
    public void onHeadIconSelected(String imageMd5) {
        mCoverMd5 = imageMd5;
        mAvatarView.setPhoto(imageMd5, ImageCat.NORMAL, ImageSizeType.THUMBNAIL);
    }

    @Override
    protected AlbumInfo getToCreateAlbumInfo() {
        String name = mNameEdit.getText().toString();
        AlbumInfo info = null;
        // An empty name shows a hint and yields null instead of an album.
        if (TextUtils.isEmpty(name)) {
            showToast(getString(R.string.input_name_hint));
        } else {
            info = new AlbumInfo();
            info.albumType = 1;
            info.createrUid = getModel(NetModel.class).sdkUserData().uid;
            info.createTime = new Date().getTime();
            info.name = name;
            // The cover is still null if no avatar was ever chosen.
            info.cover = mCoverMd5;
        }
        return info;
    }

	@Override
	protected PAlbumAttrs getChangedAlbumAttrs() {
		String name = mNameEdit.getText().toString();
		PAlbumAttrs attrs = null;
		if (TextUtils.isEmpty(name)) {
			showToast(getString(R.string.input_name_hint));
		} else {
			AlbumInfo album = editDS().getAlbum();
			// Attributes are built only when something differs. For an album named A with cover x,
			// keeping both returns null, and renaming to B returns name B with cover x. A null
			// cover always counts as a change.
			if (album != null && (!name.equals(album.name) || mCoverMd5 == null || !mCoverMd5.equals(album.cover))) {
				attrs = new PAlbumAttrs();
				attrs.f2name = name;
				attrs.f3cover_md5 = mCoverMd5;
			}
		}
		return attrs;
	}

	@Override
	protected int getAlbumType() {
		return 1;
	}

}
