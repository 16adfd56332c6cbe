/*
 * Login menu whose three buttons call sign in, sign up and sign out on a UserAPI built with this
 * activity. The action bar home button closes it, and onStart and onStop send screen open and
 * close events to analytics.
 */
package com.aldetra.menus;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aldetra.api.UserAPI;
import com.aldetra.utils.GAUtils;
import com.aldetra.vader.com.ua.R;

public class LoginActivity extends SherlockActivity {

	private UserAPI user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_menu);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The click handlers read user only when a button is clicked, so creating it after
		// setListeners is enough once onCreate returns.
		setListeners();
		user = new UserAPI(this);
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home (up) finishes this activity. Other items go to the superclass.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void setListeners() {
		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						user.signIn();
					}
				});
		findViewById(R.id.sign_up_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						user.signUp();
					}
				});
		findViewById(R.id.sign_out_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						user.signOut();
					}
				});
	}

}
