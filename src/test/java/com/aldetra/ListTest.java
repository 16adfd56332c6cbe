/*
 * Robolectric tests for the news list's views. The spinner picks all, main, favorites, to-read, or
 * a category chosen in a dialog, and each choice reloads the rows, which the tests compare as
 * titles. Tests change the local database directly and then select a view, so the reload reads the
 * new state.
 */
package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.database.NewsListActivity;
import com.aldetra.vader.com.ua.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    /**
     * Titles of the four default news in list order; the tests treat BRIDGE as 101 and THEATRE as
     * 103.
     */
    private static final String BRIDGE = "Открыт новый мост через Днепр";
    private static final String CUP = "Сборная выиграла турнир";
    private static final String THEATRE = "В театре премьера";
    private static final String COUNCIL = "Заседание горсовета";

    private NewsListActivity list;
    private IcsSpinner spinner;

    @Before
    public void setUp() {
        Service.start("stubs/news.data");
        list = Service.openList();
        spinner = (IcsSpinner) list.findViewById(R.id.NewsListSpinner);
    }

    private void select(int position) {
        spinner.setSelection(position);
        // The condition always holds, so waitFor here serves only to let the reload started by the
        // selection finish.
        Service.waitFor(() -> true);
    }

    private void db(String sql) {
        // Writes straight to the app's database; the list sees the change only on its next reload.
        SQLiteDatabase db = new DatabaseOpenHelper(list).getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    @Test
    public void showsNewsNewestFirstWithBigImageHeaderAndBanner() {
        assertEquals(Arrays.asList(BRIDGE, CUP, THEATRE, COUNCIL), Service.rows(list));
        Service.waitFor(() -> list.findViewById(R.id.NewsListBanner).getVisibility() == View.VISIBLE);
        SpinnerAdapter entries = spinner.getAdapter();
        // Five entries: all, main, favorites, to-read and the category picker.
        assertEquals(5, entries.getCount());
        assertEquals(list.getString(R.string.filter_main), entries.getItem(1));
    }

    @Test
    public void spinnerViewsFilterTheNews() {
        select(1);
        assertEquals(Arrays.asList(BRIDGE), Service.rows(list));

        // Marking 103 as favorite just before the selection shows that the favorites view reads
        // the database afresh.
        db("UPDATE News SET Favorite = 1 WHERE Id = 103");
        select(2);
        assertEquals(Arrays.asList(THEATRE), Service.rows(list));

        select(3);
        // An empty to-read view has its own message, while the general empty view stays hidden.
        assertEquals(View.VISIBLE, list.findViewById(R.id.EmptyNewsListToread).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.EmptyNewsList).getVisibility());
    }

    @Test
    public void filterDialogOffersEnabledCategoriesAndShowsTheChosenOne() {
        db("UPDATE Categories SET State = 0 WHERE Id = 12");
        select(4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With 12 off, only 13 and 11 are offered; the main category 10 never appears in the
        // dialog.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Id ASC: культура (13), then спорт (11, stored as Integer.MAX_VALUE)
        shadowOf(dialog).clickOnItem(1);
        Service.waitFor(() -> true);
        // The chosen category is added as a sixth spinner entry.
        assertEquals(6, spinner.getAdapter().getCount());
        assertEquals("спорт", spinner.getAdapter().getItem(5));
        assertEquals(Arrays.asList(CUP), Service.rows(list));
    }

    @Test
    public void longPressTogglesToRead() {
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.NewsList)).getRefreshableView();
        // position 2 is the first row under the big-image header
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 0);
        select(3);
        assertEquals(Arrays.asList(CUP), Service.rows(list));
        // In the to-read view the same position holds the marked row, so a second long press
        // unmarks it and the list empties at once.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 0);
        assertEquals(Arrays.asList(), Service.rows(list));
    }

    @Test
    public void allViewShowsOnlyEnabledCategories() {
        // Turning off 12 and 11, which is stored as Integer.MAX_VALUE, leaves 10 and 13 enabled.
        db("UPDATE Categories SET State = 0 WHERE Id IN (12, " + Integer.MAX_VALUE + ")");
        select(1);
        // Switching away and back makes the all view reload with the new states.
        select(0);
        // 101 is in 10 and 12: the main category keeps it
        assertEquals(Arrays.asList(BRIDGE, THEATRE), Service.rows(list));

        // With every category off, including 10, BRIDGE still shows, so the main category's news
        // do not depend on its own row.
        db("UPDATE Categories SET State = 0");
        select(1);
        select(0);
        assertEquals(Arrays.asList(BRIDGE), Service.rows(list));
    }
}
