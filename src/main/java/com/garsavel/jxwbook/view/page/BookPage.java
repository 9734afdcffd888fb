/*
 * Lays one chapter out into pages of lines and draws the current page with its title and page
 * number. Pagination runs once on the shared pool when the object is built, and again on the
 * caller's thread when the font size changes. Both passes hold the object's lock, as do draw, page
 * stepping and setBookComplete. Until the first pass ends there are no pages, so draw shows only
 * the background and the title.
 */
package com.garsavel.jxwbook.view.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garsavel.jxwbook.R;
import com.garsavel.jxwbook.util.ThreadPoolUtil;

import java.util.Vector;

/**
 * 一章的分页与绘制：正文按当前字号折成适合宽度的行，再按高度分成页。
 */
public class BookPage {

	public interface BookComplete {
		void initDone();
	}

	private int mWidth;
	private int mHeight;
	private Chapter mChapter;
	private String mTitle = "";
	private Bitmap mBgBitmap;
	private BookComplete mBookComplete;
	/**
	 * Set when the first pagination ends. It controls the page number in draw and the immediate
	 * callback in setBookComplete.
	 */
	private boolean mInitDone;
	/**
	 * The canvas of the latest draw, which setFontSize reuses to redraw at once.
	 */
	private Canvas mLastCanvas;

	private Paint mPaint;
	private Paint mInfoPaint;
	private int mFontSize;
	private int mLineSpace;
	private int mMarginWidth;
	private int mMarginHeight;
	private int mInfoSize;
	// 阅读界面上方的按钮栏和下方的页码画廊盖在页面上，这里不画字
	private int mTopBarHeight;
	private int mGalleryHeight;

	// 每页的行
	private Vector<Vector<String>> mPagesVeVe = new Vector<Vector<String>>();
	// 每页第一个字在正文（不含换行）中的位置
	private Vector<Integer> mPageStarts = new Vector<Integer>();
	// 从 0 开始的当前页
	private int mPageCurrentNum;

