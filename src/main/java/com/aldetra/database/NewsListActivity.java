/*
 * Shows the stored news as a pull-to-refresh list with a large header image, an action-bar spinner
 * that switches between views (all enabled categories, the category with Id 10 when present,
 * favorites, to read, and one picked category), and a side drawer where categories are switched on
 * and off. Each view is read straight from the SQLite News and Categories tables through
 * getCursorById, bound by SimpleCursorAdapter view binders, and copied into App through
 * DataController.readNews so detail screens can index the same rows. Network work goes through
 * UserAPI, NewsAPI and CategoriesAPI, which call back into the IUser, INews and ICategories
 * methods here. A BAD_COOKIE result records the request to retry in state, signs in by device id,
 * and onSingIn replays that request. A background thread polls App's timer to start periodic
 * loads, and a timed footer banner writes display statistics to shared preferences.
 */
package com.aldetra.database;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.aldetra.App;
import com.aldetra.api.CategoriesAPI;
import com.aldetra.api.NewsAPI;
import com.aldetra.api.UserAPI;
import com.aldetra.database.DataController.RequestState;
import com.aldetra.interfaces.ICategories;
import com.aldetra.interfaces.INews;
import com.aldetra.interfaces.IUser;
import com.aldetra.json.StartActivity;
import com.aldetra.menus.LoginActivity;
import com.aldetra.menus.PreferencesActivity;
import com.aldetra.menus.PublisherInfoActivity;
import com.aldetra.utils.BannersUtils;
import com.aldetra.utils.GAUtils;
import com.aldetra.utils.TimeUtils;
import com.aldetra.utils.ToastUtils;
import com.aldetra.vader.com.ua.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the spinner selection listener itself, so the spinner adapter can be rebuilt after a
 * filter is chosen or news arrive and then reattached with this activity as its listener.
 */
