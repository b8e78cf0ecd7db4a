package com.yy.yyalbum.vl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP GET and file download on worker threads. Each call returns a task id above 0 and ends by
 * completing its handler: success, -1 when cancelled, -3 for an HTTP status other than 2xx, -2
 * for any other failure.
 */
public class VLHttpClient {

	public interface VLHttpFileDownloadListener {
		void onResProgress(int currentLength, int contentLength);
	}

	/**
	 * Cached pool: each task gets a thread at once, so a slow download never holds up a later
	 * request.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
	private static final AtomicInteger sNextTaskId = new AtomicInteger(1);
	private static final int TIMEOUT_MS = 30000;

	// Ids of tasks still running; the value turns true when the task is cancelled.
	private final ConcurrentHashMap<Integer, Boolean> mTasks = new ConcurrentHashMap<Integer, Boolean>();

	public VLHttpClient() {
	}

	/**
	 * On success the body is the handler's param, as a byte[].
	 */
	public int httpGetTask(String url, final VLResHandler resHandler) {
		return start(url, resHandler, new Job() {
			@Override
			boolean transfer(HttpURLConnection conn, int taskId) throws Exception {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (!copy(conn.getInputStream(), body, 8192, null, 0, taskId)) return false;
				resHandler.setParam(body.toByteArray());
				return true;
			}
		});
	}

	/**
	 * Streams the body to filePath, creating its folder; the listener hears each chunk, with the
	 * content length or -1 when unknown.
	 */
	public int httpFileDownloadTask(String url, final String filePath, final int bufSize,
			final VLHttpFileDownloadListener listener, VLResHandler resHandler) {
		return start(url, resHandler, new Job() {
			@Override
			boolean transfer(HttpURLConnection conn, int taskId) throws Exception {
				File file = new File(filePath);
				// A bare file name has no parent folder to create.
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				OutputStream out = new FileOutputStream(file);
				try {
					return copy(conn.getInputStream(), out, bufSize, listener, conn.getContentLength(), taskId);
				} finally {
					out.close();
				}
			}
		});
	}

	/**
	 * The task's handler gets error -1; resHandler, if given, completes once the cancel is noted.
	 */
	public void httpCancelTask(int taskId, VLResHandler resHandler) {
		// replace only touches ids still in mTasks, so cancelling a finished or unknown task
		// changes nothing, yet resHandler below still completes.
		mTasks.replace(taskId, Boolean.TRUE);
		if (resHandler != null) {
			resHandler.handlerSuccess();
		}
	}

	private abstract class Job {
		// False when the task was cancelled before the body was all read.
		abstract boolean transfer(HttpURLConnection conn, int taskId) throws Exception;

		boolean copy(InputStream in, OutputStream out, int bufSize, VLHttpFileDownloadListener listener,
				int total, int taskId) throws Exception {
			byte[] buf = new byte[bufSize];
			int current = 0;
			int n;
			try {
				while ((n = in.read(buf)) > 0) {
					// Checked after each read, so a cancelled task stops within one chunk or one
					// read timeout.
					if (canceled(taskId)) return false;
					out.write(buf, 0, n);
					current += n;
					if (listener != null) {
						listener.onResProgress(current, total);
					}
				}
			} finally {
				in.close();
			}
			return true;
		}
	}

	private int start(final String url, final VLResHandler resHandler, final Job job) {
		// Ids start at 1 and are shared by all clients, so 0 never names a task.
		final int taskId = sNextTaskId.getAndIncrement();
		mTasks.put(taskId, Boolean.FALSE);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				int code;
				String msg = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection)new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					int status = conn.getResponseCode();
					// Any status outside 200..299 fails here before the body is read, e.g. 304 /
					// 100 is 3.
					if (status / 100 != 2) {
						code = -3;
						msg = "http status " + status;
					}
					else {
						// transfer returns false only when copy saw the cancel.
						code = job.transfer(conn, taskId) ? 0 : -1;
					}
				} catch (Exception e) {
					code = -2;
					msg = String.valueOf(e);
				} finally {
					// Disconnected before the handler runs, so no handler sees an open connection.
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Removing the id ends cancellation for it; a cancel that lands after the transfer
				// but before this line still turns the result into -1.
				if (Boolean.TRUE.equals(mTasks.remove(taskId))) {
					code = -1;
				}
				if (code == 0) {
					resHandler.handlerSuccess();
				}
				else {
					resHandler.handlerError(code, code == -1 ? "canceled" : msg);
				}
			}
		});
		return taskId;
	}

	private boolean canceled(int taskId) {
		return Boolean.TRUE.equals(mTasks.get(taskId));
	}
}
