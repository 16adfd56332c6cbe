/*
 * Sends one HTTP request with Apache HttpClient and turns the whole answer body into a JSONObject.
 * Every failure, whether network or parsing, is logged and ends in a null result, so callers check
 * for null instead of catching. The call blocks until the whole body has been read.
 */
package com.aldetra.json;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a GET or POST request with the session cookie and parses the answer as JSON.
 */
public class JSONParser {

    /**
     * Returns the parsed answer, or null when nothing came back or it is not JSON.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params, String cookie) {
        try {
            HttpUriRequest request;
            // Any method other than exactly "POST" is sent as GET; a null method throws a
            // NullPointerException, which the general catch turns into null.
            if (method.equals("POST")) {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                request = httpPost;
            } else {
                // An empty list adds no "?" and leaves the URL as it is; [id=5, q=a b] gives
                // url?id=5&q=a+b, in form encoding.
                if (!params.isEmpty()) {
                    url += "?" + URLEncodedUtils.format(params, "utf-8");
                }
                request = new HttpGet(url);
            }
            // The same cookie header goes on both methods; it is the caller's stored session.
            request.setHeader("Cookie", cookie);
            HttpResponse response = new DefaultHttpClient().execute(request);
            InputStream inputStream = response.getEntity().getContent();
            // Each line is joined back with a newline, which JSONObject skips as whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            return new JSONObject(sb.toString());
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }
        return null;
    }
}
