/*
 * Robolectric tests that drive BrowserActivity through its intent extras, buttons, options menu,
 * back key and WebChromeClient. They check the results through the WebView shadow's history and
 * reload count, toasts, dialogs and the intents the activity starts. The shadow WebView loads
 * nothing, so tests that need history fill it with visited() before pressing back or forward.
 * Every test calls start() first, because that sets the shared controller that the pause, resume
 * and recreate steps act on.
 */
package com.zalsavo.android.tobus;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static final String PAGE = "https://example.com/a";
    private static final String NEXT = "https://example.com/b";

    /**
     * Set by each start() call, so it always refers to the activity started last; the lifecycle
     * steps in the auto-refresh and recreation tests go through it.
     */
    private ActivityController<BrowserActivity> controller;

    /** Starts the activity with the extras that MenuActivity gives it. */
    private BrowserActivity start(String url, boolean autoUpdate) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        intent.putExtra("url", url);
        if (autoUpdate) {
            // The extra is put only when true, so the false case checks the activity's behaviour
            // when auto_update is absent rather than false.
            intent.putExtra("auto_update", true);
        }
        // setup() runs the activity through create, start and resume, so the initial load and any
        // scheduled reload exist before the test reads them.
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        return controller.get();
    }

    private static WebView webView(BrowserActivity browser) {
        return browser.findViewById(R.id.web_view1);
    }

    private static ShadowWebView web(BrowserActivity browser) {
        return shadowOf(webView(browser));
    }

    /** Records pages in the WebView's history, as its engine does when they load. */
    private static void visited(BrowserActivity browser, String... urls) {
        for (String url : urls) {
            // Each pushed entry becomes the newest item in the shadow's back-forward list, which
            // goBack, goForward, canGoBack and getUrl then read; pushing PAGE then NEXT leaves
            // NEXT current with one step back.
            web(browser).pushEntryToHistory(url);
        }
    }

    private static void click(BrowserActivity browser, int buttonId) {
        browser.findViewById(buttonId).performClick();
    }

    /** Selects an item of the options menu that the activity made. */
    private static void select(BrowserActivity browser, int itemId) {
        // Runs pending main-thread work first, so the options menu has been built before it is
        // read.
        ShadowLooper.idleMainLooper();
        // Menu items are addressed by the numeric ids 0 to 3 that the activity gives them, as the
        // tests below use them.
        shadowOf(browser).getOptionsMenu().performIdentifierAction(itemId, 0);
    }

    private static void waitSeconds(int seconds) {
        // Advances the main looper's clock by the given time and runs every task that falls due,
        // so delayed reloads fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsPageWithItsSettings() {
        BrowserActivity browser = start(PAGE, false);
        assertEquals(PAGE, web(browser).getLastLoadedUrl());
        assertTrue(webView(browser).getSettings().getJavaScriptEnabled());
        assertEquals(140, webView(browser).getSettings().getTextZoom());
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((browser.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // With no url extra, nothing is loaded at all.
        assertNull(web(start(null, false)).getLastLoadedUrl());
    }

    @Test
    public void buttonsReloadAndStepThroughHistory() {
        BrowserActivity browser = start(PAGE, false);
        // Reloads are counted from a baseline, so any reload made during setup does not skew the
        // result.
        int reloads = web(browser).getReloadInvocations();
        click(browser, R.id.do_update);
        assertEquals(reloads + 1, web(browser).getReloadInvocations());

        visited(browser, PAGE, NEXT);
        click(browser, R.id.go_back);
        assertEquals(PAGE, webView(browser).getUrl());
        assertFalse(browser.isFinishing());
        click(browser, R.id.go_forward);
        assertEquals(NEXT, webView(browser).getUrl());
        // At the newest history entry, forward only shows a toast and leaves the page as it is.
        click(browser, R.id.go_forward);
        assertEquals(browser.getString(R.string.label_toast_cant_go_forward), ShadowToast.getTextOfLatestToast());
        assertEquals(NEXT, webView(browser).getUrl());

        // The first back returns to PAGE; the second finds no history left, so the activity
        // finishes instead of navigating.
        click(browser, R.id.go_back);
        click(browser, R.id.go_back);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void autoRefreshReloadsEveryThirtySecondsWhileOn() {
        BrowserActivity browser = start(PAGE, true);
        ToggleButton toggle = browser.findViewById(R.id.ToggleButton01);
        assertTrue(toggle.isChecked());
        int reloads = web(browser).getReloadInvocations();
        // 29 seconds give no reload and the 30th second gives one, which pins the period at
        // exactly 30 seconds from start.
        waitSeconds(29);
        assertEquals(reloads, web(browser).getReloadInvocations());
        waitSeconds(1);
        assertEquals(reloads + 1, web(browser).getReloadInvocations());
        waitSeconds(30);
        assertEquals(reloads + 2, web(browser).getReloadInvocations());

        // While paused, no reload runs, even after two full periods.
        controller.pause();
        waitSeconds(60);
        assertEquals(reloads + 2, web(browser).getReloadInvocations());
        controller.resume();
        // Resume reloads at once and restarts the 30-second schedule, so the next reload comes 30
        // seconds later.
        assertEquals(reloads + 3, web(browser).getReloadInvocations());
        waitSeconds(30);
        assertEquals(reloads + 4, web(browser).getReloadInvocations());

        // Unchecking the toggle cancels the schedule, so a further 60 seconds add nothing.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        waitSeconds(60);
        assertEquals(reloads + 4, web(browser).getReloadInvocations());
    }

    @Test
    public void withoutAutoUpdateNoReloadIsQueued() {
        BrowserActivity browser = start(PAGE, false);
        assertFalse(((ToggleButton) browser.findViewById(R.id.ToggleButton01)).isChecked());
        int reloads = web(browser).getReloadInvocations();
        waitSeconds(60);
        assertEquals(reloads, web(browser).getReloadInvocations());
    }

    @Test
    public void menuClosesScreenAndZooms() {
        BrowserActivity browser = start(PAGE, false);
        select(browser, 0);
        assertTrue(browser.isFinishing());

        browser = start(PAGE, false);
        // The action bar's up button finishes the screen, the same as menu item 0.
        shadowOf(browser).clickMenuItem(android.R.id.home);
        assertTrue(browser.isFinishing());

        browser = start(PAGE, false);
        WebView webView = webView(browser);
        // WebView hands zoomIn and zoomOut to its provider, so a proxy provider records each
        // method name. It returns true for any call, so the zoom calls report success.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        List<String> calls = new ArrayList<>();
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return true;
                }));
        select(browser, 1);
        select(browser, 2);
        // The real provider goes back before the assertion runs, so a failure does not leave the
        // WebView broken.
        ReflectionHelpers.setField(webView, "mProvider", provider);
        assertEquals(List.of("zoomIn", "zoomOut"), calls);
    }

    @Test
    public void bookmarkHandsPageToMenu() {
        BrowserActivity browser = start(PAGE, false);
        select(browser, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText title = dialog.findViewById(R.id.dialog_edittext);
        // The title field starts out holding the page title.
        assertEquals(webView(browser).getTitle(), title.getText().toString());
        title.setText("Bus");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK click posted, so the bookmark intent has been sent before it
        // is read.
        ShadowLooper.idleMainLooper();

        Intent bookmark = shadowOf(browser).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), bookmark.getComponent().getClassName());
        assertEquals("Bus", bookmark.getStringExtra("title"));
        assertEquals(PAGE, bookmark.getStringExtra("url"));
        // The bookmark carries autoUpdate, written differently from the auto_update extra that
        // starts BrowserActivity.
        assertTrue(bookmark.hasExtra("autoUpdate"));
        assertTrue(browser.isFinishing());

        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        // Delivers the bookmark as the running singleTask menu would receive it; the title then
        // shows as the first saved row.
        menu.newIntent(bookmark);
        assertEquals("Bus", MenuActivityTest.rows(menu.get(), R.id.myList1).get(0));
    }

    @Test
    public void emptyBookmarkTitleBecomesTwentyFourHourDateTime() {
        // A zone where it is now 15 o'clock, so a 12-hour clock would write 03.
        int offset = Math.floorMod(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // The offset is kept in -12..11 and makes the local hour 15. For example, at 20 UTC it is
        // floorMod(7, 24) - 12 = -5, giving 15; at 02 UTC it is 1 - 12 = -11, giving 15 on the day
        // before.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is global to the JVM, so the finally block must restore it or later
        // tests would run in the shifted zone.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        try {
            BrowserActivity browser = start(PAGE, false);
            select(browser, 3);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((Button) dialog.findViewById(R.id.dialog_button_clear)).performClick();
            assertEquals("", ((EditText) dialog.findViewById(R.id.dialog_edittext)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            String title = shadowOf(browser).getNextStartedActivity().getStringExtra("title");
            // 16 is allowed because the hour can turn between working out the offset and
            // formatting the title; a 12-hour clock would give 03 or 04, which fails.
            assertTrue(title, title.matches("\\d{4}/\\d{2}/\\d{2} 1[56]:\\d{2}:\\d{2}"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void backKeyStepsBackThenLeaves() {
        BrowserActivity browser = start(PAGE, false);
        visited(browser, PAGE, NEXT);
        pressBack(browser);
        assertEquals(PAGE, webView(browser).getUrl());
        assertFalse(browser.isFinishing());
        pressBack(browser);
        assertTrue(browser.isFinishing());
    }

    private static void pressBack(BrowserActivity browser) {
        // A full press, down then up, is sent so that the activity sees the back key whichever key
        // callback it handles.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void geolocationIsGivenOnlyWhenTheUserAllows() {
        BrowserActivity browser = start(PAGE, false);
        List<Object> answer = new ArrayList<>();
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // Records how many answers exist before this prompt, to check the prompt itself adds
            // none.
            int given = answer.size();
            web(browser).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                    (origin, allow, retain) -> answer.addAll(List.of(origin, allow, retain)));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(browser.getString(R.string.dialog_text_geolocation, "https://example.com"),
                    shadowOf(dialog).getMessage().toString());
            // Nothing is given before the user answers.
            assertEquals(given, answer.size());
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        // OK gives allow true and Cancel gives false; retain is false both times, so no answer is
        // remembered for later visits.
        assertEquals(List.of("https://example.com", true, false, "https://example.com", false, false), answer);
    }

    @Test
    public void recreationKeepsWebViewState() {
        BrowserActivity browser = start(PAGE, false);
        visited(browser, PAGE, NEXT);
        // recreate destroys the activity and builds a new one from its saved state, so the
        // restored WebView must keep NEXT, its back step and both entries.
        controller.recreate();
        BrowserActivity recreated = controller.get();
        assertEquals(NEXT, webView(recreated).getUrl());
        assertTrue(webView(recreated).canGoBack());
        assertEquals(2, webView(recreated).copyBackForwardList().getSize());
    }
}
