package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldetra.database.NewsListActivity;
import com.aldetra.vader.com.ua.R;

import java.util.Collections;

import newsservice.NewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /** Opens the list, then the activity that the list's menu item starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T openFromMenu(String data, int menuItem) {
        Service.start(data);
        NewsListActivity list = Service.openList();
        shadowOf(list).clickMenuItem(menuItem);
        Intent intent = shadowOf(list).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private String summary(PreferenceActivity activity, int key) {
        return activity.findPreference(activity.getString(key)).getSummary().toString();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void preferenceSummariesShowTheStoredLabels() {
        PreferenceActivity prefs = openFromMenu("stubs/news.data", R.id.preferences_menu);
        assertEquals("10 минут", summary(prefs, R.string.settings_update_interval_key));
        assertEquals("100 новостей", summary(prefs, R.string.settings_max_news_key));
        Preference interval = prefs.findPreference(prefs.getString(R.string.settings_update_interval_key));
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "3600000");
        assertEquals("1 час", summary(prefs, R.string.settings_update_interval_key));

        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(prefs);
        stored.edit().putString(prefs.getString(R.string.settings_update_interval_key), "1800000")
                .putString(prefs.getString(R.string.settings_max_news_key), "300").commit();
        PreferenceActivity again = Robolectric.buildActivity(prefs.getClass(), prefs.getIntent()).setup().get();
        assertEquals("30 минут", summary(again, R.string.settings_update_interval_key));
        assertEquals("300 новостей", summary(again, R.string.settings_max_news_key));
    }

    @Test
    public void publisherInfoHidesEmptyFieldsAndOpensTheSite() {
        Activity info = openFromMenu("src/test/resources/nomain.data", R.id.publisher_info);
        TextView name = (TextView) info.findViewById(R.id.PublisherInfoName);
        assertEquals("Вадер Медиа", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.PublisherInfoPhone).getVisibility());
        info.findViewById(R.id.PublisherInfoBanner).performClick();
        assertEquals(info.getString(R.string.aldetra_url), shadowOf(info).getNextStartedActivity().getDataString());
    }

    private Dialog fill(Activity login, int button, String... texts) {
        login.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] fields = button == R.id.sign_in_button
                ? new int[]{R.id.editTextUserNameToLogin, R.id.editTextPasswordToLogin}
                : new int[]{R.id.editTextUserName, R.id.editTextPassword, R.id.editTextConfirmPassword};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        dialog.findViewById(button == R.id.sign_in_button ? R.id.buttonSignIn : R.id.buttonCreateAccount).performClick();
        return dialog;
    }

    @Test
    public void accountSignUpSignInAndSignOut() {
        Activity login = openFromMenu("stubs/news.data", R.id.user_login);
        SharedPreferences sp = login.getSharedPreferences(login.getApplicationInfo().name, 0);

        Dialog dialog = fill(login, R.id.sign_in_button, "", "secret");
        assertEquals("Field Vaccant", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        fill(login, R.id.sign_up_button, "new@vader.example", "one", "two");
        assertEquals("Password Does Not Matches", Service.lastToast());

        String deviceCookie = sp.getString("cookie", "");
        fill(login, R.id.sign_up_button, "new@vader.example", "pass", "pass");
        Service.waitFor(() -> "new@vader.example".equals(sp.getString("login", null)));
        assertFalse(sp.contains("password"));
        assertFalse(deviceCookie.equals(sp.getString("cookie", "")));

        login.findViewById(R.id.sign_out_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_sign_out_ok).performClick();
        Service.waitFor(() -> !sp.contains("cookie"));
        assertEquals("Sign out completed", Service.lastToast());
    }

    @Test
    public void accountRequestsThatGetNoAnswerEndQuietly() {
        Activity login = openFromMenu("stubs/news.data", R.id.user_login);
        NewsService.stop();
        Service.andWait(() -> fill(login, R.id.sign_in_button, "new@vader.example", "pass"));
        Service.andWait(() -> fill(login, R.id.sign_up_button, "new@vader.example", "pass", "pass"));
        Service.andWait(() -> {
            login.findViewById(R.id.sign_out_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.button_sign_out_ok).performClick();
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Service.crashes);
        assertEquals("Sign out error", Service.lastToast());
    }
}
