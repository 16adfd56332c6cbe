/*
 * Moves news, publisher, category and banner data between a server JSON payload, the app's SQLite
 * database and SharedPreferences. Each write method opens its own DatabaseOpenHelper and inserts
 * only rows whose server Id is not yet stored. writeNews records the highest inserted news Id
 * through updateLastNewsId, and getJsonUrl appends that Id to the request address, so later
 * fetches ask only for newer items. While no Id is stored, writeNews also saves the publisher
 * block. readNews turns a News query back into objects, and deleteMoreThan trims the table to the
 * configured size, keeping the newest rows.
 */
package com.aldetra.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.vader.com.ua.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataController {

    public enum RequestState {BAD_COOKIE, AUTHORIZED, NO_INTERNET}

    /**
     * These keys are used twice: to read fields of the Publisher JSON object in writeNews, and as
     * keys for those values in the app's private SharedPreferences.
     */
    public static final String PUBLISHER = "Publisher";
    public static final String PUBLISHER_ID = "Id";
    public static final String PUBLISHER_NAME = "Name";
    public static final String PUBLISHER_PHONE = "Phone";
    public static final String PUBLISHER_EMAIL = "Email";
    public static final String PUBLISHER_URL = "Url";
    public static final String PUBLISHER_DESCRIPTION = "Description";

    /**
     * Preference key holding the largest news Id inserted so far. NEWS_NOT_INIT (-1) is returned
     * when nothing is stored, and both getJsonUrl and writeNews treat that as a first sync.
     */
    private static final String LAST_NEWS_ID = "last_news_id";
    private static final int NEWS_NOT_INIT = -1;

    /**
     * Static, so one value is shared by every instance through the instance getter and setter. It
     * stays -1 until setMaxRows is called, and only getMaxRows reads it in this class.
     */
    private static int maxRows = -1;

    /**
     * Each pattern is applied with matches(), so the whole Rules string must fit. The greedy
     * leading .* makes the captured digits those of the last occurrence of the key, e.g.
     * "header=2;header=5" yields 5. Without DOTALL, a Rules string containing a line break matches
     * none of them.
     */
    private final Pattern patternList = Pattern.compile(".*list=(\\d+).*");
    private final Pattern patternHeader = Pattern.compile(".*header=(\\d+).*");
    private final Pattern patternFooter = Pattern.compile(".*footer=(\\d+).*");
    /**
     * Accepts Rules in which some "platform=[" is followed by "android" before the next closing
     * bracket. For example "platform=[ios,android]" matches, but "platform=[ios]android" does not.
     */
    private final Pattern patternPlatform = Pattern.compile(".*platform=\\[[^\\]]*?android.*");

    private final String JSON_URL = "http://api.publisher.example/Api/News/Get/" + App.PUBLISHER_ID;
    /**
     * Thirteen placeholders: the table name, then twelve columns that pair with the twelve ?
     * parameters of VALUES_NEWS. writeNews joins the two with String.format and concatenation.
     */
    private final String INTO_NEWS = "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) ";
    private final String VALUES_NEWS = "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    private final String INTO_CATEGORIES = "INSERT INTO %s (%s, %s, %s) ";
    private final String VALUES_CATEGORIES = "VALUES ( ?, ?, ?);";
    private final String INTO_BANNERS = "INSERT INTO %s (%s, %s, %s) ";
    private final String VALUES_BANNERS = "VALUES ( ?, ?, ?);";
    /**
     * The IN list is inserted by String.format, not bound. writeBlockedCategories fills it with a
     * comma-separated list of integers taken through getInt.
     */
    private final String DISABLE_CATEGORY = "UPDATE %s SET %s = 0 WHERE %s IN (%s) ";

    /**
     * Scratch values for writeNews, reset for each inserted news item before they are used in its
     * insert.
     */
    private String mCategoryString;
    private int mFavorite;
    private int mToRead;


    public int getMaxRows() {
        return maxRows;
    }

    @SuppressWarnings("unused")
    public void setMaxRows(int newMax) {
        maxRows = newMax;
    }

    /**
     * method to read news from cursor
     *
     * @param cursor cursor with news
     * @return array list of news from Database
     */
    public static ArrayList<DatabaseContract.News> readNews(Cursor cursor) {
        // Stays null when the cursor has no rows, so callers get null rather than an empty list.
        ArrayList<DatabaseContract.News> newsList = null;
        try {
            if (cursor.moveToFirst()) {
                // Pre-sized to the row count. The do/while starts with the row already selected by
                // moveToFirst, so the first row is not skipped.
                newsList = new ArrayList<>(cursor.getCount());
                do {
                    DatabaseContract.News oneRow = new DatabaseContract.News();
                    // Column names must match the News table created by DatabaseOpenHelper.
                    oneRow.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Id")));
                    oneRow.setUid(cursor.getString(cursor.getColumnIndexOrThrow("UID")));
                    oneRow.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Title")));
                    oneRow.setImageSmall(cursor.getBlob(cursor.getColumnIndexOrThrow("ImageSmall")));
                    oneRow.setImageBig(cursor.getBlob(cursor.getColumnIndexOrThrow("ImageBig")));
                    oneRow.setPublicationDate(cursor.getString(cursor.getColumnIndexOrThrow("PublicationDate")));
                    oneRow.setFullText(cursor.getString(cursor.getColumnIndexOrThrow("FullText")));
                    oneRow.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("Url")));
                    oneRow.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("Category")));
                    oneRow.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("Favorite")));
                    oneRow.setToRead(cursor.getInt(cursor.getColumnIndexOrThrow("ToRead")));
                    oneRow.setReadingState(cursor.getInt(cursor.getColumnIndexOrThrow("ReadingState")));
                    newsList.add(oneRow);
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException in the middle of the loop is logged, and the rows read so
            // far are returned.
            Log.e("TESTING", "Error while read news from cursor ", e);
        }
        return newsList;
    }

    /**
     * Removes rows by the local _id key, not by the server Id that deleteFromCursor and writeNews
     * use. The helper and database are opened and closed just for this call.
     */
    public void delete(Context context, final long id) {
        DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
        SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
        sqliteDB.delete("News", "_id = " + id, null);
        sqliteDB.close();
        dbhelper.close();
    }

    /**
     * Does nothing for a null activity. The stored preference is a string, so it is parsed with
     * Integer.valueOf. When it is unset, the first entry of maxNewsValues serves as the default.
     */
    public static void deleteMoreThan(Activity activity) {
        if (activity != null) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(activity.getApplicationContext());
            String maxNewsString = settings.getString(activity.getString(R.string.settings_max_news_key), null);
            int countToLeave;
            if (maxNewsString == null) {
                countToLeave = Integer.valueOf(activity.getResources().getStringArray(R.array.maxNewsValues)[0]);
            } else {
                countToLeave = Integer.valueOf(maxNewsString);
            }
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(activity);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
            // Rows come newest first, so the rows to remove are those at or past position
            // countToLeave. PublicationDate is TEXT, so the order follows the stored strings' sort
            // order.
            Cursor c = sqliteDB.query("News", null, null, null, null, null, "PublicationDate DESC");
            deleteFromCursor(c, countToLeave, sqliteDB);
            c.close();
            sqliteDB.close();
            dbhelper.close();
        }
    }

    /**
     * Expects a cursor sorted newest first. Positions are zero-based, so
     * moveToPosition(countToLeave) lands on the first row to drop. With 12 rows and countToLeave
     * 10, positions 10 and 11 are deleted and 0 to 9 are kept. A count at or below the limit
     * deletes nothing.
     */
    private static void deleteFromCursor(Cursor c, int countToLeave, SQLiteDatabase sqliteDB) {
        Log.v("TESTING", "NewsDataController :: deleteFromCursor c.getCount()=" + c.getCount());
        if (c.getCount() > countToLeave) {
            c.moveToPosition(countToLeave);
            try {
                do {
                    int id = c.getInt(c.getColumnIndex("Id"));
                    Log.v("TESTING", "NewsDataController :: deleteFromCursor id=" + id + " title="
                            + c.getString(c.getColumnIndex("Title")));
                    // Deletes match by server Id, so every stored row with that Id is removed. The
                    // loop ends once isLast is true, after the final row has been handled.
                    sqliteDB.delete("News", "Id = " + c.getInt(c.getColumnIndex("Id")), null);
                } while (!c.isLast() && c.moveToNext());
            } catch (IllegalStateException e) {
                Log.e("TESTING", "NewsDataController :: deleteFromCursor " + e.toString());
            }
        }
    }

    /**
     * Writes in three stages: publisher details on the first sync, then new news rows, then new
     * category rows. The keys Publisher, News and Categories must be present. A JSONException
     * stops the remaining stages, and rows already inserted stay, since no transaction wraps them.
     */
    public void writeNews(Context context, JSONObject data) {
        Log.v("TESTING", "start write");
        long timer = System.currentTimeMillis();


        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
            // NEWS_NOT_INIT means no news has been stored yet, so the publisher block is read and
            // saved only on that first pass.
            if(getLastNewsId(context) == NEWS_NOT_INIT){
                Log.v("TESTING", "saving publisher data");
                JSONObject publisher = data.getJSONObject(PUBLISHER);
                int idPubl = publisher.getInt(PUBLISHER_ID);
                String namePubl = publisher.getString(PUBLISHER_NAME);
                String phonePubl = publisher.getString(PUBLISHER_PHONE);
                String emailPubl = publisher.getString(PUBLISHER_EMAIL);
                String urlPubl = publisher.getString(PUBLISHER_URL);
                String descPubl = publisher.getString(PUBLISHER_DESCRIPTION);

                // Uses the same preferences file as getLastNewsId, named after the application
                // info's name.
                SharedPreferences.Editor editor = context.getSharedPreferences(
                        context.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
                editor.putInt(PUBLISHER_ID, idPubl);
                editor.putString(PUBLISHER_NAME, namePubl);
                editor.putString(PUBLISHER_PHONE, phonePubl);
                editor.putString(PUBLISHER_EMAIL, emailPubl);
                editor.putString(PUBLISHER_URL, urlPubl);
                editor.putString(PUBLISHER_DESCRIPTION, descPubl);
                editor.apply();

                Log.v("TESTING", "name=" + namePubl +
                        ";phone=" + phonePubl +
                        ";email=" + emailPubl +
                        ";url=" + urlPubl +
                        ";description=" + descPubl);
            }

            Cursor cursorCount = sqliteDB.query("News",
                    new String[]{"count(*)"}, null, null, null, null, "PublicationDate DESC");
            cursorCount.close();


            // Each element needs Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText,
            // Url, Category, Favorite and ToRead. A missing key throws a JSONException that ends
            // the whole write.
            JSONArray news = data.getJSONArray("News");
            String quer = String.format(INTO_NEWS, "News", "Id", "UID",
                    "Title", "ImageSmall", "ImageBig", "PublicationDate", "FullText",
                    "Url", "Category", "Favorite", "ToRead", "ReadingState");
            quer += VALUES_NEWS;
            Log.v("TESTING", "news.length()=" + news.length());
            for (int i = 0; i < news.length(); i++) {
                JSONObject record = news.getJSONObject(i);
                int id = record.getInt("Id");

                // A row is inserted only when no stored row has this server Id, so repeated
                // payloads do not duplicate news.
                Cursor c = sqliteDB.query("News",
                        new String[]{"Id"}, "Id = " + id, null, null, null, null, null);
                if (c.getCount() <= 0) {
                    mCategoryString = "";
                    JSONArray categories = record.getJSONArray("Category");
                    for (int j = 0; j < categories.length(); j++) {
                        // Each pass adds a leading semicolon around the whole string. For [3, 5]
                        // it becomes ";3;" and then ";;3;5;". An empty array leaves "".
                        mCategoryString = ";" + mCategoryString + categories.getInt(j) + ";";
                    }

                    // JSON booleans are stored as 1 or 0 in the INTEGER columns.
                    if (record.getBoolean("Favorite")) {
                        mFavorite = 1;
                    } else {
                        mFavorite = 0;
                    }

                    if (record.getBoolean("ToRead")) {
                        mToRead = 1;
                    } else {
                        mToRead = 0;
                    }

                    // The Base64 text is decoded to raw bytes and stored as BLOBs; no bitmap is
                    // built here.
                    byte[] imageSmall = convertBase64ToBitmap(record.getString("ImageSmall"));
                    byte[] imageBig = convertBase64ToBitmap(record.getString("ImageBig"));

                    // ReadingState starts at 0 for every new row. The argument order follows the
                    // column order in quer.
                    sqliteDB.execSQL(quer, new Object[]{id, record.getString("UID"),
                            record.getString("Title"),
                            imageSmall,
                            imageBig,
                            record.getString("PublicationDate"), record.getString("FullText"),
                            record.getString("Url"), mCategoryString,
                            mFavorite, mToRead, 0
                    });
                    // Called for each inserted row. updateLastNewsId keeps only the largest Id, so
                    // the order of the payload does not matter.
                    updateLastNewsId(context, id);
                }
                c.close();
            }

            Cursor cursorCountCategories = sqliteDB.query("Categories",
                    new String[]{"count(*)"}, null, null, null, null, "Id ASC");
            cursorCountCategories.close();

            JSONArray categories = data.getJSONArray("Categories");
            quer = String.format(INTO_CATEGORIES, "Categories", "Id",
                    "Name", "State");
            quer += VALUES_CATEGORIES;
            Log.v("TESTING", "categories.length()=" + categories.length());
            for (int i = 0; i < categories.length(); i++) {
                JSONObject record = categories.getJSONObject(i);
                int id = record.getInt("Id");
                // Category Id 11 is stored as Integer.MAX_VALUE. The existence check below uses
                // the remapped value, so repeated payloads still find the stored row.
                if(id == 11){
                    id = Integer.MAX_VALUE;
                }
                Cursor c = sqliteDB.query("Categories",
                        new String[]{"Id"}, "Id = " + id, null, null, null, null, null);
                // Existing categories keep their Name and State. New ones start enabled with State
                // 1, which writeBlockedCategories may later set to 0.
                if (c.getCount() <= 0) {
                    String name = record.getString("Name");
                    sqliteDB.execSQL(quer, new Object[]{id, name, 1});
                }
                c.close();
            }

            sqliteDB.close();
            dbhelper.close();
        } catch (SQLiteException e1) {
            Log.e("TESTING", "Failed open rimes database. ", e1);
        } catch (SQLException e2) {
            Log.e("TESTING", "Failed to insert Names. ", e2);
        } catch (JSONException e3) {
            Log.e("TESTING", "Error parsing data ", e3);
        }

        Log.v("TESTING", "  end write; time = " + (System.currentTimeMillis() - timer));
    }

    /**
     * Repeats the category stage of writeNews for a payload that carries only a Categories array:
     * the same Id 11 remap, an insert only when the Id is absent, and State 1 for new rows.
     */
    public void writeCategories(Context context, JSONObject data){
        Log.v("TESTING", "start write categories");
        long timer = System.currentTimeMillis();

        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();

            Cursor cursorCountCategories = sqliteDB.query("Categories",
                    new String[]{"count(*)"}, null, null, null, null, "Id ASC");

            JSONArray categories = data.getJSONArray("Categories");
            String quer = String.format(INTO_CATEGORIES, "Categories", "Id",
                    "Name", "State");
            quer += VALUES_CATEGORIES;
            Log.v("TESTING", "categories.length()=" + categories.length());
            for (int i = 0; i < categories.length(); i++) {
                JSONObject record = categories.getJSONObject(i);
                int id = record.getInt("Id");
                if(id == 11){
                    id = Integer.MAX_VALUE;
                }
                Cursor c = sqliteDB.query("Categories",
                        new String[]{"Id"}, "Id = " + id, null, null, null, null, null);
                if (c.getCount() <= 0) {
                    String name = record.getString("Name");
                    sqliteDB.execSQL(quer, new Object[]{id, name, 1});
                }
                c.close();
            }
            cursorCountCategories.close();
            sqliteDB.close();
            dbhelper.close();
        } catch (SQLiteException e1) {
            Log.e("TESTING", "Failed open rimes database. ", e1);
        } catch (SQLException e2) {
            Log.e("TESTING", "Failed to insert Names. ", e2);
        } catch (JSONException e3) {
            Log.e("TESTING", "Error parsing data ", e3);
        }

        Log.v("TESTING", "  end write categories; time = " + (System.currentTimeMillis() - timer));
    }

    /**
     * Sets State to 0 for every category Id listed under CategoriesIds. Rows with other Ids keep
     * their State, so a category left out of the list is not re-enabled here. Only a JSONException
     * is caught.
     */
    public void writeBlockedCategories(Context context, JSONObject data) {

        Log.v("TESTING", "start writeBlockedCategories");
        long timer = System.currentTimeMillis();

        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();

            Cursor cursorCountCategories = sqliteDB.query("Categories",
                    new String[]{"count(*)"}, null, null, null, null, "Id ASC");
            cursorCountCategories.close();

            JSONArray categories = data.getJSONArray("CategoriesIds");
            Log.v("TESTING", "Blocked categories.length()=" + categories.length());
            // An empty array would produce "IN ()", so the method returns before building the
            // statement, after closing the database.
            if (categories.length() == 0) {
                sqliteDB.close();
                dbhelper.close();
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < categories.length(); i++) {
                sb.append(categories.getInt(i));
                sb.append(",");
            }
            // Drops the trailing comma. For [4, 7] the list is "4,7", and the statement becomes
            // UPDATE Categories SET State = 0 WHERE Id IN (4,7).
            sb.deleteCharAt(sb.length() - 1);
            String quer = String.format(DISABLE_CATEGORY, "Categories",
                    "State", "Id", sb.toString());
            Log.v("TESTING", "quer = " + quer);
            sqliteDB.execSQL(quer);

            sqliteDB.close();
            dbhelper.close();
        } catch (JSONException e3) {
            Log.e("TESTING", "Error parsing data ", e3);
        }

        Log.v("TESTING", "  end writeBlockedCategories; time = " + (System.currentTimeMillis() - timer));
    }

    /**
     * Stores banner settings from the Files array as key/value rows in Banners. For each file
     * whose Rules target android, up to four rows carrying the file Id are inserted, with
     * Parameter footer, header, list or url.
     */
    public void writeBanners(Context context, JSONObject data){
        Log.v("TESTING", "start write banners");
        long timer = System.currentTimeMillis();

        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();

            Cursor cursorCountCategories = sqliteDB.query("Banners",
                    new String[]{"count(*)"}, null, null, null, null, "Id ASC");
            cursorCountCategories.close();

            JSONArray banners = data.getJSONArray("Files");
            String quer = String.format(INTO_BANNERS, "Banners", "Id",
                    "Parameter", "Value");
            quer += VALUES_BANNERS;
            Log.v("TESTING", "banners.length()=" + banners.length());
            for (int i = 0; i < banners.length(); i++) {
                JSONObject record = banners.getJSONObject(i);
                int id = record.getInt("Id");
                String rules = record.getString("Rules");
                Matcher matcher = patternPlatform.matcher(rules);
                // Files without an android platform entry are skipped entirely, including their
                // Action.
                if (matcher.matches()) {
                    Log.v("TESTING", "MATCHES !!!!!!!!!!!!");
                    // Each key is matched separately, so a Rules string can give any mix of
                    // footer, header and list rows. The stored value is the captured digit string:
                    // "platform=[android];list=3" gives (Id, "list", "3").
                    matcher = patternFooter.matcher(rules);
                    if (matcher.matches()) {
                        sqliteDB.execSQL(quer, new Object[]{id, "footer", matcher.group(1)});
                    }
                    matcher = patternHeader.matcher(rules);
                    if (matcher.matches()) {
                        sqliteDB.execSQL(quer, new Object[]{id, "header", matcher.group(1)});
                    }
                    matcher = patternList.matcher(rules);
                    if (matcher.matches()) {
                        sqliteDB.execSQL(quer, new Object[]{id, "list", matcher.group(1)});
                    }
                    // Action is read only for matching files, and an empty string adds no url row.
                    String action = record.getString("Action");
                    if(!action.equals("")){
                        sqliteDB.execSQL(quer, new Object[]{id, "url", action});
                    }
                }
            }
            sqliteDB.close();
            dbhelper.close();
        } catch (SQLiteException e1) {
            Log.e("TESTING", "Failed open rimes database. ", e1);
        } catch (SQLException e2) {
            Log.e("TESTING", "Failed to insert Names. ", e2);
        } catch (JSONException e3) {
            Log.e("TESTING", "Error parsing data ", e3);
        }

        Log.v("TESTING", "  end write banners; time = " + (System.currentTimeMillis() - timer));
    }

    /**
     * Returns the raw decoded bytes, which writeNews stores directly in BLOB columns.
     */
    private byte[] convertBase64ToBitmap(String imageCode) {
        return Base64.decode(imageCode, Base64.DEFAULT);
    }

    /**
     * Deletes every News row but leaves Categories, Banners and the stored last news Id as they
     * are. As a result, getJsonUrl keeps requesting only newer items afterwards.
     */
    @Deprecated
    public void init(Context context) {
        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
            sqliteDB.delete("News", null, null);

            sqliteDB.close();
            dbhelper.close();
        } catch (SQLiteException e1) {
            Log.e("TESTING", "Failed open rimes database. ", e1);
        } catch (SQLException e2) {
            Log.e("TESTING", "Failed to insert Names. ", e2);
        }
    }

    /**
     * Appends the last stored news Id when one exists: with 42 stored, the result is the base
     * address plus "/42". On the first sync the base address is returned alone.
     */
    public String getJsonUrl(Context context) {
        String jsonUrl = JSON_URL;
        int lastNewsId = getLastNewsId(context);
        if (lastNewsId != NEWS_NOT_INIT) {
            jsonUrl += "/" + lastNewsId;
        }
        Log.v("TESTING", "jsonUrl=" + jsonUrl);
        return jsonUrl;
    }

    public static int getLastNewsId(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                context.getApplicationInfo().name, Context.MODE_PRIVATE);
        // Returns -1 when the key has never been written.
        int lastNewsId = prefs.getInt(LAST_NEWS_ID, NEWS_NOT_INIT);
        return lastNewsId;
    }

    /**
     * Only raises the stored value: with 40 stored, newsId 37 writes nothing and 45 stores 45.
     * apply() writes to disk asynchronously, but the in-memory preferences change at once, so the
     * next getLastNewsId call inside a loop sees the new value.
     */
    public static void updateLastNewsId(Context context, int newsId){
        int lastNewsId = getLastNewsId(context);
        if(lastNewsId < newsId){
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    context.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
            editor.putInt(LAST_NEWS_ID, newsId);
            editor.apply();
            Log.v("TESTING", "lastNewsId=" + lastNewsId + "; newId=" + newsId);
        }
    }
}
