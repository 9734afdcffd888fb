/*
 * A ScrollView whose stealing of touch gestures from its children can be switched off; it starts
 * enabled, and while disabled every intercept check returns false, so children keep the gestures
 * they receive.
 */
package com.garsavel.jxwbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BookShelfScrollView extends ScrollView {

	private static final String TAG = "ExamScrollView";

	private boolean mEnable = true;

	public BookShelfScrollView(Context context) {
		super(context);
	}

	public BookShelfScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookShelfScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mEnable ? super.onInterceptTouchEvent(ev) : false;
	}

	/**
	 * Takes effect at the next intercept check, so a gesture the scroll view has already claimed
	 * goes on scrolling.
	 */
	public void enable(boolean enable) {
		mEnable = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

}
