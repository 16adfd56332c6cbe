/*
 * Creates and migrates the SQLite file db.db, which holds the News, Categories and Banners tables
 * used by DataController. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
 * stored version is below DATABASE_VERSION. onUpgrade picks a step from the old version, and the
 * version-1 step ends by running the version-2 step, so both paths finish with the current Banners
 * schema.
 */
package com.aldetra.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "db.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, with the stored
     * value passed as oldVersion.
     */
    private static final int DATABASE_VERSION = 3;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops only News; Categories and Banners are untouched.
     */
    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS News");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the local key. Id holds the server's news Id and is not declared unique, so
        // DataController checks for duplicates before inserting.
        db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, " +
                "ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, " +
                "Category TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE Categories (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, Name TEXT NOT NULL, State INTEGER NOT NULL);");
        // Banners has no key: each row holds one parameter of one file.
        db.execSQL("CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("TESTING", "onUpgrade called oldVersion=" + oldVersion + " newVersion=" + newVersion);

        // Dispatches on the old version only; newVersion is logged but not otherwise used.
        switch (oldVersion) {
            case 1: from1(db); break;
            case 2: from2(db); break;
            default: break;
        }
    }

    private void from1(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // News is copied through a temporary table to add the NOT NULL ReadingState column.
            // Existing rows keep their _id and get ReadingState 0.
            db.execSQL("CREATE TEMPORARY TABLE Newstmp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, " +
                    "ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, " +
                    "Category TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL);");

            db.execSQL("INSERT INTO Newstmp SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, " +
                    "Category, Favorite, ToRead FROM News;");

            db.execSQL("DROP TABLE News;");

            db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, " +
                    "ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, " +
                    "Category TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL);");

            db.execSQL("INSERT INTO News SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, " +
                    "Category, Favorite, ToRead, 0 FROM Newstmp;");

            db.execSQL("DROP TABLE Newstmp;");

            // Banners is created here with an INTEGER Value, and from2 then replaces it with the
            // TEXT version.
            db.execSQL("CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value INTEGER NOT NULL);");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Runs after endTransaction, in its own transaction, so a version-1 database also
            // receives the version-2 change.
            from2(db);
        }
    }

    private void from2(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Existing banner rows are dropped, and the table is recreated empty with Value as
            // TEXT, matching onCreate.
            db.execSQL("DROP TABLE Banners;");
            db.execSQL("CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value TEXT NOT NULL);");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
