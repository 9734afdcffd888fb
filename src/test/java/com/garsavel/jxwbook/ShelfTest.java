package com.garsavel.jxwbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavel.jxwbook.activity.CatalogActivity;
import com.garsavel.jxwbook.activity.DownloadActivity;
import com.garsavel.jxwbook.adapter.BookShelfAdapter;
import com.garsavel.jxwbook.adapter.LandBookShelfAdapter;
import com.garsavel.jxwbook.view.CoverFlow;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class ShelfTest extends AppTestBase {

	@Test
	public void emptyShelfAsksToOpenTheShop() {
		MainActivity activity = launch(MainActivity.class, null).get();
		waitFor(() -> shownDialogs().size() == 2);
		AlertDialog ask = (AlertDialog) shownDialogs().get(1);
		assertEquals("书架暂时没有书籍，是否进去书店进行下载？", ((TextView) ask.findViewById(android.R.id.message)).getText());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void shelfShowsStoredBooks() throws Exception {
		for (int i = 0; i < 3; i++)
			storeBook(i);
		MainActivity activity = launch(MainActivity.class, null).get();
		ListView list = activity.findViewById(R.id.bookshelf_layout_listview);
		assertTrue(list.getAdapter() instanceof BookShelfAdapter);
		View row = list.getChildAt(0);
		for (int k = 0; k < 3; k++) {
			TextView name = row.findViewById(new int[] { R.id.bookshelf_item_book_name_1, R.id.bookshelf_item_book_name_2, R.id.bookshelf_item_book_name_3 }[k]);
			System.out.println("NAME " + name.getText());
		}
		CoverFlow flow = activity.findViewById(R.id.coverflow_layout_coverflow);
		System.out.println("FLOW " + flow.getAdapter().getCount());
	}
}
