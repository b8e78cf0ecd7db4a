/*
 * Edit fragment for person albums: it creates its PersonEditDS on the first ds() call and links
 * the no-face group's expand toggle to that data source.
 */
package com.yy.yyalbum.person;

import android.content.Context;

import com.yy.yyalbum.albumui.AlbumEditFragment;
import com.yy.yyalbum.galary.PhotoGalaryActivity;

public class PersonEditFragment extends AlbumEditFragment {
	private PersonEditDS mDS;

	@Override
	public PersonEditDS ds() {
		if (mDS == null)
			mDS = new PersonEditDS();
		return mDS;
	}

	@Override
	public void onExpandChange(boolean isExpand) {
		// Nothing happens when setShowMore returns false. Otherwise, expanding reloads the no-face
		// group, and either direction refreshes the list.
		if (ds().noFaceSecGroup().setShowMore(isExpand)) {
			if (isExpand)
				ds().reload(0,
						ds().noFaceSecGroup().groupId(), false);
			ds().refresh();
		}
	}
    
    @Override
    protected void startPhotoGalary(Context context, String curPhotoMd5) {
        PhotoGalaryActivity.startActivity(getActivity(),
                curPhotoMd5, this, 4);
    }
}
