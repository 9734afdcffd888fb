/*
 * Supplies the page numbers shown along the bottom of the reading screen. Each Integer in the list
 * becomes one centred black TextView sized for a Gallery, and a view the Gallery hands back is
 * reused rather than rebuilt.
 */
package com.garsavel.jxwbook.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.List;

/**
 * 阅读界面底部的页码
 */
public class ReadGalleryAdapter extends BaseAdapter {
	private Context mContext;
	private List<Integer> mData;

	public ReadGalleryAdapter(Context context, List<Integer> data) {
		mContext = context;
		// The list is stored as passed, not copied, so later changes to it show up after the
		// adapter is told its data changed.
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not the page number held at that position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on every convert view being a TextView that this adapter created.
		TextView textView = (TextView) convertView;
		// A reused view keeps the style it was given on creation, so only its text has to change.
		if (textView == null) {
			textView = new TextView(mContext);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(0xFF000000);
			textView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			textView.setPadding(12, 0, 12, 0);
		}
		// The text is set on every call because a recycled view still shows its old number.
		textView.setText(String.valueOf(mData.get(position)));
		return textView;
	}
}
