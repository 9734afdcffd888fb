package com.garsavel.jxwbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.garsavel.jxwbook.bean.BookFileInfo;
import com.garsavel.jxwbook.util.Params;
import com.garsavel.jxwbook.util.SqliteUtils;
import com.welsara.engine.jhtsearch.SearchEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/**
 * Starts the shop stand-in once, points Params at it, and gives the tests the app's own start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final File SHOP = new File("stubs/shop");
	public static final String[][] BOOKS = { { "shanhe", "山河远行" }, { "zhanghui", "章回演义" }, { "zhulin", "竹林小记" } };
	protected static ShopServer sServer;

	@Before
	public void startShop() throws IOException {
		if (sServer == null)
			sServer = ShopServer.start(SHOP);
		Params.SERVER_URL = sServer.getUrl();
	}

	/** Closes the book a screen left open: the engine holds one book at a time for the process. */
	@After
	public void closeBook() throws Exception {
		java.lang.reflect.Field open = SearchEngine.class.getDeclaredField("mSearchEngine");
		open.setAccessible(true);
		if (open.get(null) != null)
			((SearchEngine) open.get(null)).release();
	}

	/** Launches the app as Android does: the launcher activity, created, started and shown. */
	protected static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Idles the main looper until cond holds, for the app's background threads. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	protected static File bookFolder() {
		return new File(Environment.getExternalStorageDirectory(), "jxwbook");
	}

	/** Puts a sample book on the shelf as a finished download leaves it: its file and its row. */
	protected static BookFileInfo storeBook(int index) throws IOException {
		return storeBook(index, BOOKS[index][1]);
	}

	protected static BookFileInfo storeBook(int index, String name) throws IOException {
		BookFileInfo info = new BookFileInfo();
		info.id = name.hashCode();
		info.name = name;
		File file = new File(bookFolder(), info.name + ".vsc");
		file.getParentFile().mkdirs();
		Files.copy(new File(SHOP, BOOKS[index][0] + ".vsc").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		info.size = String.valueOf(file.length());
		info.preview = BOOKS[index][0] + ".png";
		info.path = BOOKS[index][0] + ".vsc";
		info.bookPath = file.getPath();
		info.downProgress = "100";
		android.content.Context context = RuntimeEnvironment.getApplication();
		SqliteUtils.initDBFile(context);
		SqliteUtils.initDBTable(context, null);
		SqliteUtils.insertBookFileInfo(context, null, info);
		return info;
	}

	/** A private field of the app's, for what a screen holds but does not show as a view. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** The dialogs that are showing, oldest first. */
	protected static java.util.List<Dialog> shownDialogs() {
		java.util.List<Dialog> shown = new java.util.ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				shown.add(dialog);
		return shown;
	}
}
