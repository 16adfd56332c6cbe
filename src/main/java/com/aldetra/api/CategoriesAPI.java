/*
 * Runs the category requests for publisher App.PUBLISHER_ID. Each public method starts its own
 * background thread, which sends a cookie-authenticated GET or form POST and reports the outcome
 * to the hosting activity through its ICategories or INews callback. A null body maps to
 * NO_INTERNET, and the response's "Authenticated" flag chooses between AUTHORIZED and BAD_COOKIE.
 * Category lists are persisted through a fresh DataController before the callback fires. Callbacks
 * run on the worker thread, and the activity must implement the matching interface or the cast
 * fails.
 */
package com.aldetra.api;

import android.app.Activity;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.database.DataController;
import com.aldetra.database.DataController.RequestState;
import com.aldetra.interfaces.ICategories;
import com.aldetra.interfaces.INews;
import com.aldetra.json.StartActivity;
import com.aldetra.utils.ToastUtils;
import com.aldetra.vader.com.ua.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesAPI {

    /**
     * Serves both as the cookie source and as the callback target; every callback first checks
     * that it is non-null and not finishing, so close() silences threads that are still running.
     */
    private Activity activity;
    /**
     * Replaced by a new instance on each successful write; the field is shared by all worker
     * threads.
     */
    private DataController newsDataController;
    /**
     * GET endpoints get the publisher id appended to their path, while POST endpoints carry it as
     * the PublisherId form field.
     */
    private final String TOGLE_CATEGORY_URL = "http://api.newsfeed.example/Api/Category/ToggleDisabled";
    private final String SET_ALL_ENABLED_URL = "http://api.newsfeed.example/Api/Category/DeleteDisabled/";
    private final String GET_ALL_DISABLED_URL = "http://api.newsfeed.example/Api/Category/GetDisabled/";
    private final String SET_DISABLED_URL = "http://api.newsfeed.example/Api/Category/AddDisabled";
    private final String GET_ALL_PABLISHERS_CATEGORIES = "http://api.newsfeed.example/Api/Category/GetByPublisher/";

    public CategoriesAPI(Activity activity) {
        this.activity = activity;
    }

    /**
     * Threads already started still finish their network call, but their callbacks are skipped
     * once this is null.
     */
    public void close(){
        activity = null;
    }

    /**
     * The INews callback fires whether the request failed, the body did not parse or the
     * categories were stored; only the stored case writes data first.
     */
    public void getAllPublishersCategories() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String allPublishersCategoriesRequest = getRequestWithCookie(GET_ALL_PABLISHERS_CATEGORIES + App.PUBLISHER_ID);
                Log.v("TESTING", "allPublishersCategoriesRequest = " + allPublishersCategoriesRequest);
                if (allPublishersCategoriesRequest == null) {
                    if (activity != null && ! activity.isFinishing()) {
                        ((INews)activity).onGetAllPublishersCategories();
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(allPublishersCategoriesRequest);
                        if (activity != null && ! activity.isFinishing()) {
                            newsDataController = new DataController();
                            // Categories are written before the callback so that the listener can
                            // read them straight from storage.
                            newsDataController.writeCategories(activity, jsonObject);
                            ((INews)activity).onGetAllPublishersCategories();
                        }
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                        if (activity != null && ! activity.isFinishing()) {
                            ((INews)activity).onGetAllPublishersCategories();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Outcomes: a null body shows a toast and reports NO_INTERNET, a parse error also reports
     * NO_INTERNET, Authenticated false reports BAD_COOKIE, and Authenticated true stores the
     * blocked list and reports AUTHORIZED.
     */
    public void getBlockedCategories() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String blockedCategoriesRequest = getRequestWithCookie(GET_ALL_DISABLED_URL + App.PUBLISHER_ID);
                Log.v("TESTING", "blockedCategoriesRequest = " + blockedCategoriesRequest);
                if (blockedCategoriesRequest == null) {
                    if (activity != null && ! activity.isFinishing()) {
                        ToastUtils.showToast(activity.getString(R.string.no_connection_with_nternet), activity);
                        ((ICategories)activity).onGetBlockedCategories(RequestState.NO_INTERNET);
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(blockedCategoriesRequest);
                        if (activity != null && ! activity.isFinishing()) {
                            // getBoolean throws JSONException when the key is missing or not a
                            // boolean, so such a body takes the NO_INTERNET path below.
                            if (jsonObject.getBoolean("Authenticated")){
                                newsDataController = new DataController();
                                newsDataController.writeBlockedCategories(activity, jsonObject);
                                ((ICategories)activity).onGetBlockedCategories(RequestState.AUTHORIZED);
                            } else {
                                ((ICategories)activity).onGetBlockedCategories(RequestState.BAD_COOKIE);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                        if (activity != null && ! activity.isFinishing()) {
                            ((ICategories)activity).onGetBlockedCategories(RequestState.NO_INTERNET);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the category id and desired state as strings; e.g. id 7 with state false posts
     * PublisherId, CategorieId=7 and Toggle=false.
     */
    public void toggleCategory(final int id, final boolean state) {
        new Thread(new Runnable() {
            @Override
            public void run(){
                // The capacity of 3 matches the three pairs added.
                List<NameValuePair> nameValuePairs = new ArrayList<>(3);
                nameValuePairs.add(new BasicNameValuePair("PublisherId", App.PUBLISHER_ID));
                nameValuePairs.add(new BasicNameValuePair("CategorieId", String.valueOf(id)));
                nameValuePairs.add(new BasicNameValuePair("Toggle", String.valueOf(state)));
                final String toggleCategoryRequest = postRequestWithCookie(TOGLE_CATEGORY_URL, nameValuePairs);
                Log.v("TESTING", "toggleCategoryRequest = " + toggleCategoryRequest);
                if (toggleCategoryRequest == null) {
                    if (activity != null && ! activity.isFinishing()) {
                        ((ICategories)activity).onToggleCategory(RequestState.NO_INTERNET);
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(toggleCategoryRequest);
                        if (activity != null && ! activity.isFinishing()) {
                            if (jsonObject.getBoolean("Authenticated")){
                                ((ICategories)activity).onToggleCategory(RequestState.AUTHORIZED);
                            } else {
                                ((ICategories)activity).onToggleCategory(RequestState.BAD_COOKIE);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Each id becomes its own CategoriesIds pair, e.g. [3, 5] posts PublisherId, CategoriesIds=3
     * and CategoriesIds=5. An empty list posts only PublisherId.
     */
    public void setCategoriesDisabled(final ArrayList<Integer> categoriesIdList) {
        new Thread(new Runnable() {
            @Override
            public void run(){
                // Sized for one pair per id plus PublisherId.
                List<NameValuePair> nameValuePairs = new ArrayList<>(categoriesIdList.size() + 1);
                nameValuePairs.add(new BasicNameValuePair("PublisherId", App.PUBLISHER_ID));
                for (Integer id : categoriesIdList) {
                    nameValuePairs.add(new BasicNameValuePair("CategoriesIds", String.valueOf(id)));
                }
                final String allCategoriesDisabledRequest = postRequestWithCookie(SET_DISABLED_URL, nameValuePairs);
                Log.v("TESTING", "allCategoriesDisabledRequest = " + allCategoriesDisabledRequest);
                if (allCategoriesDisabledRequest == null) {
                    if (activity != null && ! activity.isFinishing()) {
                        ((ICategories)activity).onAllCategoriesDisabled(RequestState.NO_INTERNET);
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(allCategoriesDisabledRequest);
                        if (activity != null && ! activity.isFinishing()) {
                            if (jsonObject.getBoolean("Authenticated")){
                                ((ICategories)activity).onAllCategoriesDisabled(RequestState.AUTHORIZED);
                            } else {
                                ((ICategories)activity).onAllCategoriesDisabled(RequestState.BAD_COOKIE);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Uses a GET on the enable-all endpoint; the callback mapping matches setCategoriesDisabled.
     */
    public void setAllCategoriesEnabled() {
        new Thread(new Runnable() {
            @Override
            public void run(){
                final String allCategoriesEnabledRequest = getRequestWithCookie(SET_ALL_ENABLED_URL + App.PUBLISHER_ID);
                Log.v("TESTING", "allCategoriesEnabledRequest = " + allCategoriesEnabledRequest);
                if (allCategoriesEnabledRequest == null) {
                    if (activity != null && ! activity.isFinishing()) {
                        ((ICategories)activity).onAllCategoriesEnabled(RequestState.NO_INTERNET);
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(allCategoriesEnabledRequest);
                        if (activity != null && ! activity.isFinishing()) {
                            if (jsonObject.getBoolean("Authenticated")) {
                                ((ICategories)activity).onAllCategoriesEnabled(RequestState.AUTHORIZED);
                            } else {
                                ((ICategories)activity).onAllCategoriesEnabled(RequestState.BAD_COOKIE);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a form-encoded POST carrying the activity's cookie, executes it on a new
     * DefaultHttpClient and returns the body text. It returns null when sending or reading fails.
     * The HTTP status is not inspected, so a non-2xx body is returned like any other.
     */
    private String postRequestWithCookie(String url, List<NameValuePair> nameValuePairs) {
        InputStream is = null;
        HttpPost httppost = new HttpPost(url);
        httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
        String cookie = StartActivity.getCookie(activity);
        httppost.setHeader("Cookie", cookie);

        HttpResponse response = null;
        final HttpClient httpClient = new DefaultHttpClient();
        final int statusCode = 0;
        if (statusCode != HttpStatus.SC_FORBIDDEN) {
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Exceptions here leave is null, which makes the reader construction below throw
                // and the method return null.
                response = httpClient.execute(httppost);
                if (response != null) {
                    HttpEntity httpEntity = response.getEntity();
                    is = httpEntity.getContent();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String result = null;
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                // Each line is re-terminated with "\n", so a body "{...}" comes back as "{...}\n";
                // JSONObject accepts the trailing whitespace.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // The stream is closed only when reading succeeds.
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("Buffer Error", "Error converting result " + e.toString());
            }
            return result;
        }
        return null;
    }

    /**
     * Same flow as postRequestWithCookie without a request body: a cookie-bearing GET whose body
     * is returned, or null if the request or the read throws.
     */
    private String getRequestWithCookie(String url){
        InputStream is = null;
        HttpGet httpget = new HttpGet(url);
        String cookie = StartActivity.getCookie(activity);
        httpget.setHeader("Cookie", cookie);
        HttpClient httpclient = new DefaultHttpClient();

        try {
            HttpResponse response = httpclient.execute(httpget);
            if (response != null) {
                HttpEntity httpEntity = response.getEntity();
                is = httpEntity.getContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = null;
        // If execute threw, is is still null and this block throws at once, which is caught and
        // leaves result null.
        try {

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with "\n", matching the POST variant.
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }
        return result;
    }
}
