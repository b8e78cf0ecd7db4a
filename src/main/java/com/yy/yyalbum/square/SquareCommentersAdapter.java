/*
 * Lists a post's comments as coloured lines. setItems stores the list and redraws. getView builds
 * one SpannableStringBuilder per row from the commenter's name, an optional "reply to" part and
 * the filtered text, each segment with its own colour span, and shows it in the row's TextView.
 */
package com.yy.yyalbum.square;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.gram.CommentInfo;

import java.util.List;

/**
 * Comment lines under a square post: "name: text" or "name reply to other: text", names
 * coloured. Plain colour spans only, so a row tap still reaches the list's item click.
 */
public class SquareCommentersAdapter extends BaseAdapter {

	private Context mContext;
	private List<CommentInfo> mItems;

	public SquareCommentersAdapter(Context c) {
		mContext = c;
	}

	public void setItems(List<CommentInfo> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a missing list or an out-of-range position instead of throwing.
		return (mItems == null || position < 0 || position >= mItems.size()) ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_square_comment_detail, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.square_list_item_comment);
		// getView is only called for positions below getCount, so the item here is present.
		CommentInfo item = (CommentInfo) getItem(position);
		int nameColor = mContext.getResources().getColor(R.color.square_clickable_color);
		int textColor = mContext.getResources().getColor(R.color.square_unclickable_color);

		SpannableStringBuilder sb = new SpannableStringBuilder();
		// A comment without a commenter starts with an empty name.
		appendColored(sb, item.commenter != null ? item.commenter.name : "", nameColor);
		// The reply part is added only for a non-empty reply user, as SquareUtils decides.
		if (!SquareUtils.isEmptyUser(item.replyToUser)) {
			appendColored(sb, mContext.getString(R.string.square_reply_to), textColor);
			appendColored(sb, item.replyToUser.name, nameColor);
		}
		String content = SquareUtils.filterString(item.content);
		// ": " is always added, even for empty content: "Ann" + reply text + "Bob" + ": hi".
		appendColored(sb, ": " + (content != null ? content : ""), textColor);
		tv.setText(sb);
		return convertView;
	}

	private static void appendColored(SpannableStringBuilder sb, String text, int color) {
		// A null name adds nothing, which keeps the span's start and end equal to the text added.
		if (text == null) {
			return;
		}
		int start = sb.length();
		sb.append(text);
		// Exclusive at both ends, so text appended later does not take this span's colour and each
		// segment keeps its own.
		sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
