/*
 * Tests the home screen against a locker prepared in setUp: two contacts, and three messages for
 * the first, two marked N and one marked R. Rows are read from the adapter's maps and started
 * activities from Robolectric's shadow. Menu items are tapped through Phone.menu, so each test
 * checks the list that fillListView built when the screen was set up.
 */
package com.pritatix.myapps.smslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirstPageTest {
	DBHelper db;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		db = new DBHelper(RuntimeEnvironment.getApplication());
		// Saved with a plus and country digit. The conversation test still expects the bare ten
		// digits in the Sender extra, so the stored number does not keep that prefix.
		db.InsertContact("Ann Lee", "+15551234567");
		db.InsertContact("Bob Roy", "5559876543");
		// Third argument empty. Two of these rows are marked N, and they are exactly the two
		// counted as unread in the first test; the R row is not counted.
		db.InsertSMS("one", "5551234567", "", "N", "N");
		db.InsertSMS("two", "5551234567", "", "N", "N");
		db.InsertSMS("seen", "5551234567", "", "R", "N");
		db.close();
	}

	/**
	 * Builds "name: count" from one adapter map, for example "X: 2 Unread".
	 */
	static String row(SMSLocker_FirstPage home, int position) {
		Map<?, ?> row = (Map<?, ?>) ((ListView) home.findViewById(R.id.listView1)).getAdapter().getItem(position);
		return row.get("Name") + ": " + row.get("Unread");
	}

	/**
	 * The short class name is relative to the package, hence the leading dot in the expected
	 * values.
	 */
	static String started(SMSLocker_FirstPage home) {
		return shadowOf(home).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void listsLockedContactsWithUnreadCountsAndOpensTheirConversation() {
		SMSLocker_FirstPage home = Robolectric.buildActivity(SMSLocker_FirstPage.class).setup().get();
		assertEquals("Ann Lee: 2 Unread", row(home, 0));
		assertEquals("Bob Roy: 0 Unread", row(home, 1));

		ListView list = (ListView) home.findViewById(R.id.listView1);
		// The tap starts the conversation with the number and name joined by an underscore.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent conversation = shadowOf(home).getNextStartedActivity();
		assertEquals(HelloBubblesActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals("5551234567_Ann Lee", conversation.getStringExtra("Sender"));

		Phone.menu(home, SMSLocker_FirstPage.ADD);
		assertEquals(".ContactListActivity", started(home));
		Phone.menu(home, SMSLocker_FirstPage.REMOVE);
		assertEquals(".DeleteContacts", started(home));
	}

	@Test
	public void refillsOnANewMessage() throws Exception {
		SMSLocker_FirstPage home = Robolectric.buildActivity(SMSLocker_FirstPage.class).setup().get();
		db.open();
		// Inserted after the list was built, so only the refill triggered by the broadcast can
		// raise the second contact's count from 0 to 1.
		db.InsertSMS("three", "5559876543", "", "N", "N");
		home.sendBroadcast(new Intent("CONTENTS_NOTIFICATION"));
		ShadowLooper.idleMainLooper();
		assertEquals("Bob Roy: 1 Unread", row(home, 1));
	}

	@Test
	public void restoreBringsBackWhatTheBackupHeld() throws Exception {
		SMSLocker_FirstPage home = Robolectric.buildActivity(SMSLocker_FirstPage.class).setup().get();
		// Restoring before any backup exists must report none, so this step has to come before the
		// backup.
		Phone.menu(home, SMSLocker_FirstPage.RESTORE);
		assertEquals("No Backup Found.", ShadowToast.getTextOfLatestToast());

		Phone.menu(home, SMSLocker_FirstPage.BACKUP);
		assertEquals("Backup Saved.", ShadowToast.getTextOfLatestToast());
		db.open();
		// Removes the contact with id 2 so the list drops to one row; the restore below must then
		// bring that row back.
		db.DeleteContactbyID("", "2", home);
		home.fillListView();
		assertEquals(1, ((ListView) home.findViewById(R.id.listView1)).getAdapter().getCount());

		Phone.menu(home, SMSLocker_FirstPage.RESTORE);
		assertEquals("Backup Restored.", ShadowToast.getTextOfLatestToast());
		assertEquals("Bob Roy: 0 Unread", row(home, 1));
	}

	@Test
	public void backgroundIsTheChosenImageWhenItExists() throws Exception {
		SMSLocker_FirstPage home = Robolectric.buildActivity(SMSLocker_FirstPage.class).setup().get();
		BitmapDrawable bundled = (BitmapDrawable) home.findViewById(R.id.Main_Layout).getBackground();
		// The bundled drawable is any width but 7, so the later width of 7 shows that the file was
		// used.
		assertNotEquals(7, bundled.getBitmap().getWidth());

		// The first activity already created the Background directory, so the file can be written
		// here without creating it.
		File image = new File(Environment.getExternalStorageDirectory(), "SMS Locker/Background/Image-47.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// changeBack runs on resume, so a new activity is built to pick up the file; the 7 by 3
		// bitmap is recognised by its width.
		home = Robolectric.buildActivity(SMSLocker_FirstPage.class).setup().get();
		BitmapDrawable chosen = (BitmapDrawable) home.findViewById(R.id.Main_Layout).getBackground();
		assertEquals(7, chosen.getBitmap().getWidth());
	}
}
