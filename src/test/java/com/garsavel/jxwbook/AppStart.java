package com.garsavel.jxwbook;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the shop stand-in on a free port of 127.0.0.1, then the app launched as
 * Android does; prints the open dialogs and writes what the screen shows to target/start.png.
 * Not part of the default test run.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("shop stand-in: " + sServer.getUrl());
		Activity activity = launch(MainActivity.class, null).get();
		for (int i = 0; i < 100 && shownDialogs().size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		for (Dialog dialog : shownDialogs()) {
			View view = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
			TextView message = dialog.findViewById(android.R.id.message);
			System.out.println("dialog: " + message.getText());
		}
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}
}
