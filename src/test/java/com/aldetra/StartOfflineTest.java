package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.aldetra.database.NewsListActivity;
import com.aldetra.json.StartActivity;
import com.aldetra.vader.com.ua.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartOfflineTest {

    @Test
    public void offlineStartToastsAndOpensEmptyList() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.ToastTextView);
        assertEquals(start.getString(R.string.no_connection_with_nternet), toast.getText().toString());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), next.getComponent().getClassName());

        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.EmptyNewsList).getVisibility());
    }
}
