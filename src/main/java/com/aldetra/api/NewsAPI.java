/*
 * Loads the news feed on a background thread and stores it through DataController. If banner
 * statistics are waiting in SharedPreferences, it uploads them before telling the activity through
 * INews.onNewsReceived. Control flows from loadNews to loadJSON, then the Authenticated check,
 * writeNews, the optional statistics upload and finally the callback. close() clears the activity,
 * and every step checks it again, so callbacks are skipped once the activity is gone or finishing.
 */
package com.aldetra.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.database.DataController;
import com.aldetra.database.DataController.RequestState;
import com.aldetra.interfaces.ICategories;
import com.aldetra.interfaces.INews;
import com.aldetra.json.JSONParser;
import com.aldetra.json.StartActivity;
import com.aldetra.vader.com.ua.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAPI {

    private Activity activity;
    /**
     * Holds the most recent feed response and is written by the worker thread.
     */
    private JSONObject json;
    /**
     * The publisher id is appended to the statistics path when the field is initialised.
     */
    private final String BANNER_STATISTIC = "http://api.newsfeed.example/Api/stat/banners/" + App.PUBLISHER_ID;
    private DataController newsDataController;

    public NewsAPI(Activity activity) {
        this.activity = activity;
    }

    public void close(){
        activity = null;
    }

    public void loadNews() {
        Log.v("TESTING", "NewsAPI :: loadNews | activity=" + activity);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // If the activity is already gone when the thread starts, nothing is loaded and no
                // callback fires.
                if (activity != null && !activity.isFinishing()) {
                    newsDataController = new DataController();
                    // The feed URL comes from DataController.getJsonUrl for this activity.
                    json = loadJSON(newsDataController.getJsonUrl(activity));
                    if (json != null) {
                        try {
                            // Authenticated false reports BAD_COOKIE and stops. A missing key
                            // throws, is only printed, and the flow continues to writeNews as if
                            // authenticated.
                            if(!json.getBoolean("Authenticated")) {
                                if (activity != null && !activity.isFinishing()) ((INews) activity).onNewsReceived(RequestState.BAD_COOKIE);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (activity != null && !activity.isFinishing()) {
                            // News is stored before the statistics upload, so the saved feed does
                            // not depend on the upload outcome.
                            newsDataController.writeNews(activity, json);
                            if (activity != null && !activity.isFinishing()) {
                                // Pending statistics are kept under the banner_log key in a
                                // preferences file named after applicationInfo.name; an empty
                                // string means there is nothing to send.
                                SharedPreferences sp = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE);
                                String bannerStatistic = sp.getString(activity.getString(R.string.banner_log), "");
                                if (!bannerStatistic.equals("")) {
                                    Log.v("TESTING", "bannerStatistic != null start sending banner statistics");
                                    StringBuilder response = new StringBuilder();
                                    try {
                                        URL url = new URL(BANNER_STATISTIC);
                                        URLConnection con = url.openConnection();

                                        // Enabling output makes the HTTP connection send a POST
                                        // whose body is the stored statistics string, written
                                        // unchanged as form-encoded content.
                                        con.setDoOutput(true);
                                        con.setRequestProperty("Cookie", StartActivity.getCookie(activity));
                                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                        con.connect();
                                        OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                                        out.write(bannerStatistic);
                                        out.close();

                                        InputStream inputStream = con.getInputStream();
                                        BufferedReader reader = new BufferedReader(
                                                new InputStreamReader(inputStream, "utf-8"), 8);
                                        String line;
                                        while ((line = reader.readLine()) != null) {
                                            response.append(line + "\n");
                                        }
                                        inputStream.close();
                                    } catch (Exception e) {
                                        // Any failure is logged and leaves response empty or
                                        // partial; the stored statistics remain.
                                        Log.e("TESTING", "Error sending banner analitics data " + e.toString());
                                    }

                                    // After a failed upload this is an empty string, so new
                                    // JSONObject throws, only logs, and the statistics stay saved
                                    // for the next load.
                                    final String bannerStatisticResponse = response.toString();
                                    Log.v("TESTING", "bannerStatisticResponse = " + bannerStatisticResponse);

                                    if (bannerStatisticResponse == null) {
                                        if (activity != null && ! activity.isFinishing()) {
                                            ((ICategories)activity).onToggleCategory(RequestState.NO_INTERNET);
                                        }
                                        return;
                                    } else {
                                        try {
                                            JSONObject jsonObject = new JSONObject(bannerStatisticResponse);
                                            // Returning here skips the news callback as well,
                                            // because the activity is no longer there to receive
                                            // it.
                                            if (activity == null || activity.isFinishing()) {
                                                return;
                                            }
                                            // The saved statistics are removed only when the
                                            // server reports Authenticated true; otherwise they
                                            // are sent again on the next loadNews. apply()
                                            // persists the removal asynchronously.
                                            if (jsonObject.getBoolean("Authenticated")){
                                                Log.v("TESTING", "Sending banner analitics data. Saved records=" + jsonObject.getInt("Id"));
                                                SharedPreferences.Editor editor = sp.edit();
                                                editor.remove(activity.getString(R.string.banner_log));
                                                editor.apply();
                                            }
                                        } catch (JSONException e) {
                                            Log.e("JSON Parser", "Error parsing data " + e.toString());
                                        }
                                    }
                                }

                                // AUTHORIZED is reported whether or not the statistics upload
                                // succeeded.
                                if (activity != null && !activity.isFinishing()) ((INews) activity).onNewsReceived(RequestState.AUTHORIZED);
                            }
                        }
                    } else {
                        // A null feed from loadJSON is treated as no connection.
                        Log.v("TESTING", "json == null");
                        if (activity != null && !activity.isFinishing()) {
                            ((INews) activity).onNewsReceived(RequestState.NO_INTERNET);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Issues a GET with no parameters and the activity's cookie through JSONParser, logs how long
     * it took, and returns the parsed object; the caller treats null as NO_INTERNET.
     */
    private JSONObject loadJSON(String url) {
        Log.v("TESTING", "start load json");
        long timer = System.currentTimeMillis();
        JSONParser jParser = new JSONParser();
        List<NameValuePair> params = new ArrayList<>();
        JSONObject json = jParser.makeHttpRequest(url, "GET", params, StartActivity.getCookie(activity));
        Log.v("TESTING", "end load json; time = " + (System.currentTimeMillis() - timer));
        return json;
    }
}
