/*
 * Tests the book engine and the catalog screen against the sample books, which storeBook copies
 * onto the shelf. They cover chapter order and text as read from the file, a missing or empty
 * book, the sorted catalog with its cover, and nested entries that open on click, with each row
 * opening its own text.
 */
package com.garsavel.jxwbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavel.jxwbook.activity.CatalogActivity;
import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.bean.BookInfo;
import com.welsara.engine.jhtsearch.BookMenu;
import com.welsara.engine.jhtsearch.SearchEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookEngineTest extends AppTestBase {

	@Test
	public void menuGivesChaptersInFileOrderWithTheirText() throws Exception {
		// Book 1 is stored and opened by its local path.
		SearchEngine eng = SearchEngine.getInstance(storeBook(1).bookPath);
		assertEquals("章回演义", eng.getPackName());
		BookMenu menu = BookMenu.build(eng);
		assertEquals("章回演义", menu.getData().mFileNodeName);
		List<BookMenu> chapters = menu.getSubMenuData();
		// Entries are expected in file order, not sorted order; the catalog test checks the sorted
		// order.
		String[] names = { "第三章", "第一章", "第40章", "第二章" };
		assertEquals(names.length, chapters.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], chapters.get(i).getData().mFileNodeName);
			// Records are expected to run 1, 2, 3, 4 in file order.
			assertEquals(i + 1, chapters.get(i).getData().mFileNodeRecord);
			// Leaf chapters report null, not an empty list, for their sub-entries.
			assertNull(chapters.get(i).getSubMenuData());
		}
		// Index 1 is 第一章, read by its record number.
		String text = eng.getFileContentByIndex(chapters.get(1).getData().mFileNodeRecord);
		assertTrue(text, text.startsWith("　　众人听了先是一愣，随后纷纷点头称是。"));
		assertTrue(text.endsWith("（12）"));
		eng.release();
		// After release the engine reports no pack name.
		assertNull(eng.getPackName());
	}

	/** A missing book toasts; its tabs, and 续读 in a book with no chapters, open nothing and keep the catalog. */
	@Test
	public void missingBookToastsInTheCatalog() throws Exception {
		BookFileInfo info = storeBook(0);
		new java.io.File(info.bookPath).delete();
		// With the file deleted, getInstance must return null instead of opening the book.
		assertNull(SearchEngine.getInstance(info.bookPath));
		CatalogActivity catalog = launch(CatalogActivity.class, new Intent().putExtra("BookFileInfo", info)).get();
		assertEquals("缺少文件：" + info.bookPath, ShadowToast.getTextOfLatestToast());
		// Clicking the bookmark and catalog tabs must not fill the list or fail.
		catalog.findViewById(R.id.catalog_book_mark_book).performClick();
		catalog.findViewById(R.id.catalog_book_catalog_btn).performClick();
		assertEquals(0, ((ListView) catalog.findViewById(R.id.catalog_list_view)).getAdapter().getCount());

		// Rewrites the same path as a book that has a name but no chapters.
		java.nio.file.Files.write(new java.io.File(info.bookPath).toPath(), "VSC1\nNAME 6\n空书\n".getBytes("UTF-8"));
		CatalogActivity empty = launch(CatalogActivity.class, new Intent().putExtra("BookFileInfo", info)).get();
		assertEquals("空书", ((TextView) empty.findViewById(R.id.catalog_book_name)).getText());
		empty.findViewById(R.id.catalog_xudu_btn).performClick();
		// 续读 must start no activity and must keep the catalog open.
		assertNull(shadowOf(empty).getNextStartedActivity());
		assertFalse(empty.isFinishing());
	}

	private static CatalogActivity openCatalog(int book) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class);
		// Each call stores the book again, copying its file and inserting its row.
		return launch(CatalogActivity.class, intent.putExtra("BookFileInfo", storeBook(book))).get();
	}

	@Test
	@Config(qualifiers = "land")
	public void catalogSortsChaptersAndShowsTheCover() throws Exception {
		CatalogActivity catalog = openCatalog(1);
		assertEquals("章回演义", ((TextView) catalog.findViewById(R.id.catalog_book_name)).getText());
		ListView list = catalog.findViewById(R.id.catalog_list_view);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			order.append(((BookInfo) list.getAdapter().getItem(i)).bookName).append(' ');
		// Sorted order: 第40章 comes last even though it comes third in the file.
		assertEquals("第一章 第二章 第三章 第40章 ", order.toString());
		ImageView cover = catalog.findViewById(R.id.catalog_cover_image);
		// Compares one pixel of the cover bitmap with a fixed colour taken from the sample's
		// preview image.
		assertEquals(Color.rgb(170, 50, 40), ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(2, 70));
	}

	@Test
	public void chapterWithASubEntryShowsItAndEveryRowOpensItsOwnText() throws Exception {
		CatalogActivity catalog = openCatalog(2);
		// The screen's own engine, read by reflection, supplies the expected texts.
		SearchEngine eng = field(catalog, "eng");
		Map<String, String> texts = new HashMap<String, String>();
		texts(eng, BookMenu.build(eng).getSubMenuData(), texts);
		ListView list = catalog.findViewById(R.id.catalog_list_view);
		// Idling lets the list lay out its child views before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Before any click, only the top-level entry sits in row 0.
		assertEquals("春", rowName(list, 0));
		// Clicking 春 expands it and inserts its sub-entry 春日 directly below it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("春 春日 秋 夏", rowName(list, 0) + " " + rowName(list, 1) + " " + rowName(list, 2) + " " + rowName(list, 3));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String name = rowName(list, i);
			list.performItemClick(list.getChildAt(i), i, i);
			// Each row click sets the static title and text to that entry's own.
			assertEquals(name, CatalogActivity.mTitleName);
			assertEquals(name, texts.get(name), CatalogActivity.builder.toString());
		}
	}

	/** Each entry's name with its text, from the engine. */
	private static void texts(SearchEngine eng, List<BookMenu> menus, Map<String, String> texts) {
		// A null sub-menu is treated as an empty list, which ends the recursion at leaves.
		for (BookMenu menu : menus == null ? List.<BookMenu>of() : menus) {
			texts.put(menu.getData().mFileNodeName, eng.getFileContentByIndex(menu.getData().mFileNodeRecord));
			texts(eng, menu.getSubMenuData(), texts);
		}
	}

	private static String rowName(ListView list, int position) {
		// getChildAt counts visible children, so it matches the adapter position only while the
		// list is scrolled to the top.
		return ((TextView) list.getChildAt(position).findViewById(R.id.catalog_item_book_catalog_name)).getText().toString();
	}
}
