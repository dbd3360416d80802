/*
 * Tests incoming, shown, sent and deleted messages for the one locked contact added in setUp.
 * Incoming texts are built as raw PDUs and sent as ordered SMS_RECEIVED broadcasts. A low-priority
 * recorder shows whether the app stopped the broadcast. The conversation and delete screens are
 * opened with the number_name Sender extra, and the locker is read back as the body plus two
 * flags. Together the tests check that a locked sender's text is stored, hidden, notified, shown
 * as a bubble and marked read, and that messages are sent, copied and removed singly or all at
 * once.
 */
package com.pritatix.myapps.smslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * DAY is 24 × 3600 × 1000 = 86,400,000 ms, so MONDAY + DAY always falls on a different
	 * calendar day from MONDAY and gets its own header.
	 */
	static final long DAY = 24 * 3600 * 1000L, MONDAY = 1765195200000L;
	Application app;
	DBHelper db;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		app = RuntimeEnvironment.getApplication();
		db = new DBHelper(app);
		db.InsertContact("Ann Lee", "5551234567");
	}

	/** A GSM SMS-DELIVER PDU from that number with that 7-bit text. */
	static byte[] pdu(String from, String text) {
		// Writes, in order: an empty service-centre field, the first octet, the sender's digit
		// count, a type-of-address byte chosen by the leading plus, the digits, zero protocol and
		// coding bytes, a fixed seven-byte block in the timestamp position, the character count,
		// and the packed text.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		// Digits are packed two per byte, low nibble first, and an odd count is padded with F. For
		// example, "15551234567" has 11 digits and becomes "15551234567F".
		String swapped = digits.length() % 2 == 1 ? digits + "F" : digits;
		out.write(0);
		out.write(0x04);
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < swapped.length(); i += 2) {
			// Parses each pair as hex in reversed order, so the pair "15" is written as 0x51.
			out.write(Integer.parseInt("" + swapped.charAt(i + 1) + swapped.charAt(i), 16));
		}
		out.write(0);
		out.write(0);
		out.write(new byte[] { 0x52, 0x21, 0x51, 0x30, 0, 0, 0 }, 0, 7);
		// Each character is packed as its own 7-bit code, which matches the default alphabet only
		// for characters such as plain letters, digits and spaces.
		out.write(text.length());
		int bits = 0, septets = 0;
		for (char c : text.toCharArray()) {
			// Each character is placed above the bits still pending, and every full byte is
			// written and shifted out. For "Hi": 'H' (0x48) leaves 7 pending bits; then 'i' (0x69)
			// shifted by 7 gives 0x34C8, so 0xC8 is written and 0x34 is left with 6 bits.
			septets |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, septets >>= 8) {
				out.write(septets & 0xFF);
			}
		}
		// Leftover bits make one last byte, 0x34 for "Hi". After 8 characters the count is back to
		// 0 and no extra byte is written.
		if (bits > 0) {
			out.write(septets);
		}
		return out.toByteArray();
	}

	/** Delivers an SMS as the radio does: an ordered broadcast; returns who came after the app. */
	ArrayList<String> deliver(String from, String text) {
		// The recorder is registered at priority 0 for the same action, and the tests expect the
		// app's receiver to run before it. An empty list means the app aborted the ordered
		// broadcast; one entry means the app let it continue.
		final ArrayList<String> later = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				later.add(intent.getAction());
			}
		}, filter);
		// The "format" value of "3gpp" marks the PDUs as GSM, and "pdus" holds one PDU per message
		// part.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(from, text) }).putExtra("format", "3gpp"), null);
		// Ordered broadcasts are delivered on the main looper, so idling runs every receiver
		// before the recorder's list is returned.
		ShadowLooper.idleMainLooper();
		return later;
	}

	ActivityController<HelloBubblesActivity> conversation() {
		Intent open = new Intent(app, HelloBubblesActivity.class).putExtra("Sender", "5551234567_Ann Lee");
		return Robolectric.buildActivity(HelloBubblesActivity.class, open).setup();
	}

	String locker() throws Exception {
		StringBuilder all = new StringBuilder();
		db.open();
		Cursor c = db.GetSMS("5551234567", "50");
		while (c.moveToNext()) {
			// Writes the body and then columns 4 and 5 run together. For example, "NN" is an
			// unread received message and "RY" a read sent one.
			all.append(c.getString(2)).append(" ").append(c.getString(4)).append(c.getString(5)).append(";");
		}
		return all.toString();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void lockedSendersSmsIsHiddenNotifiedAndShown() throws Exception {
		// Two conversations are opened and one is destroyed before the message arrives. This shows
		// that only a live screen refills its list: the open one gets 1 row and the destroyed one
		// stays at 0.
		ActivityController<HelloBubblesActivity> closed = conversation();
		ListView list = (ListView) conversation().get().findViewById(R.id.listView1);
		ListView closedList = (ListView) closed.get().findViewById(R.id.listView1);
		closed.destroy();
		ArrayList<String> later = deliver("+15551234567", "Hello Ann here");
		// The plus and country digit are dropped to match the locked number, and the message is
		// stored unread and received.
		assertEquals("Hello Ann here NN;", locker());
		// Empty: the app stopped the broadcast, so the lower-priority receiver never saw it.
		assertTrue(later.isEmpty());
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(47);
		assertEquals("New Message From Ann Lee", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, closedList.getAdapter().getCount());
	}

	@Test
	public void smsFromAnyoneElseGoesOn() throws Exception {
		// A number that is not locked passes on: the recorder sees the broadcast and nothing is
		// stored.
		ArrayList<String> later = deliver("+15550001111", "Hi");
		assertEquals(1, later.size());
		db.open();
		assertEquals(0, db.GetSMS("5550001111", "50").getCount());
	}

	@Test
	public void conversationShowsBubblesAndMarksThemRead() throws Exception {
		// Dates are epoch milliseconds passed as strings. The second message is one hour after the
		// first and the third is one day after it.
		db.InsertSMS("morning", "5551234567", "" + MONDAY, "N", "N");
		db.InsertSMS("reply", "5551234567", "" + (MONDAY + 3600000), "N", "Y");
		db.InsertSMS("next day", "5551234567", "" + (MONDAY + DAY), "N", "N");
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification under id 47 so the test can check that opening the conversation
		// cancels it.
		notes.notify(47, new Notification());
		ListView list = (ListView) conversation().get().findViewById(R.id.listView1);
		// Opening the conversation turns every N in column 4 into R and leaves the sent flag as it
		// was.
		assertEquals("morning RN;reply RY;next day RN;", locker());
		assertNull(shadowOf(notes).getNotification(47));

		View received = row(list, 0), sent = row(list, 1), nextDay = row(list, 2);
		TextView bubble = (TextView) received.findViewById(R.id.comment);
		assertEquals("morning", bubble.getText().toString());
		// A received message gets the yellow bubble aligned left; the sent one below gets the
		// green bubble aligned right.
		assertEquals(R.drawable.bubble_yellow, shadowOf(bubble.getBackground()).getCreatedFromResId());
		assertEquals(Gravity.LEFT, ((LinearLayout) received.findViewById(R.id.wrapper)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.bubble_green, shadowOf(sent.findViewById(R.id.comment).getBackground()).getCreatedFromResId());
		assertEquals(Gravity.RIGHT, ((LinearLayout) sent.findViewById(R.id.wrapper)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// Formats with the adapter's own getDate, so the expected text uses the same time zone as
		// the screen.
		assertEquals(DiscussArrayAdapter.getDate(MONDAY, "hh:mm aa"), ((TextView) received.findViewById(R.id.textView2)).getText().toString());
		TextView header = (TextView) nextDay.findViewById(R.id.textView1);
		// The message a day later shows its date as a header. The reply an hour after the morning
		// message is on the same day and hides it.
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(DiscussArrayAdapter.getDate(MONDAY + DAY, "dd-MM-yyyy EEE"), header.getText().toString());
		assertEquals(View.GONE, sent.findViewById(R.id.textView1).getVisibility());
		// A second, fresh view of the same row still hides the header, so hiding does not depend
		// on which view was built first.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.textView1).getVisibility());
	}

	@Test
	public void sendStoresTheTextAsSentAndBlankAsksFirst() throws Exception {
		HelloBubblesActivity open = conversation().get();
		EditText text = (EditText) open.findViewById(R.id.editText1);
		text.setText("hi");
		// A non-empty text goes through the multipart send. It is stored read and sent ("RY") and
		// shows up in the list straight away.
		open.findViewById(R.id.button1).performClick();
		assertEquals("5551234567", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("hi RY;", locker());
		assertEquals(1, ((ListView) open.findViewById(R.id.listView1)).getAdapter().getCount());

		// The field was cleared by the first send, so this press asks for confirmation. Confirming
		// sends the literal "Blank Message" through the single-part call and stores it the same
		// way.
		open.findViewById(R.id.button1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Blank Message?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Blank Message", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("hi RY;Blank Message RY;", locker());
	}

	@Test
	public void longPressCopiesOrDeletesOneMessage() throws Exception {
		db.InsertSMS("keep", "5551234567", "", "R", "N");
		db.InsertSMS("drop", "5551234567", "", "R", "Y");
		HelloBubblesActivity open = conversation().get();
		ListView list = (ListView) open.findViewById(R.id.listView1);
		// A long press starts the action mode kept in mMode. Its item with id 0 copies the pressed
		// message's body to the clipboard.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		((MenuWrapper) open.mMode.getMenu()).unwrap().performIdentifierAction(0, 0);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("keep", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 0);
		android.view.Menu actions = ((MenuWrapper) open.mMode.getMenu()).unwrap();
		// Calls performItemAction by reflection on the unwrapped menu, with the item at index 1;
		// the locker check below shows that it deletes the pressed message.
		actions.getClass().getMethod("performItemAction", android.view.MenuItem.class, int.class).invoke(actions, actions.getItem(1), 0);
		assertEquals("keep RN;", locker());

		// The options menu's Delete opens DeleteBubblesActivity with the same Sender extra.
		Phone.menu(open, "Delete");
		Intent next = shadowOf(open).getNextStartedActivity();
		assertEquals(DeleteBubblesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("5551234567_Ann Lee", next.getStringExtra("Sender"));
	}

	/**
	 * Three read messages with the middle one sent, so the remaining rows show which positions
	 * were deleted.
	 */
	DeleteBubblesActivity deleteScreen() throws Exception {
		db.InsertSMS("one", "5551234567", "", "R", "N");
		db.InsertSMS("two", "5551234567", "", "R", "Y");
		db.InsertSMS("three", "5551234567", "", "R", "N");
		Intent open = new Intent(app, DeleteBubblesActivity.class).putExtra("Sender", "5551234567_Ann Lee");
		return Robolectric.buildActivity(DeleteBubblesActivity.class, open).setup().get();
	}

	/**
	 * Every way out of the delete screen starts the conversation again with the same extra and
	 * finishes the delete screen.
	 */
	static void assertReopensConversation(DeleteBubblesActivity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(HelloBubblesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("5551234567_Ann Lee", next.getStringExtra("Sender"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deleteScreenRemovesTheSelectedMessages() throws Exception {
		DeleteBubblesActivity screen = deleteScreen();
		Phone.menu(screen, "Delete");
		assertEquals("Select Atleast one Message to Delete.", ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// An unread message inserted after the screen opened shows up only once the broadcast
		// makes the screen reload, giving 4 rows.
		db.InsertSMS("four", "5551234567", "", "N", "N");
		screen.sendBroadcast(new Intent("CONTENTS_NOTIFICATION"));
		ShadowLooper.idleMainLooper();
		assertEquals(4, list.getAdapter().getCount());

		View first = row(list, 0);
		// Row 0's view is built once and kept, so its check mark can be read from that same view.
		// Rows 0 and 2 are checked, so "one" and "three" are deleted.
		for (int position : new int[] { 0, 2 }) {
			list.performItemClick(position == 0 ? first : row(list, position), position, 0);
		}
		assertTrue(((CheckedTextView) first.findViewById(R.id.checkedTextView)).isChecked());
		assertTrue(!((CheckedTextView) row(list, 1).findViewById(R.id.checkedTextView)).isChecked());
		assertTrue(((CheckedTextView) row(list, 2).findViewById(R.id.checkedTextView)).isChecked());
		Phone.menu(screen, "Delete");
		assertEquals("two RY;four NN;", locker());
		assertReopensConversation(screen);
	}

	@Test
	public void deleteScreenCheckBoxRemovesAllAndCancelGoesBack() throws Exception {
		DeleteBubblesActivity screen = deleteScreen();
		// The header check box asks "Delete Messages?", and the positive button deletes the whole
		// conversation.
		screen.findViewById(R.id.checkedTextView1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Messages?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", locker());
		assertReopensConversation(screen);

		screen = deleteScreen();
		// Cancel leaves every message in place and still goes back to the conversation.
		Phone.menu(screen, "Cancel");
		assertEquals("one RN;two RY;three RN;", locker());
		assertReopensConversation(screen);
	}
}
