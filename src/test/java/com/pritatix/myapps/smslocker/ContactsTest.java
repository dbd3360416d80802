/*
 * Tests the add-contact and remove-contact screens against the provider-backed phone stores that
 * Phone.start registers. Contacts and SMS rows are written through the ContentResolver. The
 * screens are driven by search text, row taps and menu titles, and the results are read back from
 * DBHelper and from the phone's SMS store. Locking a contact moves that contact's messages into
 * the locker and out of the phone. Unlocking puts them back, with received and sent types
 * restored.
 */
package com.pritatix.myapps.smslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Phone.start registers a provider for the "sms" authority, so the inserts and queries made
	 * through this URI reach it.
	 */
	static final Uri SMS = Uri.parse("content://sms");
	ContentResolver phone;
	DBHelper db;

	@Before
	public void setUp() {
		// Must come before the resolver is used or a screen is built, because it installs the
		// providers and the SMS service both depend on.
		Phone.start();
		phone = RuntimeEnvironment.getApplication().getContentResolver();
		db = new DBHelper(RuntimeEnvironment.getApplication());
	}

	/**
	 * Stores the number exactly as typed, spaces, brackets and dashes included, so the screens
	 * must cope with formatted numbers.
	 */
	void contact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		phone.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
	}

	/**
	 * The type value follows Android's SMS convention, used throughout these tests: 1 for a
	 * received message and 2 for a sent one.
	 */
	void sms(String address, int type, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("type", type);
		values.put("body", body);
		values.put("date", date);
		phone.insert(SMS, values);
	}

	/**
	 * Joins every SMS row in insertion order as "address type body;", so a whole store can be
	 * compared as one string. A null body prints as "null".
	 */
	String phoneSms() {
		StringBuilder all = new StringBuilder();
		Cursor c = phone.query(SMS, null, null, null, "_id ASC");
		while (c.moveToNext()) {
			all.append(c.getString(c.getColumnIndex("address"))).append(" ").append(c.getInt(c.getColumnIndex("type")))
					.append(" ").append(c.getString(c.getColumnIndex("body"))).append(";");
		}
		return all.toString();
	}

	/**
	 * Reads one number's locker through GetSMS, with a limit of "50". Each row is written as the
	 * body (column 2) and the flag in column 5; the assertions show Y for sent and N for received.
	 */
	String locker(String number) throws Exception {
		StringBuilder all = new StringBuilder();
		db.open();
		Cursor c = db.GetSMS(number, "50");
		while (c.moveToNext()) {
			all.append(c.getString(2)).append(" ").append(c.getString(5)).append(";");
		}
		return all.toString();
	}

	/**
	 * Builds a fresh view for the position and clicks through the list, so the screen's own
	 * item-click listener runs as it would for a user tap.
	 */
	static void tap(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	@Test
	public void searchThenLockMovesTheThreadIntoTheLocker() throws Exception {
		contact("Ann Lee", "+1 (555) 123-4567");
		contact("Bob Roy", "555-987-6543");
		sms("+15551234567", 1, "hello", 1000);
		sms("+15551234567", 2, "hi back", 2000);
		// The assertions show that a message with a null body stays in the phone and is not copied
		// into the locker. The other contact's message is left alone as well.
		sms("+15551234567", 1, null, 2500);
		sms("5559876543", 1, "other", 3000);
		ContactListActivity screen = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());

		((EditText) screen.findViewById(R.id.inputSearch)).setText("ann");
		// Filtering finishes asynchronously, so the loop idles the main looper for at most about
		// two seconds (200 rounds of 10 ms) until one row is left.
		for (int i = 0; i < 200 && list.getAdapter().getCount() != 1; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, list.getAdapter().getCount());

		tap(list, 0);
		// ADDSelected is the menu title that locks the checked contacts. Success shows the toast
		// and finishes the screen.
		Phone.menu(screen, ContactListActivity.ADDSelected);
		assertEquals("Saved Successfully.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		db.open();
		// The returned cursor is read without a move call, so CheckContact must hand it back
		// already on its row; column 1 holds the name.
		Cursor ann = db.CheckContact("5551234567");
		assertEquals("Ann Lee", ann.getString(1));
		assertEquals("hello N;hi back Y;", locker("5551234567"));
		assertEquals("+15551234567 1 null;5559876543 1 other;", phoneSms());
	}

	@Test
	public void lockingNothingOnlyAsks() {
		contact("Ann Lee", "5551234567");
		ContactListActivity screen = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		Phone.menu(screen, ContactListActivity.ADDSelected);
		assertEquals("Please Select Atleast One Contact.", ShadowToast.getTextOfLatestToast());
		assertTrue(!screen.isFinishing());
	}

	@Test
	public void unlockingPutsTheMessagesBackInThePhone() throws Exception {
		// Writes locker rows directly. The expected phone types show that the fifth argument
		// decides how a message goes back: Y becomes type 2 and N becomes type 1.
		db.InsertContact("Ann Lee", "5551234567");
		db.InsertContact("Bob Roy", "5559876543");
		db.InsertSMS("hello", "5551234567", "1000", "R", "N");
		db.InsertSMS("hi back", "5551234567", "2000", "R", "Y");
		db.InsertSMS("other", "5559876543", "3000", "R", "N");
		db.close();
		DeleteContacts screen = Robolectric.buildActivity(DeleteContacts.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Taps the first contact, which becomes checked; only that contact's messages go back to
		// the phone.
		tap(list, 0);
		assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list).findViewById(R.id.checkedTextView)).isChecked());
		Phone.menu(screen, DeleteContacts.DELETE);
		assertTrue(screen.isFinishing());
		assertEquals("5551234567 1 hello;5551234567 2 hi back;", phoneSms());
		db.open();
		assertEquals(1, db.GetContacts().getCount());
		// The unlocked contact's locker is empty and only the other contact is left.
		assertEquals("", locker("5551234567"));

		// A new screen checks the header box. It asks for confirmation, and the positive button
		// unlocks every remaining contact, which puts the other number's message at the end of the
		// phone store.
		screen = Robolectric.buildActivity(DeleteContacts.class).setup().get();
		screen.findViewById(R.id.checkedTextView1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Work started by the dialog delivers its results on idle, as set up by Phone.start.
		ShadowLooper.idleMainLooper();
		db.open();
		assertEquals(0, db.GetContacts().getCount());
		assertTrue(phoneSms().endsWith("5559876543 1 other;"));
	}
}
