/*
 * Robolectric tests of MenuActivity, whose first tab lists the saved pages (myList1) and whose
 * second lists search pages from resources (myList2). Saved pages go through Data into data.dat
 * before the activity starts, so onCreate reads them; starting a fresh menu afterwards shows what
 * was written back. Bookmarks arrive as new intents to the running singleTask menu, which the
 * controller imitates with newIntent.
 */
package com.zalsavo.android.tobus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Stores pages in data.dat as the app does, each with the url https://example.com/TITLE. */
    private void store(String... titles) {
        // Uses Data's own save path, so the file matches what the app writes.
        Data data = new Data();
        for (String title : titles) {
            data.addData(title, "https://example.com/" + title);
        }
        data.saveData(app, "data.dat");
    }

    private static MenuActivity start() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** The text of each row that the list shows. */
    static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private static String shownTab(Activity activity) {
        return ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag();
    }

    @Test
    public void launcherStartsMenuOnSearchTabWithoutSavedPages() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();

        TabHost tabs = menu.findViewById(android.R.id.tabhost);
        assertEquals(menu.getString(R.string.label_tab1), shadowOf(shadowOf(tabs).getSpecByTag("tab1")).getIndicatorLabel());
        assertEquals(menu.getString(R.string.label_tab2), shadowOf(shadowOf(tabs).getSpecByTag("tab2")).getIndicatorLabel());
        // With no saved pages, the menu opens on the search tab; the next test shows that saved
        // pages make it open on tab1.
        assertEquals("tab2", shownTab(menu));
        assertEquals(List.of(), rows(menu, R.id.myList1));
        assertEquals(Arrays.asList(menu.getResources().getStringArray(R.array.label_list_search)), rows(menu, R.id.myList2));
    }

    @Test
    public void savedPagesShowInStoredOrder() {
        store("A", "B", "C");
        MenuActivity menu = start();
        assertEquals("tab1", shownTab(menu));
        assertEquals(List.of("A", "B", "C"), rows(menu, R.id.myList1));
    }

    @Test
    public void tappingSavedPageOpensItAndMovesItToTop() {
        store("A", "B", "C");
        MenuActivity menu = start();
        ListView list = menu.findViewById(R.id.myList1);
        // Position 2 is the third saved page, C.
        list.performItemClick(null, 2, 2);

        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.com/C", browser.getStringExtra("url"));
        // Saved pages open with auto-refresh on.
        assertTrue(browser.getBooleanExtra("auto_update", false));
        // The tapped page moves to the top and the others keep their order, so A, B, C becomes C,
        // A, B.
        assertEquals(List.of("C", "A", "B"), rows(menu, R.id.myList1));
        // A fresh menu reads data.dat, which shows the new order was saved and not just displayed.
        assertEquals(List.of("C", "A", "B"), rows(start(), R.id.myList1));
    }

    @Test
    public void longPressRemovesSavedPageOnlyOnOk() {
        store("A", "B", "C");
        MenuActivity menu = start();
        ListView list = menu.findViewById(R.id.myList1);

        // Returning true marks the long press as handled; the dialog then asks before anything is
        // removed.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Cancel leaves all three pages.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("A", "B", "C"), rows(menu, R.id.myList1));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK removes the pressed row, B at position 1, and the removal is also saved.
        assertEquals(List.of("A", "C"), rows(menu, R.id.myList1));
        assertEquals(List.of("A", "C"), rows(start(), R.id.myList1));
    }

    @Test
    public void resetDeletesSavedPages() {
        store("A");
        MenuActivity menu = start();
        // Menu item 0 deletes data.dat itself and empties the list.
        shadowOf(menu).getOptionsMenu().performIdentifierAction(0, 0);
        assertFalse(app.getFileStreamPath("data.dat").exists());
        assertEquals(List.of(), rows(menu, R.id.myList1));
    }

    @Test
    public void searchPagesOpenInAppOrInBrowser() {
        MenuActivity menu = start();
        ListView list = menu.findViewById(R.id.myList2);
        List<String> urls = Arrays.asList(menu.getResources().getStringArray(R.array.data_list_search));
        int inApp = 0;
        // Finds the first search url without the brw: prefix; both loops assume the list holds at
        // least one url of each kind.
        while (urls.get(inApp).startsWith("brw:")) {
            inApp++;
        }
        int outside = 0;
        while (!urls.get(outside).startsWith("brw:")) {
            outside++;
        }

        list.performItemClick(null, inApp, inApp);
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // An unprefixed url goes to BrowserActivity unchanged.
        assertEquals(urls.get(inApp), browser.getStringExtra("url"));

        list.performItemClick(null, outside, outside);
        Intent view = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A brw: url opens outside the app as an ACTION_VIEW intent carrying the url with the
        // prefix removed.
        assertEquals(Uri.parse(urls.get(outside).substring("brw:".length())), view.getData());
    }

    @Test
    public void bookmarkReachesRunningMenuAndIsSavedOnTop() throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, MenuActivity.class), 0);
        // singleTask is what sends BrowserActivity's bookmark to this running menu as a new intent
        // instead of a second menu.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

        store("A");
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        ((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Intent bookmark = new Intent(app, MenuActivity.class);
        // An intent with only a title or only a url adds nothing and leaves the tab as it is.
        controller.newIntent(new Intent(bookmark).putExtra("title", "T"));
        controller.newIntent(new Intent(bookmark).putExtra("url", "https://example.com/T"));
        assertEquals(List.of("A"), rows(menu, R.id.myList1));
        assertEquals("tab2", shownTab(menu));

        // Only an intent with both extras saves the page at the top and shows tab1.
        controller.newIntent(bookmark.putExtra("title", "T").putExtra("url", "https://example.com/T"));
        assertEquals(List.of("T", "A"), rows(menu, R.id.myList1));
        assertEquals("tab1", shownTab(menu));
        assertEquals(List.of("T", "A"), rows(start(), R.id.myList1));
    }
}
