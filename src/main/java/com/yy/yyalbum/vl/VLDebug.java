package com.yy.yyalbum.vl;

import android.util.Log;

import com.yy.yyalbum.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging. Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose; a line is logged when its level
 * is at most the current one. Once a rotate size is set, lines also go to
 * <app home>/log/yyalbum.log, which is renamed aside when it grows past that size; log files older
 * than the preserve time are deleted.
 */
public class VLDebug {
	/**
	 * Public and mutable; while it is true, a failed Assert throws.
	 */
	public static boolean DEBUG = BuildConfig.DEBUG;

	private static final String TAG = "YYAlbum";
	private static final String LOG_FILE = "yyalbum.log";

	/**
	 * 5 logs everything; 0 logs nothing, because no level is below 1.
	 */
	private static int sLogLevel = 5;
	/**
	 * 0 or less keeps the file log off.
	 */
	private static int sLogRotateSize = 0;
	/**
	 * 0 or less keeps old log files forever.
	 */
	private static int sLogPreserveSecs = 0;
	private static File sLogDir;
	private static Writer sLogWriter;

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void setLogRotateSize(int bytes) {
		sLogRotateSize = bytes;
	}

	public static void setLogPreserveSecs(int secs) {
		sLogPreserveSecs = secs;
	}

	public static void logV(String fmt, Object... args) {
		log(5, Log.VERBOSE, fmt, args);
	}

	public static void logD(String fmt, Object... args) {
		log(4, Log.DEBUG, fmt, args);
	}

	public static void logI(String fmt, Object... args) {
		log(3, Log.INFO, fmt, args);
	}

	public static void logW(String fmt, Object... args) {
		log(2, Log.WARN, fmt, args);
	}

	public static void logE(String fmt, Object... args) {
		log(1, Log.ERROR, fmt, args);
	}

	public static void logEx(Thread thread, Throwable e) {
		// A Throwable as the last argument adds its stack trace.
		log(1, Log.ERROR, "exception in thread " + (thread == null ? "?" : thread.getName()), e);
	}

	public static void Assert(boolean condition) {
		Assert(condition, null);
	}

	public static void Assert(boolean condition, String msg) {
		if (condition) return;
		AssertionError error = new AssertionError(msg == null ? "assert failed" : msg);
		log(1, Log.ERROR, "assert failed", error);
		// Release builds only log the failure and carry on.
		if (DEBUG) {
			throw error;
		}
	}

	/**
	 * The arguments are a printf format and its values when fmt has a '%'; otherwise they are
	 * appended to fmt. A trailing Throwable adds its stack trace.
	 */
	private static void log(int level, int priority, String fmt, Object... args) {
		if (level > sLogLevel) return;

		String msg = null;
		int count = args == null ? 0 : args.length;
		// Taken as the trace only when it is the last argument.
		Throwable tr = count > 0 && args[count - 1] instanceof Throwable ? (Throwable)args[count - 1] : null;
		if (count > 0 && fmt != null && fmt.indexOf('%') >= 0) {
			try {
				// The Throwable stays among the format arguments; String.format ignores any
				// arguments left over.
				msg = String.format(fmt, args);
			} catch (RuntimeException e) {
				// A bad format falls back to appending the arguments.
				msg = null;
			}
		}
		if (msg == null) {
			// A null fmt prints as "null". Example: logD("count", 3) gives "count 3".
			StringBuilder sb = new StringBuilder(String.valueOf(fmt));
			for (int i = 0; i < count; i++) {
				if (args[i] != tr) sb.append(' ').append(args[i]);
			}
			msg = sb.toString();
		}
		if (tr != null) {
			msg = msg + '\n' + Log.getStackTraceString(tr);
		}

		Log.println(priority, TAG, msg);
		writeFile(priority, msg);
	}

	private static synchronized void writeFile(int priority, String msg) {
		VLApplication app = VLApplication.instance();
		// With no rotate size set, or no application yet, lines go to logcat only.
		if (sLogRotateSize <= 0 || app == null) return;
		try {
			if (sLogDir == null) {
				sLogDir = new File(app.getExternalAppHomeDir(), "log");
				sLogDir.mkdirs();
				// Old files are pruned once per folder setup and again after each rotation.
				deleteOldFiles();
			}
			File file = new File(sLogDir, LOG_FILE);
			// A file left from before is first reopened for appending; its size is checked from
			// the next line on.
			if (sLogWriter != null && file.length() > sLogRotateSize) {
				sLogWriter.close();
				sLogWriter = null;
				// The millisecond timestamp keeps rotated files apart.
				file.renameTo(new File(sLogDir, "yyalbum_" + System.currentTimeMillis() + ".log"));
				deleteOldFiles();
			}
			if (sLogWriter == null) {
				sLogWriter = new FileWriter(file, true);
			}
			String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			// Indexed from Log.VERBOSE (2); for example, Log.WARN (5) gives index 3, 'W'.
			sLogWriter.write(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + " "
					+ Thread.currentThread().getName() + ": " + msg + "\n");
			sLogWriter.flush();
		} catch (IOException e) {
			// Tried again, from the folder on, with the next line.
			sLogWriter = null;
			sLogDir = null;
		}
	}

	private static void deleteOldFiles() {
		File[] files = sLogDir.listFiles();
		if (files == null || sLogPreserveSecs <= 0) return;
		// Seconds are turned into milliseconds as a long, so 86400 s gives 86400000 ms without int
		// overflow.
		long oldest = System.currentTimeMillis() - sLogPreserveSecs * 1000L;
		for (File f : files) {
			if (f.lastModified() < oldest) {
				// This also deletes yyalbum.log if it was last changed before the cutoff.
				f.delete();
			}
		}
	}
}
