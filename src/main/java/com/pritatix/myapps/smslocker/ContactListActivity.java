/*
 * Shows the device's phone contacts in a multi-select list with a name search, and moves the SMS
 * history of the chosen numbers into the app's own database. Tapping a row toggles an entry in
 * Selected, keyed by the row's number and holding its name. The menu action then runs PerformRead
 * off the main thread. For each chosen number not yet stored, PerformRead stores the contact and
 * calls ReadMessage, which finds the first SMS whose address ends in the same ten characters and
 * hands that thread to ReadThread to copy and remove its rows. The background image is reloaded on
 * create and on every resume.
 */
package com.pritatix.myapps.smslocker;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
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

/**
 * The activity closes itself when the user leaves it, when the up arrow is pressed, and after a
 * save finishes.
 */
public class ContactListActivity extends SherlockActivity {
	private static final int PICK_CONTACT = 0;
	ListView listView;
	/**
	 * Two rows with the same number share one key here, so tapping the second row removes the
	 * entry the first one added.
	 */
	HashMap<String, String> Selected = new HashMap<String, String>();
	HashMap<String, String> SelectedNo = new HashMap<String, String>();
	String[] name;
	String Contacts[];
	String[] phoneNumber;
	int[] to;
	public static int THEME = R.style.Theme_Sherlock;
	/**
	 * Both adapters start over the same cursor; the search watcher re-points the list at
	 * MainAdapter, whose FilterQueryProvider supplies the filtered cursors.
	 */
	SimpleCursorAdapter MainAdapter;
	SimpleCursorAdapter adapter;
	ArrayAdapter<String> arrAdapter;
	protected static final String ADDSelected = "Add Selected Contacts";
	TextWatcher filterTextWatcher;
	SharedPreferences Add_Contact;
	SharedPreferences.Editor Add_Contact_editor;
	DBHelper db;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		changeBack();
		listView = (ListView) findViewById(R.id.listView1);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setTextFilterEnabled(true);
		db = new DBHelper(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Add_Contact = getSharedPreferences("pref_added_customers", Context.MODE_APPEND);
		Add_Contact_editor = Add_Contact.edit();

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/contact");
		getContactInfo(intent);

		// The check marks come from CHOICE_MODE_MULTIPLE and are tracked by the ListView on its
		// own; Selected is kept only by this toggle, with the number text as key and the name text
		// as value.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				CheckedTextView textView = (CheckedTextView) v.findViewById(R.id.checkedTextView);
				TextView tv = (TextView) v.findViewById(R.id.textView);
				if (Selected.containsKey(tv.getText().toString())) {
					Selected.remove(tv.getText().toString());
				} else {
					Selected.put(tv.getText().toString(), textView.getText().toString());
				}

			}
		});

		// With non-empty text, filtering MainAdapter calls its FilterQueryProvider and swaps in
		// the returned cursor before the list is set to that adapter.
		filterTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.length() <= 0) {
					adapter = MainAdapter;
				} else {
					adapter = MainAdapter;
					adapter.getFilter().filter(s);
					adapter.notifyDataSetChanged();
					listView.setAdapter(adapter);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		((EditText) findViewById(R.id.inputSearch)).addTextChangedListener(filterTextWatcher);
		// This line depends on getContactInfo having already created MainAdapter, so the order of
		// calls in onCreate matters.
		MainAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			// The typed text may match anywhere in the name, so "an" matches both "Anna" and
			// "Dan". PROJECTION keeps the columns the adapter binds, and the adapter positions the
			// cursor by row index, so the logging loop leaving it past the end does not hide rows.
			public Cursor runQuery(CharSequence constraint) {
				Log.e("Cons", constraint.toString());	
				ContentResolver cr = getContentResolver();
			    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			    String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
			    // Binding the text as an argument keeps quotes in it from breaking the SQL, but %
			    // and _ typed by the user still act as LIKE wildcards.
			    String[] selectionArgs = new String[] { "%" + constraint.toString() + "%" };
			    String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
			    Cursor c = cr.query(uri, PROJECTION, selection, selectionArgs, sortOrder);

			    while( c.moveToNext() ){
			    	Log.e("Cursor",c.getString(c.getColumnIndexOrThrow("display_name")));
			    }
				return c;
			}
		});

	}

	@Override
	public void onUserLeaveHint() {
		finish();
		Log.d("Home Clicked", "This Home button is clicked");
		super.onUserLeaveHint();
	}

	/**
	 * Makes sure the background folder exists on external storage, then uses one fixed image from
	 * it as the layout background, falling back to the bundled drawable. With n = 47 the file
	 * looked for is "Image-47.jpg".
	 */
	private void changeBack() {

        File myDir=new File(Environment.getExternalStorageDirectory()+"/SMS Locker/Background");
    
        if(!myDir.exists())
        {
        	myDir.mkdirs();
        }
        int n = 47;
	    String fname = "Image-"+ n +".jpg";
        File file = new File (myDir, fname);
        LinearLayout layout=(LinearLayout)this.findViewById(R.id.Main_Layout);
        
        if ( file.exists() ) {
        	InputStream fileinput;
			try
			{
				fileinput = new FileInputStream(file);
				BufferedInputStream buf = new BufferedInputStream(fileinput);
			    Bitmap _bitmapPreScale = BitmapFactory.decodeStream(buf);
			    Drawable d = new BitmapDrawable(getResources(), _bitmapPreScale);
			    layout.setBackgroundDrawable(d);
			    buf.close();
			} catch (IOException e)
	        {
				e.printStackTrace();
			}
        }
        else
        {
        	layout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.main_back_v5));	
        }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is matched later by its title rather than an id, so ADDSelected must stay the
		// same in both places.
		menu.add(ADDSelected).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// With nothing selected only a toast appears; otherwise the save runs and finishes the
		// activity when done.
		if (item.getTitle().equals(ADDSelected)) {
			if(Selected.keySet().size() <= 0){
				Toast.makeText(getApplicationContext(), "Please Select Atleast One Contact.", Toast.LENGTH_LONG).show();
			}else{
				PerformRead read = new PerformRead();
				read.execute();
			}
		} 
		else if (item.getTitle().equals("Show")) {
		} 
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Scans every SMS row oldest first and compares the last ten characters of each address with
	 * telNumber, which PerformRead has already cut to ten characters; "+911234567890" becomes
	 * "1234567890". Only the first match's thread is passed on before the scan stops. Any
	 * exception is rethrown as a RuntimeException, which PerformRead catches and reports as a
	 * failed save.
	 */
	public void ReadMessage(String telNumber, Context context) {
		Uri mSmsQueryUri = Uri.parse("content://sms");

		try {
			Cursor cursor = getContentResolver().query(mSmsQueryUri, null, null, null, "date ASC");
			Log.d("Read SMS Count ", "" + cursor.getCount());

			if (cursor != null) {
				for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
					String add = cursor.getString(cursor.getColumnIndexOrThrow("address"));
					if (add.length() > 10) {
						add = add.substring(add.length() - 10);
					}
					if (add.equalsIgnoreCase(telNumber)) {
						ReadThread(id, this);
						break;
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Walks the thread's rows in _id order, logs each row column by column, and passes body,
	 * address and date to InsertSMS. The last flag is "N" for type 1 (received, in the Android SMS
	 * provider) and "Y" for any other type. Each row has its own try, so one failing row does not
	 * stop the rest.
	 */
	public void ReadThread(String ThreadNo, Context context) {
		Uri uriSMSURI = Uri.parse("content://sms");
		Cursor cursor = getContentResolver().query(uriSMSURI, null, "thread_id=?", new String[] { ThreadNo }, "_id ASC");
		cursor.moveToFirst();
		for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
			StringBuffer info = new StringBuffer();
			try {
				for (int i = 0; i < cursor.getColumnCount(); i++) {info.append(cursor.getColumnName(i) + " : " + cursor.getString(i) + "\n");
				}
				Log.d("Message",info.toString());
				String Date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
				String No = cursor.getString(cursor.getColumnIndexOrThrow("address"));
				int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
				String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				if (type == 1 && body.length() > 0) {
					db.InsertSMS(body, No, Date, "R", "N");
				} else if (body.length() > 0) {
					db.InsertSMS(body, No, Date, "R", "Y");
				}
				// Each row is removed from the system SMS store once it has been copied, including
				// rows with an empty body that were not copied. Rows whose copy threw stay there.
				getContentResolver().delete(uriSMSURI, "_id=?", new String[] { cursor.getString(cursor.getColumnIndexOrThrow("_id")) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

	}

	@Override
	protected void onResume() {
		// Reloading here picks up a background image saved while this screen was hidden.
		changeBack();
		super.onResume();
	}

	private Cursor getContacts() {
		ContentResolver cr = getContentResolver();
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
		String[] selectionArgs = null;
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		return cr.query(uri, projection, selection, selectionArgs, sortOrder);

	}

	/**
	 * Loads every phone-number row sorted by name, binding the name to the CheckedTextView and the
	 * number to the TextView. That number text is what the click listener uses as the key in
	 * Selected.
	 */
	protected void getContactInfo(Intent intent) {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		name = new String[cursor.getCount()];
		phoneNumber = new String[cursor.getCount()];
		adapter = new SimpleCursorAdapter(this, R.layout.list_item, cursor, new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				new int[] { R.id.checkedTextView, R.id.textView }, 0);
		MainAdapter = new SimpleCursorAdapter(this, R.layout.list_item, cursor, new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				new int[] { R.id.checkedTextView, R.id.textView }, 0);
		listView.setAdapter(adapter);
	}

	/**
	 * Used by both the initial query and the filter query, so every cursor carries the _id column
	 * that SimpleCursorAdapter requires plus the two displayed columns.
	 */
	private static final String[] PROJECTION = new String[] { 
				ContactsContract.CommonDataKinds.Phone._ID,
	    		"data15",
	    		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
	    		ContactsContract.CommonDataKinds.Phone.NUMBER
	    };

	/**
	 * Runs the save off the UI thread behind a progress dialog that cannot be cancelled; only
	 * onPreExecute and onPostExecute touch views.
	 */
	class PerformRead extends AsyncTask<String, String, String> {
		ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ContactListActivity.this);
			pDialog.setCancelable(false);
			pDialog.setMessage("Please Wait..");
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			String result = "True";
			// The non-cancelable dialog covers the list, so Selected is not changed by taps while
			// this loop reads it.
			Iterator<String> iter = Selected.keySet().iterator();
			while (iter.hasNext()) {
				String number = iter.next();
				// "(123) 456-7890" becomes "1234567890". "+91 98765 43210" becomes
				// "+919876543210", which is then cut to its last ten characters, "9876543210".
				String no = number.replace(")", "").replace("(", "").replace(" ", "").replace("-", "");
				if (no.length() > 10) {
					no = no.substring(no.length() - 10);
				}
				try {
					db.open();
					// A number that CheckContact already returns is skipped, so saving the same
					// contact twice does not copy its messages again.
					Cursor c = db.CheckContact(no);
					db.close();
					c.moveToFirst();
					if (c.getCount() <= 0) {
						db.open();
						db.InsertContact(Selected.get(number), no);
						// The database stays open across this call because ReadThread writes each
						// copied message through the same db.
						ReadMessage(no, ContactListActivity.this);
						db.close();
					}
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
					result = "False";
				}
			}
			// "False" when a contact or its messages could not be saved.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog closes and the activity finishes whatever the result, so the toast shows
			// over the screen underneath.
			if (pDialog.isShowing())
				pDialog.cancel();
			Toast.makeText(getApplicationContext(), result.equals("True") ? "Saved Successfully." : "Saving Failed.", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
