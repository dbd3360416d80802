/*
 * Runs the locker's home screen. Each resume rebuilds the list from DBHelper, giving every stored
 * contact a count of unread messages, and then sets the layout background from an image file in
 * external storage if one exists. A tap on a row starts HelloBubblesActivity with that contact's
 * number and name. The options menu starts the add and remove screens or runs DBHelper's export
 * and import. A receiver is registered in onCreate and removed in onDestroy; it refills the list
 * whenever a "CONTENTS_NOTIFICATION" broadcast arrives, so the counts follow newly stored
 * messages.
 */
package com.pritatix.myapps.smslocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home page: lists the locked contacts with their unread counts. A tap opens the conversation;
 * the menu adds or removes contacts and backs up or restores the locker.
 */
public class SMSLocker_FirstPage extends SherlockActivity {

	/**
	 * These titles are both the labels and the keys that onOptionsItemSelected compares against,
	 * ignoring case. Renaming one changes the menu and the dispatch together, and the tests tap
	 * items by these same strings.
	 */
	public static String ADD = "Add Contacts", REMOVE = "Remove Contacts",
			BACKUP = "Backup", RESTORE = "Restore";

	ListView listView;
	/**
	 * Backs the adapter with one map per contact, holding Name, Number and Unread. A row's
	 * position in the ListView is its index here, because the adapter is always rebuilt from this
	 * list.
	 */
	ArrayList<HashMap<String, String>> Contacts = new ArrayList<HashMap<String, String>>();
	DBHelper db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_page);

		listView = (ListView) findViewById(R.id.listView1);
		db = new DBHelper(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The conversation expects the "Sender" extra as number_name.
				HashMap<String, String> contact = Contacts.get(position);
				// Reads Contacts by the tapped position. This only holds while the adapter still
				// matches the list, which stays true because every refill clears the list and sets
				// a new adapter.
				startActivity(new Intent(getApplicationContext(),
						HelloBubblesActivity.class).putExtra("Sender",
						contact.get("Number") + "_" + contact.get("Name")));
			}
		});

		// Paired with the unregister in onDestroy rather than in onPause, so refills can also run
		// while another screen covers this one.
		registerReceiver(myReceiver, new IntentFilter("CONTENTS_NOTIFICATION"));
	}

	@Override
	protected void onResume() {
		// Refilling on every resume picks up contacts added or removed on the screens the menu
		// starts, and messages marked read in a conversation.
		fillListView();
		changeBack();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void changeBack() {

		// Creates the directory on first run, and the file check below looks in it. The result of
		// mkdirs is not checked; if the directory is missing, the file is missing too and the
		// bundled drawable is used.
		File myDir = new File(Environment.getExternalStorageDirectory()
				+ "/SMS Locker/Background");

		if (!myDir.exists()) {
			myDir.mkdirs();
		}

		// n never changes, so the only file ever looked for is Background/Image-47.jpg.
		int n = 47;

		String fname = "Image-" + n + ".jpg";
		File file = new File(myDir, fname);
		LinearLayout layout = (LinearLayout) findViewById(R.id.Main_Layout);

		// If the file exists, the decoded bitmap becomes the layout background. An IOException is
		// printed and leaves the background as it was. If there is no file, the bundled
		// main_back_v5 drawable is used.
		if (file.exists()) {
			try {
				InputStream fileinput = new FileInputStream(file);
				BufferedInputStream buf = new BufferedInputStream(fileinput);
				Bitmap _bitmapPreScale = BitmapFactory.decodeStream(buf);
				Drawable d = new BitmapDrawable(getResources(), _bitmapPreScale);
				layout.setBackgroundDrawable(d);
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			layout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.main_back_v5));
		}
	}

	public void fillListView() {
		// Cleared first so that each fill replaces the rows instead of adding to them. If an
		// exception is thrown part-way, the rows read so far are kept and the adapter below is
		// still set from them.
		Contacts.clear();
		try {
			db.open();
			Cursor c = db.GetContacts();
			// moveToFirst returns false on an empty cursor, so an empty locker gives an empty list
			// and no error.
			for (boolean hasrecords = c.moveToFirst(); hasrecords; hasrecords = c.moveToNext()) {
				HashMap<String, String> contact = new HashMap<String, String>();
				contact.put("Name", c.getString(c.getColumnIndex("Contact_Name")));
				contact.put("Number", c.getString(c.getColumnIndex("Contact_Number")));
				// The unread count is the row count of a second query for each contact; for
				// example, two unread messages give "2 Unread". Each of these cursors is closed
				// before the next contact is read.
				Cursor unread = db.GetUnreadSMS(contact.get("Number"), "");
				contact.put("Unread", unread.getCount() + " Unread");
				unread.close();
				Contacts.add(contact);
			}
			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Maps Name to the checked text view and Unread to the second text view. Number stays in
		// each map for the click handler but is not shown.
		listView.setAdapter(new SimpleAdapter(this, Contacts, R.layout.list_item,
				new String[] { "Name", "Unread" },
				new int[] { R.id.checkedTextView, R.id.textView }));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(ADD).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(REMOVE).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(BACKUP);
		menu.add(RESTORE);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = item.getTitle().toString();
		if (title.equalsIgnoreCase(ADD)) {
			startActivity(new Intent(getApplicationContext(), ContactListActivity.class));
		} else if (title.equalsIgnoreCase(REMOVE)) {
			startActivity(new Intent(getApplicationContext(), DeleteContacts.class));
		} else if (title.equalsIgnoreCase(BACKUP)) {
			// The boolean from ExportDatabase picks the toast text.
			Toast.makeText(getApplicationContext(),
					db.ExportDatabase(this) ? "Backup Saved." : "Backup Failed.",
					Toast.LENGTH_LONG).show();
		} else if (title.equalsIgnoreCase(RESTORE)) {
			// A false result from ImportDatabase is reported as no backup found. The list is
			// refilled in either case, so the rows follow whatever the database now holds.
			Toast.makeText(getApplicationContext(),
					db.ImportDatabase(this) ? "Backup Restored." : "No Backup Found.",
					Toast.LENGTH_LONG).show();
			fillListView();
		}
		return true;
	}

	/**
	 * Refills the list when the receiver stores a new message.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered on a Context runs onReceive on the main thread, so the
			// ListView can be touched directly here.
			fillListView();
		}
	};
}
