/*
 * Shows a message in a toast built from a custom layout, posting the work to the activity's UI
 * thread so callers on any thread can use it.
 */
package com.aldetra.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetra.vader.com.ua.R;

public class ToastUtils {
    public static void showToast(String text, Activity activity)
    {
        // Views and toasts must be built on the main thread; when the caller is already there, the
        // runnable runs immediately.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LayoutInflater inflator = activity.getLayoutInflater();
                // The layout must contain ToastTextView, or the lookup below returns null and
                // setText fails.
                View toastarea = inflator.inflate(R.layout.toast_layout, null);
                Toast toast = new Toast(activity.getApplicationContext());
                toast.setView(toastarea);
                TextView toastText = (TextView) toastarea
                        .findViewById(R.id.ToastTextView);
                toastText.setText(text);
                toast.show();
            }
        });
    }
}
