/*
 * Keeps each screen that extends it in immersive full-screen mode and checks the platform
 * signature when it opens. onCreate registers the activity with the application and hooks
 * decor-view visibility and focus listeners so the system bars are hidden again whenever they
 * reappear. Resume, window focus and volume or back keys reapply the flags at once and again 500
 * ms later. If verification reports failure, a dialog is shown whose button closes the activity.
 * onDestroy releases the checker, so it relies on onCreate having built it.
 */
package com.garsavel.jxwbook.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.welsara.engine.platsign.PlatSignatureWrapper;
import com.garsavel.jxwbook.application.CustomApplication;

public class BaseActivity extends Activity {

	private PlatSignatureWrapper mPlatformSignature;

	/**
	 * Created while the activity is constructed on the main thread, so the delayed reapply runs on
	 * the UI thread.
	 */
	private Handler mRestoreImmersiveModeHandler = new Handler();

	private Runnable restoreImmersiveModeRunnable = new Runnable() {

		@Override
		public void run() {
			restoreTransparentBars();
		}
	};

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CustomApplication.getInstance().addActivity(this);
		final View decor = getWindow().getDecorView();
		decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{

			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				restoreTransparentBars();
			}
		});
		decor.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				restoreTransparentBars();
			}
		});

		// Created here and released in onDestroy; a subclass that skips super.onCreate would make
		// onDestroy fail on a null field.
		mPlatformSignature = new PlatSignatureWrapper(this);
		mPlatformSignature.start(new PlatSignatureWrapper.OnVerify()
		{
			@Override
			public void onError(boolean status)
			{
				// A true status ends the check quietly; only false brings up the dialog that
				// finishes the activity.
				if (status)
					return;

				PlatSignatureWrapper.showDialog(BaseActivity.this, "提示", "系统未注册授权，请注册正版软件", "确定", new Runnable()
				{
					@Override
					public void run()
					{
						BaseActivity.this.finish();
					}
				});
			}
		});

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mPlatformSignature.release();
	}

	@Override
	protected void onResume()
	{
		restoreTranslucentBarsDelayed();
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		restoreTranslucentBarsDelayed();
	}

	@SuppressLint("NewApi")
	private void restoreTransparentBars()
	{
		final View decor = getWindow().getDecorView();
		// Hides both bars and lays content out behind them; the sticky flag lets a swipe show the
		// bars only briefly.
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public void restoreTranslucentBarsDelayed()
	{
		restoreTransparentBars();
		// The second pass 500 ms later catches bars the system shows again after a focus or key
		// change; each call posts one more run.
		mRestoreImmersiveModeHandler.postDelayed(restoreImmersiveModeRunnable, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_BACK:
				// Returns to the default handling afterwards, so back still closes the screen.
				restoreTranslucentBarsDelayed();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
