/*
 * Shows publisher name, URL, email, phone and description, read from the preferences file named
 * after the application under keys defined in DataController. Each field whose text is empty after
 * trimming is hidden. A banner text view opens a URL taken from resources in an external viewer.
 * The action bar home button closes the screen, and analytics events are sent on start and stop.
 */
package com.aldetra.menus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aldetra.database.DataController;
import com.aldetra.utils.GAUtils;
import com.aldetra.vader.com.ua.R;

public class PublisherInfoActivity extends SherlockActivity {

	private TextView banner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("TESTING", "start PublisherInfoActivity");
		// Used only to log how long onCreate took.
		long timer = System.currentTimeMillis();
		setContentView(R.layout.publisher_info);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.information_about_publisher));
		// initViews must come first because it assigns banner, which setListeners uses.
		initViews();
		setListeners();
		Log.v("TESTING", "  end load BlockCategoriesActivity; time = "+(System.currentTimeMillis()-timer));
	}

	@Override
	protected void onStart() {
		super.onStart();
		GAUtils.pushOpenActivityEvent(this);
		GAUtils.pushOpenScreenEvent(this, this.getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		GAUtils.pushCloseActivityEvent(this);
		GAUtils.pushCloseScreenEvent(this, this.getClass().getSimpleName());
	}
	
	private void initViews(){
		SharedPreferences pref = getSharedPreferences(
				getApplicationInfo().name, MODE_PRIVATE);
		TextView name = (TextView) findViewById(R.id.PublisherInfoName);
		TextView url = (TextView) findViewById(R.id.PublisherInfoUrl);
		TextView email = (TextView) findViewById(R.id.PublisherInfoEmail);
		TextView phone = (TextView) findViewById(R.id.PublisherInfoPhone);
		TextView description = (TextView) findViewById(R.id.PublisherInfoDescription);
		banner = (TextView) findViewById(R.id.PublisherInfoBanner);
		// Missing keys default to "", so those views are hidden below.
		name.setText(pref.getString(DataController.PUBLISHER_NAME, ""));
		url.setText(pref.getString(DataController.PUBLISHER_URL, ""));
		email.setText(pref.getString(DataController.PUBLISHER_EMAIL, ""));
		phone.setText(pref.getString(DataController.PUBLISHER_PHONE, ""));
		description.setText(pref.getString(DataController.PUBLISHER_DESCRIPTION, ""));
	
		if(isTextEmpty(name))
			name.setVisibility(View.GONE);
		if(isTextEmpty(url))
			url.setVisibility(View.GONE);
		if(isTextEmpty(email))
			email.setVisibility(View.GONE);
		if(isTextEmpty(phone))
			phone.setVisibility(View.GONE);
		if(isTextEmpty(description))
			description.setVisibility(View.GONE);
	}
	
	private boolean isTextEmpty(TextView text){
		// Whitespace-only text counts as empty.
		return text.getText().toString().trim().equals("");
	}
	
	private void setListeners(){
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The banner opens the URL from the aldetra_url string resource in whatever app
				// handles ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.aldetra_url)));
				startActivity(i);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen. Other items go to the superclass.
		if(item.getItemId() == android.R.id.home){
			this.finish();
			return true;
		} else 
			return super.onOptionsItemSelected(item);
	}

}
