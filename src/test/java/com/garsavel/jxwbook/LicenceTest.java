/*
 * Launches screens while the registration check fails and expects the refusal dialog, whose button
 * closes the screen. Two paths are covered: no service resolving for the interface's name, and a
 * resolvable service whose certification is empty. The second test also checks that destroying the
 * screen unbinds the service.
 */
package com.garsavel.jxwbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.garsavel.jxwbook.activity.CatalogActivity;
import com.welsara.engine.platsign.IPlatformService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LicenceTest extends AppTestBase {

	private static void assertLicenceRefusedAndClosing(android.app.Activity activity) {
		// The answer can arrive after launch, so the looper is idled until a dialog shows.
		waitFor(() -> !shownDialogs().isEmpty());
		AlertDialog licence = (AlertDialog) shownDialogs().get(0);
		assertEquals("提示", shadowOf(licence).getTitle());
		assertEquals("系统未注册授权，请注册正版软件", shadowOf(licence).getMessage());
		// The dialog must not be cancelable, so its button is the only way out.
		assertFalse(shadowOf(licence).isCancelable());
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Closing means the activity is finishing once the button is clicked.
		waitFor(() -> activity.isFinishing());
	}

	@Test
	public void noRegistrationServiceClosesTheScreen() {
		// Nothing is registered for the service here, so resolving finds no service.
		assertLicenceRefusedAndClosing(launch(MainActivity.class, null).get());
	}

	@Test
	public void anEmptyCertificationIsRefused() throws Exception {
		// The same component must be used for the resolve entry and for the bind registration, or
		// the bind would not reach this binder.
		ComponentName service = new ComponentName("com.welsara.platform", "com.welsara.platform.PlatformService");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = service.getPackageName();
		info.serviceInfo.name = service.getClassName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(IPlatformService.class.getName()), info);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new IPlatformService.Stub() {

			@Override
			public String getCertification() {
				// An empty string counts as empty for TextUtils.isEmpty, so the screen must
				// refuse.
				return "";
			}

			@Override
			public String getCustomIsbn() {
				return null;
			}

			@Override
			public String getFlashID() {
				return null;
			}

			@Override
			public String getSeries() {
				return null;
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class);
		ActivityController<CatalogActivity> catalog = launch(CatalogActivity.class, intent.putExtra("BookFileInfo", storeBook(0)));
		assertLicenceRefusedAndClosing(catalog.get());
		catalog.pause().stop().destroy();
		// After destroy, exactly the one connection made for the check must have been unbound.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
