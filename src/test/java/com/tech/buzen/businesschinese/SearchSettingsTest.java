/*
 * Drives MainActivity, Search and SettingsActivity under Robolectric, with Host serving content
 * and media before each test and purchases owned by tests cleared after it. Each test builds
 * MainActivity and waits until Host reports the tiles shown, then clicks a view or selects a menu
 * item, takes the intent just started through Host.next and builds the target activity with that
 * intent. Assertions read the status text, list rows built through the adapter, the database,
 * settings read back through MainActivity's static getters, and dialogs, toasts and outgoing
 * intents.
 */
package com.tech.buzen.businesschinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.tech.buzen.businesschinese.util.Inventory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/**
 * Search (the search card, and the drawer's dictionary for subscribers) and Settings,
 * opened from MainActivity as the app opens them, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest {

    private final BusinessVariables bv = new BusinessVariables();
    /**
     * Replaced by each start() call; the drawer test starts twice so the second MainActivity sees
     * the added subscription.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.media();
    }

    @After
    public void tearDown() {
        // Without this, a licence added in one test would still be owned in the next.
        Inventory.OWNED_BY_TESTS.clear();
    }

    @Test
    public void searchFindsStoredWordsAsYouTypeAndFetchesAndStoresUnmatchedOnes() throws Exception {
        start();
        store("1001", "business card", "名片");
        MainActivity.search.performClick();
        Search search = open(Search.class);
        EditText field = search.findViewById(R.id.search);
        TextView info = search.findViewById(R.id.error);

        field.setText("card");
        // Local matches show at once, without idling the looper.
        assertEquals("1 result", info.getText().toString());
        assertEquals("business card", row(search, 0, R.id.english));

        field.setText("contract");
        // With no local match, the message appears and an online search starts; the wait then
        // allows up to 15 seconds for its row.
        assertEquals("No results for 'contract'\nSeaching Online...", info.getText().toString());
        assertTrue(Host.idleUntil(() -> info.getText().toString().equals("1 result"), 15000));
        assertEquals("合同", row(search, 0, R.id.chinese));
        // The word fetched online is also stored, under id 1021.
        assertEquals("contract", new BusinessDB(search).getDictionaryById("1021").get(bv.d_english));
    }

    @Test
    public void aNewSearchWhileAClipPlaysLeavesTheNewListWhole() throws Exception {
        start();
        store("1001", "business card", "名片");
        // A second stored word with audio served by Host, so "card" lists two rows and one of them
        // can play.
        new BusinessDB(main).addDictionary("1002", "02", bv.vocabulary, "1", "credit card", "信用卡", "", "", "", "",
                bv.domGet + "media/kehu.wav", "1", "1");
        MainActivity.search.performClick();
        Search search = open(Search.class);
        EditText field = search.findViewById(R.id.search);
        field.setText("card");
        // Snapshot of running threads, so Host.workers can wait up to 5000 ms for those the click
        // starts.
        Set<Thread> older = new HashSet<>(Thread.getAllStackTraces().keySet());
        search.lv.getAdapter().getView(1, null, search.lv).findViewById(R.id.audio).performClick();
        Host.workers(older, 5000);
        // A task at a time until the second row plays, before its 100 ms progress steps.
        for (int i = 0; i < 99 && !bv.playing.equals(search.listArray.get(1).get(bv.list_audio_state)); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(bv.playing, search.listArray.get(1).get(bv.list_audio_state));
        // A new search while row 1 is still playing; after idling runs the pending steps, row 0
        // must still come from the new list.
        field.setText("credit");
        Host.idle();
        assertEquals("credit card", row(search, 0, R.id.english));
    }

    @Test
    public void drawerDictionaryOpensSearchOnlyForSubscribers() throws Exception {
        start();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.dictionary));
        // Without a subscription the drawer entry leads to Subscriptions.
        assertEquals(Subscriptions.class.getName(), Host.next(main).getComponent().getClassName());

        Inventory.OWNED_BY_TESTS.add(bv.monthLicense);
        start();
        assertTrue(MainActivity.getSubScriptionState());
        main.onNavigationItemSelected(new RoboMenuItem(R.id.dictionary));
        assertEquals(Search.class.getName(), Host.next(main).getComponent().getClassName());
    }

    @Test
    public void searchTellsWhyNothingIsListed() throws Exception {
        start();
        MainActivity.search.performClick();
        Search search = open(Search.class);
        EditText field = search.findViewById(R.id.search);
        TextView info = search.findViewById(R.id.error);

        field.setText("card");
        // Before any word is stored, typing shows this message rather than searching.
        assertEquals("No category downloaded yet!!", info.getText().toString());

        store("1001", "business card", "名片");
        field.setText("");
        // An empty field with the search action prompts for a word instead of searching.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Enter word to search", info.getText().toString());

        field.setText("zebra");
        assertTrue(Host.idleUntil(() -> info.getText().toString().equals("No results for 'zebra'"), 15000));
        // After an online search with no hits the loader is hidden again.
        assertEquals(View.GONE, search.findViewById(R.id.loader).getVisibility());

        // With no active network, the next unmatched term reports no connection immediately.
        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        field.setText("zebras");
        assertEquals("No internet connection!!", info.getText().toString());
    }

    @Test
    public void settingsSwitchesPersist() throws Exception {
        start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        SettingsActivity settings = open(SettingsActivity.class);
        // All five switches start on; each click turns one off, and the getters must then all read
        // false.
        int[] ids = {R.id.autoupdate, R.id.pinyin, R.id.sound, R.id.notifcations, R.id.dailyword};
        for (int id : ids) {
            assertTrue(((Switch) settings.findViewById(id)).isChecked());
            settings.findViewById(id).performClick();
        }
        assertFalse(MainActivity.getAutoUpdateSetting() || MainActivity.getPinyinSetting() || MainActivity.getSoundSetting()
                || MainActivity.getNotificationSetting() || MainActivity.getDailyWordSettings());

        settings.findViewById(R.id.pinyin).performClick();
        // A new SettingsActivity reads the stored values back: only pinyin, clicked on again, is
        // checked.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int id : ids) assertEquals(id == R.id.pinyin, ((Switch) again.findViewById(id)).isChecked());
    }

    @Test
    public void refreshContentStoresCategoriesAgainUnlessOffline() throws Exception {
        start();
        BusinessDB bd = new BusinessDB(main);
        // The old name is overwritten by the refresh, which shows that categories are stored
        // again.
        bd.addCategory("1", "0", "Old name", "1", "", "false", "1");
        main.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
        SettingsActivity settings = open(SettingsActivity.class);

        settings.findViewById(R.id.refreshContent).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(Host.idleUntil(() -> !progress.isShowing(), 15000));
        assertEquals("Greetings", bd.getCategoryName("1"));
        // A successful refresh also records today as the last update.
        assertEquals(BusinessFunctions.today(), MainActivity.getLastUpdate());

        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.refreshContent).performClick();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        // Offline, only a toast appears; the latest dialog is the earlier dismissed one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsLinksOpenPagesMailStoreAndShare() throws Exception {
        start();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
        SettingsActivity settings = open(SettingsActivity.class);

        settings.findViewById(R.id.facebook).performClick();
        Dialog fb = ShadowDialog.getLatestDialog();
        // Joining closes the dialog and opens the page; cancelling closes it and starts nothing.
        fb.findViewById(R.id.join).performClick();
        assertFalse(fb.isShowing());
        assertEquals("https://facebook.example/sample-app-page", Host.next(settings).getDataString());

        settings.findViewById(R.id.instagram).performClick();
        Dialog ig = ShadowDialog.getLatestDialog();
        ig.findViewById(R.id.cancel).performClick();
        assertFalse(ig.isShowing());
        assertNull(Host.next(settings));
        settings.findViewById(R.id.instagram).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.join).performClick();
        assertEquals("https://instagram.example/sample_app_page", Host.next(settings).getDataString());

        settings.findViewById(R.id.feedback).performClick();
        // Feedback starts a chooser whose EXTRA_INTENT is a send with the address first in
        // EXTRA_EMAIL.
        Intent mail = Host.next(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@apps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        settings.findViewById(R.id.rateus).performClick();
        assertEquals("market://details?id=com.tech.buzen.businesschinese", Host.next(settings).getDataString());

        settings.findViewById(R.id.shareapp).performClick();
        // Sharing also goes through a chooser; its text starts with the app line and ends with the
        // store details link.
        String text = ((Intent) Host.next(settings).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Newest Business Chinese App.")
                && text.endsWith("details?id=com.tech.buzen.businesschinese"));
    }

    // ---- helpers ----

    private void start() throws Exception {
        // setup() takes the activity through create, start and resume before waiting up to 30
        // seconds for the tiles.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(Host::tilesShown, 30000));
    }

    /** Builds the activity that MainActivity has just started, with its intent. */
    private <T extends Activity> T open(Class<T> type) {
        Intent intent = Host.next(main);
        // Fails early if MainActivity started a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void store(String id, String english, String chinese) {
        // The second value is the id without its first two characters: "1001" gives "01".
        new BusinessDB(main).addDictionary(id, id.substring(2), bv.vocabulary, "1", english, chinese, "", "", "", "",
                "", "1", "1");
    }

    private static String row(Search search, int position, int id) {
        // Idles first so pending main-thread work has updated the list; the row is built fresh
        // with no recycled view.
        Host.idle();
        View row = search.lv.getAdapter().getView(position, null, search.lv);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
