/*
 * Settings screen over the default shared preferences for auto-update, update interval and maximum
 * news count. onCreate first writes defaults for missing keys, then inflates the preference XML.
 * It then fills the interval and max-news summaries and attaches listeners that refresh those
 * summaries when the user picks a new value. Interval and count are stored as numeric strings and
 * translated to display labels by fixed cases. A shared-preference listener is registered for the
 * activity's lifetime but only logs.
 */
package com.aldetra.menus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aldetra.utils.GAUtils;
import com.aldetra.vader.com.ua.R;

public class PreferencesActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences pref;
	private String updateInterval;
	private String maxNews;
	/**
	 * Holds the last label chosen by any of the four switches. Because it is shared, a number that
	 * matches no case leaves the previous label in place.
	 */
	private String value = "";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Must run before initPreferencesDescriprion and initListeners. It sets the updateInterval
		// and maxNews key fields they pass to findPreference, and stores values so the summaries
		// find numbers to parse.
		initPreferences();
		pref.registerOnSharedPreferenceChangeListener(this);
		addPreferencesFromResource(R.xml.preferences);
		initPreferencesDescriprion();
		initListeners();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.preferences);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		pref.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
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
	
	private void initPreferences(){
		String autoUpdate = getString(R.string.settings_autoupdate_key);
		if (!pref.contains(autoUpdate)) {
			Log.v("TESTING", "settings_autoupdate_key NOT PRESENT");
			// Auto-update defaults to true. The other two keys default to the first entry of their
			// value arrays.
			pref.edit().putBoolean(autoUpdate, true).apply();
		}
		updateInterval = getString(R.string.settings_update_interval_key);
		if (!pref.contains(updateInterval)) {
			Log.v("TESTING", "settings_update_interval_key NOT PRESENT");
			pref.edit()
					.putString(updateInterval,
							getResources().getStringArray(
									R.array.updateIntervalValues)[0]).apply();
		}
		maxNews = getString(R.string.settings_max_news_key);
		if (!pref.contains(maxNews)) {
			Log.v("TESTING", "settings_max_news_key NOT PRESENT");
			pref.edit()
					.putString(maxNews,
							getResources().getStringArray(R.array.maxNewsValues)[0])
					.apply();
		}
	}

	@SuppressWarnings("deprecation")
	private void initPreferencesDescriprion() {
		// Integer.valueOf throws NumberFormatException if the stored string is not an integer.
		int upIntValue = Integer.valueOf(pref
				.getString(updateInterval, getResources().getStringArray(
						R.array.updateIntervalValues)[0]));
		int maxNewsValue = Integer.valueOf(pref
				.getString(maxNews, getResources().getStringArray(
						R.array.maxNewsValues)[0]));

		// Maps the stored number to its label. For example, "1800000" parses to 1800000 and picks
		// updateInterval[1].
		switch (upIntValue) {
		case 600000:
			value = getResources().getStringArray(R.array.updateInterval)[0];
			break;
		case 1800000:
			value = getResources().getStringArray(R.array.updateInterval)[1];
			break;
		case 3600000:
			value = getResources().getStringArray(R.array.updateInterval)[2];
			break;
		}
		findPreference(updateInterval).setSummary(value);

		// Same mapping for the news limit: 100, 200 and 300 pick maxNews entries 0, 1 and 2.
		switch (maxNewsValue) {
		case 100:
			value = getResources().getStringArray(R.array.maxNews)[0];
			break;
		case 200:
			value = getResources().getStringArray(R.array.maxNews)[1];
			break;
		case 300:
			value = getResources().getStringArray(R.array.maxNews)[2];
			break;
		}
		findPreference(maxNews).setSummary(value);
	}

	@SuppressWarnings("deprecation")
	private void initListeners() {
		findPreference(updateInterval).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new value is cast to String and parsed like the stored one, before
						// it is saved.
						int upIntValue = Integer.valueOf((String) newValue);

						switch (upIntValue) {
						case 600000:
							value = getResources().getStringArray(
									R.array.updateInterval)[0];
							break;
						case 1800000:
							value = getResources().getStringArray(
									R.array.updateInterval)[1];
							break;
						case 3600000:
							value = getResources().getStringArray(
									R.array.updateInterval)[2];
							break;
						}
						preference.setSummary(value);
						// Returning true lets the new value be saved. The summary has already been
						// updated for it.
						return true;
					}
				});

		findPreference(maxNews).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int maxNewsValue = Integer.valueOf((String) newValue);

						switch (maxNewsValue) {
						case 100:
							value = getResources().getStringArray(
									R.array.maxNews)[0];
							break;
						case 200:
							value = getResources().getStringArray(
									R.array.maxNews)[1];
							break;
						case 300:
							value = getResources().getStringArray(
									R.array.maxNews)[2];
							break;
						}
						preference.setSummary(value);
						return true;
					}
				});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Only logs. The summaries are kept current by the per-preference listeners.
		Log.v("TESTING", "onSharedPreferenceChanged pref=" + pref + " key="
				+ key);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
