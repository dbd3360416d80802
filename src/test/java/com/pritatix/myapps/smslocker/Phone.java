/*
 * Sets up the phone around the app for Robolectric tests and taps options-menu items by title.
 * start must run before any screen is built or any resolver call is made. The app and the tests
 * share the SMS service stub, the AsyncTask executor and the two content providers that start
 * installs.
 */
package com.pritatix.myapps.smslocker;

import android.app.Activity;
import android.os.Binder;
import android.view.MenuItem;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import phone.ContactsStore;
import phone.SmsStore;

/**
 * Test helper: the phone around the app, its SMS store and contacts, and a user's menu taps.
 */
public class Phone {
	/**
	 * Registers the phone's stores and its radio's SMS service (subscription 1, no IMS), which
	 * Robolectric's SmsManager asks before it splits a text; background tasks run in place, their
	 * results on idle.
	 */
	public static void start() {
		// Every ISms call is answered by its return type: false for boolean, 1 for int, and a new
		// Binder for anything else.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false
						: method.getReturnType() == int.class ? (Object) 1 : new Binder()));
		// The tests never wait on another thread; only the delivery of results still needs the
		// main looper to be idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
	}

	/** Opens the options menu of the screen and taps the item with that title. */
	public static void menu(Activity screen, String title) {
		RoboMenu menu = new RoboMenu(screen);
		// The menu is created and then prepared, in that order, so any item changed in the prepare
		// step is shown as a user would see it.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles must match exactly, unlike the home screen's case-insensitive check. The
			// first match is tapped and the looper is idled, so posted work and toasts land before
			// the method returns.
			if (item.getTitle().toString().equals(title)) {
				screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// A title that is not in the menu fails the calling test.
		throw new AssertionError("no menu item " + title);
	}
}
