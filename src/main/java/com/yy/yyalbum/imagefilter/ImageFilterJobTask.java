/*
 * Runs one image filter over a source bitmap on an AsyncTask worker thread and yields the filtered
 * bitmap. It yields null when there is no source bitmap or when the filter run throws, and both
 * the bitmap and the filter are fixed when the task is built.
 */
package com.yy.yyalbum.imagefilter;

import HaoRan.ImageFilter.IImageFilter;
import HaoRan.ImageFilter.Image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ImageFilterJobTask
{
	/**
	 * As a non-static inner class it can only be created through an ImageFilterJobTask instance.
	 */
	public class ImageFilterTask extends AsyncTask<Void, Void, Bitmap>
	{
		private IImageFilter mFilter;
		private Bitmap mOrgBitmap;
		public ImageFilterTask(Bitmap orgBitmap,IImageFilter imageFilter)
		{
			mOrgBitmap = orgBitmap;
			mFilter = imageFilter;
		}

		@Override
		public Bitmap doInBackground(Void... params) {

			Image destImage = null;
			Bitmap resultBitmap = null;

			try
			{
				Bitmap bitmap = mOrgBitmap;
				if (bitmap == null)
				{
					return null;
				}

				destImage = new Image(bitmap);

				// without a filter the original image is returned unchanged
				if (mFilter != null)
				{
					destImage = mFilter.process(destImage);
					destImage.copyPixelsFromBuffer();
				}

				resultBitmap = destImage.getImage();

			}catch(Exception e)
			{
				if (destImage != null && destImage.destImage.isRecycled())
				{
					destImage.destImage.recycle();
					destImage.destImage = null;
					System.gc();
				}
			}
			finally
			{
				if (destImage != null && destImage.image.isRecycled())
				{
					destImage.image.recycle();
					destImage.image = null;
					System.gc();
				}
			}

			// Still null after an exception, since it is assigned only once processing has
			// succeeded.
			return resultBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null)
				super.onPostExecute(result);
		}
	}
}
