/*
 * Robolectric tests for the news list's category drawer. Each test opens the list against the
 * default news data and opens the drawer. Toggles go through check boxes, and after each click the
 * test waits for the progress overlay to hide. It then compares the enabled Categories rows in the
 * local database with the set the service recorded as disabled.
 */
package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.database.NewsListActivity;
import com.aldetra.vader.com.ua.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import newsservice.NewsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private NewsListActivity list;
    private ListView drawer;

    @Before
    public void setUp() {
        Service.start("stubs/news.data");
        list = Service.openList();
        list.findViewById(R.id.NewsListDrawerButton).performClick();
        Service.settle(list);
        drawer = (ListView) list.findViewById(R.id.CategoriesList);
    }

    /** The check box of the drawer row at this position: 0 main, 1 all, then 12, 13, 11. */
    private CheckBox box(int position, int id) {
        return (CheckBox) drawer.getAdapter().getView(position, null, drawer).findViewById(id);
    }

    private void click(CheckBox box) {
        box.performClick();
        // The request answers in the background; waiting for the progress overlay to hide keeps
        // the checks after the reply.
        Service.waitFor(() -> list.findViewById(R.id.CategoryProgressBarLayout).isShown() == false);
    }

    private List<Integer> enabled() {
        SQLiteDatabase db = new DatabaseOpenHelper(list).getReadableDatabase();
        // State 1 marks an enabled category; Id ASC lets the result be compared with fixed lists.
        Cursor c = db.query("Categories", new String[]{"Id"}, "State = 1", null, null, null, "Id ASC");
        List<Integer> ids = new ArrayList<>();
        while (c.moveToNext()) ids.add(c.getInt(0));
        c.close();
        return ids;
    }

    private TreeSet<Integer> disabledOnService() {
        // The service keeps its disabled sets in a map with a single entry in these tests, so the
        // first value is the one to check.
        return new TreeSet<>(NewsService.disabled.values().iterator().next());
    }

    @Test
    public void toggleOneCategoryAndReloadOnClose() {
        // Five rows: the main header, the all row, and three categories.
        assertEquals(5, drawer.getAdapter().getCount());
        click(box(2, R.id.CategoryCheckbox));
        // Turning 12 off leaves 10, 13 and 11, which is stored as Integer.MAX_VALUE.
        Service.waitFor(() -> enabled().equals(Arrays.asList(10, 13, Integer.MAX_VALUE)));
        assertEquals(new TreeSet<>(Arrays.asList(12)), disabledOnService());

        list.findViewById(R.id.NewsListDrawerButton).performClick();
        Service.settle(list);
        // Closing the drawer after a change finishes this list and starts a new one, so the news
        // reload with the new categories.
        assertTrue(list.isFinishing());
        assertEquals(NewsListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allCategoriesOffThenOn() {
        CheckBox all = box(1, R.id.CategoryLabelCheckBox);
        assertTrue(all.isChecked());
        click(all);
        // With all turned off, only the main category 10 stays enabled, while the service lists 12
        // and 13 as disabled.
        Service.waitFor(() -> enabled().equals(Arrays.asList(10)));
        assertEquals(new TreeSet<>(Arrays.asList(12, 13)), disabledOnService());
        click(all);
        // Four enabled again: 10, 12, 13 and Integer.MAX_VALUE.
        Service.waitFor(() -> enabled().size() == 4);
        assertTrue(disabledOnService().isEmpty());
    }

    @Test
    public void mainHeaderShowsInfo() {
        box(0, R.id.CategoryMainCheckbox).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineTapIsUndoneWithNoNetworkDialog() {
        ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app refuses the toggle, so no request is sent and the
        // database keeps all four enabled.
        shadowOf(cm).setActiveNetworkInfo(null);
        CheckBox box = box(3, R.id.CategoryCheckbox);
        box.performClick();
        // performClick flipped the box, and the app set it back, so it is checked again.
        assertTrue(box.isChecked());
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).getParent();
        // In the dialog, the first child of the OK button's parent is the message text.
        assertEquals(list.getString(R.string.no_network), ((TextView) dialog.getChildAt(0)).getText().toString());
        assertEquals(4, enabled().size());
    }
}
