/*
 * Shows one SMS conversation and lets the user send, copy and delete messages. onCreate splits the
 * "Sender" extra into number and name, sets the list background, loads the messages through
 * fillSMSView, marks them read and listens for broadcasts that trigger reloads. Sending, the
 * long-press action mode and the receiver all go through the shared DBHelper, opening and closing
 * it around each use, and then rebuild the list with fillSMSView. The Delete menu item hands the
 * conversation to DeleteBubblesActivity.
 */
package com.pritatix.myapps.smslocker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class HelloBubblesActivity extends SherlockActivity {
	/**
	 * Sender holds the phone number and Sender_Name the display name; sending replaces Sender with
	 * its stripped form, which later queries and the Delete screen then use.
	 */
	String Sender, Sender_Name;
	private EditText editText1;
	private ListView lv;	
	private Button btnSend;
	/**
	 * Set in onCreate; getRandomInteger throws a NullPointerException if it is called before that.
	 */
	private static Random random;
	DBHelper db;
	DiscussArrayAdapter mCursorAdapter;
	/**
	 * The open long-press action mode, if any, so that a new long press can finish it first.
	 */
	ActionMode mMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discuss);
		random = new Random();
		Sender = getIntent().getExtras().getString("Sender");
		// The extra must have the form number_name: with no '_', parts[1] throws
		// ArrayIndexOutOfBoundsException, and a name containing '_' keeps only its first piece.
		String[] parts = Sender.split("_");
		Sender = parts[0];
		Sender_Name = parts[1];		
		getSupportActionBar().setTitle(Sender_Name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// lv is found first because changeBack and fillSMSView both use it.
		lv = (ListView) findViewById(R.id.listView1);
		db = new DBHelper(this);
		changeBack();
		fillSMSView();
		try {
			// Marks this sender's messages read after the list has been loaded; any failure is
			// only printed.
			db.open();
			db.UpdateSMSStatusRead(Sender);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		db.close();
		editText1 = (EditText) findViewById(R.id.editText1);
		btnSend = (Button) findViewById(R.id.button1);
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(47);
		IntentFilter filter = new IntentFilter("CONTENTS_NOTIFICATION");
		// Any "CONTENTS_NOTIFICATION" broadcast reloads the list from the database until the
		// screen is destroyed.
		getApplicationContext().registerReceiver(myReceiver, filter);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final SmsManager sms = SmsManager
							.getDefault();
					Log.d("Message", "Message Sent");
					// Non-empty text is split by divideMessage into pieces that each fit one SMS,
					// and they are sent as one multipart message.
					if (editText1.getText().toString().length() > 0) {
						ArrayList<String> parts = sms
								.divideMessage(editText1
										.getText().toString());
						// Removes brackets, spaces and dashes, e.g. "(12) 34-56" becomes "123456",
						// and keeps the result in Sender for later sends and queries.
						String no = Sender.replace(")", "");
						no = no.replace("(", "").replace(" ", "").replace("-", "");
						Sender = no;
						sms.sendMultipartTextMessage(
								Sender, null, parts,
								null, null);
						db.open();
						db.InsertSMS(editText1.getText()
								.toString(), Sender, "",
								"R", "Y");
						fillSMSView();
						db.close();
						NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						nMgr.cancelAll();
						editText1.setText("");
					} else {
						// Empty text asks for confirmation; on Yes the literal text "Blank
						// Message" is sent as a single SMS and stored the same way.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								HelloBubblesActivity.this);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setTitle("Blank Message?");
						builder.setMessage("Do you want to send blank message??");
						builder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										String no = Sender.replace(")", "");
										no = no.replace("(", "").replace(" ", "").replace("-", "");
										Sender = no;
										sms.sendTextMessage(Sender, null,
												"Blank Message",
												null, null);
										try {
											db.open();
											db.InsertSMS(
													"Blank Message",
													Sender,
													"",
													"R",
													"Y");
											fillSMSView();
											db.close();
										} catch (Exception e) {
											e.printStackTrace();
										}
										NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
										nMgr.cancelAll();
										editText1.setText("");
									}
								});
						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						AlertDialog dialog = builder
								.create();
						dialog.show();
					}
				} catch (Exception e) {
					// Any failure while sending only shows a toast, and the text box keeps its
					// contents.
					Toast.makeText(getApplicationContext(),
							"SMS Sending Failed.",
							Toast.LENGTH_LONG).show();
					Log.d("Exception", e.getMessage());
				}
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {			
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {				
				// Only one action mode at a time: the previous one is finished before another is
				// started for the pressed row.
				if(mMode != null) {
		            mMode.finish();
		        } 
				// The row's tag is the message id that the adapter set from cursor column 0.
				mMode = startActionMode(new AnActionModeOfEpicProportions(view.getTag().toString()));
				// Returning false leaves the long press unconsumed, so the list's registered
				// context menu may also open.
				return false;
			}
		});
	}

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, so fillSMSView can replace the list adapter directly.
			fillSMSView();
		}
	};

	/**
	 * Action mode for one message, identified by the id passed in. Items are told apart by title,
	 * so the titles added in onCreateActionMode must match the checks in onActionItemClicked.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
		String Tag="";
		public AnActionModeOfEpicProportions(String tag) {
			Tag = tag;
		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("Copy");
			menu.add("Delete");
			return true;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {			
			if(item.getTitle().toString().equalsIgnoreCase("Copy")) {
				try {					
					// Before Honeycomb only the android.text clipboard exists; later versions take
					// a ClipData labelled "SMSLockerCopy".
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
					    db.open();
					    clipboard.setText(db.GetMessageByID(Tag));
					    Toast.makeText(getApplicationContext(), "Text Copied to Clipboard.", Toast.LENGTH_LONG).show();
					    db.close();
					} else {
					    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
					    db.open();
					    ClipData clip = ClipData.newPlainText("SMSLockerCopy", db.GetMessageByID(Tag));
					    clipboard.setPrimaryClip(clip);
					    Toast.makeText(getApplicationContext(), "Text Copied to Clipboard.", Toast.LENGTH_LONG).show();
					    db.close();
					}					
				} catch(Exception e) {
					e.printStackTrace();
				}				
			} else {
				if(item.getTitle().toString().equalsIgnoreCase("Delete")) {
					try {
						db.open();
						// The database is closed before fillSMSView, which opens it again itself.
						db.DeleteSMS(Tag);
						db.close();
						fillSMSView();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Every item ends the action mode, whether or not its action succeeded.
			mode.finish();
			return true;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {}
	}

	/**
	 * Leaving with Home finishes the activity, so returning to the app does not land back on this
	 * conversation.
	 */
	public void onUserLeaveHint() {
		finish();
		Log.d("Home Clicked", "This Home button is clicked");
		super.onUserLeaveHint();
	}

	protected void onResume() {
		// Reapplies the background on every return, so a newly stored image shows.
		changeBack();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the application context, the same one used to register in onCreate.
		getApplicationContext().unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void changeBack() {
		// Looks for Image-47.jpg under "SMS Locker/Background" on external storage, creating the
		// folder if it is missing; without the file the built-in background is used.
		File myDir = new File(Environment
				.getExternalStorageDirectory() + "/SMS Locker/Background");
		if (!myDir.exists())
			myDir.mkdirs();
		int imageNumber = 47;
		String fname = "Image-" + imageNumber + ".jpg";
		File file = new File(myDir, fname);
		if (file.exists()) {
			try {
				InputStream fileinput = new FileInputStream(file);
				BufferedInputStream buf = new BufferedInputStream(fileinput);
				Bitmap bitmap = BitmapFactory.decodeStream(buf);
				Drawable drawable = new BitmapDrawable(
						getResources(), bitmap);
				lv.setBackgroundDrawable(drawable);
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			lv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.main_back_v5));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Delete").setIcon(R.drawable.ic_action_clear_inverse).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Matched by title, not by id; opens the delete screen without a back-stack entry and
		// passes Sender back in the number_name form that onCreate expects.
		if(item.getTitle().toString().equalsIgnoreCase("Delete")) {
			startActivity(
					new Intent(getApplicationContext(), DeleteBubblesActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
					.putExtra("Sender", Sender + "_" + Sender_Name));
		}
		return true;
	}
	/**
	 * Builds a new adapter over a new cursor on every refresh.
	 */
	public void fillSMSView() {
		try {
			db.open();
			Cursor c = db.GetSMS(Sender, "50");			
			// the previous fill's cursor is no longer shown
			if (mCursorAdapter != null)
				mCursorAdapter.getCursor().close();
			// The old cursor is closed before the new adapter takes over; the from and to arrays
			// matter little, because DiscussArrayAdapter.getView draws each row itself.
			mCursorAdapter = new DiscussArrayAdapter(
					getApplicationContext(),
					R.layout.listitem_discuss, c,
					new String[] { "MessageBody" },
					new int[] { R.id.wrapper, R.id.comment}, 0);
			lv.setAdapter(mCursorAdapter);
			registerForContextMenu(lv);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void ListChange() {
		       
    }

	private void addItems() {
		for (int i = 0; i < 4; i++) {
			if (getRandomInteger(0, 1) == 0) {
			}
			getRandomInteger(1, 10);
			getRandomInteger(1, 40);
		}
	}

	private static int getRandomInteger(int aStart, int aEnd) {
		if (aStart > aEnd) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}
		// get the range, casting to long to avoid overflow problems
		long range = (long) aEnd - (long) aStart + 1;
		// compute a fraction of the range, 0 <= frac < range
		long fraction = (long) (range * random.nextDouble());
		// For (1, 10): range is 10, fraction falls in 0..9, and the result falls in 1..10 with
		// both ends included.
		int randomNumber = (int) (fraction + aStart);
		return randomNumber;
	}
}
