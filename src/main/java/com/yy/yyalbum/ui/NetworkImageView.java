package com.yy.yyalbum.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;

/**
 * Image view loading a picture by URL through the image cache, which downloads AVATAR ids as URLs.
 */
public class NetworkImageView extends PhotoImageView {

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String url) {
		// The URL serves as the photo id under AVATAR, and only thumbnail size is asked for.
		setPhoto(url, ImageCat.AVATAR, ImageSizeType.THUMBNAIL);
	}
}
