/*
 * Tests the lock screen, MainActivity. Digits are pressed through buttons found by resource name,
 * and the saved code is read from the UserDetails preferences under SetPassword. With no stored
 * code, the first entry becomes the candidate and a second, matching entry saves it. With a stored
 * code, a match starts the home screen and a miss shows an error and clears the field.
 */
package com.pritatix.myapps.smslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	@Before
	public void setUp() {
		Phone.start();
	}

	static MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Looks up button0 to button9 by name, so each character must be a digit that has such an id.
	 * The looper is idled once, after the whole group.
	 */
	static void press(MainActivity screen, String digits) {
		for (char d : digits.toCharArray()) {
			screen.findViewById(screen.getResources().getIdentifier("button" + d, "id", screen.getPackageName())).performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	static String text(MainActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Null means no code has been set yet.
	 */
	static String storedCode() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString("SetPassword", null);
	}

	static void assertOpensHome(MainActivity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SMSLocker_FirstPage.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void firstRunSetsTheCodeAfterConfirmation() {
		MainActivity screen = open();
		assertEquals("Set Your Password", text(screen, R.id.textView1));
		press(screen, "12345");
		assertEquals("Confirm Password", text(screen, R.id.textView1));
		// The entry field is emptied between the first entry and the confirmation.
		assertEquals("", text(screen, R.id.editText1));
		press(screen, "12345");
		assertEquals("12345", storedCode());
		assertOpensHome(screen);
	}

	@Test
	public void firstRunWithAnotherConfirmationAsksAgain() {
		MainActivity screen = open();
		press(screen, "12345");
		press(screen, "54321");
		assertEquals("Entered Password is Wrong. Please Confirm Again.", text(screen, R.id.txterror));
		// After a mismatch the confirmation field is cleared and nothing is saved.
		assertEquals("", text(screen, R.id.editText5));
		assertNull(storedCode());
		// the first entry is kept, so the right confirmation still sets it
		press(screen, "12345");
		assertEquals("12345", storedCode());
	}

	@Test
	public void storedCodeUnlocksAndAWrongOneIsRefused() {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit().putString("SetPassword", "12345").commit();
		MainActivity screen = open();
		assertEquals("Enter Password", text(screen, R.id.textView1));
		press(screen, "11111");
		assertEquals("Entered Password is Wrong. Please Try Again.", text(screen, R.id.txterror));
		assertEquals("", text(screen, R.id.editText1));
		// A wrong code starts no activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
		press(screen, "12345");
		assertOpensHome(screen);
	}
}
