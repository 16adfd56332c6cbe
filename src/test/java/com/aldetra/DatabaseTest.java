/*
 * Robolectric tests for the SQLite side: the list trims stored news when it is destroyed, and
 * DatabaseOpenHelper upgrades from versions 1 and 2 to version 3. The upgrade tests build an
 * old-schema db.db by hand, set its version, and then open it through the helper, so the upgrade
 * runs on a row that must come through with its values and a ReadingState of 0.
 */
package com.aldetra;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.database.NewsListActivity;
import com.aldetra.vader.com.ua.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The version 1 News schema is left without its closing parenthesis, so the version 2 case can
     * append ReadingState before closing it.
     */
    private static final String NEWS_V1 = "CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, "
            + "ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, "
            + "Category TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL";

    /**
     * Fills every NOT NULL column of the version 1 schema; Favorite 1 lets the upgrade tests see
     * that values are kept rather than reset.
     */
    private static ContentValues news(int id, String date) {
        ContentValues row = new ContentValues();
        row.put("Id", id);
        row.put("UID", "u" + id);
        row.put("Title", "t" + id);
        row.put("ImageSmall", new byte[0]);
        row.put("ImageBig", new byte[0]);
        row.put("PublicationDate", date);
        row.put("FullText", "");
        row.put("Url", "");
        row.put("Category", ";12;");
        row.put("Favorite", 1);
        row.put("ToRead", 0);
        return row;
    }

    @Test
    public void leavingTheListKeepsOnlyTheNewestNews() {
        Service.start("stubs/news.data");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_max_news_key), "100").commit();
        ActivityController<NewsListActivity> list = Robolectric.buildActivity(NewsListActivity.class, Service.launch()).setup();
        SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
        // 100 rows dated 2020 on top of the four default news make 104 rows; keeping the newest
        // 100 must drop four 2020 rows, and the string comparison with '2026' counts the four
        // default news, which sort after every 2020 date.
        for (int i = 0; i < 100; i++) {
            ContentValues row = news(1000 + i, String.format("2020-01-01T00:%02d:00", i % 60));
            // ReadingState is added here because the current schema has it, while news() builds
            // only version 1 columns.
            row.put("ReadingState", 0);
            db.insert("News", null, row);
        }
        // The trim happens during this teardown, so the counts below check its result.
        list.pause().stop().destroy();
        assertEquals(100, DatabaseUtils.queryNumEntries(db, "News"));
        assertEquals(4, DatabaseUtils.queryNumEntries(db, "News", "PublicationDate > '2026'"));
        db.close();
    }

    private SQLiteDatabase oldDatabase(int version, String news, String banners) {
        // The file is created at the helper's database path before the helper opens it, so the
        // helper finds an existing database at the older version.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("db.db"), null);
        db.execSQL(news);
        db.execSQL("CREATE TABLE Categories (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, Name TEXT NOT NULL, State INTEGER NOT NULL);");
        if (banners != null) db.execSQL(banners);
        db.insert("News", null, news(7, "2026-12-01T00:00:00"));
        // setVersion stores the user_version that SQLiteOpenHelper compares with its own version
        // to decide whether onUpgrade runs.
        db.setVersion(version);
        db.close();
        return new DatabaseOpenHelper(context).getWritableDatabase();
    }

    private void assertUpgraded(SQLiteDatabase db) {
        Cursor c = db.query("News", new String[]{"Id", "Favorite", "ReadingState"}, null, null, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals(7, c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertEquals(0, c.getInt(2));
        c.close();
        // Banners must exist after the upgrade in both cases: version 1 had no such table, and
        // version 2 already had one.
        db.execSQL("INSERT INTO Banners (Id, Parameter, Value) VALUES (1, 'url', 'http://x.example/')");
        assertEquals("http://x.example/", DatabaseUtils.stringForQuery(db, "SELECT Value FROM Banners", null));
        // 3 is the helper's current version, so the upgrade must have run to the end.
        assertEquals(3, db.getVersion());
        db.close();
    }

    @Test
    public void upgradeFromVersion1KeepsNewsRows() {
        assertUpgraded(oldDatabase(1, NEWS_V1 + ");", null));
    }

    @Test
    public void upgradeFromVersion2KeepsNewsRows() {
        assertUpgraded(oldDatabase(2, NEWS_V1 + ", ReadingState INTEGER NOT NULL DEFAULT 0);",
                "CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value INTEGER NOT NULL);"));
    }
}
