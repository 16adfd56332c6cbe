/*
 * Sets up process-wide state when the application is created: it records a start time and
 * configures the shared ImageLoader singleton. It also holds an in-memory news list and a lazily
 * created Random that other components reach through the Application object. The elapsed-time
 * clock counts from onCreate, or from the last startTimer call.
 */
package com.aldetra;

import android.app.Application;
import android.util.Log;

import com.aldetra.database.DatabaseContract;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Random;

public class App extends Application {

    /**
     * Wall-clock milliseconds captured by startTimer; getTimer measures elapsed time against it.
     */
    private long timer;
    private Random random;
    /**
     * Null until setNews is called; the caller's list is stored as is.
     */
    private ArrayList<DatabaseContract.News> news;
    public final static boolean isGA = true;
    public int actionBarHeight;
    public int titleBarHeight;
    public static final String PUBLISHER_ID = "98";
    public static final String NEED_ANIMATION_KEY = "need animation";

    @Override
    public void onCreate() {
        super.onCreate();
        startTimer();
        initImageLoader();
    }

    public long getTimer() {
        Log.v("TESTING", "app.getTimer()=" + (System.currentTimeMillis() - timer));
        // Elapsed time is the current time minus the stored start, e.g. started at 1000 and read
        // at 4500 gives 3500.
        return System.currentTimeMillis() - timer;
    }

    public void startTimer() {
        Log.v("TESTING", "app.startTimer()");
        timer = System.currentTimeMillis();
    }

    public ArrayList<DatabaseContract.News> getNews() {
        return news;
    }

    public void setNews(ArrayList<DatabaseContract.News> news) {
        this.news = news;
    }

    private void initImageLoader() {
        // Images are fetched through AuthURLConnectionImageDownloader on low-priority threads,
        // with the memory cache capped at 20% of app memory and the disk cache at 100 files named
        // by MD5. LIFO ordering loads the most recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new AuthURLConnectionImageDownloader(this))
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(20)
                .discCacheFileCount(100)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialisation must happen before any image display call, so it runs in onCreate.
        ImageLoader.getInstance().init(config);
    }

    public Random getRandom() {
        if (random == null){
            random = new Random();
        }
        return random;
    }
}
