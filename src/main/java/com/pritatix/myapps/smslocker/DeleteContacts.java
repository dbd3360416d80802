/*
 * Lists the stored contacts with check boxes and deletes either the checked ones or all of them.
 * The list is filled from DBHelper.GetContacts through ListLayout, which tags each row with the
 * contact id in cursor column 0. Tapping a row toggles that id in SelectedID, and the adapter
 * reads SelectedID back to draw the check marks. The Delete menu item runs PerformDelete over
 * SelectedID, the top check box runs PerformDeleteAll after a confirmation, and both finish the
 * activity when done.
 */
package com.pritatix.myapps.smslocker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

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

public class DeleteContacts extends SherlockActivity {

	ListView listView;

	/**
	 * Used both as the menu titles and to match the chosen item by title.
	 */
	public static String CANCEL = "Cancel",
			DELETE = "Delete";

	/**
	 * Column positions in the GetContacts cursor; the id is read from column 0.
	 */
	public static int COL_CONTACT_NAME = 1, COL_CONTACT_NO = 2;

	ListLayout adapter;
	/**
	 * Ids of the checked contacts, stored as both key and value.
	 */
	HashMap<String, String> SelectedID = new HashMap<String, String>();
	private CheckedTextView chkSelect;
	DBHelper db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_contact);

		changeBack();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.listView1);
		chkSelect = (CheckedTextView) findViewById(R.id.checkedTextView1);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The tag is the contact id set in ListLayout.getView, so each tap adds or removes
				// that id and updates the check mark.
				CheckedTextView chk = (CheckedTextView) view
						.findViewById(R.id.checkedTextView);

				if (SelectedID.containsKey(chk.getTag().toString())) {
					SelectedID.remove(chk.getTag().toString());
					chk.setChecked(false);
				} else {
					SelectedID.put(chk.getTag().toString(), chk.getTag()
							.toString());
					chk.setChecked(true);
				}

			}
		});

		// The top check box deletes all contacts, not only the checked ones, after a Yes/No
		// confirmation.
		chkSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeleteContacts.this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle("Delete Messages?");
				builder.setMessage("Do you want to Delete All Contacts??");

				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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

		// Returning false leaves long clicks unconsumed.
		listView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		// onResume runs after onCreate and fills the list again, so the list is queried twice at
		// startup.
		db = new DBHelper(this);
		fillListView();
		db.close();
	}

	@Override
	public void onUserLeaveHint() {
		finish();
		Log.d("Home Clicked", "This Home button is clicked");

		super.onUserLeaveHint();
	}

	/**
	 * Same lookup as in DeleteBubblesActivity: Image-47.jpg from the external background folder if
	 * present, else main_back_v5.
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

	/**
	 * Builds a new adapter over a fresh GetContacts cursor; on any exception the list keeps its
	 * previous adapter.
	 */
	public void fillListView() {

		try {
			db.open();
			Cursor c = db.GetContacts();

			ListLayout mCursorAdapter = new ListLayout(
					getApplicationContext(), R.layout.delete_list_item, c,
					new String[] { "Contact_Name" },
					new int[] { R.id.checkedTextView }, 0);

			// The new adapter is attached before the old cursor is closed, so the list never holds
			// a closed cursor.
			listView.setAdapter(mCursorAdapter);
			// the previous fill's cursor is no longer shown
			if (adapter != null)
				adapter.getCursor().close();
			adapter = mCursorAdapter;
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refilling on every resume shows contacts changed elsewhere; the fresh adapter shows the check
	 * marks of the ids that SelectedID keeps.
	 */
	@Override
	protected void onResume() {

		fillListView();
		changeBack();

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(CANCEL).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(DELETE).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Delete runs even with nothing checked; the loop in PerformDelete then does nothing and
		// the activity still finishes.
		if (item.getTitle().toString().equalsIgnoreCase(CANCEL)) {
			finish();
		} else if (item.getTitle().toString().equalsIgnoreCase(DELETE)) {
			PerformDelete pd = new PerformDelete();
			pd.execute();
		}

		switch (item.getItemId()) {
		// The action bar home/up icon was selected
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Binds each row itself: black contact name, the contact id as the tag of both the row and its
	 * CheckedTextView, and a check mark taken from SelectedID.
	 */
	public class ListLayout extends SimpleCursorAdapter {
		ContentResolver cr;
		int textViewid;
		int layoutid;
		Cursor cursor;
		private Context context;

		public ListLayout(Context context, int layout, Cursor c,
				String[] from, int[] to, int flag) {

			super(context, layout, c, from, to, flag);
			this.cursor = c;
			this.context = context;
			cr = getContentResolver();
			layoutid = layout;
			textViewid = to[0];
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(layoutid, null);
			}

			// Positions the shared cursor on this row before reading, since all rows read from the
			// same cursor.
			cursor.moveToPosition(pos);

			CheckedTextView textView = (CheckedTextView) v
					.findViewById(textViewid);
			textView.setTextColor(Color.BLACK);

			String name = cursor.getString(COL_CONTACT_NAME);

			String id = cursor.getString(0);

			textView.setText(name);
			textView.setTag(id);
			// Taken from SelectedID so a recycled view does not carry another contact's check
			// mark.
			textView.setChecked(SelectedID.containsKey(id));
			v.setTag(id);

			return v;
		}

	}

	/**
	 * Deletes each checked contact id off the UI thread behind a non-cancelable progress dialog.
	 */
	class PerformDelete extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(DeleteContacts.this);
			
			pDialog.setCancelable(false);
			pDialog.setMessage("Deleting...");
			pDialog.show();
		}

		/**
		 * Deleting the selected contacts in background thread
		 * */
		@Override
		protected String doInBackground(String... args) {
			Iterator<String> iter = SelectedID.keySet().iterator();

			db.open();

			while (iter.hasNext()) {
				try {

					// Each id is passed with this activity as context; a failure is printed and
					// the loop goes on to the next id.
					db.DeleteContactbyID("", iter.next(),
							DeleteContacts.this);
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

			// Closes the screen without refilling the list.
			finish();
		}

	}

	/**
	 * Removes all contacts with one DBHelper call and then closes the screen.
	 */
	class PerformDeleteAll extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(DeleteContacts.this);
			
			pDialog.setCancelable(false);
			pDialog.setMessage("Deleting...");
			pDialog.show();
		}

		/**
		 * Deleting all contacts in background thread
		 * */
		@Override
		protected String doInBackground(String... args) {

			try {
				db.open();
				// An exception here is printed and onPostExecute still finishes the activity.
				db.DeleteAllContact(DeleteContacts.this);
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

			finish();
		}

	}

}
