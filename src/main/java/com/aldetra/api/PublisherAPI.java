/*
 * Fetches the publisher's banner list from the server at most once per calendar day and stores it
 * in the local Banners table. getAllPublisherBanners checks a date stamp in shared preferences,
 * then runs a worker thread that calls getRequestWithCookie, clears or creates the table, and
 * hands the JSON to DataController. Every outcome is reported to the host activity through
 * IPublisher.onGetAllPublisherBanners, which runs on the worker thread for every network result.
 * close() clears the activity so a worker that finishes later returns without touching it.
 */
package com.aldetra.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.database.DataController;
import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.interfaces.IPublisher;
import com.aldetra.json.StartActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherAPI {
    /**
     * Host screen; it must implement IPublisher because every result is delivered by casting it.
     * The worker thread reads it after each slow step, so it can become null at any point after
     * close().
     */
    private Activity activity;
    private final String LAST_BANNER_UPDATE = "last_banner_update";
    public static final String GET_BANNER_URL = "http://api.service.example/api/publisher/GetFile/";
    private final String GET_BANNERS_URL = "http://api.service.example/api/publisher/GetFileList/" + App.PUBLISHER_ID + "/banner";


    public PublisherAPI(Activity activity) {
        this.activity = activity;
    }

    public void close() {
        activity = null;
    }

    /**
     * Delivers AUTHORIZED at once, on the caller's thread, when today's stamp is stored; otherwise
     * reports AUTHORIZED, BAD_COOKIE or NO_INTERNET from a background thread. A malformed reply
     * and a failed connection both map to NO_INTERNET.
     */
    public void getAllPublisherBanners() {
        // need to refresh banner, it use only one time per day
        Calendar c = Calendar.getInstance();
        // Used only for equality with the stored stamp. Calendar.MONTH is zero-based, so for the
        // third month the key reads year-2-day; this is harmless because it is built the same way
        // every time.
        String currentData = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);

        // skip the request if banners were already refreshed today
        try {
            String savedData = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).getString(LAST_BANNER_UPDATE, "");
            if (savedData.equals(currentData)) {
                Log.v("TESTING", "getAllPublisherBanners need to refresh banner = false");
                ((IPublisher) activity).onGetAllPublisherBanners(DataController.RequestState.AUTHORIZED);
                return;
            }
        } catch (ClassCastException e) {
            // stored value is not a string, drop it
            SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
            // The stale key is removed and execution falls through to a fresh download.
            editor.remove(LAST_BANNER_UPDATE);
            editor.apply();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String allPublishersBannersRequest = getRequestWithCookie(GET_BANNERS_URL);
                Log.v("TESTING", "allPublishersBannersRequest = " + allPublishersBannersRequest);
                // The check comes after the blocking request because the activity may have
                // finished or been closed while it ran.
                if (activity == null || activity.isFinishing()) return;
                if (allPublishersBannersRequest == null) {
                    ((IPublisher) activity).onGetAllPublisherBanners(DataController.RequestState.NO_INTERNET);
                } else {
                    try {
                        JSONObject result = new JSONObject(allPublishersBannersRequest);
                        if (result.getBoolean("Authenticated")) {

                            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(activity);
                            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
                            // Deleting every row clears the previous day's banners. A delete on a
                            // missing table throws SQLiteException, which is treated as the first
                            // run and creates the table instead.
                            try {
                                // need to delete old table if exist
                                sqliteDB.delete("Banners", null, null);
                                sqliteDB.close();
                                dbhelper.close();
                                Log.v("TESTING", "getAllPublisherBanners need to refresh banner = true, old Banners table deleted");

                            } catch (SQLiteException e) {
                                //If table not exist its first usage. create tables
                                sqliteDB.execSQL("CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value TEXT NOT NULL);");
                                sqliteDB.close();
                                dbhelper.close();
                            }

                            if (activity == null || activity.isFinishing()) return;
                            DataController dataController = new DataController();
                            dataController.writeBanners(activity, result);

                            // save last refresh time -> LAST_BANNER_UPDATE
                            SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
                            // The stamp is written only after the banners are stored, so a failed
                            // or rejected download is retried on the next call the same day.
                            editor.putString(LAST_BANNER_UPDATE, currentData);
                            editor.apply();

                            ((IPublisher) activity).onGetAllPublisherBanners(DataController.RequestState.AUTHORIZED);
                        } else {
                            ((IPublisher) activity).onGetAllPublisherBanners(DataController.RequestState.BAD_COOKIE);
                        }
                    } catch (JSONException e) {
                        Log.e("TESTING", "Error parsing JSON data " + e.toString());
                        ((IPublisher) activity).onGetAllPublisherBanners(DataController.RequestState.NO_INTERNET);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends a GET carrying the session cookie kept by StartActivity and returns the body text with
     * a newline after each line, whatever the HTTP status. If the request throws, inputStream
     * stays null, the reader constructor throws, and the catch below returns null.
     */
    private String getRequestWithCookie(String url) {
        InputStream inputStream = null;
        HttpGet httpget = new HttpGet(url);

        String cookie = StartActivity.getCookie(activity);
        httpget.setHeader("Cookie", cookie);

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(httpget);
            if (response != null) {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // convert response to string
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e("TESTING", "Error converting result " + e.toString());
            return null;
        }
    }
}
