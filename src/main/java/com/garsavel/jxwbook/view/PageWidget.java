/*
 * Draws a page turn from two bitmaps: the next page stays fixed while the current page is drawn
 * shifted sideways by the finger's distance from the chosen corner. A shaded strip marks the
 * current page's moving edge. The caller sets the bitmaps, calls calcCornerXY before touch-down
 * and then forwards events to doTouchEvent. On release a Scroller drives mTouchX until the page is
 * off screen, and computeScroll then ends the turn.
 */
package com.garsavel.jxwbook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 翻页视图：按下时取离手指最近的页角，当前页随手指从该页角滑开，露出下面的一页；
 * 松手后用 Scroller 把这一页滑完。
 */
public class PageWidget extends View {

	private static final int DURATION = 400;

	private int mWidth;
	private int mHeight;
	private int mCornerX;
	private int mCornerY;
	private float mTouchX;
	private boolean mTurning;
	private boolean mAnimating;
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private Scroller mScroller;
	private Paint mShadowPaint;

	public PageWidget(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
		mScroller = new Scroller(context);
		mShadowPaint = new Paint();
		mShadowPaint.setColor(Color.argb(0x60, 0, 0, 0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	public void setBitmaps(Bitmap curPageBitmap, Bitmap nextPageBitmap) {
		mCurPageBitmap = curPageBitmap;
		mNextPageBitmap = nextPageBitmap;
	}

	/**
	 * 取离 (x, y) 最近的页角
	 */
	public void calcCornerXY(float x, float y) {
		// Uses integer halves: with a width of 720 the split is 360, so a touch at x = 360 picks
		// the left corner.
		mCornerX = x <= mWidth / 2 ? 0 : mWidth;
		mCornerY = y <= mHeight / 2 ? 0 : mHeight;
	}

	/**
	 * 页角在左边时向右拖，即翻回上一页
	 */
	public boolean DragToRight() {
		return mCornerX == 0;
	}

	public boolean doTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTurning = true;
			// Starting at the corner gives an offset of zero, so the page is first drawn in place.
			mTouchX = mCornerX;
			break;
		case MotionEvent.ACTION_MOVE:
			mTouchX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// 把页面滑出屏幕：向前翻滑到左边之外，向后翻滑到右边之外
			int endX = DragToRight() ? mWidth * 2 : -mWidth;
			// Example: width 720, corner on the right, release at 500. The scroll runs from 500 to
			// −720, ending at offset −1440, which is fully off screen.
			mScroller.startScroll((int) event.getX(), 0, endX - (int) event.getX(), 0, DURATION);
			mAnimating = true;
			break;
		}
		// Every event, including those the switch ignores, requests a redraw and is consumed.
		postInvalidate();
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// While the scroll runs, each frame copies its x into mTouchX and asks for the next
			// frame.
			mTouchX = mScroller.getCurrX();
			postInvalidate();
		} else if (mAnimating) {
			abortAnimation();
			postInvalidate();
		}
	}

	public void abortAnimation() {
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		mAnimating = false;
		mTurning = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mNextPageBitmap == null || mCurPageBitmap == null)
			return;
		// The next page is always the bottom layer. Without a turn it is all that shows, so the
		// visible page must be passed as that bitmap.
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		if (!mTurning)
			return;
		// 当前页从页角一侧随手指滑开，边缘画一道阴影
		float offset = mTouchX - mCornerX;
		canvas.drawBitmap(mCurPageBitmap, offset, 0, null);
		// Moving left, the shadow sits at the page's right edge; moving right, it sits at its left
		// edge. Example: width 720 and offset −200 put the shadow at 520.
		float edge = offset < 0 ? mWidth + offset : offset;
		canvas.drawRect(edge - 8, 0, edge + 8, mHeight, mShadowPaint);
	}

	public void recycle() {
		abortAnimation();
		// With the bitmaps gone, onDraw returns at once until setBitmaps is called again.
		mCurPageBitmap = null;
		mNextPageBitmap = null;
	}
}
