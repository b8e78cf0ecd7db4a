package com.yy.yyalbum.im.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat message. Its kind lives in the content: plain text (0), or a "/{rm...:" prefix followed by
 * a JSON object for a picture (1), a local notice (2), an album text-picture (3) or an expand card
 * (4).
 */
public class YYMessage extends ChatListItem {
	public static final String PREFIX_PICTURE = "/{rmpicture:";
	public static final String PREFIX_NOTICE = "/{rmnotice:";
	public static final String PREFIX_TEXT_PICTURE = "/{rmtextpicture:";
	public static final String PREFIX_EXPAND = "/{rmexpand:";
	/**
	 * The index into this array is the message type. Index 0 is null for plain text, which is why
	 * lookups start at 1.
	 */
	private static final String[] PREFIXES = { null, PREFIX_PICTURE, PREFIX_NOTICE, PREFIX_TEXT_PICTURE, PREFIX_EXPAND };
	static final String KEY_TODO = "photo_md5_list_todo";
	static final String KEY_DONE = "photo_md5_list_done";

	public int uid;
	public int seq;
	public int direction;
	public int status;
	public String content;
	public String path;
	public long taskId;
	public int prevSeq;
	public int serverSeq;

	public static int typeOfMessage(String content) {
		if (content != null) {
			for (int i = 1; i < PREFIXES.length; i++) {
				if (content.startsWith(PREFIXES[i])) {
					return i;
				}
			}
		}
		// Null content and content without a known prefix are both plain text.
		return 0;
	}

	/**
	 * Never null: a notice content gives a YYNoticeMessage, anything else a YYMessage.
	 */
	public static YYMessage getInstance(String content) {
		// Only a notice gets the subclass; every other type, including a bad one, gets a plain
		// YYMessage.
		YYMessage msg = typeOfMessage(content) == 2 ? new YYNoticeMessage() : new YYMessage();
		msg.content = content;
		return msg;
	}

	/**
	 * Like getInstance, but null when a "/{rm...:" content does not carry a JSON object.
	 */
	public static YYMessage getInstanceAndValidate(String content) {
		if (typeOfMessage(content) != 0 && jsonOf(content) == null) {
			return null;
		}
		return getInstance(content);
	}

	/** The JSON object after the prefix, or null. */
	static JSONObject jsonOf(String content) {
		int type = typeOfMessage(content);
		if (type == 0) {
			return null;
		}
		try {
			// For example, "/{rmpicture:{\"a\":1}" parses "{\"a\":1}". Text that is not a JSON
			// object gives null.
			return new JSONObject(content.substring(PREFIXES[type].length()));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * False while an outgoing message is still in flight (queued, sent or sending again).
	 */
	public boolean isOutStatusDone() {
		return !(status == 1 || status == 2 || status == 10);
	}

	/**
	 * For a picture message, moves the md5s still to do into the done list and rewrites content.
	 */
	public void setPicMsgDone() {
		if (typeOfMessage(content) != 1) {
			return;
		}
		JSONObject json = jsonOf(content);
		if (json == null) {
			return;
		}
		List<String> done = md5s(json, KEY_DONE);
		done.addAll(md5s(json, KEY_TODO));
		try {
			json.remove(KEY_TODO);
			json.put(KEY_DONE, new JSONArray(done));
		} catch (JSONException e) {
			// On a JSON error the content is left unchanged.
			return;
		}
		// Rewritten with the picture prefix. org.json may reorder the keys.
		content = PREFIX_PICTURE + json.toString();
	}

	public List<String> getPhotodMd5sOfTodo() {
		// A non-picture message or bad JSON gives an empty list, never null.
		return md5s(typeOfMessage(content) == 1 ? jsonOf(content) : null, KEY_TODO);
	}

	public List<String> getPhotoMd5sOfDone() {
		return md5s(typeOfMessage(content) == 1 ? jsonOf(content) : null, KEY_DONE);
	}

	private static List<String> md5s(JSONObject json, String key) {
		List<String> list = new ArrayList<String>();
		JSONArray arr = json == null ? null : json.optJSONArray(key);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			// optString gives "" for a missing element and the string form for a non-string one.
			list.add(arr.optString(i));
		}
		return list;
	}
}
