/*
 * Starts the app under Robolectric and prints the list screen's spinner entries, news rows,
 * empty-list text, drawer categories, and whether the banner appeared. Nothing is asserted; the
 * output is only for reading.
 */
package com.aldetra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.aldetra.database.NewsListActivity;
import com.aldetra.vader.com.ua.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches StartActivity as the phone would, follows it into
 * NewsListActivity and prints what that screen shows. Starts the news-service stand-in when it is
 * not running.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        // A successful connect means a service already listens on port 80, so that one is used;
        // any failure to connect starts one with the default news data.
        try (Socket running = new Socket("127.0.0.1", 80)) {
            System.out.println("Using the news service already running on port 80");
        } catch (Exception notRunning) {
            Service.start("stubs/news.data");
        }
        NewsListActivity list = Service.openList();
        View banner = list.findViewById(R.id.NewsListBanner);
        // Real sleeps let the banner load in the background, and idling the main looper delivers
        // the result to the view; 100 rounds cap the wait at about five seconds of real time.
        for (int i = 0; i < 100 && banner.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Opening the drawer fills the category list before it is printed.
        list.findViewById(R.id.NewsListDrawerButton).performClick();
        Service.settle(list);

        System.out.println("== " + list.getClass().getSimpleName());
        print("Spinner", ((IcsSpinner) list.findViewById(R.id.NewsListSpinner)).getAdapter());
        // The pull-to-refresh widget wraps the ListView that holds the rows.
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.NewsList)).getRefreshableView();
        // With a null adapter the loop prints no rows.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Each row prints only the text views visible in it, so the header row shows its
            // big-image caption and ordinary rows show their title and data.
            show(row, R.id.BigImageText, "Header (big image): ");
            show(row, R.id.NewsListTitle, "Row: ");
            show(row, R.id.NewsListData, "     ");
        }
        show(list.getWindow().getDecorView(), R.id.EmptyNewsList, "Empty: ");
        ListView drawer = (ListView) list.findViewById(R.id.CategoriesList);
        for (int i = 0; drawer.getAdapter() != null && i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            show(row, R.id.CategoryTitle, "Drawer category: ");
        }
        System.out.println("Banner shown: " + (banner.getVisibility() == View.VISIBLE));
    }

    private static void print(String label, Adapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println(label + ": " + adapter.getItem(i));
        }
    }

    /**
     * A missing id gives null, and instanceof is false for null, so absent and non-text views are
     * skipped without error.
     */
    private static void show(View parent, int id, String label) {
        View view = parent.findViewById(id);
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(label + ((TextView) view).getText());
        }
    }
}
