package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.database.NewsFullDataActivity;
import com.aldetra.vader.com.ua.R;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private final TimeZone zone = TimeZone.getDefault();
    private NewsFullDataActivity reader;
    private ViewPager pager;

    /** Opens the reader by clicking the list row at this position, as the user does. */
    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kyiv"));
        Service.start("stubs/news.data");
        // position 2: the first row under the big-image header, news 102
        reader = Service.openReader(Service.openList(), 2);
        pager = (ViewPager) reader.findViewById(R.id.NewsViewPager);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private int column(int id, String column) {
        SQLiteDatabase db = new DatabaseOpenHelper(reader).getReadableDatabase();
        Cursor c = db.query("News", new String[]{column}, "Id = " + id, null, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private View page(String number) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.NewsFullDataPageNumber)).getText().toString().equals(number)) return page;
        }
        return null;
    }

    @Test
    public void opensTheClickedNewsMarksReadAndSwipes() {
        View page = page("2 / 4");
        assertNotNull(page);
        assertEquals(" \u25cf Спорт", ((TextView) page.findViewById(R.id.NewsCategories)).getText().toString());
        assertEquals("14.12.2026 20:05", ((TextView) page.findViewById(R.id.NewsData)).getText().toString());
        assertEquals(1, column(102, "ReadingState"));
        assertEquals(0, column(103, "ReadingState"));
        // 102 has no big image stored: the reader fetches one sized for the screen
        ImageView image = (ImageView) page.findViewById(R.id.NewsImage);
        Service.waitFor(() -> image.getDrawable() != null);

        pager.setCurrentItem(2, true);
        Service.settle(reader);
        assertEquals(1, column(103, "ReadingState"));

        page("3 / 4").findViewById(R.id.NewsUrl).performClick();
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://vader.example/news/103", browser.getDataString());
    }

    private RoboMenu menu;

    /** The icon of the options menu item as the menu shows it after being prepared. */
    private int icon(int id) {
        reader.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    private void tap(int id) {
        reader.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void menuTogglesToReadAndFavouriteAndShares() {
        menu = new RoboMenu(reader);
        reader.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(R.drawable.ic_bookmark_off, icon(R.id.toread));
        tap(R.id.toread);
        assertEquals(R.drawable.ic_bookmark_on, icon(R.id.toread));
        assertEquals(1, column(102, "ToRead"));
        tap(R.id.favorite);
        assertEquals(R.drawable.ic_star_on, icon(R.id.favorite));
        assertEquals(1, column(102, "Favorite"));
        tap(R.id.favorite);
        assertEquals(R.drawable.ic_star_off, icon(R.id.favorite));
        assertEquals(0, column(102, "Favorite"));

        tap(R.id.share);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://vader.example/news/102", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
