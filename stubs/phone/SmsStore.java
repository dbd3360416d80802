package phone;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * Stand-in for the phone's SMS store (content://sms, authority "sms"). Each address gets its own
 * thread_id; type 1 is received, 2 is sent.
 */
public class SmsStore extends TableStore {
	public SmsStore() {
		super("sms", "thread_id INTEGER, address TEXT, date INTEGER, read INTEGER, seen INTEGER, type INTEGER, body TEXT");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Unlike the real provider's threads table, this reuses the thread_id of any row with the
		// exact same address string, else takes the highest plus one: ids 1 and 3 give 4.
		values.put("thread_id", DatabaseUtils.longForQuery(db,
				"SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ?), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
				new String[] { values.getAsString("address") }));
		return super.insert(uri, values);
	}
}
