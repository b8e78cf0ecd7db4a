package com.yy.yyalbum.sns.bind.yyoauth;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, kept in the order they were put.
 */
public class YYParameters {
	/**
	 * Putting an existing key replaces its value but keeps its first position.
	 */
	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		mParams.put(key, value);
	}

	/** "k1=v1&k2=v2", each key and value percent-encoded as UTF-8. */
	public String encodeUrl() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : mParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Uri.encode leaves only unreserved characters: "a b&c" becomes "a%20b%26c".
			sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
		}
		return sb.toString();
	}
}
