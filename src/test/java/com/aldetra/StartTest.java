package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;

import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.database.NewsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Service.start("stubs/news.data");
        App app = (App) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getApplicationInfo().name, 0);
    }

    private void runStart() {
        assertEquals(NewsListActivity.class.getName(), Service.launch().getComponent().getClassName());
    }

    private long count(String table) {
        SQLiteDatabase db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void firstStartSignsInAndLoadsEverything() {
        runStart();
        assertTrue(prefs.getString("cookie", "").startsWith("session="));
        assertEquals(4, count("Categories"));
        assertEquals(4, count("News"));
        assertTrue(count("Banners") > 0);
        assertEquals(104, prefs.getInt("last_news_id", -1));
        assertEquals("Вадер Медиа", prefs.getString("Name", ""));
    }

    @Test
    public void rejectedCookieSignsInAgainAndResumes() {
        prefs.edit().putString("cookie", "session=stale").commit();
        runStart();
        assertNotEquals("session=stale", prefs.getString("cookie", ""));
        assertTrue(count("Banners") > 0);
        assertEquals(4, count("News"));
    }

    @Test
    public void unsetConfigIsFetchedFirst() {
        prefs.edit().putInt("BlockCategoriesConfigId", -1).commit();
        runStart();
        assertEquals(7, prefs.getInt("BlockCategoriesConfigId", 0));
        assertEquals(8, prefs.getInt("ToReadConfigId", 0));
        assertEquals(9, prefs.getInt("FavoritesConfigId", 0));
        assertEquals(4, count("News"));
    }

    @Test
    public void malformedConfigStillOpensTheList() {
        Service.start("stubs/news.data", "src/test/resources/badconfig.data");
        prefs.edit().putInt("BlockCategoriesConfigId", -1).commit();
        runStart();
        assertEquals(-1, prefs.getInt("BlockCategoriesConfigId", 0));
    }
}
