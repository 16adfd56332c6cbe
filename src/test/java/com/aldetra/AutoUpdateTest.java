/*
 * Robolectric tests for the news list's periodic update check, which App times with a private
 * timer field. The helper moves that timer back past the ten-minute interval by reflection, so a
 * test need not wait ten minutes. The tests then check that a load happens only with auto-update
 * on, and that the check thread ends with the activity.
 */
package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.aldetra.database.DataController;
import com.aldetra.database.NewsListActivity;
import com.aldetra.vader.com.ua.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    /** Starts the app, lets the update interval (10 minutes) pass, then opens the list. */
    private NewsListActivity openListAfterInterval(boolean autoUpdate) throws Exception {
        Service.start("stubs/news.data");
        Intent intent = Service.launch();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_autoupdate_key), autoUpdate).commit();
        // The timer is private in App, so reflection sets it to eleven minutes ago, just past the
        // interval.
        Field timer = App.class.getDeclaredField("timer");
        timer.setAccessible(true);
        timer.setLong(app, System.currentTimeMillis() - 11 * 60 * 1000);
        // The service is restarted with newer.data added, so a check that loads finds one more
        // item, Id 105; the setting was already written, so the list reads it when it is created.
        Service.start("stubs/news.data", "src/test/resources/newer.data");
        return Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
    }

    @Test
    public void loadsNewsOnceTheIntervalPassed() throws Exception {
        NewsListActivity list = openListAfterInterval(true);
        // Five rows means the four default news plus the new one.
        Service.waitFor(() -> Service.rows(list).size() == 5);
        assertEquals(105, DataController.getLastNewsId(list));
    }

    @Test
    public void loadsNothingWithAutoUpdateOff() throws Exception {
        NewsListActivity list = openListAfterInterval(false);
        // the check restarts the timer whether or not it loads
        Service.waitFor(() -> app.getTimer() < 60 * 1000);
        // Once the timer is reset the check has run; the sleep and the extra wait give any load it
        // might have started time to finish before 104 is asserted as still the newest.
        Thread.sleep(500);
        Service.waitFor(() -> true);
        assertEquals(104, DataController.getLastNewsId(list));
    }

    @Test
    public void leavingTheListEndsItsCheck() throws Exception {
        Service.start("stubs/news.data");
        Intent intent = Service.launch();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<NewsListActivity> controller = Robolectric.buildActivity(NewsListActivity.class, intent).setup();
        // A one-element array lets the lambda hand out the thread it finds.
        Thread[] check = new Thread[1];
        // The check thread is the new thread whose stack mentions NewsListActivity; threads that
        // existed before the activity was built are left out.
        Service.waitFor(() -> (check[0] = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> !before.contains(e.getKey()) && Arrays.toString(e.getValue()).contains("NewsListActivity"))
                .map(e -> e.getKey()).findFirst().orElse(null)) != null);
        controller.pause().stop().destroy();
        // Destroying the activity must stop the thread; join waits up to five seconds before the
        // test checks whether it is still alive.
        check[0].join(5000);
        assertFalse(check[0].isAlive());
    }
}
