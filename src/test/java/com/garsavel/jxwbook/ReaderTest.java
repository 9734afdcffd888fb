/*
 * Robolectric tests that follow a book from its catalog into the reader. A test opens a catalog
 * for a stored book, taps a chapter row, launches the reader from the intent the catalog started,
 * then drives it through swipes, buttons and the settings popup. The reader's private state is
 * read by reflection through page and field0. mCatalog links these steps, so openCatalog must run
 * before read, openReader or leave, and leave hands the reader's result back to the catalog by
 * hand.
 */
package com.garsavel.jxwbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garsavel.jxwbook.activity.CatalogActivity;
import com.garsavel.jxwbook.activity.ReadActivity;
import com.garsavel.jxwbook.view.PageWidget;
import com.garsavel.jxwbook.view.page.BookPage;

import android.widget.TextView;

import com.welsara.engine.jhtsearch.SearchEngine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ReaderTest extends AppTestBase {

	/**
	 * Set by openCatalog; read, openReader and leave look up views, started intents and results on
	 * it.
	 */
	private CatalogActivity mCatalog;

	private CatalogActivity openCatalog(int book) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class);
		mCatalog = launch(CatalogActivity.class, intent.putExtra("BookFileInfo", storeBook(book))).get();
		return mCatalog;
	}

	/** A tap on the chapter at position, then the reader that the catalog starts, paginated. */
	private ActivityController<ReadActivity> read(int position) throws Exception {
		ListView list = mCatalog.findViewById(R.id.catalog_list_view);
		// Runs pending main-looper work so the list has laid out its rows before getChildAt reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position), position, position);
		return openReader();
	}

	private ActivityController<ReadActivity> openReader() throws Exception {
		// getNextStartedActivity removes the intent from the queue, so each started reader is
		// launched once, with the catalog's own intent and extras.
		Intent intent = shadowOf(mCatalog).getNextStartedActivity();
		assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ReadActivity> controller = launch(ReadActivity.class, intent);
		// Paginated, shown, and the reader's own turn to a saved place (none when it opens fresh) is done.
		waitFor(() -> page(controller.get()) != null && page(controller.get()).getPageSum() > 0
				&& controller.get().findViewById(R.id.read_activity_content_layout).getVisibility() == View.VISIBLE
				&& (field0(controller.get(), "mNowMark") == null
						|| page(controller.get()).getBookMark().equals(field0(controller.get(), "mNowMark"))));
		return controller;
	}

	/**
	 * A reflection failure becomes an AssertionError, so callers and waitFor conditions need no
	 * checked exception.
	 */
	static BookPage page(ReadActivity reader) {
		try {
			return field(reader, "bookpage");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A swipe from 300 to 50 sends events at x 300, 175 and 50 and turns forward; one from 20 to
	 * 280 turns back. Idling the main looper last lets any work the gesture queued run before the
	 * caller reads the page number.
	 */
	static void swipe(ReadActivity reader, float fromX, float toX) {
		PageWidget widget = field0(reader, "mPageWidget");
		long now = SystemClock.uptimeMillis();
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * T comes from the assignment target, so a field of another type fails with a
	 * ClassCastException where the value is used, not here.
	 */
	static <T> T field0(Object owner, String name) {
		try {
			return field(owner, name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the first ten characters of the content at that index in the book's .vsc file;
	 * finally releases the engine even when substring throws on shorter content.
	 */
	static String chapterStart(int book, int chapter) throws Exception {
		SearchEngine eng = SearchEngine.getInstance(new java.io.File(bookFolder(), BOOKS[book][1] + ".vsc").getPath());
		try {
			return eng.getFileContentByIndex(chapter).substring(0, 10);
		} finally {
			eng.release();
		}
	}

	@Test
	public void chapterOpensPaginatedAndSwipesTurnPages() throws Exception {
		openCatalog(2);
		ReadActivity reader = read(0).get();
		BookPage page = page(reader);
		assertTrue(page.getPageSum() > 3);
		assertEquals(0, page.getPageCurrentNum());
		// Row 0 is expected to begin with the engine's content at index 1, compared on eight
		// characters.
		assertTrue(page.getPagesVeVe().get(0).get(0).startsWith(chapterStart(2, 1).substring(0, 8)));
		swipe(reader, 20, 280);
		assertEquals(0, page.getPageCurrentNum());
		swipe(reader, 300, 50);
		assertEquals(1, page.getPageCurrentNum());
		swipe(reader, 20, 280);
		assertEquals(0, page.getPageCurrentNum());
		// This is one swipe more than there are pages: with five pages, six swipes from page 0
		// must stop at page 4.
		for (int i = 0; i < page.getPageSum() + 1; i++)
			swipe(reader, 300, 50);
		assertEquals(page.getPageSum() - 1, page.getPageCurrentNum());
	}

	@Test
	public void galleryJumpsToAPage() throws Exception {
		openCatalog(2);
		ReadActivity reader = read(1).get();
		android.widget.Gallery gallery = reader.findViewById(R.id.read_activity_gallery);
		assertEquals(page(reader).getPageSum() + 1, gallery.getAdapter().getCount());
		// Item 4 is labelled "第4页" and leads to zero-based page 3, and item 2 leads to page 1, so
		// item n maps to page n - 1; the jump is checked only after the looper clock has moved on
		// 1.1 s.
		gallery.setSelection(4);
		waitFor(() -> reader.findViewById(R.id.read_activity_page_layout).getVisibility() == View.VISIBLE);
		assertEquals("第4页", ((TextView) reader.findViewById(R.id.read_activity_page_num)).getText());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		waitFor(() -> page(reader).getPageCurrentNum() == 3);
		gallery.setSelection(2);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		waitFor(() -> page(reader).getPageCurrentNum() == 1);
	}

	/** Back or 书源 as a user leaves: the result the reader sets, handed to the catalog. */
	private void leave(ActivityController<ReadActivity> reader, int buttonId, int result) {
		// Button id 0 stands for the back key.
		if (buttonId == 0)
			reader.get().onBackPressed();
		else
			reader.get().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		assertTrue(reader.get().isFinishing());
		assertEquals(result, shadowOf(reader.get()).getResultCode());
		// The reader's lifecycle ends through pause, stop and destroy before the catalog gets the
		// result, so whatever the reader saves on those steps is done when the catalog reacts; the
		// result reaches the catalog only through receiveResult.
		reader.pause().stop().destroy();
		shadowOf(mCatalog).receiveResult(new Intent(mCatalog, ReadActivity.class), result, null);
	}

	@Test
	public void bookmarkShowsInTheBookmarksTabAndOpensItsPage() throws Exception {
		openCatalog(1);
		ActivityController<ReadActivity> controller = read(2);
		ReadActivity reader = controller.get();
		swipe(reader, 300, 50);
		swipe(reader, 300, 50);
		String mark = page(reader).getBookMark();
		reader.findViewById(R.id.read_activity_book_mark_btn).performClick();
		assertEquals("成功添加书签", ShadowToast.getTextOfLatestToast());
		// Turning back to page 1 after marking page 2 leaves the reader off the mark, so the later
		// reopen on page 2 shows that it follows the mark.
		swipe(reader, 20, 280);
		leave(controller, 0, 6);
		assertTrue(!mCatalog.isFinishing());

		// The marked row shows the mark text and a date matching four digits, two, two, then hours
		// and minutes; unmarked rows hide the mark view.
		mCatalog.findViewById(R.id.catalog_book_mark_book).performClick();
		ListView list = mCatalog.findViewById(R.id.catalog_list_view);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.catalog_item_book_mark).getVisibility());
		assertEquals(mark, ((TextView) row.findViewById(R.id.catalog_item_book_mark)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.catalog_item_book_mark_date)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.catalog_item_book_mark).getVisibility());
		mCatalog.findViewById(R.id.catalog_book_catalog_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.catalog_item_book_mark).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.catalog_item_book_catalog_name).getVisibility());
		mCatalog.findViewById(R.id.catalog_book_mark_book).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		list.performItemClick(list.getChildAt(2), 2, 2);
		ActivityController<ReadActivity> again = openReader();
		// The reopened reader must reach the marked page by itself; a second press on the mark
		// button removes the mark.
		waitFor(() -> page(again.get()).getPageCurrentNum() == 2);
		assertEquals(mark, page(again.get()).getBookMark());
		again.get().findViewById(R.id.read_activity_book_mark_btn).performClick();
		assertEquals("成功删除书签", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void continueReopensTheLastChapterWhereItWasLeft() throws Exception {
		openCatalog(1);
		ActivityController<ReadActivity> controller = read(3);
		for (int i = 0; i < 3; i++)
			swipe(controller.get(), 300, 50);
		String text = page(controller.get()).getBookMark();
		// The catalog button also returns result 6, so the catalog stays open and its continue
		// button can reopen page 3 with the same bookmark text.
		leave(controller, R.id.read_activity_catalog_catalog_btn, 6);
		mCatalog.findViewById(R.id.catalog_xudu_btn).performClick();
		ActivityController<ReadActivity> again = openReader();
		waitFor(() -> page(again.get()).getPageCurrentNum() == 3);
		assertEquals(text, page(again.get()).getBookMark());
		assertEquals("第40章", CatalogActivity.mTitleName);
	}

	@Test
	public void settingsChangeFontBackgroundAndBrightness() throws Exception {
		openCatalog(0);
		ReadActivity reader = read(0).get();
		BookPage page = page(reader);
		int pages = page.getPageSum();
		// Large text must give more pages than this count and small text fewer, each time with the
		// drawn text still between the buttons and the gallery.
		assertClearOfButtonsAndGallery(reader);
		reader.findViewById(R.id.read_activity_book_text_size_btn).performClick();
		PopupWindow popup = field0(reader, "mPopupWindow");
		View pop = popup.getContentView();
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { R.id.pop_small_text, R.id.pop_mid_text, R.id.pop_large_text, R.id.pop_aloud_text })
			assertEquals(1, ((TextView) pop.findViewById(id)).getLineCount());
		// Applied at once, on the thread that draws and turns the page.
		pop.findViewById(R.id.pop_large_text).performClick();
		assertTrue(page.getPageSum() > pages);
		assertClearOfButtonsAndGallery(reader);
		pop.findViewById(R.id.pop_small_text).performClick();
		assertTrue(page.getPageSum() < pages);
		assertClearOfButtonsAndGallery(reader);
		pop.findViewById(R.id.pop_image_02).performClick();
		Bitmap shown = field0(reader, "mCurPageBitmap");
		int color = shown.getPixel(3, 3);
		assertTrue(Integer.toHexString(color), Color.blue(color) > Color.red(color));
		((SeekBar) pop.findViewById(R.id.pop_seek_bar)).setProgress(51);
		assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	/** The page's title, lines and page number lie between the top buttons and the gallery: only background over there. */
	static void assertClearOfButtonsAndGallery(ReadActivity reader) {
		// Code that draws while holding the page's monitor cannot change the bitmap during the
		// scan.
		synchronized (page(reader)) {
			Bitmap shown = field0(reader, "mCurPageBitmap");
			int width = shown.getWidth();
			int[] pixels = new int[width * shown.getHeight()];
			shown.getPixels(pixels, 0, width, 0, 0, width, shown.getHeight());
			// The first pixel counts as background; first and last are the rows (index / width) of
			// the first and last differing pixels, so at width 480 index 1000 lies in row 2. A
			// blank page leaves both at -1 and fails, as does content on a single row.
			int first = -1, last = -1;
			for (int i = 0; i < pixels.length; i++)
				if (pixels[i] != pixels[0]) {
					first = first < 0 ? i / width : first;
					last = i / width;
				}
			int top = ((View) reader.findViewById(R.id.read_activity_catalog_shuyuan_btn).getParent()).getBottom();
			int bottom = reader.findViewById(R.id.read_activity_gallery).getTop();
			assertTrue(first + " " + last, top <= first && first < last && last < bottom);
		}
	}

	@Test
	public void readAloudSpeaksThePageAndStops() throws Exception {
		openCatalog(0);
		ReadActivity reader = read(1).get();
		// The stored init listener is called with SUCCESS by hand so the reader treats the engine
		// as ready.
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
		TextToSpeech tts = field0(reader, "mTts");
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		reader.findViewById(R.id.read_activity_book_text_size_btn).performClick();
		TextView aloud = ((PopupWindow) field0(reader, "mPopupWindow")).getContentView().findViewById(R.id.pop_aloud_text);
		shadowOf(Looper.getMainLooper()).idle();
		aloud.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("停止朗读", aloud.getText());
		assertTrue(aloud.getPaint().measureText("停止朗读") <= aloud.getWidth() - aloud.getTotalPaddingLeft() - aloud.getTotalPaddingRight());
		assertEquals(page(reader).getmAloudMessage(), shadowOf(tts).getLastSpokenText());
		reader.findViewById(R.id.read_activity_book_text_size_btn).performClick();
		TextView stop = ((PopupWindow) field0(reader, "mPopupWindow")).getContentView().findViewById(R.id.pop_aloud_text);
		stop.performClick();
		assertTrue(shadowOf(tts).isStopped());
		assertEquals("自动朗读", stop.getText());
	}

	/** A rotation releases the page, widget and bitmap it replaces, and opens the chapter anew for the new size. */
	@Test
	public void rotationReleasesTheOldPage() throws Exception {
		openCatalog(2);
		ActivityController<ReadActivity> controller = read(0);
		ReadActivity reader = controller.get();
		BookPage old = page(reader);
		Bitmap oldBitmap = field0(reader, "mCurPageBitmap");
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// Waits for a new page with pages and visible content; the old page must then hold no
		// pages, its bitmap must be recycled, and no progress dialog may remain.
		waitFor(() -> page(reader) != old && page(reader).getPageSum() > 0
				&& reader.findViewById(R.id.read_activity_content_layout).getVisibility() == View.VISIBLE);
		assertEquals(0, old.getPageSum());
		assertTrue(oldBitmap.isRecycled());
		assertTrue(shownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog));
	}

	@Test
	public void bookSourceClosesReaderAndCatalog() throws Exception {
		openCatalog(0);
		// Result 5 from 书源 finishes the catalog as well, unlike the result 6 of back.
		leave(read(0), R.id.read_activity_catalog_shuyuan_btn, 5);
		assertTrue(mCatalog.isFinishing());
	}
}
