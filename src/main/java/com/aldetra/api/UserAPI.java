/*
 * Handles account sessions against the server: automatic sign-in by device id, sign-in, sign-up
 * and sign-out through dialogs, and fetching the last saved configuration. Dialog handlers copy
 * the typed values into shared fields, then start a worker Runnable that posts them through
 * postRequest or getRequest. postRequest records the first Set-Cookie header in cookieHeader, and
 * after a successful authentication the workers keep its name=value part under "cookie" in the
 * app's private preferences. getRequest sends the stored cookie back to the server. Results reach
 * the activity through IUser callbacks or toasts; close() clears the activity.
 */
package com.aldetra.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aldetra.interfaces.IUser;
import com.aldetra.json.StartActivity;
import com.aldetra.utils.ToastUtils;
import com.aldetra.vader.com.ua.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

public class UserAPI {
    /**
     * Host screen; cast to IUser for callbacks, so it must implement that interface whenever
     * onSingIn or onLastConfigReceived can be reached.
     */
    private Activity activity;
    private final String USER_LOGIN = "login";

    private final String SING_UP_URL = "http://api.service.example/Api/User/SignUp";			//POST
    private final String SING_IN_URL = "http://api.service.example/Api/User/SignIn";			//POST
    private final String SING_OUT_URL = "http://api.service.example/Api/User/SignOut";			//GET
    private final String AUTO_SING_IN_URL = "http://api.service.example/api/User/autoSignIn";			//POST
    private final String LAST_CONFIG_URL = "http://api.service.example/api/user/GetLastConfig";			//GET
    private final String LAST_CONFIG_WITH_PARAM_URL = "http://api.service.example/api/user/GetLastConfig/1";
    /**
     * Holds the last getLastConfig reply; reset to null before each request and overwritten by the
     * worker.
     */
    private String result;
    /**
     * Filled on the UI thread by the dialog handlers and read later by SingInThread and
     * SingUpThread; a sign-up that succeeds reuses these same values to sign in.
     */
    private String userName;
    private String password;
    private String confirmPassword;
    /**
     * Written by postRequest on a worker thread and read by that same thread right after the call
     * returns; each sign-in path resets it first.
     */
    private Header cookieHeader;

    public UserAPI(Activity activity) {
        this.activity = activity;
    }

    public void close() {
        activity = null;
    }

