/*
 * Robolectric tests for banners against a service started with banner data: showing the banner in
 * the list and in the reader, choosing a banner by weight, and the click log. A click on a banner
 * writes an entry to a log kept in shared preferences, and the next news load sends the log to the
 * service and empties it.
 */
package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.aldetra.database.DatabaseContract;
import com.aldetra.database.NewsFullDataActivity;
import com.aldetra.database.NewsListActivity;
import com.aldetra.utils.BannersUtils;
import com.aldetra.vader.com.ua.R;

import java.time.Duration;

import newsservice.NewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private String log(NewsListActivity list) {
        // Reads the log from the preferences file named by the application info, and gives "" when
        // no entry has been stored.
        SharedPreferences sp = list.getSharedPreferences(list.getApplicationInfo().name, 0);
        return sp.getString(list.getString(R.string.banner_log), "");
    }

    @Test
    public void listBannerClickOpensItsUrlAndTheLogIsSentWithTheNextLoad() {
        Service.start("src/test/resources/banners.data");
        NewsListActivity list = Service.openList();
        View banner = list.findViewById(R.id.NewsListBanner);
        Service.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The click both opens the browser and writes the log entry; nothing is sent to the
        // service at this point.
        banner.performClick();
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals("http://shop.vader.example/", browser.getDataString());
        assertTrue(log(list).startsWith("1;220;0;1;"));

        // Refresh starts a load that carries the stored log; the wait ends when the app has
        // cleared it after sending.
        shadowOf(list).clickMenuItem(R.id.refresh);
        Service.waitFor(() -> log(list).isEmpty());
        assertEquals(1, NewsService.bannerRecords.size());
        // The service's record has text before the entry, so the test looks for the entry after a
        // semicolon.
        assertTrue(NewsService.bannerRecords.get(0).contains(";1;220;0;1;"));
    }

    @Test
    public void readerShowsHeaderThenFooterBanner() {
        Service.start("src/test/resources/banners.data");
        NewsListActivity list = Service.openList();
        // Position 2 is the first news row under the list's big-image header.
        NewsFullDataActivity reader = Service.openReader(list, 2);
        View header = reader.findViewById(R.id.NewsHeaderBanner);
        View footer = reader.findViewById(R.id.NewsFooterBanner);
        Service.waitFor(() -> header.getVisibility() == View.VISIBLE);
        // Advancing the main looper three seconds makes the header banner hide, and the footer
        // banner shows after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, header.getVisibility());
        Service.waitFor(() -> footer.getVisibility() == View.VISIBLE);
        assertTrue(log(list).startsWith("1;110;61;0;"));
    }

    @Test
    public void bannerIsChosenByWeightAndNoneWhenNoWeight() {
        Service.start("stubs/news.data");
        NewsListActivity list = Service.openList();
        int[] footer = new int[3];
        // The counts are indexed by id, so a result of -1 or 3 would throw out of bounds and fail
        // the test.
        for (int i = 0; i < 400; i++) {
            footer[BannersUtils.getBanner(list, "footer").getId()]++;
        }
        // weights 1 and 3; banner 3 is not for android
        assertTrue(footer[1] > 50 && footer[1] < 150);
        assertEquals(400, footer[1] + footer[2]);
        DatabaseContract.Banner header = BannersUtils.getBanner(list, "header");
        assertEquals(1, header.getId());
        assertEquals("http://shop.vader.example/", header.getValue());
        // No Banners row has the type footer2, so no draw takes place and the empty result comes
        // back.
        assertNull(BannersUtils.getBanner(list, "footer2").getValue());
        assertEquals(-1, BannersUtils.getBanner(list, "footer2").getId());
    }
}
