/*
 * Runs the startup splash as a chain of asynchronous steps. With no stored cookie it signs in by
 * device id, then fetches publisher categories. Both paths then fetch banners, fetch the last
 * config when needed, load news and fetch blocked categories before handing over to the news list.
 * Each API object is built with this activity, which implements the four callback interfaces, and
 * the callbacks start the next request. When a response reports a bad cookie, the interrupted step
 * is stored in state, the device signs in again, and onSingIn resumes from that step. Offline,
 * failure and success paths all end in startListActivity.
 */
package com.aldetra.json;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.api.CategoriesAPI;
import com.aldetra.api.NewsAPI;
import com.aldetra.api.PublisherAPI;
import com.aldetra.api.UserAPI;
import com.aldetra.database.DataController.RequestState;
import com.aldetra.database.NewsListActivity;
import com.aldetra.interfaces.ICategories;
import com.aldetra.interfaces.INews;
import com.aldetra.interfaces.IPublisher;
import com.aldetra.interfaces.IUser;
import com.aldetra.utils.GAUtils;
import com.aldetra.utils.ToastUtils;
import com.aldetra.vader.com.ua.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity implements IUser, INews, IPublisher, ICategories {

	private UserAPI userAPI;
	private NewsAPI newsAPI;
	private CategoriesAPI categoriesAPI;
	private PublisherAPI publisherAPI;
	/**
	 * Step to resume after a repeated sign-in. Every singInByDeviceId call in this class assigns
	 * it first, and onSingIn relies on that. It stays unset on the path where the cookie is valid.
	 */
	private State state;
	/**
	 * Start time of onCreate, used only to log how long startup took.
	 */
	private long timer;
	
	private enum State {
		LAST_CONFIG, EMPTY_COOKIE, GET_NEWS, GET_BANNERS, GET_BLOCKED_CATEGORIES
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.v("TESTING", "start StartActivity");
		timer = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		// An offline start skips all requests and opens the news list at once. The one-argument
		// isOnline also shows the no-connection toast. The API fields then remain null, which
		// onDestroy checks for.
		if(!StartActivity.isOnline(this)){
			startListActivity();
		} else {			
			setContentView(R.layout.splash);
			
			userAPI = new UserAPI(this);
			newsAPI = new NewsAPI(this);
			categoriesAPI = new CategoriesAPI(this);
			publisherAPI = new PublisherAPI(this);
			
			// getCookie returns "" when no cookie was ever stored, so a first run signs in first.
			// Both branches later meet at the banners request.
			if("".equals(getCookie(this))){
				Log.v("TESTING", "StartActivity call singIn (cookie is null)");
				state = State.EMPTY_COOKIE;
				userAPI.singInByDeviceId();
			} else {
				publisherAPI.getAllPublisherBanners();
			}
		}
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
	
	
//USER
	
	/**
	 * continues with the step that needed the sign-in,
	 * according to the current state
	 */
	@Override
	public void onSingIn() {
		// LAST_CONFIG and GET_NEWS both go back through initAfterSingIn, which chooses between
		// config and news again from the stored BlockCategoriesConfigId. For example, a bad cookie
		// on news sets GET_NEWS, so only that part is repeated, not the whole startup.
		switch (state) {
		case LAST_CONFIG:
			Log.v("TESTING", "onSingIn LAST_CONFIG");
			initAfterSingIn();
			break;
		case EMPTY_COOKIE:
			Log.v("TESTING", "onSingIn EMPTY_COOKIE");
			categoriesAPI.getAllPublishersCategories();
			break;
		case GET_NEWS:
			Log.v("TESTING", "onSingIn GET_NEWS");
			initAfterSingIn();
			break;
		case GET_BANNERS:
			Log.v("TESTING", "onSingIn GET_BANNERS");
			publisherAPI.getAllPublisherBanners();
			break;
		case GET_BLOCKED_CATEGORIES:
			Log.v("TESTING", "onSingIn GET_BLOCKED_CATEGORIES");
			categoriesAPI.getBlockedCategories();
			break;
		}
	}

	@Override
	public void onLastConfigReceived(String res) {
		Log.v("TESTING", "StartActivity onLastConfigReceived");
		// A null response is treated as no connection: toast, then the news list.
		if (res == null) {
			ToastUtils.showToast(getString(R.string.no_connection_with_nternet),
					this);
			startListActivity();
		} else {
			JSONObject config;
			try {
				// The body is parsed again to read Config. A missing key or a wrong type throws
				// JSONException, and the catch below opens the news list.
				if (new JSONObject(res).getBoolean("Authenticated")) {
					config = new JSONObject(res).getJSONObject("Config");
					SharedPreferences pref = getSharedPreferences(
							getApplicationInfo().name, MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = pref.edit();
					Log.v("TESTING", "block="
							+ config.getInt("BlockCategoriesConfigId")
							+ " toread="
							+ config.getInt("ToReadConfigId")
							+ " favoryt="
							+ config.getInt("FavoritesConfigId"));
					// These ids go to the application-named preferences file that initAfterSingIn
					// reads. apply saves them in the background but makes them readable at once.
					prefEditor.putInt("BlockCategoriesConfigId",
							config.getInt("BlockCategoriesConfigId"));
					prefEditor.putInt("ToReadConfigId",
							config.getInt("ToReadConfigId"));
					prefEditor.putInt("FavoritesConfigId",
							config.getInt("FavoritesConfigId"));
					prefEditor.apply();
					newsAPI.loadNews();
				} else {
					// Authenticated false means the cookie was rejected, so LAST_CONFIG makes
					// onSingIn ask for the config again.
					Log.v("TESTING", "StartActivity call singIn (cookie is invalid)");
					state = State.LAST_CONFIG;
					userAPI.singInByDeviceId();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				startListActivity();
			}
		}
	}
	
//USER END

	/**
	 * get all banners
	 */
	@Override
	public void onGetAllPublishersCategories() {
		Log.v("TESTING", "StartActivity onGetAllPublishersCategories");
		// Reached on the empty-cookie path after sign-in and categories. It continues to the
		// banners request shared with the cookie path.
		publisherAPI.getAllPublisherBanners();
	}
	
	/**
	 * signs in again on a bad cookie, continues with news or last config
	 * when authorized, opens the news list without internet
	 */
	@Override
	public void onGetAllPublisherBanners(RequestState state) {
		Log.v("TESTING", "onGetAllPublisherBanners StartActivity requestState="+state);
		switch (state) {
			// A bad cookie stores GET_BANNERS and signs in again, so onSingIn repeats this
			// request.
			case BAD_COOKIE:
				this.state = State.GET_BANNERS;
				userAPI.singInByDeviceId();
				break;
			case AUTHORIZED:
				initAfterSingIn();
				break;
			case NO_INTERNET:
				startListActivity();
				break;
		}
	}
	
	/**
	 * method get on{@link #onSingIn()} or on{@link #onGetAllPublisherBanners(RequestState)}
	 * get news or last config
	 */
	private void initAfterSingIn(){
		Log.v("TESTING", "initAfterSingIn StartActivity");
		// A stored BlockCategoriesConfigId of -1 fetches the last config, whose callback saves the
		// ids and then loads news. Any other value, including the default 0 when the key is
		// absent, loads news directly.
		if(getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE).getInt("BlockCategoriesConfigId", 0) == -1){
			userAPI.getLastConfig();
		} else {
			newsAPI.loadNews();
		}
	}

	@Override
	protected void onDestroy() {
		Log.v("TESTING", "onDestroy StartActivity");
		// The API objects exist only on the online path, hence the null checks.
		if(userAPI != null)
			userAPI.close();
		if(newsAPI != null)
			newsAPI.close();
		if(categoriesAPI != null)
			categoriesAPI.close();
		if(publisherAPI != null)
			publisherAPI.close();
		super.onDestroy();
	}
	
	public void startListActivity() {
		Intent intent = new Intent(this, NewsListActivity.class);
		startActivity(intent);
		// finish removes the splash, so Back from the list does not return to it.
		finish();
	}

	@Override
	public void onNewsReceived(RequestState state) {
		Log.v("TESTING", "StartActivity onNewsReceived");
		switch (state) {
		case BAD_COOKIE:
			this.state = State.GET_NEWS;
			userAPI.singInByDeviceId();
			break;
		case AUTHORIZED:
			((App) this.getApplication()).startTimer();
			categoriesAPI.getBlockedCategories();
			break;
		case NO_INTERNET:
			Log.v("TESTING", "end StartActivity; time = "+(System.currentTimeMillis()-timer));
			((App) this.getApplication()).startTimer();
			ToastUtils.showToast(getString(R.string.no_connection_with_nternet), this);
			startListActivity();
			break;
		}
	}

	@Override
	public void onGetBlockedCategories(RequestState state) {
		Log.v("TESTING", "StartActivity :: onGetBlockedCategories requestState="+state);
		// Only a bad cookie retries. Any other result ends startup in the news list.
		if(state == RequestState.BAD_COOKIE){
			this.state = State.GET_BLOCKED_CATEGORIES;
			userAPI.singInByDeviceId();
		} else {			
			Log.v("TESTING", "end StartActivity; time = "+(System.currentTimeMillis()-timer));
			startListActivity();
		}
	}

	/**
	 * The category toggling callbacks do nothing during startup.
	 */
	@Override
	public void onToggleCategory(RequestState state) { }

	@Override
	public void onAllCategoriesEnabled(RequestState state) { }

	@Override
	public void onAllCategoriesDisabled(RequestState state) { }
	
	public static String getCookie(Context context) {
		// Reads the cookie from the preferences file named after the application, or "" when
		// absent.
		return context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE).getString("cookie", "");
	}

	/**
	 * Same check as the one-argument form, but the no-connection toast shows only when toast is
	 * true.
	 */
	public static boolean isOnline(Activity activity, boolean toast) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network and counts as offline.
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo != null && nInfo.isConnected()) {
        	Log.v("TESTING", "isOnline = ONLINE");
            return true;
        } else {
        	if(toast) ToastUtils.showToast(activity.getString(R.string.no_connection_with_nternet), activity);
        	Log.v("TESTING", "isOnline = OFFLINE");
        	return false;
        }
	}
	
	public static boolean isOnline(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo != null && nInfo.isConnected()) {
        	Log.v("TESTING", "isOnline = ONLINE");
            return true;
        } else {
        	ToastUtils.showToast(activity.getString(R.string.no_connection_with_nternet), activity);
        	Log.v("TESTING", "isOnline = OFFLINE");
        	return false;
        }
	}
}
