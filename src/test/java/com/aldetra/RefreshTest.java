package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.aldetra.database.NewsListActivity;
import com.aldetra.vader.com.ua.R;

import java.util.Arrays;
import java.util.Collections;

import newsservice.NewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    private static final String SNOW = "Снег ожидается к выходным";

    /** Opens the list, then gives the service one newer news item. */
    private NewsListActivity listBeforeNewerNews() {
        Service.start("stubs/news.data");
        NewsListActivity list = Service.openList();
        Service.start("stubs/news.data", "src/test/resources/newer.data");
        return list;
    }

    private void assertNewerNewsShown(NewsListActivity list) {
        Service.waitFor(() -> Service.rows(list).size() == 5);
        assertEquals(SNOW, Service.rows(list).get(0));
    }

    @Test
    public void menuRefreshLoadsNewerNewsAndRebuildsTheList() {
        NewsListActivity list = listBeforeNewerNews();
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNewerNewsShown(list);
    }

    @Test
    public void pullToRefreshLoadsNewerNews() {
        NewsListActivity list = listBeforeNewerNews();
        View view = list.findViewById(R.id.NewsList);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 30; y <= 400; y += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
        assertNewerNewsShown(list);
    }

    @Test
    public void refreshWithoutMainCategoryKeepsTheChosenView() {
        Service.start("src/test/resources/nomain.data");
        NewsListActivity list = Service.openList();
        IcsSpinner spinner = (IcsSpinner) list.findViewById(R.id.NewsListSpinner);
        assertEquals(4, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        Service.waitFor(() -> Service.rows(list).equals(Arrays.asList("Матч перенесён")));

        Service.start("src/test/resources/nomain.data", "src/test/resources/newer.data");
        shadowOf(list).clickMenuItem(R.id.refresh);
        Service.waitFor(() -> list.getString(R.string.updating_news_complete).equals(Service.lastToast()));
        Service.settle(list);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(Arrays.asList("Матч перенесён"), Service.rows(list));
    }

    @Test
    public void leavingTheListWhileARefreshIsRejectedEndsQuietly() {
        Service.start("stubs/news.data");
        ActivityController<NewsListActivity> controller = Robolectric.buildActivity(NewsListActivity.class, Service.launch()).setup();
        NewsListActivity list = controller.get();
        list.getSharedPreferences(list.getApplicationInfo().name, 0).edit().putString("cookie", "session=stale").commit();
        Service.andWait(() -> {
            synchronized (NewsService.class) {
                shadowOf(list).clickMenuItem(R.id.refresh);
                Service.waitForHeldRequest();
                controller.pause().stop().destroy();
            }
        });
        assertEquals(Collections.emptyList(), Service.crashes);
    }
}
