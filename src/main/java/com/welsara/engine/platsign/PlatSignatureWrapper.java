/*
 * Checks platform registration through a bound service. start resolves a service for an intent
 * named after IPlatformService, binds it explicitly and reports through OnVerify. The answer
 * arrives synchronously from start when nothing resolves or binding fails, and otherwise from
 * onServiceConnected. release unbinds only after a successful bind. showDialog shows a
 * non-cancelable alert whose single button runs the given task.
 */
package com.welsara.engine.platsign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

/**
 * Asks the device's platform registration service whether this system is registered.
 */
public class PlatSignatureWrapper {

	private static final String TAG = "PlatSignatureWrapper";

	public interface OnVerify {
		/**
		 * @param status true when the system is registered
		 */
		void onError(boolean status);
	}

	private Context mContext;
	private ServiceConnection mConnection;
	private boolean mBound;

	public PlatSignatureWrapper(Context context) {
		mContext = context;
	}

	/**
	 * Binds the service found by the interface's name and answers true only for a non-empty
	 * certification; every failure answers false.
	 */
	public void start(final OnVerify verify) {
		// The intent's action is the interface's fully qualified class name.
		Intent intent = new Intent(IPlatformService.class.getName());
		ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
		// When nothing resolves, the answer is false and no bind is attempted.
		if (info == null || info.serviceInfo == null) {
			Log.i(TAG, "no platform service");
			verify.onError(false);
			return;
		}
		// An explicit component is needed because newer Android versions reject bindService with
		// an implicit intent.
		intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				String certification = null;
				try {
					IPlatformService service = IPlatformService.Stub.asInterface(binder);
					if (service != null)
						certification = service.getCertification();
				} catch (RemoteException e) {
					// After a RemoteException the certification stays null, so the answer is
					// false.
					Log.i(TAG, "getCertification failed", e);
				}
				// The argument is the registration status, so a null or empty certification sends
				// false.
				verify.onError(!TextUtils.isEmpty(certification));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		if (!mBound)
			verify.onError(false);
	}

	public void release() {
		if (mBound) {
			// Cleared before unbinding, so a second release does nothing.
			mBound = false;
			mContext.unbindService(mConnection);
		}
	}

	public static void showDialog(Activity activity, String title, String message, String button, final Runnable runnable) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog cannot be dismissed by back or an outside tap, so this button
						// is the only way out.
						runnable.run();
					}
				}).show();
	}
}
