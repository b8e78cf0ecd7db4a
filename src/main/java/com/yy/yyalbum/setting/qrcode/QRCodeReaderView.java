package com.yy.yyalbum.setting.qrcode;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLDebug;

import java.io.IOException;

/**
 * Camera preview that looks for a QR code in every preview frame (only inside the crop rect when
 * one is set) and reports what it reads. The camera is opened when the surface is created and
 * released when it is destroyed; frames are decoded on the thread that delivers them.
 */
public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface OnQRCodeReadListener {
		void onQRCodeRead(String text, PointF[] points);

		void QRCodeNotFoundOnCamImage();

		void cameraNotFound(String resDesc);

		void cameraOpened();
	}

	/** Owns the camera; preview calls are ignored while no camera is open. */
	public static class CameraManager {
		private Camera mCamera;
		private Camera.Size mPreviewSize;
		private boolean mPreviewing;

		void open(SurfaceHolder holder, Camera.PreviewCallback cb, boolean portrait) throws IOException {
			// Camera.open() opens the first back-facing camera and returns null when the device
			// has none.
			mCamera = Camera.open();
			if (mCamera == null) {
				throw new IOException("no back-facing camera");
			}
			if (portrait) {
				// Turns only the displayed preview. Frames passed to onPreviewFrame stay
				// unrotated, and decode maps the crop to match.
				mCamera.setDisplayOrientation(90);
			}
			// Read once at open; every frame the camera delivers has this size.
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(cb);
		}

		public synchronized void startPreview() {
			if (mCamera != null && !mPreviewing) {
				mCamera.startPreview();
				mPreviewing = true;
			}
		}

		public synchronized void stopPreview() {
			if (mCamera != null && mPreviewing) {
				mCamera.stopPreview();
				mPreviewing = false;
			}
		}

		synchronized void close() {
			if (mCamera != null) {
				// The callback is cleared before the stop and release, so no frame arrives for a
				// released camera.
				mCamera.setPreviewCallback(null);
				stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}
	}

	private OnQRCodeReadListener mListener;
	private final CameraManager mCameraManager = new CameraManager();
	private final QRCodeReader mReader = new QRCodeReader();
	private Rect mCrop;
	/**
	 * Set from the UI thread and read on the frame thread.
	 */
	private volatile boolean mDecoding = true;

	public QRCodeReaderView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public QRCodeReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setOnQRCodeReadListener(OnQRCodeReadListener l) {
		mListener = l;
	}

	/** Area to decode, in the coordinates of this view's parent. */
	public void setCrop(Rect crop) {
		mCrop = crop;
	}

	public void resumeDecode() {
		mDecoding = true;
	}

	public void pauseDecode() {
		mDecoding = false;
	}

	public CameraManager getCameraManager() {
		return mCameraManager;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		String error = null;
		try {
			// Portrait is judged by the view's shape at the time the surface is created.
			mCameraManager.open(holder, this, getHeight() > getWidth());
		} catch (IOException e) {
			error = getContext().getString(R.string.bad_camera);
		} catch (RuntimeException e) {
			// The camera service refuses a connection without the permission or while another
			// app holds the camera.
			error = getContext().getString(R.string.check_camera_permission);
		}
		if (error != null) {
			VLDebug.logE("QRCodeReaderView open camera failed: " + error);
			// Releases a camera that was opened before a later step failed. close does nothing
			// when none is held.
			mCameraManager.close();
			if (mListener != null) {
				mListener.cameraNotFound(error);
			}
			return;
		}
		if (mListener != null) {
			mListener.cameraOpened();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Restarts the preview for the new surface size. stopPreview does nothing when no preview
		// is running.
		mCameraManager.stopPreview();
		mCameraManager.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCameraManager.close();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!mDecoding || mListener == null || data == null) {
			return;
		}
		Camera.Size size = mCameraManager.mPreviewSize;
		if (size == null) {
			return;
		}
		Result result = decode(data, size.width, size.height);
		// Checked again because decoding takes time. A pause during the decode drops its result.
		if (!mDecoding) {
			return;
		}
		if (result == null) {
			mListener.QRCodeNotFoundOnCamImage();
			return;
		}
		ResultPoint[] rp = result.getResultPoints();
		// A result without points gives an empty array.
		PointF[] points = new PointF[rp == null ? 0 : rp.length];
		for (int i = 0; i < points.length; i++) {
			points[i] = new PointF(rp[i].getX(), rp[i].getY());
		}
		mListener.onQRCodeRead(result.getText(), points);
	}

	/** Decodes the frame's luminance plane; null when no QR code is found. */
	Result decode(byte[] yuv, int frameW, int frameH) {
		int left = 0, top = 0, w = frameW, h = frameH;
		int viewW = getWidth(), viewH = getHeight();
		if (mCrop != null && viewW > 0 && viewH > 0) {
			// The crop is in the parent's coordinates; subtracting this view's position gives view
			// coordinates.
			int l = mCrop.left - getLeft(), t = mCrop.top - getTop();
			int r = mCrop.right - getLeft(), b = mCrop.bottom - getTop();
			if (viewH > viewW) {
				// Portrait: the frame is shown turned 90 degrees clockwise, so view y runs along
				// the frame's x and view x runs against the frame's y.
				left = t * frameW / viewH;
				// Example: view 480x800, frame 800x480, crop l=40, t=200, r=440, b=600 gives left
				// 200, w 400, top (480-440)*480/480 = 40, h 400.
				w = (b - t) * frameW / viewH;
				top = (viewW - r) * frameH / viewW;
				h = (r - l) * frameH / viewW;
			} else {
				left = l * frameW / viewW;
				w = (r - l) * frameW / viewW;
				top = t * frameH / viewH;
				h = (b - t) * frameH / viewH;
			}
			// Clamped to the frame. A crop that ends up empty or lies outside the frame falls back
			// to the whole frame.
			left = Math.max(0, left);
			top = Math.max(0, top);
			w = Math.min(w, frameW - left);
			h = Math.min(h, frameH - top);
			if (w <= 0 || h <= 0) {
				left = 0;
				top = 0;
				w = frameW;
				h = frameH;
			}
		}
		try {
			// false: the frame is not mirrored. The clamps above keep the region inside the frame,
			// as the source requires.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, frameW, frameH, left, top, w, h, false);
			return mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reader is shared across frames, so its state is reset after every decode, found
			// or not.
			mReader.reset();
		}
	}
}
