/*
 * Picks a banner from the Banners table, where each banner Id has several Parameter/Value rows: a
 * row whose Parameter is a placement type holds that banner's weight for it, and a "url" row holds
 * its link.
 */
package com.aldetra.utils;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldetra.App;
import com.aldetra.database.DatabaseContract;
import com.aldetra.database.DatabaseOpenHelper;

public class BannersUtils {
    /**
     * Picks one banner that has a Banners row for this type ("list", "header" or "footer"),
     * at random, weighted by that row's number. Its value is the banner's "url" row, or null
     * without one. The id is -1 when no banner has a weight for the type.
     */
    public static DatabaseContract.Banner getBanner(Activity activity, String type) {
        DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(activity);
        SQLiteDatabase sqliteDB = dbhelper.getReadableDatabase();
        Cursor c = sqliteDB.query("Banners", new String[]{"Id", "Value"}, "Parameter = ?",
                new String[]{type}, null, null, "Id ASC");
        // The weights are summed in Id order; the second pass walks the same order, so each id
        // owns a fixed slice of [0, total).
        int total = 0;
        while (c.moveToNext()) {
            total += Integer.valueOf(c.getString(1));
        }
        int id = -1;
        // nextInt needs a positive bound, so when there are no rows or every weight is zero the
        // draw is skipped and id stays -1.
        if (total > 0) {
            // With weight 1 for id 1 and weight 3 for id 2, total is 4: pick 0 becomes -1 at the
            // first row and gives id 1, while picks 1 to 3 reach the second row, so id 2 comes
            // three times as often.
            int pick = ((App) activity.getApplication()).getRandom().nextInt(total);
            // Rewinds to before the first row, so that moveToNext starts again at the top.
            c.moveToPosition(-1);
            while (id == -1 && c.moveToNext()) {
                pick -= Integer.valueOf(c.getString(1));
                if (pick < 0) {
                    id = c.getInt(0);
                }
            }
        }
        c.close();
        String url = null;
        if (id != -1) {
            c = sqliteDB.query("Banners", new String[]{"Value"}, "Id = ? AND Parameter = ?",
                    new String[]{String.valueOf(id), "url"}, null, null, null);
            if (c.moveToFirst()) {
                url = c.getString(0);
            }
            c.close();
        }
        sqliteDB.close();
        dbhelper.close();
        return new DatabaseContract.Banner(id, url);
    }
}
