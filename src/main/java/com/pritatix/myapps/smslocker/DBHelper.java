/*
 * Keeps locked SMS messages and a list of locked contacts in a private SQLite database, and can
 * move them back out to the system SMS store. Phone numbers are cut to their last 10 characters
 * before being stored or matched, so inserts, lookups, status updates and deletes all work on that
 * same short form. Constructing the helper opens one writable connection, and every instance
 * method uses it through db. Removing a contact first copies each of its messages into the system
 * SMS provider, then deletes the local rows and the contact. Separate methods copy the database
 * file to and from folders on external storage.
 */
package com.pritatix.myapps.smslocker;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Owns the schema for both tables and the shared connection. Callers pass a Context to the methods
 * that touch files or the SMS provider.
 */
@SuppressLint("SimpleDateFormat") public class DBHelper extends SQLiteOpenHelper {
	

	public DBHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}
	static Context ctx = null;



	/**
	 * Reopens the shared connection. It must be called after ImportDatabase, which closes the
	 * connection before it overwrites the file.
	 */
	public void open() {
		this.db = this.getWritableDatabase();
	}

	// SMS type: 1 = received, 2 = sent



	private static final String DB_NAME = "SMSLocker.db";
	/**
	 * onUpgrade runs only when this number is raised above the version stored in an existing
	 * database file.
	 */
	private static final int DB_VERSION = 1;
	
	
	/**
	 * Field initializers run after the super(...) call in the constructor, so building a DBHelper
	 * already opens the database. On first install this also runs onCreate.
	 */
	private SQLiteDatabase db = this.getWritableDatabase();
	/**
	 * Column names for the message table. Status holds 'N' for unread and 'R' for read, and IsSend
	 * holds 'Y' for a sent message.
	 */
	public static class SMSDtl {
		

		private static final String NAME = "SMSDtl";

		// Table Columns names
		private static final String Message_ID = "_id";
		private static final String COL_RecievedTime = "RecievedTime";
		private static final String COL_MessageBody = "MessageBody";
		private static final String COL_Sender = "Sender";
		private static final String COL_IsSend = "IsSend";
		private static final String COL_Status = "Status";
	}
	
	/**
	 * Column names for the locked-contact table. Contact_Number always holds the shortened form
	 * that InsertContact writes.
	 */
	public static class ContactsDtl {
		

		private static final String NAME = "ContactsDtl";

		// Table Columns names
		private static final String Contacts_ID = "_id";
		private static final String COL_Contact_Name = "Contact_Name";
		private static final String COL_Contact_Number = "Contact_Number";

	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// RecievedTime has a default timestamp, but InsertSMS always supplies its own value, so
		// that default is not used by inserts from this class.
		db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %s TEXT, %s TEXT ,%s datetime default current_timestamp ,%s TEXT,%s TEXT)",
				SMSDtl.NAME,SMSDtl.Message_ID, SMSDtl.COL_Sender,SMSDtl.COL_MessageBody,SMSDtl.COL_RecievedTime,SMSDtl.COL_Status,SMSDtl.COL_IsSend));
		db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT)",
				ContactsDtl.NAME,ContactsDtl.Contacts_ID, ContactsDtl.COL_Contact_Name,ContactsDtl.COL_Contact_Number));

	}
	/**
	 * Issues the same statements as onCreate on the open connection. A plain CREATE TABLE fails if
	 * a table already exists, so this only succeeds after DropDatabase.
	 */
	public void CreateTable() throws Exception{
		db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %s TEXT, %s TEXT ,%s datetime default current_timestamp ,%s TEXT,%s TEXT)",
				SMSDtl.NAME,SMSDtl.Message_ID, SMSDtl.COL_Sender,SMSDtl.COL_MessageBody,SMSDtl.COL_RecievedTime,SMSDtl.COL_Status,SMSDtl.COL_IsSend));
		db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT)",
				ContactsDtl.NAME,ContactsDtl.Contacts_ID, ContactsDtl.COL_Contact_Name,ContactsDtl.COL_Contact_Number));
	}
	
	public Cursor GetSMS(String Sender,String Limit) throws Exception
	{
		String sNum = "";
		// Keeps the last 10 characters. For example, "+15551234567" has 12 characters, so
		// substring(2) gives "5551234567"; a number of 10 characters or fewer is used unchanged.
		if(Sender.length() > 10)
		{
			sNum = Sender.substring(Sender.length() - 10,Sender.length());
		}
		else
		{
			sNum = Sender;
		}
		// Rows come back in ascending _id order. Because _id is AUTOINCREMENT, that is the order
		// the messages were inserted.
		return db.query(SMSDtl.NAME, new String[] {SMSDtl.Message_ID,SMSDtl.COL_Sender,SMSDtl.COL_MessageBody,SMSDtl.COL_RecievedTime,SMSDtl.COL_Status,SMSDtl.COL_IsSend}, SMSDtl.COL_Sender + "=?" , new String[] {sNum}, null,null, SMSDtl.Message_ID + " ASC", null);
	}
	
	public Cursor GetUnreadSMS(String Sender,String Limit) throws Exception
	{
		String sNum = "";
		if(Sender.length() > 10)
		{
			sNum = Sender.substring(Sender.length() - 10);
		}
		else
		{
			sNum = Sender;
		}
		// Same shortened-sender match as GetSMS, limited to rows whose Status is still 'N'.
		return db.query(SMSDtl.NAME, new String[] {SMSDtl.Message_ID,SMSDtl.COL_Sender,SMSDtl.COL_MessageBody,SMSDtl.COL_RecievedTime,SMSDtl.COL_Status,SMSDtl.COL_IsSend}, SMSDtl.COL_Sender + "=? AND " + SMSDtl.COL_Status + "= 'N'" , new String[] {sNum}, null,null, SMSDtl.Message_ID + " ASC", null);
	}
	
	public Cursor CheckContact(String ContactNo) throws Exception{
		
		String sNum = "";
		
		if(ContactNo.length() > 10)
		{
			sNum = ContactNo.substring(ContactNo.length() - 10,ContactNo.length());
		}
		else
		{
			sNum = ContactNo;
		}
		Cursor temp = db.query(ContactsDtl.NAME, new String[] {ContactsDtl.Contacts_ID,ContactsDtl.COL_Contact_Name,ContactsDtl.COL_Contact_Number},ContactsDtl.COL_Contact_Number + "=?" , new String[] {sNum}, null, null, null);		
		// The cursor is left on its first row, so callers can read it at once. If there is no
		// match, getCount() is 0 and the cursor has no current row.
		temp.moveToFirst();
		
		return temp;
	}
	
	public void InsertContact(String ContactName,String ContactNo) throws Exception {
		
		String sNum = "";
		
		if(ContactNo.length() > 10)
		{
			sNum = ContactNo.substring(ContactNo.length() - 10,ContactNo.length());
		}
		else
		{
			sNum = ContactNo;
		}
		ContentValues values = new ContentValues();
		values.put(ContactsDtl.COL_Contact_Name, ContactName);
		// The number is stored in shortened form so that CheckContact, GetSMS and
		// DeleteContactbyID can match it by equality.
		values.put(ContactsDtl.COL_Contact_Number, sNum);
		db.insert(ContactsDtl.NAME, null, values);
	} 
	
	public void UpdateSMSStatusRead(String ContactNo) throws Exception {
		
		String sNum = "";
		
		if(ContactNo.length() > 10)
		{
			sNum = ContactNo.substring(ContactNo.length() - 10,ContactNo.length());
		}
		else
		{
			sNum = ContactNo;
		}
		ContentValues values = new ContentValues();
		values.put(SMSDtl.COL_Status, "R");
		// Marks every message from this sender as 'R', whatever its current status, with a single
		// UPDATE.
		db.update(SMSDtl.NAME, values, SMSDtl.COL_Sender + "=?", new String[] {sNum}); 
	} 
	
	
	public void InsertSMS(String messageBody, String ContactNo , String Date ,String Status,String isSend) throws Exception {
		ContentValues values = new ContentValues();
		
		// Uses the same last-10-characters rule inline, so the stored sender matches the contact
		// lookups.
		values.put(SMSDtl.COL_Sender, (ContactNo.length() > 10)? ContactNo.substring(ContactNo.length() - 10,ContactNo.length()) : ContactNo);
		values.put(SMSDtl.COL_MessageBody, messageBody);
		values.put(SMSDtl.COL_Status, Status);
		values.put(SMSDtl.COL_IsSend, isSend);
		// A non-empty Date is stored exactly as given. An empty one is replaced by the current
		// time in epoch milliseconds, written as a decimal string.
		if(Date.length() > 0)
		{
			values.put(SMSDtl.COL_RecievedTime, Date);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			values.put(SMSDtl.COL_RecievedTime, String.valueOf(cal.getTimeInMillis()));
		}
		db.insert(SMSDtl.NAME, null, values);
	} 
	
	public void DeleteSMS(String ID) throws Exception {
		// Integer.parseInt throws NumberFormatException for a non-numeric ID before any SQL runs.
		// The id is then formatted into the statement as a number.
		db.execSQL(String.format("DELETE FROM %s WHERE %s = %d",
				SMSDtl.NAME, SMSDtl.Message_ID, Integer.parseInt(ID)));
	    
	}
	
	public String GetMessageByID(String ID) throws Exception{
		// Returns the body of one message. If no row has this _id, moveToFirst fails and the
		// getString call throws.
		Cursor temp = db.query(SMSDtl.NAME, new String[] { SMSDtl.COL_MessageBody}, SMSDtl.Message_ID + "=?", new String[] {ID},null, null, null);
		
	    temp.moveToFirst();
		return  temp.getString(temp.getColumnIndex(SMSDtl.COL_MessageBody));
	}
	public void DeleteSMSbyContact(String Contact) throws Exception {
		// The sender is matched exactly as passed, with no shortening, so only a value already in
		// stored form will match.
		db.execSQL(String.format("DELETE FROM %s WHERE %s = ?",
				SMSDtl.NAME, SMSDtl.COL_Sender), new Object[] {Contact});
		
	}
	public void DeleteAllContact(Context c) throws Exception {
		
		Cursor Crs = GetContacts();
		Crs.moveToFirst();
		String Number;
		String ID;
		// Goes through every contact, ordered by name, and removes each one together with its
		// messages.
		for(boolean hasrecords = Crs.moveToFirst(); hasrecords; hasrecords = Crs.moveToNext()) {
			Number = Crs.getString(Crs.getColumnIndex(DBHelper.ContactsDtl.COL_Contact_Number));
			ID = Crs.getString(Crs.getColumnIndex(ContactsDtl.Contacts_ID));
			// Passes the stored number, so DeleteContactbyID skips its own lookup by id.
			DeleteContactbyID(Number,ID,c); 
		}
		Crs.close();
    
	}
	public void DeleteContactbyID(String No,String ContactID,Context c) throws Exception {
		
		String Number = No;
		// When no number is given, it is read from the contact row with this id. If that row does
		// not exist, the number stays empty.
		if(Number.length() <= 0)
		{
			Cursor Crs = GetContactsByID(ContactID);
			Crs.moveToFirst();
			if(Crs.getCount() > 0 )
			{
				Number = Crs.getString(Crs.getColumnIndex(DBHelper.ContactsDtl.COL_Contact_Number));
			}
			Crs.close();
		}
		String MessageBody,Sender,Date,Type,ID;
		// Passing null for the columns returns all columns, which the loop below reads by name.
		Cursor res = db.query(SMSDtl.NAME, null, SMSDtl.COL_Sender + " = ?", new String[] {Number},null, null, null);
		
		// move the contact's locked messages back to the system SMS store
		for(boolean hasrecords = res.moveToFirst(); hasrecords; hasrecords = res.moveToNext()) {
			Sender = res.getString(res.getColumnIndex(DBHelper.SMSDtl.COL_Sender));
			MessageBody = res.getString(res.getColumnIndex(DBHelper.SMSDtl.COL_MessageBody));
			Date = res.getString(res.getColumnIndex(DBHelper.SMSDtl.COL_RecievedTime));
			Type = res.getString(res.getColumnIndex(DBHelper.SMSDtl.COL_IsSend));
			ID = res.getString(res.getColumnIndex(DBHelper.SMSDtl.Message_ID));
		    // IsSend "Y" becomes provider type 2. Any other value, including 'N', becomes type 1.
		    if (Type.equalsIgnoreCase("Y") ) {
		    	addMessageToSmsStore(Sender, MessageBody, Date, 2,c);
		    }
		    else{
		    	addMessageToSmsStore(Sender, MessageBody, Date, 1,c);	
		    }
		    // Each local row is deleted right after its copy is inserted. If the loop fails
		    // partway, the earlier messages are already moved, the rest stay locked, and the
		    // contact row remains because it is deleted last.
		    DeleteSMS(ID);
	    }
		res.close();
		db.execSQL(String.format("DELETE FROM %s WHERE %s = ?",
				ContactsDtl.NAME, ContactsDtl.Contacts_ID), new Object[] {ContactID});
	}
	
	public Cursor GetContacts() throws Exception {
		// Passing null for the columns returns every column, and the rows are sorted by contact
		// name.
		return db.query(ContactsDtl.NAME, null, null , null, null,null, ContactsDtl.COL_Contact_Name + " ASC");
	}
	
	public Cursor GetContactsByID(String ContactID) throws Exception {
		// The id is parsed to an int, which throws NumberFormatException for non-numeric input,
		// and is then placed directly into the WHERE clause.
		return db.query(ContactsDtl.NAME, null, ContactsDtl.Contacts_ID + " = " + Integer.parseInt(ContactID)  , null, null,null, null);
	}
	public void DropDatabase() {
        // Drops both tables, if they exist, without recreating them. CreateTable or onCreate must
        // run before the helper is used again.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", ContactsDtl.NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", SMSDtl.NAME));
    }

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		onCreate(db);
	}


	public static void copyDatabase(Context c)
    {
        String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The backup goes to "SMS Locker/DB-Backup" under external storage, with a hyphen.
        // ImportDatabase reads from a different folder, "DB Backup".
        File file = new File(SDCardPath + "/" + "SMS Locker/DB-Backup/" + DB_NAME);
        if(!file.exists())
        {
            file.getParentFile().mkdirs();
        }
        try {
                 InputStream mInput = new FileInputStream(c.getDatabasePath(DB_NAME).getPath());
                 OutputStream mOutput = new FileOutputStream(file.getAbsolutePath());
                 byte[] mBuffer = new byte[1024];
                 int mLength;
                 // read returns -1 at end of file, so the loop stops there. Each chunk writes only
                 // mLength bytes from the 1024-byte buffer.
                 while ((mLength = mInput.read(mBuffer)) > 0)
                 {
                         mOutput.write(mBuffer, 0, mLength);
                 }
                 mOutput.flush();
                 mOutput.close();
                 mInput.close();
         } catch (Exception e) {
                 // Any failure is only printed. The caller gets no result and cannot tell whether
                 // the copy happened.
                 e.printStackTrace();
         }
    }
    
	public static void copyDatabase(Context c,String DATABASE_NAME)
    {
 
        String databasePath = c.getDatabasePath(DATABASE_NAME).getPath();
        File f = new File(databasePath);
        OutputStream myOutput = null;
        InputStream myInput = null;
        Log.d("testing", " testing db path " + databasePath);
        Log.d("testing", " testing db exist " + f.exists());
        // Nothing is copied, and nothing is reported, when the named database file does not exist.
        if (f.exists())
        {
            try
            {
                File directory = new File(Environment.getExternalStorageDirectory() + "/SMS Locker/DB-Backup");
                if(!directory.exists())
                {
                    // mkdir creates only the last folder level in the path, unlike the mkdirs used
                    // by the other copy methods.
                    directory.mkdir();
                }
                myOutput = new FileOutputStream(directory.getAbsolutePath() + "/" + DATABASE_NAME);
                myInput = new FileInputStream(databasePath);
                // Copy the database.
                byte[] buffer = new byte[1024];
                int size;
                while ((size = myInput.read(buffer)) > 0)
                {
                    myOutput.write(buffer, 0, size);
                }
                myOutput.flush();
            }
            catch (Exception ex)
            {
                // db copy failed; ignored
            }
            finally
            {
                // Runs whether or not the copy succeeded. It closes the output before the input,
                // and errors while closing are swallowed.
                try
                {
                    if (myOutput != null)
                    {
                        myOutput.close();
                        myOutput = null;
                    }
                    if (myInput != null)
                    {
                        myInput.close();
                        myInput = null;
                    }
                }
                catch (Exception ex)
                {
                    // closing failed; ignored
                }
            }
        }
    }
	
	/**
	 * Copies the live database file to "SMS Locker/DB Backup". It returns false on file-not-found
	 * or other I/O errors, while other exceptions reach the caller.
	 */
	public Boolean ExportDatabase(Context c) {
		try {
			String databasePath = c.getDatabasePath(DB_NAME).getAbsolutePath();

			InputStream myInput = new FileInputStream(databasePath);

			// Backup folder on external storage
			File myDir = new File(Environment.getExternalStorageDirectory()
					+ "/SMS Locker/DB Backup"); 


			if (!myDir.exists()) { 
				// mkdirs creates every missing parent folder, so the path works even when "SMS
				// Locker" does not exist yet.
				myDir.mkdirs(); 
			}

			// Open the backup file as the output stream
			OutputStream myOutput = new FileOutputStream(myDir.getPath() + "/"
					+ DB_NAME);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public Boolean ImportDatabase(Context c) {
		try {
			File myDir = new File(Environment.getExternalStorageDirectory()
					+ "/SMS Locker/DB Backup"); 
			InputStream myInput  = null;
			OutputStream myOutput = null;
			// If the backup folder is missing, the method returns false. If the folder exists but
			// the file does not, FileInputStream throws FileNotFoundException, which also returns
			// false.
			if(myDir.exists())
			{
				// Open the backup file as the input stream
				myInput = new FileInputStream(myDir.getPath() + "/"
						+ DB_NAME);
			}
			if(myInput == null)
			{
				return false;
			}

			// the app database is overwritten with the backup once this helper's connection is
			// closed; open() opens it again
			close();
			String backupPath = c.getDatabasePath(DB_NAME).getAbsolutePath();
			// This path is the app's own database file. Opening it for output truncates it before
			// the backup bytes are written in.
			myOutput = new FileOutputStream(backupPath);

			
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Writes one message row into the system SMS content provider. It is always marked read and
	 * seen, and Date is passed through exactly as it was stored locally.
	 */
	private void addMessageToSmsStore(String telNumber, String messageBody, String Date,int Type,Context c) {
	    
	    ContentValues values = new ContentValues();
    
        values.put("address", telNumber);
        values.put("date", Date);
        values.put("read", 1);
        values.put("seen", 1);
        // Type follows the provider's message-type column: 1 for a received message and 2 for a
        // sent one.
        values.put("type", Type);
        values.put("body", messageBody);
	    c.getContentResolver().insert(Uri.parse("content://sms"),values);
	}
	
	
	
}
