/*
 * A ListView that ignores the height offered by its parent and measures itself tall enough for its
 * rows, keeping the width spec as given; each constructor calls init, which does nothing.
 */
package com.garsavel.jxwbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BookShelfListView extends ListView {

	private static final String TAG = "Examlist";

	public BookShelfListView(Context context) {
		super(context);
		init(context);
	}

	public BookShelfListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BookShelfListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure at full content height so the list can sit inside a scroll view
		int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// The size is shifted right by two because a MeasureSpec keeps its mode in the top two
		// bits, leaving 30 bits for the size.
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
}
