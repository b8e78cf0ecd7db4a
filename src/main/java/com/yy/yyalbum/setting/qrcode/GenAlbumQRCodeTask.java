/*
 * Produces QR content that describes an album: its creator uid, type, id and name, encoded by
 * QRCodeHelper.encodeAlbumInfo.
 */
package com.yy.yyalbum.setting.qrcode;

import android.content.Context;

import com.yy.yyalbum.album.AlbumInfo;

public class GenAlbumQRCodeTask extends GenQRCodeTask {

	AlbumInfo mAlbum;
	
	public GenAlbumQRCodeTask(Context context, AlbumInfo album) {
		super(context);
		mAlbum = album;
	}

	@Override
	public String getQRContent() {
		return QRCodeHelper.encodeAlbumInfo(mContext, mAlbum.createrUid, mAlbum.albumType, mAlbum.albumId, mAlbum.name);
	}
	
}