public class NewsListActivity extends SherlockActivity implements IUser, INews, ICategories, 
		IcsAdapterView.OnItemSelectedListener {
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int FILTER = 1;
	private App app;
	private SQLiteDatabase sqliteDB;
	private DatabaseOpenHelper dbhelper;
	private UserAPI userAPI; 
	private NewsAPI newsAPI;
	private CategoriesAPI categoriesAPI;
	private ActionBar actionBar;
	private IcsSpinner actionBarSpinner;
	private Button actionBarDrawerButton;
	private Button actionBarHomeButton;
	private TextView actionBarTitle;
	
	private PullToRefreshListView pullToRefreshListView;
	private ListView categoryListView;
	private View categoryProgressBarLayout;
	private View headerBigImageLayout;
	private ListView lv;
	private ImageView bigImage;
	private TextView bigImageText;
	private SimpleCursorAdapter adapter;
	/**
	 * Column names bound in order to the view ids in toNews; index i of one array pairs with index
	 * i of the other, so both arrays must keep the same length and order.
	 */
	private String[] fromNews = { 
			"Title",
			"PublicationDate",
			"ImageSmall",
			"ToRead",
			"Favorite",
			"ReadingState"
	};
	private int[] toNews = {
			R.id.NewsListTitle,
			R.id.NewsListData,
			R.id.NewsListImage,
			R.id.NewsListToRead,
			R.id.NewsListFavorite,
			R.id.NewsListIndicator
	};	
	private SimpleCursorAdapter categoryAdapter;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private CheckBox categoryLastClickCheckBox;
	private MenuItem refreshMenuItem;
	
	/**
	 * A value of -1 from BannersUtils means no banner; any other id also goes into the image
	 * request and the statistics record.
	 */
	private int currentBannerId;
	/**
	 * True until the big image header has been inflated and added to the list; initBigImage clears
	 * it, and initAfterNewsReceived uses it so the list listeners are wired only once.
	 */
	private boolean needAddHeaders = true;
	/**
	 * Guards onCheckTimer so onResume does not start a second polling thread while one runs; the
	 * thread clears it just before starting its successor.
	 */
	private boolean isTimerOn = false;
	/**
	 * Volatile so onDestroy, on the main thread, sees the thread most recently started by the
	 * polling chain when it interrupts it.
	 */
	private volatile Thread checkTimerThread;
	/**
	 * Internal view number, not the raw spinner index: 0 all enabled categories, 1 the Id 10
	 * category, 2 favorites, 3 to read, 4 the filter entry, 5 the category picked in the filter
	 * dialog. onItemSelected shifts spinner indexes when Id 10 is absent.
	 */
	private int selectedListItemPosition = 0;
	/**
	 * Set after a news item is opened or a category change succeeds; onResume consumes it to
	 * refresh the list, and onDrawerClosed consumes it to restart the activity.
	 */
	private boolean isNeedToReload = false;
	/**
	 * Replaced after each completed banner load once its pending callbacks are removed, so only
	 * the latest 15 second hide stays queued.
	 */
	private Handler bannerHandler = new Handler();
	private int filterCategoryId;
	/**
	 * Null until a filter is chosen; once it is set, every rebuilt spinner adapter appends it as
	 * an extra last entry.
	 */
	private String filterName = null;
	/**
	 * The category being toggled and its state before the click, kept in fields so a retry after
	 * sign-in and the result callbacks can use them.
	 */
	private int categoryId;
	private boolean categoryState;
	/**
	 * Built by getCursorById for view 0 and reused by invalidateListView, which appends an extra
	 * clause to it.
	 */
	private StringBuilder allNewsFilter;
	/**
	 * Ids sent when all categories are switched off; filled only on the first
	 * invalidateCategoryListView call.
	 */
	private ArrayList<Integer> categoriesIdList;
	/**
	 * Owned by the category adapter; closed and replaced on each invalidateCategoryListView call.
	 */
	private Cursor categoryCursor;
	private CheckBox categoryCheckBoxAllCategories;
	/**
	 * Which category or news request onSingIn replays after a BAD_COOKIE result.
	 */
	private NotSingInState state;
	/**
	 * Last news id recorded before a load starts; onNewsReceived compares it with DataController's
	 * value to decide whether the list must be rebuilt. A local of the same name in
	 * invalidateListView hides it.
	 */
	private int lastNewsId;
	private SimpleCursorAdapter filterAdapter;
	/**
	 * True while the big image header is visible; it changes the offset between list positions and
	 * indexes in App's news list.
	 */
	private boolean isBigImage;
	/**
	 * True when the Categories table holds exactly one row with Id 10; it decides whether the
	 * spinner has the extra second entry and whether the drawer shows the main category header.
	 */
	private boolean isMainCategoryPresent;
	private static enum NotSingInState {
		NEWS_RECEIVED,
		ENABLED_ALL_CATEGORIES,
		DISABLED_ALL_CATEGORIES,
		TOGGLE_CATEGORY
		
	}
	
	/**
	 * Format templates filled with table, column and values by the category callbacks. For
	 * example, TOGGLE_CATEGORY with Categories, State, 1, Id, 7 gives UPDATE Categories SET State
	 * = 1 WHERE Id = 7.
	 */
	private final String TOGGLE_CATEGORY = "UPDATE %s SET %s = %s WHERE %s = %s ";
	private final String ENABLE_ALL_CATEGORIES = "UPDATE %s SET %s = %s";
	/**
	 * Disabling leaves the row with Id 10 untouched, while enabling sets every row.
	 */
	private final String DISABLE_ALL_CATEGORIES = "UPDATE %s SET %s = %s WHERE %s != 10 ";
	
	private final String[] fromCategory = {
			"Name",
			"State"
	};
	
	private final int[] toCategory = {
			R.id.CategoryTitle,
			R.id.CategoryCheckbox
	};
	
	/**
	 * Same role as needAddHeaders, for the drawer's category list.
	 */
	private boolean categoryNeedAddHeaders = true;
	/**
	 * Cleared in onPause so network callbacks skip their toasts while another screen is in front.
	 */
	public boolean isFront = true;

	/**
	 * Builds the action bar before setContentView, opens the database, checks for the Id 10
	 * category, and wires the drawer, pull-to-refresh and spinner. It then shows the
	 * all-categories view or the empty placeholder. When the placeholder is shown the list is not
	 * wired; initAfterNewsReceived later finds the placeholder visible and restarts the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("TESTING", "start ListActivity");

		initActionBar();
		app = (App) getApplication();

		long timer = System.currentTimeMillis();
		setContentView(R.layout.news_list);
		
		userAPI = new UserAPI(this);
		newsAPI = new NewsAPI(this);
		categoriesAPI = new CategoriesAPI(this);
		dbhelper = new DatabaseOpenHelper(getBaseContext());
		sqliteDB = dbhelper.getReadableDatabase();
		
		// Whether a row with Id 10 exists decides between the five-entry and four-entry spinner
		// below.
		Cursor cursor = sqliteDB.query("Categories", null, "Id = 10", null, null, null, "Id ASC");
		isMainCategoryPresent = cursor.getCount() == 1;
		cursor.close();		
		
		pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.NewsList);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		categoryProgressBarLayout = findViewById(R.id.CategoryProgressBarLayout);
		// Swallow touches while the category request is in progress
		categoryProgressBarLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Set the drawer shadow
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  	/* host Activity */
				mDrawerLayout,         	/* DrawerLayout object */
				R.drawable.ic_drawer,	/* nav drawer image to replace 'Up' caret */
				R.string.drawer_open,  	/* "open drawer" description for accessibility */
				R.string.drawer_close  	/* "close drawer" description for accessibility */
		) {
			// A pending category change restarts the whole activity through reload instead of only
			// restoring the action bar.
			public void onDrawerClosed(View view) {
				if (isNeedToReload) {
					isNeedToReload = false;
					reload();
				} else {
					actionBarTitle.setVisibility(View.GONE);
					actionBarHomeButton.setVisibility(View.VISIBLE);
					actionBarSpinner.setVisibility(View.VISIBLE);
				}
			}

			public void onDrawerOpened(View drawerView) {
				actionBarTitle.setVisibility(View.VISIBLE);
				actionBarHomeButton.setVisibility(View.GONE);
				actionBarSpinner.setVisibility(View.GONE);
				// Rebuilding on every open picks up state changes made since the last open and
				// keeps categoryListView current for updateCategoriesListView.
				categoryListView = invalidateCategoryListView();
			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// When offline, the load is still requested, but without the last-updated label or
				// the toast.
				if (!StartActivity.isOnline(NewsListActivity.this)) {
					newsAPI.loadNews();
				} else {
				    String label = "Последнее обновление " + 
				    		DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), 
				                      DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
				    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);			    
					Log.v("TESTING", "onRefresh");
					ToastUtils.showToast(getString(R.string.updating_news), NewsListActivity.this);
					// Recorded before the load so onNewsReceived can tell whether new news
					// arrived.
					lastNewsId = DataController.getLastNewsId(NewsListActivity.this);
					newsAPI.loadNews();
				}
			}			
		});
		
		String[] screens;
		// The entries must stay in this order, because onItemSelected and getCursorById map
		// positions to views by number.
		if (isMainCategoryPresent) {
			screens = new String[] {
				getString(R.string.filter_all),
				getString(R.string.filter_main),
				getString(R.string.filter_favorits),
				getString(R.string.filter_toread),
				getString(R.string.filter_filter)
			};
		} else {
			screens = new String[] {
					getString(R.string.filter_all),
					getString(R.string.filter_favorits),
					getString(R.string.filter_toread),
					getString(R.string.filter_filter)
				};
			
		}
		ArrayAdapter<String> spinnerAdapter = new
				ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
						com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item,
						screens);
		actionBarSpinner.setAdapter(spinnerAdapter);
		
		actionBarSpinner.setOnItemSelectedListener(this);
		
		// Toggles the drawer and sets the same action bar state the drawer listener would set.
		actionBarDrawerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
					actionBarTitle.setVisibility(View.GONE);
					actionBarHomeButton.setVisibility(View.VISIBLE);
					actionBarSpinner.setVisibility(View.VISIBLE);
				} else {
					mDrawerLayout.openDrawer(Gravity.START);
					actionBarTitle.setVisibility(View.VISIBLE);
					actionBarHomeButton.setVisibility(View.GONE);
					actionBarSpinner.setVisibility(View.GONE);
				}
			}
		});
		
		// selectedListItemPosition is 0 here, so this runs the all-enabled-categories query, which
		// also builds allNewsFilter for invalidateListView.
		Cursor cursorById = getCursorById(selectedListItemPosition);
		if (cursorById.getCount() == 0) {
			Log.v("TESTING", "onCreate :: Cursor is empty");
			findViewById(R.id.EmptyNewsList).setVisibility(View.VISIBLE);
			cursorById.close();
		} else {
			initAfterNewsReceived(cursorById);
			Log.v("TESTING", "  end load ListActivity; time = " + (System.currentTimeMillis() - timer));
		}
	}
	
	/**
	 * Reports activity and screen open events through GAUtils; onStop reports the matching close
	 * events.
	 */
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
	
	/**
	 * Must run before anything touches the spinner, title or buttons, because onCreate and the
	 * drawer listener use these fields.
	 */
	private void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.news_list_actionbar);
		actionBarDrawerButton = (Button) actionBar.getCustomView().findViewById(R.id.NewsListDrawerButton);
		actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.NewsListTitle);
		actionBarHomeButton = (Button) actionBar.getCustomView().findViewById(R.id.NewsListHomeButton);
		actionBarSpinner = (IcsSpinner) actionBar.getCustomView().findViewById(R.id.NewsListSpinner);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		actionBarHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position 0 is the all-categories view in both spinner layouts, so no shift is
				// needed.
				actionBarSpinner.setSelection(0);
			}
		});
	}

	/**
	 * Requeries the categories other than Id 10 into a new adapter and reattaches it to the drawer
	 * list, adding the header rows only on the first call. Each row's checkbox carries its
	 * category Id in its content description, and the click handlers read it back to call
	 * CategoriesAPI. The progress overlay stays visible until a result callback hides it. Returns
	 * the list so callers can keep it in categoryListView.
	 */
	private ListView invalidateCategoryListView() {
		Log.v("TESTING", "invalidateListView");
		// The old cursor belongs to the previous adapter, which is replaced below.
		if (categoryCursor != null) categoryCursor.close();
		categoryCursor = 
				sqliteDB.query(
						"Categories", 
						null, 
						"Id != 10", 
						null, 
						null, 
						null, 
						"Id ASC");
		if (categoryNeedAddHeaders) {
			categoriesIdList = getCategoriesIdList();
			int i = categoryCursor.getCount();
			Log.v("TESTING", "Categories in DB getCount()=" + (i + 1));
		}
		categoryAdapter = new SimpleCursorAdapter(
				getApplicationContext(), 
				R.layout.categories_list_item, 
				categoryCursor, 
				fromCategory, 
				toCategory);
		SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// Returns false for a title with a non-empty name, so SimpleCursorAdapter sets
				// that text itself.
				boolean handled = false;
				if (view.getId() == R.id.CategoryTitle && 
					cursor.getString(cursor.getColumnIndex("Name")).equals("")) {
					((TextView) view).setText(R.string.no_category);
					handled = true;
				} else if (view.getId() == R.id.CategoryCheckbox) {
					if (cursor.getInt(
								cursor.getColumnIndex("State")) == 1) {
						((CheckBox) view).setChecked(true);
					} else {
						((CheckBox) view).setChecked(false);
					}
					((CheckBox) view).setContentDescription(
							"" + cursor.getInt(cursor.getColumnIndex("Id")));
					((CheckBox) view).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The checkbox has already flipped, so this stores its state before
							// the click; onToggleCategory writes the opposite, and the failure
							// paths restore this value.
							categoryState = !((CheckBox) v).isChecked();
							categoryLastClickCheckBox = (CheckBox) v;
							if (!StartActivity.isOnline(NewsListActivity.this, false)) {
								// When offline, the click is undone at once.
								categoryLastClickCheckBox.setChecked(categoryState);
								showNoNetworkDialog();
							} else {
								categoryId = Integer.valueOf(v.getContentDescription().toString());
								categoryProgressBarLayout.setVisibility(View.VISIBLE);
								Log.v("TESTING", "call toggleCategory categoryId = " + categoryId + " categoryState = " + categoryState );
								categoriesAPI.toggleCategory(categoryId, categoryState);
							}
						}	
					});							
					handled = true;
				} 
				return handled;
			}
		};
		categoryAdapter.setViewBinder(viewBinder);
		
		ListView categoriesList = (ListView) findViewById(R.id.CategoriesList);
		if (categoryNeedAddHeaders) {
			View headerAllCategories = getLayoutInflater().inflate(R.layout.categories_list_item_all_categories_header, null);
			categoryCheckBoxAllCategories = (CheckBox) headerAllCategories.findViewById(R.id.CategoryLabelCheckBox);
			// Checked when at least one category other than Id 10 is enabled.
			categoryCheckBoxAllCategories.setChecked(isFeedOn());
			categoryCheckBoxAllCategories.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					categoryLastClickCheckBox = (CheckBox) v;
					// Follows the same before-click rule as the row checkboxes, but the action
					// comes from the new checked state: checked enables all categories, unchecked
					// disables the listed Ids.
					categoryState = !((CheckBox) v).isChecked();
					if (!StartActivity.isOnline(NewsListActivity.this, false)) {
						categoryLastClickCheckBox.setChecked(categoryState);
						showNoNetworkDialog();
					} else {
						categoryProgressBarLayout.setVisibility(View.VISIBLE);
						if (categoryCheckBoxAllCategories.isChecked()) {
							categoriesAPI.setAllCategoriesEnabled();
						} else {
							categoriesAPI.setCategoriesDisabled(categoriesIdList);
						}
					}
				}	
			});
			if (isMainCategoryPresent) {
				View headerMainCategory = getLayoutInflater().inflate(R.layout.categories_list_item_main_header, null);
				headerMainCategory.findViewById(R.id.CategoryMainCheckbox).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showInfoDialog();
					}
				});
				// Added first, so it sits above the all-categories header.
				categoriesList.addHeaderView(headerMainCategory);			
			} 
			categoriesList.addHeaderView(headerAllCategories);
			// Headers are added only once; later calls only resync the all-categories checkbox.
			categoryNeedAddHeaders = false;
		} else {
			categoryCheckBoxAllCategories.setChecked(isFeedOn());
		}	
		categoriesList.setAdapter(categoryAdapter);
		
		categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.CategoryCheckbox);
				// A row click does not flip the checkbox, so its current state is already the
				// state before the click, which matches the checkbox listener's rule.
				categoryState = checkBox.isChecked();
				categoryLastClickCheckBox = checkBox;
				if (!StartActivity.isOnline(NewsListActivity.this, false)) {
					categoryLastClickCheckBox.setChecked(categoryState);
					showNoNetworkDialog();
				} else {
					categoryId = Integer.valueOf(checkBox.getContentDescription().toString());
					categoryProgressBarLayout.setVisibility(View.VISIBLE);
					Log.v("TESTING", "call toggleCategory categoryId = " + categoryId + " categoryState = " + categoryState );
					categoriesAPI.toggleCategory(categoryId, categoryState);
				}
			}
		});	
		return categoriesList;		
	}
	
	/**
	 * Shows the categories_info_dialog layout with an OK button that dismisses it.
	 */
	private void showInfoDialog() {
		final Dialog dialog = new Dialog(NewsListActivity.this);
		dialog.setContentView(R.layout.categories_info_dialog);
		dialog.setTitle(getString(R.string.text_dialog_label));
		Button btnOk = (Button) dialog.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}			
		});
		dialog.show();		
	}
	
	/**
	 * Same dialog pattern with the no_network_dialog layout; used whenever a category change is
	 * refused offline or fails with NO_INTERNET.
	 */
	private void showNoNetworkDialog() {
		final Dialog dialog = new Dialog(NewsListActivity.this);
		dialog.setContentView(R.layout.no_network_dialog);
		dialog.setTitle(getString(R.string.text_dialog_label));
		Button btnOk = (Button) dialog.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}			
		});
		dialog.show();		
	}
	
	/**
	 * Walks categoryCursor, so it must be called after invalidateCategoryListView has requeried
	 * it; rows with Id 10 are not in that cursor. Leaves the cursor positioned past its last row.
	 */
	private boolean isFeedOn() {
		int enabledCategoriesCount = 0;
		if (categoryCursor.moveToFirst()) {
			do {
				if (categoryCursor.getInt(
						categoryCursor.getColumnIndexOrThrow(
								"State")) == 1) {
					enabledCategoriesCount++;
				}
			} while (categoryCursor.moveToNext());
		}
		Log.v("TESTING", "isFeedOn()=" + (enabledCategoriesCount != 0));
		return enabledCategoriesCount != 0;		
	}
	
	/**
	 * Lists category Ids other than 10 and Integer.MAX_VALUE in ascending order; returns an empty
	 * list when no row matches.
	 */
	private ArrayList<Integer> getCategoriesIdList() {
		Cursor cursor = sqliteDB.query("Categories", 
				null, 
				"Id != 10" + " AND " + "Id != " + Integer.MAX_VALUE, 
				null, 
				null, 
				null, 
				"Id ASC");
		ArrayList<Integer> list = new ArrayList<Integer>(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				list.add(
						cursor.getInt(
								cursor.getColumnIndexOrThrow(
										"Id")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Builds the filter dialog from enabled categories other than Id 10. When none are enabled it
	 * shows a toast and returns null, and showDialog then shows nothing. A dialog that is built is
	 * kept per id, so later showDialog calls reuse it and its category list as first queried.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog dialog = null;
	    AlertDialog.Builder adb = new AlertDialog.Builder(this);
		switch(id) {
		case FILTER:
			Cursor filterCursor = sqliteDB.query("Categories", 
					null, 
					"Id != 10" + " AND " + "State = 1", 
					null, 
					null, 
					null, 
					"Id ASC");
			if (filterCursor == null || !filterCursor.moveToFirst()) {
				ToastUtils.showToast(getString(R.string.filter_no_categories), this);
				return dialog;
			}
			adb.setTitle(R.string.filter_filter_title);
			String[] from = new String[] {
					"Name"
			};
			int[] to = new int[] {
					R.id.CategoryFilterTitle
			};
			filterAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.category_filter_list_item, filterCursor, from, to);
			SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					boolean handled = false;
					if (view.getId() == R.id.CategoryFilterTitle && 
						cursor.getString(cursor.getColumnIndex("Name")).equals("")) {
						((TextView) view).setText(R.string.no_category);
						handled = true;
					} 
					return handled;
				}
			};
			filterAdapter.setViewBinder(viewBinder);
			DialogInterface.OnClickListener filterClickListener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// The adapter's cursor rows line up with the dialog items, so which is the row
			    	// index.
			    	Cursor c = filterAdapter.getCursor();
			    	c.moveToPosition(which);
			    	filterCategoryId = c.getInt(c.getColumnIndex("Id"));
			    	filterName = c.getString(c.getColumnIndex("Name"));
			    	if (filterName.equals("")) {
			    		filterName = getString(R.string.no_category);
			    	}
			    	Log.d("TESTING", "onClick  item= " + which + " id=" + filterCategoryId);
					String[] screens;
					if (isMainCategoryPresent) {
						screens = new String[] {
							getString(R.string.filter_all),
							getString(R.string.filter_main),
							getString(R.string.filter_favorits),
							getString(R.string.filter_toread),
							getString(R.string.filter_filter),
							filterName
						};
					} else {
						screens = new String[] {
								getString(R.string.filter_all),
								getString(R.string.filter_favorits),
								getString(R.string.filter_toread),
								getString(R.string.filter_filter),
								filterName
							};						
					}
					// Rebuilding the spinner appends the chosen name as the last entry. Selecting
					// it maps to internal view 5: with the Id 10 category that is spinner index 5;
					// without it, index 4, which onItemSelected shifts to 5.
					ArrayAdapter<String> spinnerAdapter = new
							ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
									com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item,
									screens);
					actionBarSpinner.setAdapter(spinnerAdapter);
					
					actionBarSpinner.setOnItemSelectedListener(NewsListActivity.this);
					actionBarSpinner.setSelection(spinnerAdapter.getCount() - 1);
			        dialog.dismiss();
			    	
			    }
			};
			adb.setAdapter(filterAdapter, filterClickListener);
			break;
		}
		dialog = adb.create();
		return dialog;
	}
	
	/**
	 * On the first call with rows, wires the news list (scroll header, click and long-click
	 * listeners) and binds the cursor; later calls only rebind. Takes ownership of cursorById. If
	 * the empty placeholder from onCreate is still visible, the activity is restarted first.
	 */
	private void initAfterNewsReceived(Cursor cursorById) {
		if (needAddHeaders) {
			if (cursorById.getCount() != 0) {
				if (findViewById(R.id.EmptyNewsList).getVisibility() == View.VISIBLE) {
					reload();
				}
				findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
				lv = pullToRefreshListView.getRefreshableView();
				registerForContextMenu(lv);
				invalidateListView(cursorById);	
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
					public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
						Intent intent = new Intent(NewsListActivity.this, NewsFullDataActivity.class);
						// The big image shows the first news and is left out of the list rows
						// while App's list still holds it, so the index shifts by one compared
						// with the plain list.
						if (isBigImage) {
							intent.putExtra("position", position - 1);
						} else {
							intent.putExtra("position", position - 2);
						}
						// Makes onResume refresh the list after the detail screen returns.
						isNeedToReload = true;
						startActivity(intent);
					}
				});
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						DatabaseContract.News newsItem;
						if (isBigImage) {	
							newsItem = ((App) getApplication()).getNews().get(position - 1);
						} else {
							newsItem = ((App) getApplication()).getNews().get(position - 2);
						}
						// Toggles ToRead in the table and on the cached item, then requeries so
						// the marker updates.
						if (newsItem.getToRead() == 1) {
							String quer = String.format("UPDATE %s SET %s = 0 WHERE %s = %s", 
									"News", 
									"ToRead", 
									"Id", 
									newsItem.getId());
							sqliteDB.execSQL(quer);
							newsItem.setToRead(0);
							ToastUtils.showToast(getString(R.string.toread_removed), NewsListActivity.this);
							updateListView();
						} else {
							String quer = String.format("UPDATE %s SET %s = 1 WHERE %s = %s", 
									"News", 
									"ToRead", 
									"Id", 
									newsItem.getId());
							sqliteDB.execSQL(quer);
							newsItem.setToRead(1);
							ToastUtils.showToast(getString(R.string.toread_added), NewsListActivity.this);
							updateListView();
						}
						return true;
					}
				});
			}
			
		} else {
			invalidateListView(cursorById);
		}
	}
	
	/**
	 * Requeries the current view and keeps the scroll position across the rebind; does nothing
	 * before the list is wired.
	 */
	private void updateListView() {
		Log.v("TESTING", "updateListView");
        if (lv != null) {
        	Parcelable listState = lv.onSaveInstanceState();
        	invalidateListView(getCursorById(selectedListItemPosition));
            lv.onRestoreInstanceState(listState);
        }
    }
	
	private boolean isBannerShow = false;
	private long currentBannerTimer;
	private int currentBannerPlace = 220;
	private int currentBannerContext = 0;
	
	/**
	 * Sizes the footer banner to the screen width at a 468:60 ratio; on a 720 pixel wide screen
	 * the coefficient is about 1.54 and the height 92 pixels. An id of -1 hides the banner;
	 * otherwise the image is fetched with disk caching and, once loaded, shown for 15 seconds.
	 */
	private void initBanner() {
		ImageView banner = (ImageView) findViewById(R.id.NewsListBanner);
		banner.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		banner.setImageDrawable(null);
		double coefficient = getWindowManager().getDefaultDisplay().getWidth() / 468.0;
		double height = 60 * coefficient;
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.build();
		banner.getLayoutParams().height = (int) height;
		// The banner's value is used as the click-through address.
		DatabaseContract.Banner currentBanner = BannersUtils.getBanner(this, "list");
		currentBannerId = currentBanner.getId();
		Log.v("TESTING", "initBanner list bannerId=" + currentBannerId);
		if (currentBannerId == -1) {
			banner.setVisibility(View.GONE);
		} else {
			final String currentBannerUrl = currentBanner.getValue();
		    banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("TESTING", "banner.setOnClickListener bannerUrl=" + currentBannerUrl);
				    // Only a click with an address is logged, as a click, before the browser
				    // opens.
				    if (currentBannerUrl != null) {
				    	saveBannerStatistic(true);
					    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBannerUrl));
				        startActivity(browserIntent);
				    }
				}
			});
			
			imageLoader.displayImage("http://api.newsapp.example/api/publisher/GetFile/" + currentBannerId, banner, options, new ImageLoadingListener() {
						
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					 Log.v("TESTING", "onLoadingStarted banner");
				}
				
			    @Override
			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			         Log.v("TESTING", "onLoadingFailed banner");
			         // A failed load hides the banner while isBannerShow stays false, so no
			         // statistic is written.
			         view.setVisibility(View.GONE);
			     }

			     @Override
			     public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
			    	Log.v("TESTING", "onLoadingComplete bannerHandler=" + bannerHandler);
			    	GAUtils.showBanner(NewsListActivity.this, "list", currentBannerId);
			    	// Start of the display interval that saveBannerStatistic writes.
			    	currentBannerTimer = System.currentTimeMillis();
			    	isBannerShow = true;
			    	if (bannerHandler != null) {
			    		// Drops a pending hide from an earlier load so it cannot hide this banner
			    		// early.
			    		bannerHandler.removeCallbacksAndMessages(null);
			    	}
			    	bannerHandler = new Handler();
			    	view.startAnimation(AnimationUtils.loadAnimation(NewsListActivity.this, R.anim.banner_footer_show_anim));
			    	view.setVisibility(View.VISIBLE);
			    	// Hide the banner again after 15 seconds
			    	bannerHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							view.startAnimation(AnimationUtils.loadAnimation(NewsListActivity.this, R.anim.banner_footer_hide_anim));
							saveBannerStatistic(false);
							view.setVisibility(View.GONE);
						}
					}, 15000);
			     }
			     
			    @Override
			    public void onLoadingCancelled(String imageUri, View view) {
			    	 Log.v("TESTING", "onLoadingCancelled banner");
			    } 
		    });
		}		
	}
		
	/**
	 * Maps an internal view number to a News query, newest first; the caller owns the returned
	 * cursor. Each news row lists its category Ids in the Category column wrapped in semicolons,
	 * so a match needs the exact ';id;' substring, and Id 1 does not match ';11;'. Any number not
	 * listed, including 4, returns all news.
	 */
	private Cursor getCursorById(int id) {
		Cursor cursor;
		Log.v("TESTING", "getCursorById id=" + id);
		switch (id) { 
			case 2: 
				cursor = sqliteDB.query(
					"News", 
					null, 
					"Favorite=1",
					null, 
					null,
					null, 
					"PublicationDate DESC"
				);
				break;
			case 3: 
				cursor = sqliteDB.query(
					"News", 
					null, 
					"ToRead=1",
					null, 
					null, 
					null, 
					"PublicationDate DESC"
				);
				break;
			case 5:
				// Integer.MAX_VALUE is matched as 11, and the mapped value is also written back
				// into filterCategoryId.
				if (filterCategoryId == Integer.MAX_VALUE) {
					filterCategoryId = 11;
				}
				cursor = sqliteDB.query(
						"News", 
						null, 
						"Category LIKE '%;" + filterCategoryId + ";%'",
						null, 
						null, 
						null, 
						"PublicationDate DESC"
				);			
				break;			
			case 1: 
				cursor = sqliteDB.query(
						"News", 
						null, 
						"Category LIKE '%;10;%'",
						null, 
						null, 
						null, 
						"PublicationDate DESC"
					);			
					break;						
			case 0:

				Cursor c = sqliteDB.query(
						"Categories", 
						null, 
						"State = 1", 
						null, 
						null, 
						null, 
						"Id ASC");
				// Build a filter matching the news of all enabled categories
				allNewsFilter = new StringBuilder();
				// For example, enabled Ids 3 and 7 give "Category LIKE '%;3;%' OR Category LIKE
				// '%;7;%' ", with the trailing space kept before the next OR.
				if (c.moveToFirst()) {
					do {
						int categoryId = c.getInt(
												c.getColumnIndex(
														"Id")
											);
						if (categoryId == Integer.MAX_VALUE) {
							categoryId = 11;
						}
						if (allNewsFilter.length() == 0) {
							allNewsFilter.append(
									"Category LIKE " + 
									"'%;" + categoryId + ";%' ");
						} else {
							allNewsFilter.append(
									"OR " +
									"Category LIKE " + 
									"'%;" + categoryId + ";%' ");
						}
					} while (c.moveToNext());
				} 
				c.close();
				// With no enabled category, the view falls back to the Id 10 category instead of
				// an empty where clause.
				if (allNewsFilter.length() == 0) {
					allNewsFilter.append(
							"Category LIKE " + 
							"'%;10;%' ");			
				}
				Log.v("TESTING", "getCursorById allNewsFilter=" + allNewsFilter.toString());
				cursor = sqliteDB.query(
						"News", 
						null, 
						allNewsFilter.toString(), 
						null, 
						null, 
						null, 
						"PublicationDate DESC");
				break;
			default: 
				cursor = sqliteDB.query(
					"News", 
					null, 
					null, 
					null, 
					null, 
					null, 
					"PublicationDate DESC"
				);
				break;
		}
		
		return cursor;
	}
	
	/**
	 * Binds a cursor to the news list and refreshes App's news list from the same rows. In view 0
	 * with a big image, App gets every matching row while the list gets all but the first, whose
	 * Id is excluded by extending allNewsFilter; this relies on getCursorById(0) having built
	 * allNewsFilter just before. The incoming cursor is closed in that case; otherwise it goes to
	 * the adapter, and changeCursor closes the adapter's previous cursor.
	 */
	private void invalidateListView(Cursor cursor) {
		Cursor c;
		Log.v("TESTING", "invalidateListView :: Cursor getCount()=" + cursor.getCount() +
				" selectedListItemPosition=" + selectedListItemPosition);
		// Runs first because it sets isBigImage, which picks the branch below; it also requires lv
		// to be set.
		initBigImage(cursor);
		if (selectedListItemPosition == 0) {
			if (isBigImage) {
				// The first news is shown in the big image header, so leave it out of the list
				cursor.moveToFirst();
				int lastNewsId = cursor.getInt(cursor.getColumnIndex("Id"));
				String select = "(" + allNewsFilter.toString() + ")";
				app.setNews(DataController.readNews(
						sqliteDB.query(
								"News", 
								null, 
								select, 
								null, 
								null, 
								null, 
								"PublicationDate DESC")));
				
				
				// For example, filter "Category LIKE '%;3;%' " and first Id 42 give "(Category
				// LIKE '%;3;%' ) AND Id!=42". The append changes allNewsFilter itself; the next
				// view 0 query rebuilds it.
				select = "(" + allNewsFilter.append(") AND " + "Id" + "!=" + lastNewsId).toString();
				c = sqliteDB.query(
						"News", 
						null, 
						select, 
						null, 
						null, 
						null, 
						"PublicationDate DESC");
				Log.v("TESTING", "select=" + select + " c.getCount()=" + c.getCount());
				cursor.close();
			} else {
				c = cursor;
				app.setNews(DataController.readNews(c));
			}
		} else {
			c = cursor;
			app.setNews(DataController.readNews(c));
		}
		
		Log.v("TESTING", "!!!!!!!!!!!!!!!   c.getCount()=" + c.getCount());
		if (adapter == null) {				
			adapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.news_list_item, c, fromNews, toNews);
		} else {
			adapter.changeCursor(c);
		}
		
		// Custom binding for each of the six mapped views; any other view falls back to the
		// default binding.
		SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean handled = true; 
				if (view.getId() == R.id.NewsListTitle) {
					String title = cursor.getString(cursor.getColumnIndex("Title")).trim();
					if (title.equals("")) {
						// An empty title falls back to the full text with everything between angle
						// brackets removed, so "<b>Rain</b> today" shows as "Rain today".
						title = cursor.getString(cursor.getColumnIndex("FullText")).trim().
								replaceAll("\\<[^>]*>","");
					}
					((TextView) view).setText(title);
				} else if (view.getId() == R.id.NewsListData) {
					String time = TimeUtils.convertDateStringUTCToLocal(
							cursor.getString(cursor.getColumnIndex("PublicationDate")));
					((TextView) view).setText(time);
				} else if (view.getId() == R.id.NewsListImage) {
					byte[] image = cursor.getBlob(cursor.getColumnIndex("ImageSmall"));
					// An empty blob shows the placeholder image.
					if (image.length != 0) {
						((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
					} else {
						((ImageView) view).setImageResource(R.drawable.emptyimage);
					}
				} else if (view.getId() == R.id.NewsListToRead) {
					if (cursor.getInt(cursor.getColumnIndex("ToRead")) == 1) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
				} else if (view.getId() == R.id.NewsListFavorite) {
					if (cursor.getInt(cursor.getColumnIndex("Favorite")) == 1) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
				} else if (view.getId() == R.id.NewsListIndicator) {
					// The indicator marks items whose ReadingState is 0.
					if (cursor.getInt(cursor.getColumnIndex("ReadingState")) == 0) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
				} else {
					handled = false;
				} 
				return handled;
			}
		};
		adapter.setViewBinder(viewBinder);
		// The adapter is set again on every call, even when it only received a new cursor.
		lv.setAdapter(adapter);
		Log.v("TESTING", "listView.getAdapter().getCount()= " + lv.getAdapter().getCount());
		// Ends any pull-to-refresh spinner once the list is rebound.
		pullToRefreshListView.onRefreshComplete();
	}

	
	/**
	 * Inflates and adds the big image header the first time, then only refreshes its content; lv
	 * must already be set.
	 */
	private void initBigImage(Cursor cursor) {
		if (needAddHeaders) {
			headerBigImageLayout = getLayoutInflater().inflate(R.layout.news_list_big_image_header, null);
			bigImage = (ImageView) headerBigImageLayout.findViewById(R.id.BigImage);
			bigImageText = (TextView) headerBigImageLayout.findViewById(R.id.BigImageText);
			invalidateBigImageLayout(cursor);
			lv.addHeaderView(headerBigImageLayout);
			needAddHeaders = false;
		} else {
			invalidateBigImageLayout(cursor);
		}
	}
	
	/**
	 * Outside view 0 the header is hidden. In view 0 it shows the first row's ImageBig, or hides
	 * itself when that blob is empty, and records the row's _id as the header's content
	 * description. The cursor needs at least one row, because the first row is read without a
	 * check.
	 */
	private void invalidateBigImageLayout(Cursor cursor) {
		if (selectedListItemPosition != 0) {
			setBigImageLayoutVisibility(false);
		} else {
			cursor.moveToFirst();
			Log.v("TESTING", "title = " + cursor.getString(cursor.getColumnIndex("Title")));
			byte[] image = cursor.getBlob(cursor.getColumnIndex("ImageBig"));
			if (image.length != 0) {
				Log.v("TESTING", "IMAGE_BIG is present");
				setBigImageLayoutVisibility(true);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decoded for medium density, then scaled to the screen width.
				options.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM;
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
				bigImage.setImageBitmap(bitmap);
				double width = getWindowManager().getDefaultDisplay().getWidth();
				// Scale to the screen width, but no higher than 3/4 of it
				double coefficient = width / bitmap.getWidth();
				double height;
				// Height is capped at three quarters of the width. On a 480 pixel screen, a 320 by
				// 240 bitmap scales by 1.5 to 360, exactly the cap; a 320 by 320 bitmap would give
				// 480 and is cut to 360.
				if (bitmap.getHeight() * coefficient <= 0.75 * width) {
					height = bitmap.getHeight() * coefficient;
				} else {
					height = width * 0.75;
				}				
				bigImage.getLayoutParams().height = (int) height;
				bigImageText.setText(
						cursor.getString(
								cursor.getColumnIndex("Title")));
				headerBigImageLayout.setContentDescription(
						"" + 
						cursor.getInt(
								cursor.getColumnIndex("_id")));
			} else {
				Log.v("TESTING", "IMAGE_BIG not present");
				setBigImageLayoutVisibility(false);
			}			
		}
	}
	
	/**
	 * Also sets isBigImage, which invalidateListView and the list click handlers read.
	 */
	private void setBigImageLayoutVisibility(boolean state) {
		if (state) {
			bigImage.setVisibility(View.VISIBLE);
			bigImageText.setVisibility(View.VISIBLE);
			isBigImage = true;
		} else {
			bigImage.setVisibility(View.GONE);
			bigImageText.setVisibility(View.GONE);
			isBigImage = false;
		}			
	}
	
	/**
	 * Prunes old news through DataController, closes the database and API helpers, and interrupts
	 * the polling thread so it returns from its sleep.
	 */
	@Override
	protected void onDestroy() {
		DataController.deleteMoreThan(this);
		if (sqliteDB != null) {
			sqliteDB.close();
		}
		if (dbhelper != null) {
			dbhelper.close();
		}
		if (userAPI != null) {
			userAPI.close();
		}
		if (newsAPI != null) {
			newsAPI.close();
		}
		if (categoriesAPI != null) {
			categoriesAPI.close();
		}
		if (checkTimerThread != null) {
			checkTimerThread.interrupt();
		}
		super.onDestroy();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_news_list_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Refresh records lastNewsId and disables its menu item until onNewsReceived enables it again;
	 * when offline it returns false without calling super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Log.v("TESTING", "Click on MenuItem title=" + item.getTitle());
		switch (item.getItemId()) {
			case R.id.publisher_info: 
				startActivity(new Intent(this, PublisherInfoActivity.class));
				break;
			case R.id.preferences_menu: 
				startActivity(new Intent(this, PreferencesActivity.class));
				break;
			case R.id.user_login: 
				startActivity(new Intent(this, LoginActivity.class));
				break;
			case R.id.refresh: 
				if (StartActivity.isOnline(this)) {
					refreshMenuItem = item.setEnabled(false);
					lastNewsId = DataController.getLastNewsId(this);
					// If the pull view is already refreshing, setRefreshing is called on it
					// instead of starting another load here.
					if (pullToRefreshListView != null && pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.setRefreshing();
					} else {
						Log.v("TESTING", "onOptionsItemSelected newsAPI.loadNews();");
						newsAPI.loadNews();
						ToastUtils.showToast(getString(R.string.updating_news), this);
					}
				} else {
					return handled;
				}
				break;
		}
		handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	/**
	 * Like the refresh menu action, but first sets the stored last news id to 0 through
	 * DataController before loading. Does nothing when offline.
	 */
	private void refreshAfterCheangeCategories() {
		if (StartActivity.isOnline(this)) {
			if (refreshMenuItem != null) {
				refreshMenuItem.setEnabled(false);
			}
			DataController.updateLastNewsId(this, 0);
			if (pullToRefreshListView != null && pullToRefreshListView.isRefreshing()) {
				pullToRefreshListView.setRefreshing();
			} else {
				Log.v("TESTING", "onOptionsItemSelected newsAPI.loadNews();");
				newsAPI.loadNews();
				ToastUtils.showToast(getString(R.string.updating_news), this);
			}
		}
	}

	/**
	 * Handles the news load result, which may arrive off the main thread, so UI work is posted
	 * with runOnUiThread. BAD_COOKIE signs in, and the chain through onSingIn and
	 * onGetAllPublishersCategories ends in a fresh loadNews. AUTHORIZED restarts App's timer and
	 * stops the refresh indicators. Only when the last news id differs from the one recorded
	 * before the request does it rebuild the list and the spinner.
	 */
	@Override
	public void onNewsReceived(RequestState state) {
		Log.v("TESTING", "NewsListActivity onNewsReceived");
		switch (state) {
		
			case BAD_COOKIE:
				this.state = NotSingInState.NEWS_RECEIVED;
				userAPI.singInByDeviceId();
				break;
			case AUTHORIZED:
				app.startTimer();
				if (isFront) {
					ToastUtils.showToast(getString(R.string.updating_news_complete), this);
				}
				runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						if (pullToRefreshListView != null && pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}
						if (refreshMenuItem != null) {
							refreshMenuItem.setEnabled(true);
						}			
						if (lastNewsId != DataController.getLastNewsId(NewsListActivity.this)) {
							initAfterNewsReceived(getCursorById(selectedListItemPosition));
							String[] screens;
							// The chosen filter name stays as the last entry so view 5 keeps a
							// spinner position.
							if (filterName == null) {
								if (isMainCategoryPresent) {
									screens = new String[] {
										getString(R.string.filter_all),
										getString(R.string.filter_main),
										getString(R.string.filter_favorits),
										getString(R.string.filter_toread),
										getString(R.string.filter_filter)
									};
								} else {
									screens = new String[] {
											getString(R.string.filter_all),
											getString(R.string.filter_favorits),
											getString(R.string.filter_toread),
											getString(R.string.filter_filter)
										};						
								}
							} else {
								if (isMainCategoryPresent) {
									screens = new String[] {
										getString(R.string.filter_all),
										getString(R.string.filter_main),
										getString(R.string.filter_favorits),
										getString(R.string.filter_toread),
										getString(R.string.filter_filter),
										filterName
									};
								} else {
									screens = new String[] {
											getString(R.string.filter_all),
											getString(R.string.filter_favorits),
											getString(R.string.filter_toread),
											getString(R.string.filter_filter),
											filterName
										};								
								}
							}
							ArrayAdapter<String> spinnerAdapter = new
									ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
											com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item,
											screens);
							actionBarSpinner.setAdapter(spinnerAdapter);
							actionBarSpinner.setOnItemSelectedListener(NewsListActivity.this);
							// Rebuilding the spinner loses its selection, so the selection is
							// restored from the internal view number.
							actionBarSpinner.setSelection(toSpinnerPosition(selectedListItemPosition));
						}				
					}
				});
				break;
			case NO_INTERNET:
				if (isFront) {
					ToastUtils.showToast(getString(R.string.no_connection_with_nternet), this);
				}
				runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						if (pullToRefreshListView != null && pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}
						if (refreshMenuItem != null) {
							refreshMenuItem.setEnabled(true);
						}						
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Replays the request that failed with BAD_COOKIE, using the saved categoryId, categoryState
	 * or categoriesIdList.
	 */
	@Override
	public void onSingIn() {
		switch (state) {
		case NEWS_RECEIVED:
			Log.v("TESTING", "NewsListActivity :: onSingIn state=NEWS_RECEIVED");
			categoriesAPI.getAllPublishersCategories();
			break;
		case ENABLED_ALL_CATEGORIES:
			Log.v("TESTING", "NewsListActivity :: onSingIn state=ENABLED_ALL_CATEGORIES");
			categoriesAPI.setAllCategoriesEnabled();
			break;
		case DISABLED_ALL_CATEGORIES:
			Log.v("TESTING", "NewsListActivity :: onSingIn state=DISABLED_ALL_CATEGORIES");
			categoriesAPI.setCategoriesDisabled(categoriesIdList);
			break;
		case TOGGLE_CATEGORY:
			Log.v("TESTING", "NewsListActivity :: onSingIn state=TOGGLE_CATEGORY");
			categoriesAPI.toggleCategory(categoryId, categoryState);
			break;
			
		}
	}

	@Override
	public void onLastConfigReceived(String lastConfig) {		
	}

	/**
	 * Last step of the news retry chain that BAD_COOKIE starts in onNewsReceived.
	 */
	@Override
	public void onGetAllPublishersCategories() {
		Log.v("TESTING", "NewsListActivity onGetAllPublishersCategories");
		newsAPI.loadNews();
	}

	/**
	 * Refreshes the list if flagged, reloads the banner on every resume, and starts the polling
	 * thread when none is running.
	 */
	@Override
	protected void onResume() {
		isFront = true;
		if (isNeedToReload) {
			Log.v("TESTING", "! NewsListActivity :: onResume :: isNeedToReload==true");
			isNeedToReload = false;
			updateListView();
		}
		initBanner();
		Log.v("TESTING", "NewsListActivity onResume");		
		Log.v("TESTING", "Launch new onCheckTimer :: onResume");
		onCheckTimer(getUpdateInterval());
		super.onResume();
	}
	
	/**
	 * Logs a banner that is still showing as not clicked, because leaving the screen ends its
	 * display.
	 */
	@Override
	protected void onPause() {
		saveBannerStatistic(false);
		isFront = false;
		super.onPause();
	}
	
	/**
	 * Restarts this activity from its own intent without animation, then asks for a full news
	 * reload; used when the empty placeholder is replaced or categories have changed.
	 */
	private void reload() {		
	    Intent intent = getIntent();
	    overridePendingTransition(0, 0);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();
	    overridePendingTransition(0, 0);
	    startActivity(intent);
	    refreshAfterCheangeCategories();
	}
	
	/**
	 * Starts one polling thread that wakes every minute until App's timer reaches the update
	 * interval, which is read from preferences on each pass. It then restarts App's timer and
	 * loads news if the auto-update preference (default true) is on. Finally it clears isTimerOn
	 * and calls itself to start the next thread, so polling continues until onDestroy interrupts
	 * the current thread.
	 */
	private void onCheckTimer(final int updateInterval) {
		if (!isTimerOn) {
			isTimerOn = true;
			checkTimerThread = new Thread() {
				public void run() {
					while (app.getTimer() < getUpdateInterval()) {					
						try {
							sleep(60 * 1000);
							Log.v("TESTING", "NewsListActivity onCheckTimer timer = " + app.getTimer() + 
									" updateInterval=" + getUpdateInterval());
						} catch (InterruptedException e) {
							// onDestroy ends the check
							return;
						}
					}
					app.startTimer();
					Log.v("TESTING", "NewsListActivity onCheckTimer, TIME IS OUT isTimerOn set false");
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					boolean autoUpdate = pref.getBoolean(getString(R.string.settings_autoupdate_key), true);
					if (autoUpdate) {
						lastNewsId = DataController.getLastNewsId(NewsListActivity.this);
						newsAPI.loadNews();
					}
					// Cleared before the recursive call so that call passes the guard and starts
					// the successor.
					isTimerOn = false;
					Log.v("TESTING", "Launch new onCheckTimer :: onCheckTimer");
					onCheckTimer(getUpdateInterval());
				}
			};
			checkTimerThread.start();
		}
	}
	
	/**
	 * Reads the interval preference as a string, or the first entry of updateIntervalValues when
	 * it is unset; a non-numeric string makes Integer.valueOf throw NumberFormatException.
	 */
	private int getUpdateInterval() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String updateIntervalValue = pref.getString(getString(R.string.settings_update_interval_key), null);
		int updateInterval;
		if (updateIntervalValue == null) {
			updateInterval = Integer.valueOf(getResources().getStringArray(R.array.updateIntervalValues)[0]);
		} else {
			updateInterval = Integer.valueOf(updateIntervalValue);			
		}
		Log.v("TESTING", "NewsListActivity onCheckTimer updateInterval = " + updateInterval);
		return updateInterval;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	
	/**
	 * Forwards configuration changes so the drawer toggle stays in step.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Toggle result: BAD_COOKIE saves TOGGLE_CATEGORY and signs in to retry. NO_INTERNET restores
	 * the checkbox and hides the overlay. Any other state writes the new State locally, refreshes
	 * the drawer list and marks the activity for a restart when the drawer closes.
	 */
	@Override
	public void onToggleCategory(RequestState requestState) {
		Log.v("TESTING", "NewsListActivity onToggleCategory requestState=" + requestState);
		if (requestState == RequestState.BAD_COOKIE) {
			state = NotSingInState.TOGGLE_CATEGORY;
			userAPI.singInByDeviceId();
		} else if (requestState == RequestState.NO_INTERNET) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					categoryLastClickCheckBox.setChecked(categoryState);
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);	
					showNoNetworkDialog();
				}
			});
		} 
		else {
			int stateInt;
			// categoryState holds the state before the click, so the stored value is its opposite:
			// true gives 0, false gives 1.
			if (categoryState) {
				stateInt = 0;
			} else {
				stateInt = 1;
			}
			Log.v("TESTING", "onToggleCategory categoryState = " + categoryState + " stateInt = " + stateInt);
			String quer = String.format(TOGGLE_CATEGORY, 
					"Categories", 
					"State", 
					stateInt, 
					"Id", 
					categoryId);
			Log.v("TESTING", "quer = " + quer);
			sqliteDB.execSQL(quer);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateCategoriesListView();
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
				}
			});				
			isNeedToReload = true;
		}
	}

	/**
	 * Same three outcomes as onToggleCategory; on success, State 1 is set on every category row.
	 */
	@Override
	public void onAllCategoriesEnabled(RequestState requestState) {
		Log.v("TESTING", "NewsListActivity onAllCategoriesEnabled requestState=" + requestState);
		if (requestState == RequestState.BAD_COOKIE) {
			state = NotSingInState.ENABLED_ALL_CATEGORIES;
			userAPI.singInByDeviceId();
		} else if (requestState == RequestState.NO_INTERNET) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					categoryLastClickCheckBox.setChecked(categoryState);
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);	
					showNoNetworkDialog();
				}
			});
		} 
		else {
			Log.v("TESTING", "onAllCategoriesEnabled");
			String quer = String.format(ENABLE_ALL_CATEGORIES, 
					"Categories", 
					"State", 
					1);
			Log.v("TESTING", "quer = " + quer);
			sqliteDB.execSQL(quer);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateCategoriesListView();
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
				}
			});				
			isNeedToReload = true;
		}
	}

	/**
	 * Same three outcomes; on success, State 0 is set on all rows except Id 10.
	 */
	@Override
	public void onAllCategoriesDisabled(RequestState requestState) {
		Log.v("TESTING", "NewsListActivity onAllCategoriesDisabled requestState=" + requestState);
		if (requestState == RequestState.BAD_COOKIE) {
			state = NotSingInState.DISABLED_ALL_CATEGORIES;
			userAPI.singInByDeviceId();
		} else if (requestState == RequestState.NO_INTERNET) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					categoryLastClickCheckBox.setChecked(categoryState);
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);	
					showNoNetworkDialog();
				}
			});
		} 
		else {
			Log.v("TESTING", "onAllCategoriesDisabled");
			String quer = String.format(DISABLE_ALL_CATEGORIES, 
					"Categories", 
					"State", 
					0,
					"Id");
			Log.v("TESTING", "quer = " + quer);
			sqliteDB.execSQL(quer);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateCategoriesListView();
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
				}
			});					
			isNeedToReload = true;
		}
	}


	@Override
	public void onGetBlockedCategories(RequestState requestState) {
	}
	
	/**
	 * Requires categoryListView, which is set when the drawer opens; keeps the drawer list's
	 * scroll position across the rebuild.
	 */
	private void updateCategoriesListView() {
		Log.v("TESTING", "updateListView");
        Parcelable listState = categoryListView.onSaveInstanceState();
        categoryListView = invalidateCategoryListView();
        categoryListView.onRestoreInstanceState(listState);
	}

	/**
	 * Converts an internal view number back to the spinner's numbering, which lacks the "main"
	 * item when the main category is absent.
	 */
	private int toSpinnerPosition(int internalPosition) {
		// For example, without the Id 10 category, internal 3 (to read) becomes spinner index 2,
		// and 0 stays 0.
		return !isMainCategoryPresent && internalPosition > 0 ? internalPosition - 1 : internalPosition;
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view,
			int position, long id) {
		Log.v("TESTING", "onItemSelected position=" + position + " id=" + id + " selectedListItemPosition=" + selectedListItemPosition);
		// Without the main category the spinner has no "main" item, so shift to the internal numbering
		if (!isMainCategoryPresent && position != 0) {
			++position;
		}
		// For example, without Id 10, spinner index 1 becomes 2, the favorites query, and index 3
		// becomes 4, the filter entry.
		switch (position) {
		case 4: 
			// Puts the spinner back on the previous view so the filter entry does not stay
			// selected, then opens the dialog; the view changes only once a category is picked.
			actionBarSpinner.setSelection(toSpinnerPosition(selectedListItemPosition));
			selectedListItemPosition = position;
			showDialog(FILTER);
			break;
		default:
			selectedListItemPosition = position;
			Cursor cursorById = getCursorById(selectedListItemPosition);
			// An empty result hides the list and shows the placeholder for that view; views 1 and
			// 5 share the filter placeholder. The empty cursor is closed here because nothing
			// binds it.
			if (cursorById.getCount() == 0) {
				Log.v("TESTING", "onItemSelected :: Cursor is empty");
				if (lv != null) {
					lv.setVisibility(View.GONE);
				}
				switch (selectedListItemPosition) {
				
				case 0:
					findViewById(R.id.EmptyNewsList).setVisibility(View.VISIBLE);
					findViewById(R.id.EmptyNewsListFilter).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
					break;
				case 1:
					findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListFilter).setVisibility(View.VISIBLE);
					findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
					break;
				case 2:
					findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListFilter).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.VISIBLE);
					findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
					break;
				case 3:
					findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListFilter).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListToread).setVisibility(View.VISIBLE);
					break;
				case 5: 
					findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListFilter).setVisibility(View.VISIBLE);
					findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
					findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
					break;
				default:
					break;
				}
				cursorById.close();
			} else {
				findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
				findViewById(R.id.EmptyNewsListFilter).setVisibility(View.GONE);
				findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
				findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
				}
				initAfterNewsReceived(cursorById);
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
	}
	
	/**
	 * Writes one record per banner display. isBannerShow is cleared first, so a pause after the
	 * hide timer has already logged writes nothing. The new record is put before the stored log.
	 * For example, banner 5 shown for 4200 ms without a click gives 5;220;0;0;4200; followed by
	 * the time in seconds with three decimals.
	 */
	private void saveBannerStatistic(boolean isClick) {
		if (isBannerShow) {
			isBannerShow = false;
			SharedPreferences sp = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			Date date = Calendar.getInstance().getTime();
			double unixTime =  (double)date.getTime() / 1000;
			// Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
			String unixTimeString = String.format(Locale.ROOT, "%.3f", unixTime);
			int oneIfClick = isClick ? 1 : 0;
			long interval = System.currentTimeMillis() - currentBannerTimer;
			// Record: id;place;context;click;shown ms;unix time, newest first
			StringBuilder bannerStatistic = new StringBuilder();
			bannerStatistic.append(currentBannerId).append(";")
					.append(currentBannerPlace).append(";")
					.append(currentBannerContext).append(";")
					.append(oneIfClick).append(";")
					.append(interval).append(";")
					.append(unixTimeString).append("\n")
					.append(sp.getString(getString(R.string.banner_log), ""));
			editor.putString(getString(R.string.banner_log), bannerStatistic.toString());
			editor.apply();
			Log.v("TESTING", "saveBannerStatistic = " + bannerStatistic.toString());
		}
	}
}
