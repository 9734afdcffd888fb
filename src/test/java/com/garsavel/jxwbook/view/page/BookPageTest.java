/*
 * Checks, under Robolectric, how a chapter is split into pages of lines. The paginate helper
 * builds a 320 by 470 page, then blocks until the completion callback fires. One test checks that
 * the lines keep every character exactly once, in order, and within the width and height. The
 * other checks page turning at both ends, and that a larger font adds pages while the bookmark
 * keeps the reading place.
 */
package com.garsavel.jxwbook.view.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;

import com.garsavel.jxwbook.AppTestBase;
import com.garsavel.jxwbook.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BookPageTest extends AppTestBase {

	/**
	 * Because repeat binds tighter than +, only the second paragraph is repeated twelve times, as
	 * one long paragraph. The "\n\n" leaves an empty paragraph after the first one.
	 */
	private static final String TEXT = "　　第一段的文字，有标点，也有English words和数字12345。\n\n"
			+ "　　第二段前面是一个空段落，它要一行一行排下去，直到一页排满再翻到下一页为止。".repeat(12) + "\n末行";

	private static BookPage paginate(String text) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		BookPage page = new BookPage(context, 320, 470, IOHelper.getChapter(0, "章", new StringBuilder(text)));
		CountDownLatch done = new CountDownLatch(1);
		page.setBookComplete(done::countDown);
		// Pagination finishes asynchronously, so the test fails if the callback does not fire
		// within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return page;
	}

	@Test
	public void everyCharacterStaysOnceInOrderWithinWidthAndHeight() throws Exception {
		BookPage page = paginate(TEXT);
		// The width and height checks measure lines at the dp_25 size.
		int fontSize = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.dp_25);
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		StringBuilder all = new StringBuilder();
		assertTrue(page.getPageSum() > 2);
		for (Vector<String> lines : page.getPagesVeVe()) {
			assertTrue(lines.size() * fontSize <= page.getVisibleHeight());
			for (String line : lines) {
				assertTrue(line, paint.measureText(line) <= page.getVisibleWidth());
				all.append(line);
			}
		}
		// Pagination drops newlines, so joining all lines must give the text without them.
		assertEquals(TEXT.replace("\n", ""), all.toString());
		// The empty paragraph must survive as an empty line on the first page.
		assertTrue(page.getPagesVeVe().get(0).contains(""));
	}

	@Test
	public void turnsStopAtBothEndsAndALargerFontKeepsThePlace() throws Exception {
		BookPage page = paginate(TEXT);
		assertTrue(!page.prePage());
		while (page.nextPage())
			;
		assertEquals(page.getPageSum() - 1, page.getPageCurrentNum());
		assertEquals(1f, page.getPercent(), 0f);
		// The first line of page 2 marks the place that must survive the larger dp_30 font.
		page.setPageCurrentNum(2);
		String first = page.getPagesVeVe().get(2).get(0);
		int pages = page.getPageSum();
		page.setFontSize(RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.dp_30));
		assertTrue(page.getPageSum() > pages);
		assertTrue(page.getBookMark().contains(first.substring(0, 2)));
	}
}
