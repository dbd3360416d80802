/*
 * Launches the app from its launcher entry and replays the key groups from the "keys" system
 * property on the lock screen, printing its title and error texts after each group. A "/" group
 * relaunches; shared preferences last for the whole test, so a stored code carries over. Any
 * activity the screen starts is built from the same intent, and its class and title are printed.
 */
package com.pritatix.myapps.smslocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher under Robolectric, the phone's stores registered, and presses
 * the digits given in -Dkeys on the lock screen, printing what it shows. Groups are split by
 * commas; "/" starts the app again, the stored code kept:
 * mvn -q test -Dtest=Start -Dkeys=12345,12345,/,11111,12345
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launcher() throws Exception {
		Phone.start();
		Activity screen = launch();
		// Without -Dkeys the property is empty and split gives one empty group, which presses
		// nothing and prints the screen once more.
		for (String keys : System.getProperty("keys", "").split(",")) {
			if (keys.equals("/")) {
				screen = launch();
				continue;
			}
			// screen is always the launcher activity, never the page opened below, so every group
			// is pressed on the lock screen.
			LockScreenTest.press((MainActivity) screen, keys);
			System.out.println("pressed " + keys + ": " + show(screen));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				// Building the page from the recorded intent runs its full setup, so an opened
				// home page also fills its list.
				Activity page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				System.out.println("opened " + page.getClass().getSimpleName() + " titled " + page.getTitle());
			}
		}
	}

	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent names the app's launcher activity, which the cast in the loop expects
		// to be MainActivity.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
		System.out.println("started " + screen.getClass().getSimpleName() + ": " + show(screen));
		return screen;
	}

	static String show(Activity screen) {
		// Reads textView1 and txterror, so it works only on a screen whose layout has both ids, as
		// the lock screen's does.
		return "\"" + ((TextView) screen.findViewById(R.id.textView1)).getText() + "\" \"" + ((TextView) screen.findViewById(R.id.txterror)).getText() + "\"";
	}
}
