package com.yy.yyalbum.im.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice kept only on this device: a text, part of which may be a link. Its content is
 * "/{rmnotice:" + {"text":..., "clickable":...}.
 */
public class YYNoticeMessage extends YYMessage {
	private String mText = "";
	private String mClickableText = "";

	public static YYMessage genClickableNotice(String allText, String clickableText) {
		YYNoticeMessage msg = new YYNoticeMessage();
		// The clickable text is set before setText because setText writes both fields into
		// content.
		msg.mClickableText = clickableText == null ? "" : clickableText;
		msg.setText(allText);
		return msg;
	}

	/** Sets the text and rewrites content to hold it. */
	public void setText(String text) {
		mText = text == null ? "" : text;
		JSONObject json = new JSONObject();
		try {
			json.put("text", mText);
			json.put("clickable", mClickableText);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		content = PREFIX_NOTICE + json.toString();
	}

	/** Reads text and clickable text back from content. */
	public void parse() {
		JSONObject json = jsonOf(content);
		// When jsonOf gives null, the text and clickable text keep their previous values.
		if (json != null) {
			mText = json.optString("text");
			mClickableText = json.optString("clickable");
		}
	}

	public String getText() {
		return mText;
	}

	/** A part of getText(), or "" when nothing is clickable. */
	public String getClickableText() {
		// contains("") is always true, so an empty clickable text gives "". A clickable text that
		// is not inside the text also gives "".
		return mText.contains(mClickableText) ? mClickableText : "";
	}
}
