/*
 * Draws each row of an SMS conversation from a cursor: the message text in a bubble whose colour
 * and side come from the sent flag, the time of day, and a date header shown only when the row's
 * day differs from the row above it. Times arrive either as "yyyy-MM-dd HH:mm:ss" text or as epoch
 * milliseconds. getView and dayOf both read them that way and format them through getDate, so
 * their day strings can be compared.
 */
package com.pritatix.myapps.smslocker;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DiscussArrayAdapter extends SimpleCursorAdapter {

	ContentResolver cr;
	/**
	 * Column indexes into each cursor row; the id at column 0 becomes the row view's tag, which
	 * the long-press actions in HelloBubblesActivity use to find the message.
	 */
	public static int COL_CONTACT_ID = 0;
	public static int COL_CONTACT_Message = 2;
	public static int COL_CONTACT_IsSend = 5;
	public static int COL_TIME = 3;

	private Context context;

	Cursor cursor;
	int layoutid;
	/**
	 * Holds the date of the row above the one being drawn, so a header marks each change of day
	 * whatever order rows are drawn in.
	 */
	String lastDate = null;
	int textViewid;

	public DiscussArrayAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.cursor = c;
		this.context = context;
		layoutid = layout;
		lastDate = null;
		textViewid = to[0];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layoutid, null);
		}

		LinearLayout wrapper = (LinearLayout) v.findViewById(R.id.wrapper);
		this.cursor.moveToPosition(position);
		TextView tvDateHeader = (TextView) v.findViewById(R.id.textView1);
		// Reset first, because a recycled row may still show the header it had at an earlier
		// position.
		tvDateHeader.setVisibility(View.GONE);
		TextView tvDate = (TextView) v.findViewById(R.id.textView2);
		// Every column is read here, before dayOf moves the cursor to the previous row; later
		// reads would come from that row instead.
		String Message = cursor.getString(COL_CONTACT_Message);
		String isSend = cursor.getString(COL_CONTACT_IsSend);
		String time = cursor.getString(COL_TIME);		
		String tag = cursor.getString(COL_CONTACT_ID);
		Log.d("Date", time);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			// Text holding both '-' and ':' is taken as a "yyyy-MM-dd HH:mm:ss" timestamp;
			// anything else is parsed as epoch milliseconds.
			if (time.contains("-") && time.contains(":")) {
				Date date = simpleDateFormat.parse(time);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				time = getDate(calendar.getTimeInMillis(),
						"EEE dd-MM-yyyy hh:mm aa");
			} else {
				time = getDate(Long.parseLong(time), "EEE dd-MM-yyyy hh:mm aa");
			}
			if (time.length() > 0) {// split formatted text into day, date, time and am/pm
				// The pattern yields four space-separated parts (day name, "dd-MM-yyyy", "hh:mm",
				// am/pm), so Part[2] and Part[3] give e.g. "02:30 PM" for the row, and the header
				// shows the date followed by the day name.
				String[] Part = time.split(" ");
				tvDate.setText(Part[2] + " " + Part[3]);
				// The first row only records its date and gets no header.
				lastDate = position > 0 ? dayOf(position - 1) : null;
				if (lastDate == null) {
					lastDate = Part[1];
				} else {
					if (!Part[1].equalsIgnoreCase(lastDate)) {
						tvDateHeader.setVisibility(View.VISIBLE);
						tvDateHeader.setText(Part[1] + " " + Part[0]);
						lastDate = Part[1];
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		TextView SMS = (TextView) v.findViewById(R.id.comment);
		SMS.setText(Message);
		v.setTag(tag);
		SMS.setBackgroundResource(isSend.equalsIgnoreCase("N") ? R.drawable.bubble_yellow
				: R.drawable.bubble_green);
		// Messages flagged "N" sit on the left on a yellow bubble; any other flag puts them on the
		// right on green.
		wrapper.setGravity(isSend.equalsIgnoreCase("N") ? Gravity.LEFT
				: Gravity.RIGHT);

		return v;
	}

	/**
	 * The "dd-MM-yyyy" date of the row at that position, its time read as in getView.
	 */
	String dayOf(int position) throws ParseException {
		// Leaves the cursor on the given row, so callers must read the current row before calling.
		cursor.moveToPosition(position);
		String time = cursor.getString(COL_TIME);
		return getDate(time.contains("-") && time.contains(":") ? new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").parse(time).getTime() : Long.parseLong(time), "dd-MM-yyyy");
	}

	public Bitmap decodeToBitmap(byte[] decodedByte) {

		// Decodes the whole array; BitmapFactory returns null when the bytes are not an image.
		return BitmapFactory.decodeByteArray(decodedByte, 0,
				decodedByte.length);

	}

	/**
	 * Formats an epoch-millisecond time with the given SimpleDateFormat pattern, using the default
	 * time zone and locale.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		String date = "";
		// Create a DateFormatter object for displaying date in specified format.
		try {
			DateFormat formatter = new SimpleDateFormat(dateFormat);

			// Create a calendar object that will convert the date and time value
			// in milliseconds to date.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(milliSeconds);
			date = formatter.format(calendar.getTime());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return date;
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Only shows the chosen item's title as a toast.
		Toast.makeText(context, item.getTitle(), Toast.LENGTH_LONG).show();
		return true;
	}

}