	public BookPage(Context context, int width, int height, Chapter chapter) {
		mWidth = width;
		mHeight = height;
		mChapter = chapter;
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are in pixels, computed as dp times density: 15 dp at density 2 gives 30 px.
		mMarginWidth = (int) (15 * density);
		mMarginHeight = (int) (15 * density);
		mInfoSize = (int) (14 * density);
		mLineSpace = (int) (6 * density);
		mFontSize = context.getResources().getDimensionPixelSize(R.dimen.dp_25);
		mTopBarHeight = context.getResources().getDimensionPixelSize(R.dimen.read_top_bar_height);
		mGalleryHeight = context.getResources().getDimensionPixelSize(R.dimen.read_gallery_height);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLACK);
		mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInfoPaint.setColor(Color.DKGRAY);
		mInfoPaint.setTextSize(mInfoSize);
		ThreadPoolUtil.post(new Runnable() {

			@Override
			public void run() {
				synchronized (BookPage.this) {
					paginate();
					mInitDone = true;
					// If a listener is already set, it runs here on the pool thread.
					if (mBookComplete != null)
						mBookComplete.initDone();
				}
			}
		});
	}

	/**
	 * 分页完成后回调；若设置时已经分好页，立即回调。
	 */
	public synchronized void setBookComplete(BookComplete bookComplete) {
		mBookComplete = bookComplete;
		// The worker also holds this lock, so a listener set around the end of pagination is
		// neither missed nor called twice.
		if (mInitDone && bookComplete != null)
			bookComplete.initDone();
	}

	int getVisibleWidth() {
		return mWidth - mMarginWidth * 2;
	}

	/**
	 * 正文区域的高度：让出按钮栏和画廊，上方留给标题，下方留给页码
	 */
	int getVisibleHeight() {
		// Example: height 1920, bars 100 and 120, margin 30, info 28, line space 12 gives 1920 −
		// 100 − 120 − 60 − 80 = 1560.
		return mHeight - mTopBarHeight - mGalleryHeight - mMarginHeight * 2 - (mInfoSize + mLineSpace) * 2;
	}

	private void paginate() {
		mPaint.setTextSize(mFontSize);
		// Every page has at least one line. With 1560 px and lines of 50 + 12, 1560 / 62 = 25
		// lines.
		int linesPerPage = Math.max(1, getVisibleHeight() / (mFontSize + mLineSpace));
		Vector<Vector<String>> pages = new Vector<Vector<String>>();
		Vector<Integer> starts = new Vector<Integer>();
		Vector<String> page = new Vector<String>();
		String content = mChapter.getContent() == null ? "" : mChapter.getContent();
		int offset = 0;
		starts.add(0);
		// A limit of −1 keeps trailing empty pieces, so each blank line, including a final one,
		// becomes an empty line.
		for (String paragraph : content.split("\n", -1)) {
			int start = 0;
			do {
				int count = mPaint.breakText(paragraph, start, paragraph.length(), true, getVisibleWidth(), null);
				// When nothing fits, one character is forced so the loop always advances. For an
				// empty paragraph the count stays 0 and the do-while adds one empty line.
				count = Math.max(count, Math.min(1, paragraph.length() - start));
				// A page is closed only when another line needs room, so the last page is never
				// empty and empty text still gives one page.
				if (page.size() == linesPerPage) {
					pages.add(page);
					// starts gains exactly one entry per page, matching pages index for index.
					starts.add(offset);
					page = new Vector<String>();
				}
				page.add(paragraph.substring(start, start + count));
				start += count;
				offset += count;
			} while (start < paragraph.length());
		}
		pages.add(page);
		// Built in local vectors and assigned at the end, so the previous lists stay whole until
		// then.
		mPagesVeVe = pages;
		mPageStarts = starts;
	}

	public synchronized void draw(Canvas canvas) {
		mLastCanvas = canvas;
		if (mBgBitmap != null && !mBgBitmap.isRecycled())
			canvas.drawBitmap(mBgBitmap, null, new Rect(0, 0, mWidth, mHeight), null);
		else
			canvas.drawColor(Color.rgb(0xF5, 0xF0, 0xE1));
		int top = mTopBarHeight + mMarginHeight;
		canvas.drawText(mTitle, mMarginWidth, top + mInfoSize, mInfoPaint);
		mPaint.setTextSize(mFontSize);
		int y = top + mInfoSize + mLineSpace;
		// Each line moves the baseline down by font size plus line space before it is drawn.
		for (String line : getPage(mPageCurrentNum)) {
			y += mFontSize + mLineSpace;
			canvas.drawText(line, mMarginWidth, y, mPaint);
		}
		if (mInitDone)
			canvas.drawText((mPageCurrentNum + 1) + "/" + getPageSum(), mMarginWidth, mHeight - mGalleryHeight - mMarginHeight, mInfoPaint);
	}

	private Vector<String> getPage(int index) {
		Vector<Vector<String>> pages = mPagesVeVe;
		// An out-of-range index, as before pagination or after recycle, gives a page with no
		// lines.
		return index >= 0 && index < pages.size() ? pages.get(index) : new Vector<String>();
	}

	public synchronized boolean nextPage() {
		// Before pagination getPageSum is 0, so this also returns false.
		if (mPageCurrentNum >= getPageSum() - 1)
			return false;
		mPageCurrentNum++;
		return true;
	}

	public synchronized boolean prePage() {
		if (mPageCurrentNum <= 0)
			return false;
		mPageCurrentNum--;
		return true;
	}

	public void setPageCurrentNum(int pageCurrentNum) {
		// There is no range check; an out-of-range value draws a page with no lines.
		mPageCurrentNum = pageCurrentNum;
	}

	public int getPageCurrentNum() {
		return mPageCurrentNum;
	}

	public int getPageSum() {
		return mPagesVeVe.size();
	}

	public Vector<Vector<String>> getPagesVeVe() {
		return mPagesVeVe;
	}

	/**
	 * 当前页的文字，getPageNumber 据此找回这一页
	 */
	public String getBookMark() {
		StringBuilder sb = new StringBuilder();
		for (String line : getPage(mPageCurrentNum))
			sb.append(line);
		return sb.toString();
	}

	public String getmAloudMessage() {
		return getBookMark();
	}

	/**
	 * 当前位置在本章中的比例，0 到 1
	 */
	public float getPercent() {
		int sum = getPageSum();
		// Example: the fifth page of ten gives (4 + 1) / 10 = 0.5.
		return sum == 0 ? 0 : (float) (mPageCurrentNum + 1) / sum;
	}

	/**
	 * 改变字号后重新分页，停在原来那页开头的文字所在的页，并重画到上次的画布上
	 */
	public synchronized void setFontSize(int fontSize) {
		int index = Math.max(0, Math.min(mPageCurrentNum, mPageStarts.size() - 1));
		int offset = mPageStarts.get(index);
		mFontSize = fontSize;
		paginate();
		mPageCurrentNum = 0;
		// Stops on the last page whose start is at or before the old offset. Example: old starts
		// [0, 300, 600] on page 2 give offset 600, and new starts [0, 200, 400, 600, 800] land on
		// page 3.
		while (mPageCurrentNum + 1 < mPageStarts.size() && mPageStarts.get(mPageCurrentNum + 1) <= offset)
			mPageCurrentNum++;
		if (mLastCanvas != null)
			draw(mLastCanvas);
	}

	public void setBgBitmap(Bitmap bgBitmap) {
		mBgBitmap = bgBitmap;
	}

	public void setmTitle(String title) {
		mTitle = title == null ? "" : title;
	}

	public synchronized void recycle() {
		// Empty vectors rather than null keep getPage and getPageSum working, with zero pages.
		mPagesVeVe = new Vector<Vector<String>>();
		mPageStarts = new Vector<Integer>();
		mLastCanvas = null;
		mBgBitmap = null;
	}
}
