package com.yy.yyalbum.vl;

import android.content.Context;
import android.os.Looper;

import com.yy.sdk.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class VLUtils {

	public static boolean threadInMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void threadSleep(int ms) {
		try {
			// Interruption ends the sleep early and is swallowed; the thread's interrupt flag
			// stays cleared.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Null when the class cannot be loaded or has no public no-argument constructor.
	 */
	public static Object classNew(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			VLDebug.logE("classNew " + className, e);
			return null;
		}
	}

	public static int dip2px(float dp) {
		float density = VLApplication.instance().getResources().getDisplayMetrics().density;
		// Rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5 rather than 4.
		return (int)(dp * density + 0.5f);
	}

	public static String stringMd5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return hex(digest.digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			// Null on any failure, including a null string.
			return null;
		}
	}

	/**
	 * The digest covers the whole file, read bufferSize bytes at a time, so it is the same key as
	 * file.util.Utils.fileMd5. Null on any error.
	 */
	public static String fileMd5(String path, int bufferSize) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buf = new byte[bufferSize];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
			return hex(digest.digest());
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static boolean fileExisted(String path) {
		return new File(path).exists();
	}

	/**
	 * Days since the epoch in the local time zone, so two times on the same local day give the
	 * same value.
	 */
	public static int dateMillisToDayOffset(long ms) {
		// getOffset(ms) includes daylight time at that instant; e.g. ms 72,000,000 at offset
		// 28,800,000 is 100,800,000 local, day 1.
		long local = ms + TimeZone.getDefault().getOffset(ms);
		// Floor, not truncation, so times before the epoch get negative days: local -1 ms is day
		// -1.
		return (int)Math.floor(local / 86400000.0);
	}

	/**
	 * 0 when the string does not parse.
	 */
	public static long dateTimeStringToMillis(String s, String format) {
		try {
			return new SimpleDateFormat(format, Locale.getDefault()).parse(s).getTime();
		} catch (Exception e) {
			// 0 cannot be told apart from a real time at the epoch.
			return 0;
		}
	}

	public static String timeMillisToString(long ms, String format) {
		// A new formatter per call, since SimpleDateFormat instances must not be shared between
		// threads.
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(ms));
	}

	/**
	 * The same seed always gives the same value.
	 */
	public static int random(int n, long seed) {
		// nextInt needs n > 0; the result is in 0..n-1.
		return new Random(seed).nextInt(n);
	}

	public static <T> List<T> listWithValues(T... values) {
		// A modifiable copy, unlike the fixed-size Arrays.asList view.
		return new ArrayList<T>(Arrays.asList(values));
	}

	public static String stringUrlEncode(String s, String enc) {
		try {
			// URLEncoder turns a space into '+'; an unsupported encoding gives "".
			return URLEncoder.encode(s, enc);
		} catch (Exception e) {
			return "";
		}
	}

	public static String bytesToString(byte[] bytes, String enc) {
		try {
			return new String(bytes, enc);
		} catch (Exception e) {
			return null;
		}
	}

	public static String floatToString(float f, int digits) {
		// Locale.US keeps '.' as the separator: 3.14159f with 2 digits gives "3.14".
		return String.format(Locale.US, "%." + digits + "f", f);
	}

	public static String getIMEI(Context context) {
		return DeviceInfo.imei(context);
	}

	/**
	 * The json helpers return null or the default instead of throwing, for missing input, keys or
	 * values of another type.
	 */
	public static JSONObject jsonParseFrom(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static int jsonGetInt(JSONObject json, String key, int def) {
		try {
			// org.json coerces numeric strings, so a value of "12" also gives 12.
			return json.getInt(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static String jsonGetString(JSONObject json, String key, String def) {
		try {
			return json.getString(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static JSONObject jsonGetObject(JSONObject json, String key, JSONObject def) {
		try {
			return json.getJSONObject(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static JSONArray jsonGetArray(JSONObject json, String key, JSONArray def) {
		try {
			return json.getJSONArray(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static JSONObject jsonArrayGetObject(JSONArray array, int index, JSONObject def) {
		try {
			return array.getJSONObject(index);
		} catch (Exception e) {
			return def;
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masked so a negative byte prints as two digits, e.g. -1 gives "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
