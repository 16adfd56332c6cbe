/*
 * Adds the stored session cookie to every connection that Universal Image Loader opens, so images
 * that need a signed-in session load like other requests.
 */
package com.aldetra;

import android.content.Context;

import com.aldetra.json.StartActivity;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image downloader whose connections carry the session cookie, so banner and news images can be
 * fetched from the service.
 */
public class AuthURLConnectionImageDownloader extends BaseImageDownloader {

    public AuthURLConnectionImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        // The cookie is read again for each image, so a new sign-in applies to the next download.
        connection.setRequestProperty("Cookie", StartActivity.getCookie(context));
        return connection;
    }
}
