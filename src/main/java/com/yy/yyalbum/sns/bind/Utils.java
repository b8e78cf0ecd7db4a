/*
 * Static helpers for the SNS binding code: blank and digit checks on strings, conversion between
 * Date and a UTC timestamp text, and whole-file text storage. Each file access takes a
 * ReentrantReadWriteLock chosen by absolute path from a shared map. A write to a path therefore
 * excludes reads and writes of that path in this process, while reads may overlap. File I/O errors
 * are logged and reported as false or null rather than thrown.
 */
package com.yy.yyalbum.sns.bind;

import com.yy.yyalbum.vl.VLDebug;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Utils {

	/**
	 * SimpleDateFormat keeps parse state in the instance and is not thread-safe, so each thread
	 * lazily gets its own parser instead of sharing one.
	 */
	private final static ThreadLocal<SimpleDateFormat> THREAD_LOCAL_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>();
	private static String DATE_FORMATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Entries are added by getLock and never removed, so the map keeps one lock per distinct path
	 * seen.
	 */
	private static ConcurrentHashMap<String, ReentrantReadWriteLock> fileLocks = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

	public static final String TAG = SNSBase.class.getSimpleName();

	public static boolean isBlankString(String str) {
		return str == null || str.trim().equals("");
	}

	public static Date dateFromString(String dateString) {
		if (isBlankString(dateString)) {
			return null;
		}

		Date date = null;
		// All-digit text is read as epoch milliseconds, e.g. "1500" becomes 1.5 seconds after the
		// epoch; a digit run too long for a long makes parseLong throw NumberFormatException,
		// which is outside the try below.
		if (isDigitString(dateString)) {// 日期字符串为数字的情况处理
			date = new Date(Long.parseLong(dateString));
			return date;
		}

		SimpleDateFormat simpleDateFormat = THREAD_LOCAL_DATE_FORMAT.get();
		if (simpleDateFormat == null) {
			simpleDateFormat = new SimpleDateFormat(DATE_FORMATE, Locale.CHINA);
			// the trailing Z marks UTC
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			THREAD_LOCAL_DATE_FORMAT.set(simpleDateFormat);
		}
		try {
			// Unparseable text is logged and yields null instead of an exception.
			date = simpleDateFormat.parse(dateString);
		} catch (Exception e) {
			e.printStackTrace();
			date = null;
		}
		return date;
	}

	/**
	 * 判断一个String是否是数字组成的
	 * 
	 * @param str
	 * @return true 则String为数字字符串
	 */
	public static boolean isDigitString(String str) {
		if (str == null) {
			return false;
		}
		boolean flag = true;
		// An empty string skips the loop and returns true; dateFromString rules it out first
		// through isBlankString.
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (!Character.isDigit(ch)) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * 判断请求返回的json字符串是空的，包括{}
	 * 
	 * @param contentString
	 * @return
	 */
	public static boolean isBlankContent(String contentString) {
		// Only the exact text {} after trimming counts, so { } with an inner space or [] is not
		// blank.
		return isBlankString(contentString)
				|| contentString.trim().equals("{}");
	}

	/**
	 * 写文到文件, 利用ReentrantReadWriteLock防止不同线程同时读写一个文件
	 * 
	 * @param content
	 * @param fileForSave
	 * @return false, if writing failed
	 */
	public static boolean saveContentToFile(final String content,
			File fileForSave) {
		final Lock writeLock = getLock(fileForSave.getAbsolutePath())
				.writeLock();
		boolean returnValue = true;
		// Waits while another thread holds this file's lock, then writes.
		writeLock.lock();
		{
			FileOutputStream fileOutputStream = null;
			try {
				// append=false truncates the file first, so afterwards it holds only this content,
				// encoded as UTF-8.
				fileOutputStream = new FileOutputStream(fileForSave, false);
				fileOutputStream.write(content.getBytes("utf-8"));
				return returnValue; // finally中的代码会在return执行完之后执行
			} catch (Exception e) {
				// A failure falls through to the final return with false; the finally block closes
				// the stream and releases the lock on both the success and failure paths.
				returnValue = false;
				VLDebug.logEx(Thread.currentThread(), e);
			} finally {
				if (fileOutputStream != null) {
					closeQuietly(fileOutputStream);
				}
				writeLock.unlock();
			}
		}
		return returnValue;
	}

	/**
	 * 关闭Closeable.
	 * 
	 * @param closeable
	 *            the closeable
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				VLDebug.logEx(Thread.currentThread(), e);
			}
		}
	}

	private static ReentrantReadWriteLock getLock(String absolutePath) {
		// If two threads miss at once, putIfAbsent keeps the first stored lock and the other
		// thread adopts it, so every caller for a path uses the same instance.
		ReentrantReadWriteLock lock = fileLocks.get(absolutePath);
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			ReentrantReadWriteLock curLock = fileLocks.putIfAbsent(
					absolutePath, lock);
			if (curLock != null) {
				lock = curLock;
			}
		}
		return lock;
	}

	/**
	 * 从文件中读取String, 利用ReentrantReadWriteLock防止不同线程IO并发读写同一个文件
	 * 
	 * @param fileForRead
	 * @return 读取的字符串
	 */
	public static String readContentFromFile(final File fileForRead) {
		String returnValue = null;
		// A missing file returns null without locking; if the file vanishes after this check,
		// opening it throws an IOException, which also gives null.
		if (fileForRead.exists()) {
			final Lock readLock = getLock(fileForRead.getAbsolutePath())
					.readLock();
			// Like the write path this blocks until no writer holds the lock.
			readLock.lock();

			FileInputStream fileInputStream = null;
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;
			try {
				fileInputStream = new FileInputStream(fileForRead);
				inputStreamReader = new InputStreamReader(fileInputStream,
						"utf-8");
				bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder builder = new StringBuilder();
				String oneLineString = null;
				// readLine drops line terminators and lines are joined with no separator, so a
				// file holding a, newline, b returns ab; an empty file returns the empty string.
				while ((oneLineString = bufferedReader.readLine()) != null) {
					builder.append(oneLineString);
				}
				returnValue = builder.toString();
			} catch (IOException e) {
				VLDebug.logEx(Thread.currentThread(), e);
			} finally {
				closeQuietly(bufferedReader);
				closeQuietly(inputStreamReader);
				closeQuietly(fileInputStream);
				readLock.unlock();
			}
		}
		return returnValue;
	}

	public static String stringFromDate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMATE,
				Locale.CHINA);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateString = dateFormat.format(date);
		return dateString;
	}

}
