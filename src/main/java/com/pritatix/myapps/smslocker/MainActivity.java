/*
 * Presents a five-digit PIN pad that either sets up a new password, typed twice, or checks a typed
 * password against the one saved in the "UserDetails" shared preferences. Each digit button
 * appends to Password, or to ConfirmPassword once isConfirm is set. ChangeText stars the matching
 * box, and CheckValid runs when the fifth digit arrives. On a match, CheckValid starts
 * performBackgroundTask, which shows a progress dialog, opens SMSLocker_FirstPage and finishes
 * this activity. A mismatch clears the current entry and its boxes and shows an error.
 */
package com.pritatix.myapps.smslocker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class MainActivity extends SherlockActivity {
	private class performBackgroundTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The dialog belongs to one task run: it is shown in onPreExecute before the background
		 * step and dismissed in onPostExecute after it.
		 */
		private ProgressDialog Dialog = new ProgressDialog(MainActivity.this);

		@Override
		protected void onPreExecute() {
			 Dialog.setMessage("Please wait...");
		      Dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// The dialog is dismissed only if it is still up, and any exception thrown while
				// dismissing it is ignored.
				if (Dialog.isShowing()) {
					Dialog.dismiss();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Opens the next screen and finishes this one, so going back does not return to the
			// PIN pad.
			Intent i = new Intent(MainActivity.this.getApplicationContext(), SMSLocker_FirstPage.class);
			startActivity(i);
			finish();
			return null;
		}
	}
	SharedPreferences UserDetail_pref;
	SharedPreferences.Editor user_edit_pref;
	TextView Header,txtError;
	Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
	/**
	 * The five digit boxes, in order; box n-1 shows the star for the nth digit typed.
	 */
	ArrayList<TextView> passBlocks = new ArrayList<>();
	/**
	 * False while the first entry is typed into Password; true once a new password's first entry
	 * is accepted and digits go to ConfirmPassword.
	 */
	Boolean isConfirm = false;
	String Password = "", ConfirmPassword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockscreen);
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
	    adView.loadAd(adRequest);
	    
		UserDetail_pref = getSharedPreferences("UserDetails", Context.MODE_APPEND);
		user_edit_pref = UserDetail_pref.edit();
		// The flag is stored as a string and parsed; when it reads true it is removed from
		// preferences each time this screen is created.
		if(Boolean.parseBoolean(UserDetail_pref.getString("isHomePressed", "false"))){
			user_edit_pref.remove("isHomePressed");
			user_edit_pref.commit();
		}
		
		Header = (TextView)findViewById(R.id.textView1);
		txtError = (TextView)findViewById(R.id.txterror);
		
		passBlocks.add((TextView) findViewById(R.id.editText1));
		passBlocks.add((TextView) findViewById(R.id.editText2));
		passBlocks.add((TextView) findViewById(R.id.editText3));
		passBlocks.add((TextView) findViewById(R.id.editText4));
		passBlocks.add((TextView) findViewById(R.id.editText5));
		
		button0 = (Button) findViewById(R.id.button0);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		button5 = (Button) findViewById(R.id.button5);
		button6 = (Button) findViewById(R.id.button6);
		button7 = (Button) findViewById(R.id.button7);
		button8 = (Button) findViewById(R.id.button8);
		button9 = (Button) findViewById(R.id.button9);
		// A missing or empty SetPassword means no password is saved yet, so the pad starts in
		// set-up mode.
		if(UserDetail_pref.getString("SetPassword", "").equalsIgnoreCase(""))
		{
			Header.setText("Set Your Password");
		}
		else
		{
			Header.setText("Enter Password");
		}
		
		// Each digit listener works the same way. At the fifth digit, ChangeText stars box 4
		// before CheckValid runs, and ChangeText runs again afterwards. If CheckValid cleared the
		// entry, the length is 0 and that second call does nothing. For example, Password "1234"
		// plus "5" gives length 5, box 4 is starred, and a wrong PIN resets Password to "". A
		// sixth digit gives length 6, which neither calls CheckValid nor changes a box.
		button0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "0";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "0";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "1";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "1";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "2";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "2";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "3";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "3";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "4";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "4";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "5";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "5";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "6";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "6";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "7";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "7";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "8";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "8";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

		button9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConfirm){
					ConfirmPassword = ConfirmPassword + "9";
					if (ConfirmPassword.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
				else{
					Password = Password + "9";
					if (Password.length() == 5) {
						ChangeText();
						CheckValid();
					}
					ChangeText();
				}
			}
		});

	}

	/**
	 * Stars only the box for the latest digit: for a length n from 1 to 5, box n-1 gets " * " and
	 * the error text is cleared. A length of 0 or above 5 changes nothing.
	 */
	public void ChangeText() {
		if(!isConfirm){
			if (Password.length() <= 5 && Password.length() != 0) {
				passBlocks.get(Password.length() - 1).setText(" * ");
				txtError.setText("");
			}
		}
		else{
			if (ConfirmPassword.length() <= 5 && ConfirmPassword.length() != 0) {
				passBlocks.get(ConfirmPassword.length() - 1).setText(" * ");
				txtError.setText("");
			}
		}
	}

	public void CheckValid() {
		if(isConfirm){
			// Only when both entries match is the password saved under SetPassword and committed,
			// before the next screen is opened.
			if(ConfirmPassword.equalsIgnoreCase(Password)){
				user_edit_pref.putString("SetPassword",Password);
				user_edit_pref.commit();
				performBackgroundTask p = new performBackgroundTask();
				p.execute();
			}
			else{
				// Only the confirmation is cleared; Password keeps the first entry, so the user
				// repeats just the second entry.
				txtError.setText("Entered Password is Wrong. Please Confirm Again.");
				ConfirmPassword = "";
				for(int i=0;i<passBlocks.size();i++){
					passBlocks.get(i).setText("");	
				}
			}
		}
		else{
			// A saved password exists, so the entry is checked against it as a login.
			if(!UserDetail_pref.getString("SetPassword", "").equalsIgnoreCase("")){
				if(UserDetail_pref.getString("SetPassword", "").equalsIgnoreCase(Password)){
					performBackgroundTask p = new performBackgroundTask();
					p.execute();
				}
				else{
					txtError.setText("Entered Password is Wrong. Please Try Again.");
					// The failed entry and all five boxes are reset, so the next digit starts
					// again at box 0.
					Password = "";
					for(int i=0;i<passBlocks.size();i++){
						passBlocks.get(i).setText("");	
					}
				}
			}
			else{
				// No saved password: the first entry is kept in Password and the pad switches to
				// confirm mode for the second entry.
				if(UserDetail_pref.getString("SetPassword", "").equalsIgnoreCase("")){
					Header.setText("Confirm Password");
					isConfirm = true;
					for(int i=0;i<passBlocks.size();i++){
						passBlocks.get(i).setText("");	
					}
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

}
