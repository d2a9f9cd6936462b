/*
 * Each test starts a new MainActivity through launch(). Before checking the Categories tiles, the
 * lesson tabs and their two lists, it waits through until() for the app's worker threads and
 * main-looper posts. Lists are read by having each adapter build its rows, so the checks see every
 * data row and not only those laid out. Some tests write to BusinessDB directly to create stored
 * lessons. Offline states are set through the ConnectivityManager shadow, and subscription state
 * through Inventory.OWNED_BY_TESTS, which is cleared after each test.
 */
package com.tech.buzen.businesschinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tech.buzen.businesschinese.util.Inventory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Opening a lesson from the Categories tiles, its vocabulary and phrase lists (paging, pinyin,
 * daily word) and the ads a non-subscriber sees there, driven against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    /**
     * Supplies the type names and column keys used to write and read BusinessDB.
     */
    private final BusinessVariables bv = new BusinessVariables();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Threads alive when the test instance is made; Host.workers and until() wait only for
     * Thread-* threads started after this snapshot.
     */
    private final Set<Thread> older = new HashSet<>(Thread.getAllStackTraces().keySet());
    /**
     * The Greetings vocabulary in English, in the order the list shows it.
     */
    private final List<String> greetingsWords = Arrays.asList("business card", "colleague", "manager", "company", "customer");
    private final List<String> greetingsPhrases = Arrays.asList("Nice to meet you.", "Let me introduce myself.",
            "I look forward to working with you.");

    @Before
    public void host() throws Exception {
        Host.server();
        Host.media();
    }

    @After
    public void unsubscribe() {
        // Without this, a licence added by one test would make later tests run as a subscriber.
        Inventory.OWNED_BY_TESTS.clear();
    }

    @Test
    public void freeTileDownloadsDictionaryPageByPageAndOpensTabs() throws Exception {
        MainActivity main = launch();
        Host.tile("Greetings").performClick();
        // The dialog is up at once on the tap, before any page has arrived.
        assertTrue(MainActivity.downloadDialog.isShowing());
        assertTrue(until(() -> lists(main) != null));
        assertFalse(MainActivity.downloadDialog.isShowing());
        // The server sends every word after the cursor, then an empty answer: all eight words are stored.
        BusinessDB bd = new BusinessDB(app);
        assertEquals(8, bd.countDictionary());
        // Five of the eight stored words are vocabulary of category "1"; the other three are the
        // phrases checked below.
        assertEquals(5, bd.countDictionaryByCategoryByType("1", bv.vocabulary));
        View tabs = tabs(main).getView();
        assertEquals("Greetings", ((TextView) tabs.findViewById(R.id.title)).getText().toString());
        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        assertEquals("Vocabulary", tabLayout.getTabAt(0).getText().toString());
        assertEquals("Phrases", tabLayout.getTabAt(1).getText().toString());
        // words() builds every row from the adapter, so this compares the whole list and its
        // order.
        assertEquals(greetingsWords, words(CategoryDictionaryVocabulary.lv, R.id.english));
        assertEquals(greetingsPhrases, words(CategoryDictionaryPhrases.lv, R.id.ephrase));
        // Back on Categories the tile is marked downloaded; a second tap opens the lesson at once.
        main.onBackPressed();
        assertTrue(until(() -> tabs(main) == null && Host.tile("Greetings") != null));
        Host.tile("Greetings").performClick();
        // No dialog: the lesson is read from the database with no second download.
        assertFalse(MainActivity.downloadDialog.isShowing());
        assertTrue(until(() -> lists(main) != null));
    }

    @Test
    public void leavingTheScreenDuringADownloadClosesItsDialog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(until(() -> Host.tile("Greetings") != null));
        Host.tile("Greetings").performClick();
        // The activity is torn down while the download runs; its dialog must still end up closed.
        controller.pause().stop().destroy();
        assertTrue(until(() -> !MainActivity.downloadDialog.isShowing()));
    }

    @Test
    public void paidTileOpensSubscriptionsUnlessSubscribed() throws Exception {
        MainActivity main = launch();
        Host.tile("Meetings").performClick();
        // A paid tile starts Subscriptions instead of opening the lesson.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Subscriptions.class.getName(), next.getComponent().getClassName());
        // A condition that never holds just runs workers and the looper for 300 ms, giving a
        // lesson time to appear if one were opening.
        until(() -> false, 300);
        assertNull(tabs(main));
        // Nothing was stored for the paid lesson.
        assertEquals(0, new BusinessDB(app).countDictionary());

        // The billing inventory owns a licence: the start stores the subscription, and from the
        // next start on the paid lesson opens, without ads.
        Inventory.OWNED_BY_TESTS.add(bv.monthLicense);
        // This start stores the subscription; the state is checked before the next start relies on
        // it.
        launch();
        assertTrue(MainActivity.getSubScriptionState());
        MainActivity subscriber = launch();
        Host.tile("Meetings").performClick();
        assertTrue(until(() -> lists(subscriber) != null));
        // The four Meetings words, now served to the subscriber.
        assertEquals(Arrays.asList("meeting", "agenda", "report", "schedule"), words(CategoryDictionaryVocabulary.lv, R.id.english));
        // A subscriber's rows carry no native ad.
        assertTrue(ads(CategoryDictionaryVocabulary.lv).isEmpty());
        assertNull(shadowOf(subscriber).getNextStartedActivity());
    }

    @Test
    public void offlineTapDownloadsNothingButOpensAStoredLesson() throws Exception {
        MainActivity main = launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app treats itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.tile("Greetings").performClick();
        assertEquals("Please turn on your internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.downloadDialog.isShowing());
        // Gives any late download 300 ms; none may open the lesson.
        until(() -> false, 300);
        assertNull(tabs(main));

        // Back online, the Greetings lesson downloads and is stored.
        shadowOf(cm).setActiveNetworkInfo(online);
        Host.tile("Greetings").performClick();
        assertTrue(until(() -> lists(main) != null));
        main.onBackPressed();
        assertTrue(until(() -> tabs(main) == null && Host.tile("Greetings") != null));
        // Offline again, the stored lesson still opens from the database.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.tile("Greetings").performClick();
        assertTrue(until(() -> lists(main) != null));
        assertEquals(greetingsWords, words(CategoryDictionaryVocabulary.lv, R.id.english));
    }

    @Test
    public void listsPageInMoreRowsAtTheEnd() throws Exception {
        MainActivity main = launch();
        // A stored lesson of more words than one list page (20), and no phrases.
        BusinessDB bd = new BusinessDB(app);
        for (int i = 1; i <= 21; i++) {
            // Twenty-one vocabulary rows with ids 2001 to 2021 under category "4", which the
            // Negotiation lesson lists.
            bd.addDictionary("" + (2000 + i), "" + (100 + i), bv.vocabulary, "4", "word " + i, "词", "ci", "", "", "",
                    "http://127.0.0.1:8765/media/jiage.wav", "1", "" + i);
        }
        // Negotiation's tile appears only after Trade's tile is tapped.
        Host.tile("Trade").performClick();
        assertTrue(until(() -> Host.tile("Negotiation") != null));
        Host.tile("Negotiation").performClick();
        assertTrue(until(() -> tabs(main) != null && CategoryDictionaryVocabulary.lv.getChildCount() > 0));
        ListView lv = CategoryDictionaryVocabulary.lv;
        List<String> first = words(lv, R.id.english);
        // The first page holds words 1 to 20.
        assertEquals(20, first.size());
        assertEquals("word 1", first.get(0));
        assertEquals("word 20", first.get(19));
        // Reaching the end loads page two; the footer shown while loading is gone once word 21
        // arrives.
        drawAtEnd(lv);
        assertTrue(until(() -> Host.rows(lv) == 21 && lv.getFooterViewsCount() == 0));
        assertEquals("word 21", words(lv, R.id.english).get(20));
        // The next page is empty: scrolling to the end again loads nothing more.
        lv.setSelection(20);
        // Half a second of workers and looper; the row count must stay at 21.
        until(() -> false, 500);
        assertEquals(21, Host.rows(lv));
        // The phrase list's grandparent holds its error view; with no phrase stored, the view asks
        // for a refresh.
        View phrases = ((View) CategoryDictionaryPhrases.lv.getParent().getParent());
        TextView error = phrases.findViewById(R.id.error);
        assertTrue(error.isShown());
        assertEquals("No phrase for Negotiation! Refresh to download", error.getText().toString());
    }

    @Test
    public void phrasesPageInMoreRowsAtTheEnd() throws Exception {
        MainActivity main = launch();
        BusinessDB bd = new BusinessDB(app);
        for (int i = 1; i <= 21; i++) {
            // Twenty-one phrases with ids 3001 to 3021 under category "1", the Greetings category,
            // which is one more than a page.
            bd.addDictionary("" + (3000 + i), "" + i, bv.phrase, "1", "", "", "", "phrase " + i, "", "", "x", "1", "" + i);
        }
        Host.tile("Greetings").performClick();
        assertTrue(until(() -> tabs(main) != null && CategoryDictionaryPhrases.lv.getChildCount() > 0));
        ListView lv = CategoryDictionaryPhrases.lv;
        // As with vocabulary, reaching row 19 at the end loads the second page.
        drawAtEnd(lv);
        assertTrue(until(() -> Host.rows(lv) == 21 && lv.getFooterViewsCount() == 0));
        assertEquals("phrase 21", words(lv, R.id.ephrase).get(20));
    }

    @Test
    public void pinyinFollowsTheSettingInListsAndDailyWord() throws Exception {
        MainActivity main = launch();
        // The first run has no words yet: Categories shows no daily word.
        assertEquals(0, Host.categories().getHeaderViewsCount());
        Host.tile("Greetings").performClick();
        assertTrue(until(() -> lists(main) != null));
        // The pinyin setting has not been changed yet, and each word's pinyin shows.
        assertEquals(Arrays.asList("míngpiàn", "tóngshì", "jīnglǐ", "gōngsī", "kèhù"),
                shownWords(CategoryDictionaryVocabulary.lv, R.id.pinyin));

        // The next start shows the word of the day above the tiles, its pinyin too.
        launch();
        BusinessDB bd = new BusinessDB(app);
        // The daily entry may be vocabulary or a phrase; the checks below pick the matching fields
        // and views either way.
        HashMap<String, Object> daily = bd.getDictionaryById(bd.getSetDailyWordId());
        boolean word = bv.vocabulary.equals(daily.get(bv.d_type));
        View header = Categories.header;
        // One header view: the daily word above the tiles.
        assertEquals(1, Host.categories().getHeaderViewsCount());
        assertTrue(header.findViewById(R.id.isDaily).isShown());
        assertEquals(daily.get(word ? bv.d_english : bv.d_ephrase),
                ((TextView) header.findViewById(word ? R.id.english : R.id.ephrase)).getText().toString());
        assertTrue(header.findViewById(word ? R.id.pinyin : R.id.pphrase).isShown());

        // Pinyin off: the lists show none, the daily word no word pinyin.
        MainActivity.setPinyinSetting(false);
        // A new activity is started so the changed setting takes effect.
        MainActivity off = launch();
        assertEquals(View.GONE, Categories.header.findViewById(R.id.pinyin).getVisibility());
        Host.tile("Greetings").performClick();
        assertTrue(until(() -> lists(off) != null));
        // Every pinyin view is hidden, which shownWords reports as an empty string.
        assertEquals(Arrays.asList("", "", "", "", ""), shownWords(CategoryDictionaryVocabulary.lv, R.id.pinyin));
        assertEquals(Arrays.asList("", "", ""), shownWords(CategoryDictionaryPhrases.lv, R.id.pphrase));
        // The phrases themselves still show.
        assertEquals(greetingsPhrases, shownWords(CategoryDictionaryPhrases.lv, R.id.ephrase));

        // Daily word off: no header.
        MainActivity.setDailyWordSettings(false);
        launch();
        // The daily word is off, so there is no header although words are stored.
        assertEquals(0, Host.categories().getHeaderViewsCount());
    }

    @Test
    public void nonSubscriberSeesNativeAdsAndInterstitialAfterLeavingLesson() throws Exception {
        MainActivity main = launch();
        Host.tile("Greetings").performClick();
        assertTrue(until(() -> lists(main) != null));
        // Rows 1 and 7 carry the ad; these lists have row 1 only.
        assertEquals(Arrays.asList(1), ads(CategoryDictionaryVocabulary.lv));
        assertEquals(Arrays.asList(1), ads(CategoryDictionaryPhrases.lv));
        View row = row(CategoryDictionaryVocabulary.lv, 1);
        assertEquals("Placeholder advertiser", ((TextView) row.findViewById(R.id.native_ad_title)).getText().toString());
        // The ad row still shows its word, so the ad is added to the row rather than replacing it.
        assertEquals("colleague", ((TextView) row.findViewById(R.id.english)).getText().toString());

        assertFalse(MainActivity.interstitialAd.isAdInvalidated());
        main.onBackPressed();
        assertTrue(until(() -> tabs(main) == null));
        // Leaving the lesson marks the interstitial that was ready before as invalidated.
        assertTrue(MainActivity.interstitialAd.isAdInvalidated());
    }

    // ---- helpers ----

    /** A new MainActivity whose Categories shows its top-level tiles. */
    private MainActivity launch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tiles come from the server; both top-level tiles must show before the tests tap
        // them.
        assertTrue(until(() -> Host.tile("Greetings") != null && Host.tile("Trade") != null));
        return main;
    }

    private static CategoryDictionaryTabs tabs(MainActivity main) {
        // The first added lesson fragment, or null; one removed by going back no longer counts.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryDictionaryTabs && f.isAdded()) return (CategoryDictionaryTabs) f;
        }
        return null;
    }

    /** The lesson's two lists once both show their rows, else null. */
    private static ViewPager lists(MainActivity main) {
        CategoryDictionaryTabs tabs = tabs(main);
        if (tabs == null || tabs.getView() == null) return null;
        ListView v = CategoryDictionaryVocabulary.lv, p = CategoryDictionaryPhrases.lv;
        // Both lists need rows and a window before the checks may use them.
        return v != null && p != null && v.getChildCount() > 0 && p.getChildCount() > 0 && v.isAttachedToWindow()
                && p.isAttachedToWindow() ? (ViewPager) tabs.getView().findViewById(R.id.pager) : null;
    }

    /** The row the list's adapter builds at a position (the lists hold one word a row). */
    private static View row(ListView lv, int position) {
        // The adapter's positions include header views, so those are skipped; each call builds a
        // fresh row, not the one on screen.
        return lv.getAdapter().getView(position + lv.getHeaderViewsCount(), null, lv);
    }

    /** One text of every row of the list, as the adapter builds them. */
    private static List<String> words(ListView lv, int id) {
        List<String> words = new ArrayList<>();
        // Runs over data rows only, 0 to Host.rows, so headers and footers never enter the result.
        for (int i = 0; i < Host.rows(lv); i++) words.add(((TextView) row(lv, i).findViewById(id)).getText().toString());
        return words;
    }

    /** Like words, but "" where the text view is hidden. */
    private static List<String> shownWords(ListView lv, int id) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < Host.rows(lv); i++) {
            TextView t = row(lv, i).findViewById(id);
            words.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
        }
        return words;
    }

    /** The positions whose row shows an ad. */
    private static List<Integer> ads(ListView lv) {
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < Host.rows(lv); i++) {
            // native_ad_container is visible only in rows that carry an ad.
            if (row(lv, i).findViewById(R.id.native_ad_container).getVisibility() == View.VISIBLE) ads.add(i);
        }
        return ads;
    }

    /**
     * Scrolls to row 19 and lays the list out there, as a frame does, which starts loading the
     * next page; once loaded, the list has been told of every row its adapter has.
     */
    private void drawAtEnd(ListView lv) throws InterruptedException {
        // Row 19 is the last row of the first 20-row page.
        lv.setSelection(19);
        // Measuring and laying out at the current size places the rows as a drawn frame would,
        // which is what starts the next page.
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
        // The page loads on a worker thread; joining it lets its result reach the looper.
        Host.workers(older, 10000);
        // The list's own count must match its adapter's, or the list has not been told of the new
        // rows.
        assertEquals(lv.getCount(), lv.getAdapter().getCount());
    }

    private boolean until(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds leaves time for downloads from the content server.
        return until(condition, 20000);
    }

    private boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        // A step of 0 leaves the looper's clock where it is; only tasks already due run after each
        // round of workers.
        return Host.idleUntil(condition, millis, older, 0);
    }
}
