/*
 * Shows the news items held in the application object as swipeable full pages, one page per item,
 * and keeps the SQLite "News" table in step as the user reads, bookmarks or favorites them.
 * onCreate sends the user to the list screen when the application has no news. Otherwise it builds
 * the pager, opens the database and marks the starting item read. Each time a swipe settles, the
 * menu icons are refreshed, the new item is marked read and the banner cycle restarts. Banners run
 * header first, then footer: initBanner loads an image and bannerHandler hides it after a fixed
 * time. saveBannerStatistic adds one line per shown banner to a log in shared preferences.
 */
package com.aldetra.database;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aldetra.App;
import com.aldetra.utils.BannersUtils;
import com.aldetra.utils.GAUtils;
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

public class NewsFullDataActivity extends SherlockActivity implements ViewPager.OnPageChangeListener {

	private NewsPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	private DatabaseOpenHelper dbhelper;
	private SQLiteDatabase sqliteDB;
    private Handler bannerHandler = new Handler();

	/**
	 * Passed to initBanner as the delay before the hide task, counted from the moment the banner
	 * image finishes loading.
	 */
	private int BANNER_HEADER_DURATION = 3000; // 3 seconds
	private int BANNER_FOOTER_DURATION = 15000; // 15 seconds

    /**
     * State of the one banner currently tracked, shared by initBanner, its load listener and
     * saveBannerStatistic; starting the footer overwrites the header's values.
     */
    private int currentBannerId;
    private int currentBannerPlace;
    private int currentBannerContext;
    /**
     * Set when an image finishes loading and cleared by saveBannerStatistic, so a shown banner is
     * logged once even when onPause, a swipe and the hide task all try to log it.
     */
    private boolean isBannerShow = false;
    private long currentBannerTimer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter and getNewsItem both index into the application's list, so without it this
		// screen opens the list activity and stops here; onDestroy still runs afterwards, which is
		// why it checks the database fields for null.
		if(((App)getApplication()).getNews() == null) {
			Log.v("TESTING", "!!!!!!!!!!!!!!! NewsPagerAdapter :: news==null     call finish() and start NewsListActivity");
			startActivity(new Intent(this, NewsListActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.news_full);

		// Set up the ViewPager with the sections adapter
		viewPager = (ViewPager) findViewById(R.id.NewsViewPager);
		// news data (from App)
		pagerAdapter = new NewsPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// set current item position
		viewPager.setCurrentItem(getIntent().getIntExtra("position", 1));
		viewPager.setOnPageChangeListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("");

		// init sqlite database
		dbhelper = new DatabaseOpenHelper(getBaseContext());
		// The helper and database stay open for the activity's lifetime and are closed in
		// onDestroy; the adapter reads categories through getDB.
		sqliteDB = dbhelper.getReadableDatabase();

		// change reding state to readed
		String quer = String.format("UPDATE %s SET %s = 1 WHERE %s = %s", "News",
				"ReadingState", "Id", getNewsItemId());
		// This update runs after setCurrentItem, because getNewsItemId reads the pager's current
		// page to pick the row to mark.
		sqliteDB.execSQL(quer);

        // Starts the banner cycle; the footer follows only when the header hides, fails to load or
        // has no banner.
        initBanner(R.id.NewsHeaderBanner, "header", BANNER_HEADER_DURATION);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Screen events are sent in pairs: onStop sends the matching close events.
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
    protected void onPause() {
        // Logs the banner still on screen, so its visible interval ends at the pause.
        saveBannerStatistic(false);
        super.onPause();
    }


    @Override
	protected void onDestroy() {
		if(sqliteDB != null) sqliteDB.close();
		if(dbhelper != null) dbhelper.close();
		// Drops any pending hide task, so it cannot touch views after the activity is gone.
		bannerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// "Чтение позже" и "Избранное"
		if (getNewsItem().getToRead() == 1) {
			menu.findItem(R.id.toread).setIcon(R.drawable.ic_bookmark_on);
		} else {
			menu.findItem(R.id.toread).setIcon(R.drawable.ic_bookmark_off);
		}

		if (getNewsItem().getFavorite() == 1) {
			menu.findItem(R.id.favorite).setIcon(R.drawable.ic_star_on);
		} else {
			menu.findItem(R.id.favorite).setIcon(R.drawable.ic_star_off);
		}

		return true;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_news_full_data_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.toread:
				Log.v("TESTING", "onOptionsItemSelected :: toread :: getId()=" + getNewsItemId());
				clickToRead(item);
				break;
			case R.id.favorite:
				clickFavorite(item);
				break;
			case R.id.share:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The item's URL is sent as both subject and text of the share.
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getNewsItem().getUrl());
				shareIntent.putExtra(Intent.EXTRA_TEXT, getNewsItem().getUrl());
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.share_dialog_label)));

				break;
		}
		// Every case, handled or not, still reaches the superclass.
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Update ToRead in Db and on menu item
	 * @param item
	 */
	private void clickToRead(MenuItem item) {
		// Writes the database first, then the shared in-memory item, so onPrepareOptionsMenu shows
		// the new state without querying again.
		if (getNewsItem().getToRead() == 1) {
			// update db
			String quer = String.format("UPDATE %s SET %s = 0 WHERE %s = %s",
					"News", "ToRead", "Id", getNewsItemId());
			sqliteDB.execSQL(quer);
			// set field value
			getNewsItem().setToRead(0);
			// set icon
			item.setIcon(R.drawable.ic_bookmark_off);
			ToastUtils.showToast(getString(R.string.toread_removed), this);
		} else {
			// update db
			String quer = String.format("UPDATE %s SET %s = 1 WHERE %s = %s",
					"News", "ToRead", "Id", getNewsItemId());
			sqliteDB.execSQL(quer);
			// set field value
			getNewsItem().setToRead(1);
			// set icon
			item.setIcon(R.drawable.ic_bookmark_on);
			ToastUtils.showToast(getString(R.string.toread_added), this);
		}
	}

	/**
	 * Update Favorite in Db and on menu item
	 * @param item
	 */
	private void clickFavorite(MenuItem item) {
		// Same toggle as clickToRead, applied to the Favorite column and the star icon.
		if (getNewsItem().getFavorite() == 1) {
			// update db
			String quer = String.format("UPDATE %s SET %s = 0 WHERE %s = %s",
					"News", "Favorite", "Id", getNewsItemId());
			sqliteDB.execSQL(quer);
			// set field value
			getNewsItem().setFavorite(0);
			// set icon
			item.setIcon(R.drawable.ic_star_off);
			ToastUtils.showToast(getString(R.string.favotite_removed), this);
		} else {
			// update db
			String quer = String.format("UPDATE %s SET %s = 1 WHERE %s = %s",
					"News", "Favorite", "Id", getNewsItemId());
			sqliteDB.execSQL(quer);
			// set field value
			getNewsItem().setFavorite(1);
			// set icon
			item.setIcon(R.drawable.ic_star_on);
			ToastUtils.showToast(getString(R.string.favotite_added), this);
		}
	}

	private ArrayList<DatabaseContract.News> getNews() {
		return ((App) getApplication()).getNews();
	}

	private DatabaseContract.News getNewsItem() {
		// The page index equals the list index, because the adapter builds its pages from the same
		// application list.
		return getNews().get(viewPager.getCurrentItem());
	}

	private int getNewsItemId() {
		return getNewsItem().getId();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Runs once a swipe has settled, and also when a drag springs back to the same page, which
		// repeats these steps for the same item.
		if(state==ViewPager.SCROLL_STATE_IDLE) {
			// reload menu
			invalidateOptionsMenu();
			// change reding state to readed
			String quer = String.format("UPDATE %s SET %s = 1 WHERE %s = %s", "News",
					"ReadingState", "Id", getNewsItemId());
			sqliteDB.execSQL(quer);

            // update GA
            GAUtils.pushCloseScreenEvent(this, this.getClass().getSimpleName());
            GAUtils.pushOpenScreenEvent(this, this.getClass().getSimpleName());

            // hide all visible banners
            findViewById(R.id.NewsHeaderBanner).setVisibility(View.GONE);
            findViewById(R.id.NewsFooterBanner).setVisibility(View.GONE);

            // save statistic and restart banners
            saveBannerStatistic(false);
            initBanner(R.id.NewsHeaderBanner, "header", BANNER_HEADER_DURATION);
		}
	}

    @Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {}

    /**
     * Clears and sizes the view and asks BannersUtils for a banner of this type. After a
     * successful load it shows the banner, then posts a task that hides it after duration and
     * calls onHideBanner.
     */
    private void initBanner(final int viewId, final String bannerType, final int duration) {
        final ImageView view = (ImageView)this.findViewById(viewId);
        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        view.setImageDrawable(null);

        // calculate size of image for current device
        int bannerHeight = 60;          // height of image
        int appContentWidth = 468;      // reference width of image
        // Scales a 468 by 60 reference banner to the screen width: on a 720 px screen the
        // coefficient is 720/468 ≈ 1.538, so the height is 60 × 1.538 ≈ 92.3, stored as 92.
        double coefficient = (double)getWindowManager().getDefaultDisplay().getWidth()/appContentWidth;
        double height = bannerHeight * coefficient;

        // options for loading image
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .build();
        view.getLayoutParams().height = (int)height;

        // get current info about desired banner and banner URL
        DatabaseContract.Banner currentBanner = BannersUtils.getBanner(this, bannerType);
        currentBannerId = currentBanner.getId();
        Log.v("TESTING", "initBanner bannerType=" + bannerType + " bannerId=" + currentBannerId);

        // if no banner - hide view
        if(currentBannerId == -1) {
            view.setVisibility(View.GONE);
            onHideBanner(bannerType);
            return;
        }
        if(bannerType.equals("header")) {
            // The header is logged with place 110 and the footer with 120 in each statistic line.
            currentBannerPlace = 110;
        } else {
            currentBannerPlace = 120;
        }
        // The logged context is the id of the news item on the current page.
        currentBannerContext = getNewsItemId();
        final String currentBannerUrl = currentBanner.getValue();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("TESTING", "banner.setOnClickListener bannerUrl=" + currentBannerUrl);
                // A click is logged only while isBannerShow is still set; the browser opens the
                // banner's URL either way.
                if(currentBannerUrl != null) {
                    saveBannerStatistic(true);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBannerUrl));
                    startActivity(browserIntent);
                }
            }
        });

        // load new banner
        ImageLoader.getInstance().displayImage("http://api.newsapp.example/api/publisher/GetFile/" + currentBannerId, view, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Log.v("TESTING", "onLoadingStarted banner");
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.v("TESTING", "onLoadingFailed banner");
                // A failed load is handled like a hide, so a failed header still starts the
                // footer.
                view.setVisibility(View.GONE);
                onHideBanner(bannerType);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.v("TESTING", "onLoadingComplete bannerHandler=" + bannerHandler);
                // firing event to GA
                GAUtils.showBanner(NewsFullDataActivity.this, bannerType, currentBannerId);
                isBannerShow = true;
                // Start time for the interval written by saveBannerStatistic.
                currentBannerTimer = System.currentTimeMillis();

                // drop any pending hide task
                if(bannerHandler != null) {
                    // Removes a hide task still pending from an earlier banner, so it cannot hide
                    // this one early, then posts to a fresh Handler.
                    bannerHandler.removeCallbacksAndMessages(null);
                }
                bannerHandler = new Handler();

                // play animation showing banner
                if(bannerType.equals("footer")) {
                    view.startAnimation(AnimationUtils.loadAnimation(NewsFullDataActivity.this, R.anim.banner_footer_show_anim));
                } else {
                    view.startAnimation(AnimationUtils.loadAnimation(NewsFullDataActivity.this, R.anim.banner_header_show_anim));
                }
                view.setVisibility(View.VISIBLE);

                // hide banner after the duration
                bannerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hide banner with animation
                        if(bannerType.equals("footer")) {
                            view.startAnimation(AnimationUtils.loadAnimation(NewsFullDataActivity.this, R.anim.banner_footer_hide_anim));
                        } else {
                            view.startAnimation(AnimationUtils.loadAnimation(NewsFullDataActivity.this, R.anim.banner_header_hide_anim));
                        }
                        // The banner is logged before it is hidden, and only the header then
                        // chains to the footer.
                        saveBannerStatistic(false);
                        view.setVisibility(View.GONE);
                        // and reload other banner
                        onHideBanner(bannerType);
                    }
                },duration);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Log.v("TESTING", "onLoadingCancelled banner");
            }
        });
    }

    /**
     * Called when was hidden one of the banners (header or footer)
     */
    private void onHideBanner(String bannerType) {
        // Only a header chains on; when the footer hides, the cycle stops until the next settled
        // swipe.
        if(bannerType.equals("header")) {
            initBanner(R.id.NewsFooterBanner, "footer", BANNER_FOOTER_DURATION);
        }
    }

    /**
     * Package-private so NewsPagerAdapter can query the Categories table through this activity's
     * open connection.
     */
    SQLiteDatabase getDB() {
		return sqliteDB;
	}


    /**
     * Save statistics about the banner in shared preference
     */
    private void saveBannerStatistic(boolean isClick) {
        // Each entry is "id;place;context;click;ms visible;unix seconds", put in front of the
        // stored log, newest first. Example: banner 5 in the header, on item 42, not clicked,
        // hidden after 3000 ms gives "5;110;42;0;3000;" followed by the current time.
        if(isBannerShow) {
            isBannerShow = false;
            SharedPreferences sp = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String unixTimeString;
            int oneIfClick = (isClick ? 1 : 0);
            Date now = Calendar.getInstance().getTime();
            double unixTime = now.getTime()/1000.0;
            // Locale.ROOT keeps '.' as the decimal separator, so the ';'-separated format does not
            // depend on the device locale.
            unixTimeString = String.format(Locale.ROOT, "%.3f", unixTime);
            long interval = System.currentTimeMillis() - currentBannerTimer;
            StringBuilder bannerStatistic = new StringBuilder();
            bannerStatistic.append(currentBannerId).append(";")
                    .append(currentBannerPlace).append(";")
                    .append(currentBannerContext).append(";")
                    .append(oneIfClick).append(";")
                    .append(interval).append(";")
                    .append(unixTimeString).append("\n")
                    .append(sp.getString(getString(R.string.banner_log), ""));
            editor.putString(getString(R.string.banner_log), bannerStatistic.toString());
            // apply writes to disk in the background, so onPause is not held up.
            editor.apply();
            Log.v("TESTING", "saveBannerStatistic = " + bannerStatistic.toString());
        }
    }
}
