/*
 * Robolectric tests of the shelf MainActivity: books are stored before launch, then the tests read
 * list rows, whose slots are found through NAMES, IMAGES and CHECKS, and the cover flow. Portrait
 * rows use BookShelfAdapter with three slots, and landscape rows use LandBookShelfAdapter with
 * five; rotate switches between them through a configuration change. Edit mode, deletion, the
 * cover cache, the empty-shelf dialog, exit and cover taps are covered too.
 */
package com.garsavel.jxwbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavel.jxwbook.activity.CatalogActivity;
import com.garsavel.jxwbook.activity.DownloadActivity;
import com.garsavel.jxwbook.adapter.BookShelfAdapter;
import com.garsavel.jxwbook.adapter.LandBookShelfAdapter;
import com.garsavel.jxwbook.application.CustomApplication;
import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.util.SqliteUtils;
import com.garsavel.jxwbook.view.CoverFlow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShelfTest extends AppTestBase {

	/**
	 * The colours the tests expect near a cover's corner for stored books 0 and 1; book 2 shows no
	 * cover bitmap.
	 */
	static final int BLUE = Color.rgb(40, 90, 160), RED = Color.rgb(170, 50, 40);
	/**
	 * Slot views in row order; portrait rows use the first three and landscape rows all five.
	 */
	static final int[] NAMES = { R.id.bookshelf_item_book_name_1, R.id.bookshelf_item_book_name_2, R.id.bookshelf_item_book_name_3,
			R.id.bookshelf_item_book_name_4, R.id.bookshelf_item_book_name_5 };
	static final int[] IMAGES = { R.id.bookshelf_item_book_image_1, R.id.bookshelf_item_book_image_2, R.id.bookshelf_item_book_image_3,
			R.id.bookshelf_item_book_image_4, R.id.bookshelf_item_book_image_5 };
	static final int[] CHECKS = { R.id.bookshelf_item_book_check_box_1, R.id.bookshelf_item_book_check_box_2 };

	@Test
	public void emptyShelfOpensTheShopOrLeaves() {
		MainActivity activity = launch(MainActivity.class, null).get();
		// The second dialog shown is the question. Its positive button finishes the shelf and
		// starts the shop; on a fresh launch, its negative button finishes without starting
		// anything.
		waitFor(() -> shownDialogs().size() == 2);
		AlertDialog ask = (AlertDialog) shownDialogs().get(1);
		assertEquals("书架暂时没有书籍，是否进去书店进行下载？", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		MainActivity other = launch(MainActivity.class, null).get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("书架"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	static String name(View row, int slot) {
		return ((TextView) row.findViewById(NAMES[slot])).getText().toString();
	}

	/**
	 * Samples (2, height - 2), near the lower-left corner; a drawable that is not a BitmapDrawable
	 * throws ClassCastException.
	 */
	static int cover(View row, int slot) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) row.findViewById(IMAGES[slot])).getDrawable()).getBitmap();
		return bitmap.getPixel(2, bitmap.getHeight() - 2);
	}

	@Test
	public void shelfShowsBooksThreeARowAndRotates() throws Exception {
		for (int i = 0; i < 3; i++)
			storeBook(i);
		// A fourth book, copied from book 0 under a new name, goes to row 1 in portrait but fits
		// in slot 3 of row 0 in landscape.
		storeBook(0, "山河远行续");
		ActivityController<MainActivity> controller = launch(MainActivity.class, null);
		ListView list = controller.get().findViewById(R.id.bookshelf_layout_listview);
		assertTrue(list.getAdapter() instanceof BookShelfAdapter);
		assertEquals("山河远行 章回演义 竹林小记 山河远行续", name(list.getChildAt(0), 0) + " " + name(list.getChildAt(0), 1) + " "
				+ name(list.getChildAt(0), 2) + " " + name(list.getChildAt(1), 0));
		assertEquals(BLUE, cover(list.getChildAt(0), 0));
		assertEquals(RED, cover(list.getChildAt(0), 1));
		// Book 2's slot holds a BitmapDrawable whose bitmap is null.
		assertNull(((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(IMAGES[2])).getDrawable()).getBitmap());
		CoverFlow flow = controller.get().findViewById(R.id.coverflow_layout_coverflow);
		// Cover flow items are bitmaps; item 1 is book 1's red cover.
		assertEquals(RED, ((Bitmap) flow.getAdapter().getItem(1)).getPixel(2, 70));

		rotate(controller, "land");
		assertTrue(list.getAdapter() instanceof LandBookShelfAdapter);
		assertEquals("山河远行续", name(list.getChildAt(0), 3));
	}

	@Test
	public void bookShopWithoutNetworkToasts() throws Exception {
		storeBook(0);
		MainActivity activity = launch(MainActivity.class, null).get();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection, so the shop button only toasts and the
		// shelf stays open.
		shadowOf(manager).setActiveNetworkInfo(null);
		activity.findViewById(R.id.title_bar_left_btn).performClick();
		assertEquals(activity.getString(R.string.not_net_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void editDeletesCheckedBooks() throws Exception {
		List<BookFileInfo> books = new ArrayList<BookFileInfo>();
		for (int i = 0; i < 3; i++)
			books.add(storeBook(i));
		ActivityController<MainActivity> controller = launch(MainActivity.class, null);
		MainActivity activity = controller.get();
		// Edit mode then runs on an activity that has been through two configuration changes.
		rotate(controller, "land");
		rotate(controller, "port");
		ListView list = activity.findViewById(R.id.bookshelf_layout_listview);
		CoverFlow flow = activity.findViewById(R.id.coverflow_layout_coverflow);
		waitFor(() -> flow.getAdapter().getItem(0) != null);
		// Edit mode shows the check boxes, labels the button "完成" and disables cover taps.
		// Checking slots 1 and 3 deletes books 0 and 2: one database entry and one file remain,
		// book 1 moves to slot 0, the cover flow drops to one item, and the check boxes hide
		// again.
		activity.findViewById(R.id.title_bar_right_btn).performClick();
		View row = list.getChildAt(0);
		waitFor(() -> row.findViewById(R.id.bookshelf_item_book_check_layout_1).getVisibility() == View.VISIBLE);
		assertEquals("完成", ((TextView) activity.findViewById(R.id.title_bar_right_btn)).getText());
		assertFalse(row.findViewById(IMAGES[0]).isEnabled());
		row.findViewById(R.id.bookshelf_item_book_check_box_1).performClick();
		row.findViewById(R.id.bookshelf_item_book_check_box_3).performClick();
		activity.findViewById(R.id.title_bar_delete_btn).performClick();
		waitFor(() -> activity.findViewById(R.id.title_bar_delete_btn).getVisibility() == View.GONE);

		assertEquals(1, SqliteUtils.getBookFileInfoList(activity, null).size());
		assertFalse(new File(books.get(0).bookPath).exists());
		assertFalse(new File(books.get(2).bookPath).exists());
		assertTrue(new File(books.get(1).bookPath).exists());
		assertEquals("章回演义", name(list.getChildAt(0), 0));
		assertEquals(RED, cover(list.getChildAt(0), 0));
		// The cover flow's item is waited for before its pixel is read.
		waitFor(() -> flow.getAdapter().getItem(0) != null);
		assertEquals(1, flow.getAdapter().getCount());
		assertEquals(RED, ((Bitmap) flow.getAdapter().getItem(0)).getPixel(2, 70));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.bookshelf_item_book_check_layout_1).getVisibility());
		rotate(controller, "land");
		assertEquals("章回演义", name(list.getChildAt(0), 0));
		assertEquals(RED, cover(list.getChildAt(0), 0));
	}

	/** A row view that the list hands on to a row past the last book: its slots show, open and select none. */
	@Test
	public void recycledRowShowsNoBooksPastTheEnd() throws Exception {
		for (int i = 0; i < 3; i++)
			storeBook(i);
		ActivityController<MainActivity> controller = launch(MainActivity.class, null);
		ListView list = controller.get().findViewById(R.id.bookshelf_layout_listview);
		// Three books fill row 0 in either orientation, so row 1 lies past the end, and the
		// adapter is handed row 0's view to reuse. Each slot must show no name or image and take
		// no clicks, and tapping the second check box must leave the adapter's static selection
		// map empty. The loop checks three portrait slots, then five after turning to landscape.
		for (int slots : new int[] { 3, 5 }) {
			View row = list.getAdapter().getView(1, list.getChildAt(0), list);
			for (int slot = 0; slot < slots; slot++) {
				assertEquals("", name(row, slot));
				assertNull(((ImageView) row.findViewById(IMAGES[slot])).getDrawable());
				assertFalse(row.findViewById(IMAGES[slot]).hasOnClickListeners());
			}
			row.findViewById(CHECKS[1]).performClick();
			assertTrue(slots == 3 ? BookShelfAdapter.map.isEmpty() : LandBookShelfAdapter.map.isEmpty());
			rotate(controller, "land");
		}
	}

	/** The covers a shelf of twelve books keeps: ten at most, the last asked for among them, at either end. */
	@Test
	public void coverCacheKeepsTheCoversAskedForLast() throws Exception {
		// Twelve books alternate the covers of books 0 and 1 and are named 书0 to 书11.
		for (int i = 0; i < 12; i++)
			storeBook(i % 2, "书" + i);
		MainActivity activity = launch(MainActivity.class, null).get();
		CoverFlow flow = activity.findViewById(R.id.coverflow_layout_coverflow);
		Object cache = field(activity, "mImageCache");
		List<Bitmap> images = field(cache, "mImages");
		// Holding the cache's monitor keeps any code that locks it from changing mImages during
		// the checks.
		synchronized (cache) {
			for (int i = 0; i < 12; i++)
				flow.getAdapter().getItem(i);
			assertTrue(images.get(11) != null);
			// After covers 0 to 11 are asked for, cover 11 is held; asking for 0 again must hold
			// it too, with at most ten covers kept.
			flow.getAdapter().getItem(0);
			assertTrue(images.get(0) != null);
			int kept = 0;
			for (Bitmap image : images)
				kept += image == null ? 0 : 1;
			assertTrue(kept + " covers", kept <= 10);
		}
	}

	/**
	 * "+" adds the orientation to the current qualifiers; idling afterwards runs the work that the
	 * changed activity queued.
	 */
	static void rotate(ActivityController<MainActivity> controller, String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		controller.configurationChange();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeEditShowsAndHidesChecksAndDeletes() throws Exception {
		for (int i = 0; i < 3; i++)
			storeBook(i);
		ActivityController<MainActivity> controller = launch(MainActivity.class, null);
		MainActivity activity = controller.get();
		// Starting in landscape, the test turns away and back before checking the landscape
		// adapter.
		rotate(controller, "port");
		rotate(controller, "land");
		ListView list = activity.findViewById(R.id.bookshelf_layout_listview);
		assertTrue(list.getAdapter() instanceof LandBookShelfAdapter);
		assertEquals("竹林小记", name(list.getChildAt(0), 2));
		View check = list.getChildAt(0).findViewById(R.id.bookshelf_item_book_check_layout_3);
		// A first tap on the right title button shows the check boxes; a second tap hides them and
		// restores "编辑" with the covers enabled.
		activity.findViewById(R.id.title_bar_right_btn).performClick();
		waitFor(() -> check.getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.title_bar_right_btn).performClick();
		waitFor(() -> check.getVisibility() == View.GONE);
		assertEquals("编辑", ((TextView) activity.findViewById(R.id.title_bar_right_btn)).getText());
		assertTrue(list.getChildAt(0).findViewById(IMAGES[2]).isEnabled());

		activity.findViewById(R.id.title_bar_right_btn).performClick();
		waitFor(() -> check.getVisibility() == View.VISIBLE);
		// Checking slot 1 deletes book 0; portrait then shows books 1 and 2, and book 2 has no
		// cover bitmap.
		list.getChildAt(0).findViewById(CHECKS[0]).performClick();
		activity.findViewById(R.id.title_bar_delete_btn).performClick();
		waitFor(() -> activity.findViewById(R.id.title_bar_delete_btn).getVisibility() == View.GONE);
		rotate(controller, "port");
		assertEquals("章回演义 竹林小记", name(list.getChildAt(0), 0) + " " + name(list.getChildAt(0), 1));
		assertEquals(RED, cover(list.getChildAt(0), 0));
		assertNull(((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(IMAGES[1])).getDrawable()).getBitmap());
	}

	@Test
	public void exitClosesShelfAndShop() throws Exception {
		storeBook(0);
		// The static book list is reset to empty before the shop launches.
		CustomApplication.mBookFileInfos = new ArrayList<BookFileInfo>();
		DownloadActivity shop = launch(DownloadActivity.class, null).get();
		MainActivity activity = launch(MainActivity.class, null).get();
		// Exit must finish the shop as well as the shelf.
		activity.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(shop.isFinishing());
	}

	@Test
	public void tapOnCoverOpensItsCatalog() throws Exception {
		storeBook(0);
		storeBook(1);
		MainActivity activity = launch(MainActivity.class, null).get();
		ListView list = activity.findViewById(R.id.bookshelf_layout_listview);
		// Tapping image slot 1 sends 章回演义 in the "BookFileInfo" extra; cover flow item 0 sends
		// 山河远行.
		list.getChildAt(0).findViewById(IMAGES[1]).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("章回演义", ((BookFileInfo) intent.getSerializableExtra("BookFileInfo")).name);

		CoverFlow flow = activity.findViewById(R.id.coverflow_layout_coverflow);
		flow.performItemClick(null, 0, 0);
		assertEquals("山河远行", ((BookFileInfo) shadowOf(activity).getNextStartedActivity().getSerializableExtra("BookFileInfo")).name);
	}
}
