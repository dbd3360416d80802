package phone;

/**
 * Stand-in for the phone's contacts (authority "com.android.contacts"): one row a phone number,
 * as ContactsContract.CommonDataKinds.Phone.CONTENT_URI lists them.
 */
public class ContactsStore extends TableStore {
	public ContactsStore() {
		// Keeps only three of the real provider's columns.
		super("phones", "display_name TEXT, data1 TEXT, data15 BLOB");
	}
}
