package com.yy.yyalbum.file.download;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes the response body into the task's file instead of keeping it in memory, reporting
 * progress on the way. A cancelled task or an IO error aborts the transfer and removes the
 * partial file; the body handed to onSuccess/onFailure is then null.
 */
public class FileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	private final DownloadFile mTask;

	public FileAsyncHttpResponseHandler(DownloadFile task) {
		mTask = task;
	}

	@Override
	protected byte[] getResponseData(InputStream in, int contentLength) throws IOException {
		File file = mTask.getFile();
		File dir = file.getParentFile();
		// Missing parent directories are created first. If the file still can't be opened,
		// FileOutputStream throws.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[4096];
			int count = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				// Checked after every read, so a cancel takes effect within one 4096-byte chunk.
				// The exception then goes through the catch below, which deletes the file.
				if (mTask.isCancel() || Thread.currentThread().isInterrupted()) {
					throw new IOException("download " + mTask.getFileMd5() + " cancelled");
				}
				out.write(buf, 0, n);
				count += n;
				sendProgress(count, contentLength);
			}
			out.close();
		} catch (IOException e) {
			out.close();
			file.delete();
			throw e;
		}
		// Null because the body is on disk, not in memory.
		return null;
	}
}
