/*
 * Robolectric tests of the shop, reached from the shelf's 书店 button with the first book already
 * stored. row and shown read the shop's list after idling the main looper. Failures are provoked
 * by pointing the shop's URLs at a local port where nothing listens.
 */
package com.garsavel.jxwbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavel.jxwbook.activity.DownloadActivity;
import com.garsavel.jxwbook.application.CustomApplication;
import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.util.Params;
import com.garsavel.jxwbook.util.SqliteUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

public class ShopTest extends AppTestBase {

	/** 书店 on a shelf holding the first book: the shop that the shelf opens. */
	private DownloadActivity openShop() throws Exception {
		MainActivity shelf = launch(MainActivity.class, null).get();
		shelf.findViewById(R.id.title_bar_left_btn).performClick();
		waitFor(() -> shelf.isFinishing());
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		// Waits for the shelf to finish, then launches the shop with the intent the shelf started.
		assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
		return launch(DownloadActivity.class, intent).get();
	}

	private static View row(DownloadActivity shop, int position) {
		ListView list = shop.findViewById(R.id.download_list);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The child index is the adapter position minus the first visible position; for example,
		// position 2 with row 1 first visible is child 1. An off-screen position yields null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void shopListsDownloadsAndShelvesBooks() throws Exception {
		storeBook(0);
		DownloadActivity shop = openShop();
		assertEquals(3, ((ListView) shop.findViewById(R.id.download_list)).getAdapter().getCount());
		assertEquals("山河远行", text(row(shop, 0), R.id.download_book_name));
		// The already stored book's row reads "已下载".
		assertEquals("已下载", text(row(shop, 0), R.id.download_item_downliad_btn));
		View row = row(shop, 1);
		assertEquals("章回演义", text(row, R.id.download_book_name));
		long size = new File(SHOP, "zhanghui.vsc").length();
		// The size in megabytes with at most two decimals: 1572864 bytes gives "1.5M".
		assertEquals(new java.text.DecimalFormat("#.##").format(size / 1024.0 / 1024) + "M", text(row, R.id.download_book_file_size));
		ImageView preview = row.findViewById(R.id.download_list_item_image);
		waitFor(() -> preview.getDrawable() != null);
		assertEquals(Color.rgb(170, 50, 40), ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(1, 1));

		// Downloading shows the progress layout; when done, the file matches the shop's file in
		// length, the database lists it second, and the button is disabled.
		row.findViewById(R.id.download_item_downliad_btn).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.download_progress_layout).getVisibility());
		File book = new File(bookFolder(), "章回演义.vsc");
		waitFor(() -> "已下载".equals(text(row(shop, 1), R.id.download_item_downliad_btn)));
		assertTrue(Files.readAllBytes(book.toPath()).length == size);
		List<BookFileInfo> stored = SqliteUtils.getBookFileInfoList(shop, null);
		assertEquals(2, stored.size());
		assertEquals(book.getPath(), stored.get(1).bookPath);
		assertFalse(row(shop, 1).findViewById(R.id.download_item_downliad_btn).isEnabled());

		// A download that fails, with the shop gone meanwhile, offers 下载 again.
		try (ServerSocket socket = new ServerSocket(0)) {
			// Port 0 picks a free port, and the socket closes at the end of the block, so nothing
			// listens at the URL and row 2's download fails.
			CustomApplication.url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		row(shop, 2).findViewById(R.id.download_item_downliad_btn).performClick();
		waitFor(() -> row(shop, 2).findViewById(R.id.download_item_downliad_btn).isEnabled()
				&& row(shop, 2).findViewById(R.id.download_progress_layout).getVisibility() == View.GONE);
		assertEquals("下载", text(row(shop, 2), R.id.download_item_downliad_btn));

		// Going back starts a new shelf, where the download sits in slot 2.
		shop.findViewById(R.id.download_title_bar_left_btn).performClick();
		Intent back = shadowOf(shop).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		MainActivity shelf = launch(MainActivity.class, back).get();
		View shelfRow = ((ListView) shelf.findViewById(R.id.bookshelf_layout_listview)).getChildAt(0);
		assertEquals("章回演义", ((TextView) shelfRow.findViewById(R.id.bookshelf_item_book_name_2)).getText());

		DownloadActivity again = openShop();
		assertEquals("已下载", text(row(again, 1), R.id.download_item_downliad_btn));
		assertEquals("下载", text(row(again, 2), R.id.download_item_downliad_btn));
	}

	@Test
	public void searchFiltersByName() throws Exception {
		storeBook(0);
		DownloadActivity shop = openShop();
		EditText keyword = shop.findViewById(R.id.download_title_edit_text);
		View search = shop.findViewById(R.id.download_title_bar_right_btn);
		String all = "山河远行 章回演义 竹林小记";
		// A blank keyword gives the toast_hint toast; a keyword with no match toasts and keeps all
		// three books; clearing the text restores the full list without a search tap.
		keyword.setText("竹林");
		search.performClick();
		assertEquals("竹林小记", shown(shop));
		keyword.setText("  ");
		search.performClick();
		assertEquals(shop.getString(R.string.toast_hint), ShadowToast.getTextOfLatestToast());
		keyword.setText("水浒");
		search.performClick();
		assertEquals("没有搜索到相关内容", ShadowToast.getTextOfLatestToast());
		assertEquals(all, shown(shop));
		keyword.setText("");
		assertEquals(all, shown(shop));
		keyword.setText("章回");
		search.performClick();
		assertEquals("章回演义", shown(shop));
		keyword.setText("");
		assertEquals(all, shown(shop));
	}

	/** The names in the rows that the shop's list shows. */
	private static String shown(DownloadActivity shop) {
		ListView list = shop.findViewById(R.id.download_list);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		StringBuilder names = new StringBuilder();
		// Names of the visible rows joined by spaces; the leading space is trimmed.
		for (int i = 0; i < list.getChildCount(); i++)
			names.append(' ').append(text(list.getChildAt(i), R.id.download_book_name));
		return names.toString().trim();
	}

	@Test
	public void shopDownLeavesTheShelf() throws Exception {
		storeBook(0);
		try (ServerSocket socket = new ServerSocket(0)) {
			Params.SERVER_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		MainActivity shelf = launch(MainActivity.class, null).get();
		shelf.findViewById(R.id.title_bar_left_btn).performClick();
		// Thread.sleep gives other threads real time, since idle only runs the main looper; the
		// shelf must stay open and start nothing.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(shelf.isFinishing());
		assertNull(shadowOf(shelf).getNextStartedActivity());
	}
}
