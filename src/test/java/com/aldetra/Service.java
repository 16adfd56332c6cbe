package com.aldetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetra.database.NewsFullDataActivity;
import com.aldetra.database.NewsListActivity;
import com.aldetra.json.StartActivity;
import com.aldetra.vader.com.ua.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import newsservice.NewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the news-service stand-in for a test and waits for the app's background requests. */
public class Service {

    /** What ended a thread since the last start. */
    public static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    public static void start(String... dataFiles) {
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The image loader is a singleton that outlives each test's App: set it up for this one.
            ImageLoader.getInstance().destroy();
            Method init = App.class.getDeclaredMethod("initImageLoader");
            init.setAccessible(true);
            init.invoke(RuntimeEnvironment.getApplication());
            File[] files = new File[dataFiles.length];
            for (int i = 0; i < files.length; i++) files[i] = new File(dataFiles[i]);
            NewsService.start(files);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of the latest toast, or null. */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.ToastTextView)).getText().toString();
    }

    /** Runs StartActivity as the launcher does and returns the intent it finishes with. */
    public static Intent launch() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        // It finishes on a background thread just after starting the list.
        waitFor(start::isFinishing);
        return next[0];
    }

    /** Runs StartActivity and opens the NewsListActivity it starts. */
    public static NewsListActivity openList() {
        return Robolectric.buildActivity(NewsListActivity.class, launch()).setup().get();
    }

    /** Clicks the list row at this position, as the user does, and opens the reader it starts. */
    public static NewsFullDataActivity openReader(NewsListActivity list, int position) {
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.NewsList)).getRefreshableView();
        rows.performItemClick(null, position, 0);
        return Robolectric.buildActivity(NewsFullDataActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The titles of the list's rows as shown, the big-image header first when it shows. */
    public static List<String> rows(Activity list) {
        List<String> titles = new ArrayList<>();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.NewsList)).getRefreshableView();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            for (int id : new int[]{R.id.BigImageText, R.id.NewsListTitle}) {
                View text = row.findViewById(id);
                if (text != null && text.getVisibility() == View.VISIBLE) {
                    titles.add(((TextView) text).getText().toString());
                }
            }
        }
        return titles;
    }

    /** Draws the screen frame by frame for a second, as the phone does, so animations settle. */
    public static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            root.draw(canvas);
        }
    }

    /** Runs the action, then waits for the threads that it started to end. */
    public static void andWait(Runnable action) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            try {
                if (!before.contains(thread)) thread.join(20000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until a request waits for the stand-in, which the caller holds. */
    public static void waitForHeldRequest() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                thread.getState() == Thread.State.BLOCKED && Arrays.toString(thread.getStackTrace()).contains("NewsService.handle")));
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
