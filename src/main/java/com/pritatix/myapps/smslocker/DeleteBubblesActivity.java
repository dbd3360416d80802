/*
 * Shows the messages stored for one sender as chat bubbles and lets the user delete a chosen
 * subset or all of them. onCreate reads the sender from the launching intent, fills the list from
 * DBHelper through DeleteAdapter, and listens for a broadcast that triggers a refill. Tapping a
 * row toggles its message id in SelectedID, which the adapter reads back so recycled rows keep the
 * right check mark. The Delete menu item runs PerformDelete over SelectedID, and the top check box
 * runs PerformDeleteAll for the sender after a confirmation. Both tasks, like Cancel, restart
 * HelloBubblesActivity for the same sender and finish this screen.
 */
package com.pritatix.myapps.smslocker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class DeleteBubblesActivity extends SherlockActivity {
	/**
	 * Sender holds the number part and Sender_Name the display part of the "Sender" extra; both
	 * are joined again with "_" whenever HelloBubblesActivity is relaunched.
	 */
	String Sender, Sender_Name;
	private ListView lv;
	/**
	 * Ids of the checked messages, stored as both key and value, so only the key set matters.
	 */
	HashMap<String, String> SelectedID = new HashMap<String, String>();
	private static Random random;
	private CheckedTextView chkSelect;
	Boolean isChecked = false;

	DBHelper db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_sms);

		random = new Random();
		changeBack();

		SelectedID = new HashMap<String, String>();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		Sender = extras.getString("Sender");
		// The extra must contain an underscore, or parts[1] throws; "A_B" gives Sender "A" and
		// Sender_Name "B", while "A_B_C" drops "C".
		String[] parts = Sender.split("_");
		Sender = parts[0];
		Sender_Name = parts[1];
		getSupportActionBar().setTitle(Sender_Name);
		lv = (ListView) findViewById(R.id.listView1);

		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		chkSelect = (CheckedTextView) findViewById(R.id.checkedTextView1);
		db = new DBHelper(this);

		fillSMSView();
		getApplicationContext().registerReceiver(myReceiver, new IntentFilter("CONTENTS_NOTIFICATION"));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row's tag is the message id set in DeleteAdapter.getView, so a tap adds the
				// id to SelectedID or removes it, and the check mark follows.
				CheckedTextView chk = (CheckedTextView) view
						.findViewById(R.id.checkedTextView);

				if (SelectedID.containsKey(chk.getTag().toString()))
				{
					SelectedID.remove(chk.getTag().toString());
					chk.setChecked(false);
				}
				else {
					SelectedID.put(chk.getTag().toString(), chk.getTag()
							.toString());
					chk.setChecked(true);
				}		
			}
		});

		// The top check box deletes every message of the sender rather than the selection, after a
		// Yes/No confirmation.
		chkSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeleteBubblesActivity.this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle("Delete Messages?");
				builder.setMessage("Do you want to Delete All messages??");

				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// strip phone number formatting before deleting by contact
								String no = Sender.replace(")", "");
								// For example, "(555) 123-4567" becomes "5551234567".
								no = no.replace("(", "").replace(" ", "").replace("-", "");
								// Overwriting the field means later refills and the relaunch extra
								// use the stripped number.
								Sender = no;
								
								try {
									PerformDeleteAll delete = new PerformDeleteAll();
									delete.execute();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	@Override
	protected void onResume() {
		// Reloads the background on every resume, so an image saved while the screen was hidden is
		// shown on return.
		changeBack();

		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate on the same application context; without it the
		// receiver would outlive this activity.
		getApplicationContext().unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	@Override
	public void onUserLeaveHint() {
		// Leaving through Home closes this screen, so it is not found again on return.
		finish();
		Log.d("Home Clicked", "This Home button is clicked");

		super.onUserLeaveHint();
	}

	/**
	 * Uses Image-47.jpg from the external "SMS Locker/Background" folder as the layout background
	 * when it exists, and main_back_v5 otherwise; the folder is created if missing.
	 */
	private void changeBack() {

		File myDir = new File(Environment.getExternalStorageDirectory()
				+ "/SMS Locker/Background");

		if (!myDir.exists()) {
			myDir.mkdirs();
		}

		int n = 47;

		String fname = "Image-" + n + ".jpg";
		File file = new File(myDir, fname);
		// background
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.Main_Layout);

		if (file.exists()) {
			InputStream fileinput;

			try {
				fileinput = new FileInputStream(file);

				BufferedInputStream buf = new BufferedInputStream(fileinput);

				Bitmap _bitmapPreScale = BitmapFactory.decodeStream(buf);

				Drawable d = new BitmapDrawable(getResources(),
						_bitmapPreScale);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The items get no ids, so onOptionsItemSelected tells them apart by title.
		menu.add("Cancel").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add("Delete").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getTitle().toString().equalsIgnoreCase("Cancel")) {

			// Cancel goes back to the bubble view for the same sender, passing the extra in the
			// same "number_name" form that onCreate splits.
			Intent value = new Intent(getApplicationContext(),
					HelloBubblesActivity.class);
			value.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			value.putExtra("Sender", Sender + "_" + Sender_Name);

			startActivity(value);
			finish();
		}

		if (item.getTitle().toString().equalsIgnoreCase("Delete")) {
			// Deleting needs at least one selected id; otherwise only a toast is shown.
			if (SelectedID.keySet().size() > 0) {
				PerformDelete delete = new PerformDelete();
				delete.execute();
			} else {
				Toast.makeText(getApplicationContext(),
						"Select Atleast one Message to Delete.",
						Toast.LENGTH_LONG).show();
			}

		}

		// The Up icon is the only item matched by id, and it closes the screen without
		// relaunching.
		switch (item.getItemId()) {
		// The action bar home/up icon was selected
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Requeries the sender's messages and swaps in a new adapter; if anything throws, the list
	 * keeps its earlier adapter.
	 */
	public void fillSMSView() {
		Cursor c;
		try {
			db.open();
			c = db.GetSMS(Sender, "50");
			// the previous fill's cursor is no longer shown
			if (mCursorAdapter != null)
				mCursorAdapter.getCursor().close();

			mCursorAdapter = new DeleteAdapter(this, R.layout.delete_list_item,
					c, new String[] { "MessageBody" },
					new int[] { R.id.checkedTextView }, 0);

			lv.setAdapter(mCursorAdapter);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void ListChange() {

	}

	DeleteAdapter mCursorAdapter;

	/**
	 * Draws each message as a checkable bubble, reading columns by position from the cursor it was
	 * built with rather than through the from/to mapping.
	 */
	public class DeleteAdapter extends SimpleCursorAdapter {
		ContentResolver cr;
		int textViewid;
		int layoutid;
		int checkedTextViewId;
		Cursor cursor;
		private Context context;

		/**
		 * Positions of the id, body and sent-flag columns in the cursor from GetSMS.
		 */
		public static final int COL_CONTACT_ID = 0;
		public static final int COL_CONTACT_Message = 2;
		public static final int COL_CONTACT_IsSend = 5;

		public DeleteAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {

			super(context, layout, c, from, to, flags);
			this.cursor = c;
			this.context = context;
			layoutid = layout;
			checkedTextViewId = to[0];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(layoutid, null);
			}

			LinearLayout wrapper = (LinearLayout) v
					.findViewById(R.id.wrapper1);

			// Moves the shared cursor to this row before each read, since every row reads from the
			// same cursor.
			cursor.moveToPosition(position);

			String Message = cursor.getString(COL_CONTACT_Message);
			String isSend = cursor.getString(COL_CONTACT_IsSend);

			final String tag = cursor.getString(COL_CONTACT_ID);

			CheckedTextView SMS = (CheckedTextView) wrapper
					.findViewById(checkedTextViewId);

			SMS.setTag(tag);
			// The checked state comes from SelectedID rather than the view, so a recycled view
			// never shows another row's mark.
			SMS.setChecked(SelectedID.containsKey(tag));
			SMS.setText(Message);

			v.setTag(tag);

			// A flag of "N" (any case) gets the yellow bubble; any other value gets the green one.
			if (isSend.equalsIgnoreCase("N"))
				SMS.setBackgroundResource(R.drawable.bubble_yellow);
			else
				SMS.setBackgroundResource(R.drawable.bubble_green);

			return v;
		}

		/**
		 * Decodes the whole byte array, from offset 0 through its length, into a Bitmap.
		 */
		public Bitmap decodeToBitmap(byte[] decodedByte) {
			return BitmapFactory.decodeByteArray(decodedByte, 0,
					decodedByte.length);

		}

	}

	/**
	 * Deletes each id in SelectedID off the UI thread behind a non-cancelable progress dialog,
	 * then reopens the bubble view.
	 */
	class PerformDelete extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(DeleteBubblesActivity.this);
			
			pDialog.setCancelable(false);
			pDialog.setMessage("Deleting...");
			pDialog.show();
		}

		/**
		 * Deleting the selected messages in background thread
		 * */
		@Override
		protected String doInBackground(String... args) {

			Iterator<String> iter = SelectedID.keySet().iterator();

			db.open();

			while (iter.hasNext()) {
				// Each id has its own try, so one failing delete does not stop the rest.
				try {
					db.DeleteSMS(iter.next());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			db.close();
			return "True";
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 **/
		@Override
		protected void onPostExecute(String result) {
			// dismiss the dialog
			if (pDialog.isShowing())
				pDialog.cancel();

			// Restarts HelloBubblesActivity with FLAG_ACTIVITY_NO_HISTORY and finishes, so the
			// refreshed bubble view is shown instead of this screen.
			Intent intent = new Intent(getApplicationContext(),
					HelloBubblesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			intent.putExtra("Sender", Sender + "_" + Sender_Name);
			startActivity(intent);

			finish();
		}

	}

	/**
	 * Deletes every message of Sender in one DBHelper call, then reopens the bubble view in the
	 * same way as PerformDelete.
	 */
	class PerformDeleteAll extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(DeleteBubblesActivity.this);
			
			pDialog.setCancelable(false);
			pDialog.setMessage("Deleting...");
			pDialog.show();
		}

		/**
		 * Deleting all messages of the contact in background thread
		 * */
		@Override
		protected String doInBackground(String... args) {

			try {
				db.open();

				// Sender here is the stripped number set in the confirmation handler.
				db.DeleteSMSbyContact(Sender);

				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "True";
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 **/
		@Override
		protected void onPostExecute(String result) {
			// dismiss the dialog
			if (pDialog.isShowing())
				pDialog.cancel();

			Intent intent = new Intent(getApplicationContext(),
					HelloBubblesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			intent.putExtra("Sender", Sender + "_" + Sender_Name);
			startActivity(intent);

			finish();
		}

	}

	/**
	 * Each "CONTENTS_NOTIFICATION" broadcast requeries the list, so messages stored while this
	 * screen is open appear.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			fillSMSView();
		}
	};

}