    // sign in by device id
    public void singInByDeviceId() {

        // The device id lookup runs inside the worker and uses activity before any null check, so
        // close() must not come before the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

                // Cleared so a Set-Cookie header left by an earlier request cannot be mistaken for
                // this response's.
                cookieHeader = null;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
                String singInByDeviceIdRequest = postRequest(AUTO_SING_IN_URL, nameValuePairs);
                Log.v("TESTING", "singInByDeviceIdRequest = " + singInByDeviceIdRequest);
                if (activity == null || activity.isFinishing()) return;

                // A null reply means the connection or the read failed; the start screen still
                // moves on to its list screen offline.
                if (singInByDeviceIdRequest == null) {
                    ToastUtils.showToast(activity.getString(R.string.no_connection_with_nternet), activity);
                    if (activity instanceof StartActivity) {
                        ((StartActivity) activity).startListActivity();
                    }
                } else {
                    try {
                        JSONObject result = new JSONObject(singInByDeviceIdRequest);
                        if (result.getBoolean("Authenticated")) {
                            if (cookieHeader != null) {
                                String cookie = cookieHeader.getValue();
                                // Keeps only the text before the first semicolon, dropping cookie
                                // attributes: a header of "sid=abc; path=/" stores "sid=abc".
                                cookie = cookie.substring(0, cookie.indexOf(";"));
                                Log.v("TESTING", "cookie received");
                                // Same preference file and "cookie" key that
                                // StartActivity.getCookie is read from for later GET requests,
                                // including banner downloads.
                                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
                                editor.putString("cookie", cookie);
                                editor.apply();

                                ((IUser) activity).onSingIn();

                            } else
                                ToastUtils.showToast(activity.getString(R.string.syncronization_ok), activity);
                        } else {
                            ToastUtils.showToast(activity.getString(R.string.syncronization_error), activity);
                        }
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
            }
        }).start();
    }


    // shows the sign in dialog
    public void signIn() {
        // Does nothing when offline, so no dialog and no callback appear in that case.
        if (StartActivity.isOnline(activity)) {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.signin);
            dialog.setTitle(activity.getString(R.string.sign_in));

            final EditText editTextUserName = (EditText) dialog.findViewById(R.id.editTextUserNameToLogin);
            final EditText editTextPassword = (EditText) dialog.findViewById(R.id.editTextPasswordToLogin);
            Button btnSignIn = (Button) dialog.findViewById(R.id.buttonSignIn);
            btnSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userName = editTextUserName.getText().toString();
                    password = editTextPassword.getText().toString();

                    // Empty fields keep the dialog open; it is dismissed only after the worker is
                    // started.
                    if (userName.equals("") || password.equals("")) {
                        Toast.makeText(activity.getApplicationContext(), "Field Vaccant", Toast.LENGTH_LONG).show();
                    } else {
                        startSingInThread();
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Also called from SingUpThread after a successful registration, so sign-in then runs on a
     * second background thread using the fields set by the sign-up dialog.
     */
    private void startSingInThread() {
        Thread mThread = new Thread(new SingInThread());
        mThread.start();
    }

    public void signUp() {
        if (StartActivity.isOnline(activity)) {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.signup);
            dialog.setTitle(activity.getString(R.string.sign_up));

            final EditText editTextUserName = (EditText) dialog.findViewById(R.id.editTextUserName);
            final EditText editTextPassword = (EditText) dialog.findViewById(R.id.editTextPassword);
            final EditText editTextConfirmPassword = (EditText) dialog.findViewById(R.id.editTextConfirmPassword);
            View btnSSignUp = dialog.findViewById(R.id.buttonCreateAccount);
            btnSSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    userName = editTextUserName.getText().toString();
                    password = editTextPassword.getText().toString();
                    confirmPassword = editTextConfirmPassword.getText().toString();

                    // All three fields must be non-empty and the two passwords must match before
                    // the request starts; otherwise a toast is shown and the dialog stays open.
                    if (userName.equals("") || password.equals("") || confirmPassword.equals("")) {
                        ToastUtils.showToast("Field Vaccant", activity);
                    } else {
                        if (!password.equals(confirmPassword)) {
                            ToastUtils.showToast("Password Does Not Matches", activity);

                        } else {
                            SingUpThread mSingUpThread = new SingUpThread();
                            Thread mThread = new Thread(mSingUpThread);
                            mThread.start();
                            dialog.dismiss();
                        }
                    }
                }
            });

            dialog.show();
        }
    }

    public void signOut() {
        if (StartActivity.isOnline(activity)) {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.signout);
            dialog.setTitle(activity.getString(R.string.sign_out));


            View btnSignOut = dialog.findViewById(R.id.button_sign_out_ok);
            btnSignOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs only after the user confirms; Cancel just closes the dialog without any
                    // request.
                    SingOutThread mSingOutThread = new SingOutThread();
                    Thread mThread = new Thread(mSingOutThread);
                    mThread.start();
                    dialog.dismiss();
                }
            });

            View btnCancel = dialog.findViewById(R.id.button_sign_out_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    public void getLastConfig() {
        // The callback receives the raw reply text, or null when the request or read failed;
        // nothing is called when offline.
        if (StartActivity.isOnline(activity)) {
            result = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    result = getRequest(LAST_CONFIG_URL);
                    Log.v("TESTING", "getLastConfig result = " + result);
                    if (activity == null || activity.isFinishing()) return;
                    ((IUser) activity).onLastConfigReceived(result);
                }
            }).start();
        }
    }

    /**
     * Posts the pairs form-encoded and returns the body text, or null when no stream was obtained
     * or reading it failed. As a side effect it overwrites cookieHeader with the response's first
     * Set-Cookie header, or null when there is none.
     */
    private String postRequest(String url, List<NameValuePair> nameValuePairs) {

        InputStream inputStream = null;
        HttpPost httppost = new HttpPost(url);
        httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
        HttpClient httpClient = new DefaultHttpClient();

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httppost);
            if (response != null) {
                HttpEntity entity = response.getEntity();
                cookieHeader = response.getFirstHeader("Set-Cookie");
                inputStream = entity.getContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // convert response to string
        try {
            // A null stream left by a failed request makes the reader constructor throw, which the
            // catch turns into a null result.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
            return null;
        }

    }

    /**
     * Same reading logic as postRequest, but it sends the stored session cookie and never touches
     * cookieHeader.
     */
    private String getRequest(String url) {

        InputStream inputStream = null;
        HttpGet httpget = new HttpGet(url);

        String cookie = StartActivity.getCookie(activity);
        Log.v("TESTING", "getRequest with cookie");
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
            Log.e("Buffer Error", "Error converting result " + e.toString());
            return null;
        }

    }

    /**
     * Stores the login name and cookie only when the reply says Authenticated and carries a
     * Set-Cookie header. Every other outcome, including a null reply or bad JSON, ends silently
     * with no toast or callback.
     */
    class SingInThread implements Runnable {
        @Override
        public void run() {
            cookieHeader = null;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("email", userName));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            String singInHttpRequest = postRequest(SING_IN_URL, nameValuePairs);
            Log.v("TESTING", "singInHttpRequest = " + singInHttpRequest);
            if (singInHttpRequest == null) return;
            JSONObject result;
            try {
                result = new JSONObject(singInHttpRequest);
                if (result.getBoolean("Authenticated")) {
                    if (cookieHeader != null) {
                        String cookie = cookieHeader.getValue();
                        cookie = cookie.substring(0, cookie.indexOf(";"));
                        // Writes through activity without checking for null, unlike the other
                        // workers, so it assumes close() has not run yet.
                        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
                        editor.putString(USER_LOGIN, userName);
                        editor.putString("cookie", cookie);
                        editor.apply();
                    }
                }
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }//end run
    }//end Signin Thread

    class SingUpThread implements Runnable {

        @Override
        public void run() {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("email", userName));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("passwordConfirm", confirmPassword));
            String singUpHttpRequest = postRequest(SING_UP_URL, nameValuePairs);
            Log.v("TESTING", "singUpHttpRequest = " + singUpHttpRequest);
            if (singUpHttpRequest == null) return;
            JSONObject result;
            // Stays -1 when the reply lacks Message.Code or cannot be parsed, which counts as a
            // failed registration.
            int code = -1;
            try {
                result = new JSONObject(singUpHttpRequest);
                code = result.getJSONObject("Message").getInt("Code");
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            // code 2 means successful registration, so sign in
            if (code == 2) startSingInThread();

        }

    }

    /**
     * Reports an error toast when the request fails, and also when Authenticated is still true or
     * the reply cannot be parsed, since response starts as true. The stored cookie is removed only
     * when the server reports the session is no longer authenticated.
     */
    class SingOutThread implements Runnable {
        @Override
        public void run() {
            String singOutHttpRequest = getRequest(SING_OUT_URL);
            Log.v("TESTING", "singOutHttpRequest = " + singOutHttpRequest);
            if (singOutHttpRequest == null) {
                ToastUtils.showToast("Sign out error", activity);
                return;
            }
            boolean response = true;
            try {
                JSONObject result = new JSONObject(singOutHttpRequest);
                response = result.getBoolean("Authenticated");
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
            if (response) {
                ToastUtils.showToast("Sign out error", activity);
            } else {
                ToastUtils.showToast("Sign out completed", activity);
                // remove cookie
                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
                editor.remove("cookie");
                editor.apply();
            }
        }
    }
}
