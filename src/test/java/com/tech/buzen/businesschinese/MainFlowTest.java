/*
 * Exercises MainActivity end to end under Robolectric by launching it through start(), then
 * driving taps, back presses and drawer items and checking toasts, dialogs, preferences and the
 * fragment back stack. MainActivity's static interstitialAd and isAdReady are cleared before each
 * test, and Inventory.OWNED_BY_TESTS is emptied after each, so one test's ad or owned product does
 * not carry into the next launch. Work finishes on other threads, so most checks poll with
 * Host.idleUntil rather than asserting at once. The dialog, message and title helpers read text
 * from dialogs Robolectric has recorded as shown.
 */
package com.tech.buzen.businesschinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tech.buzen.businesschinese.util.Inventory;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Subscriptions, the start-up background work, the exit and back-stack rules and the
 * Recommended screen, driven from MainActivity against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    /**
     * Source of the preference keys, column names, product ids and date format the tests write and
     * compare against.
     */
    private final BusinessVariables bv = new BusinessVariables();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each activity built below starts with Host's server and media
        // already set up.
        Host.server();
        Host.media();
        // Static fields outlive a single test in the same process; without this reset an ad loaded
        // by an earlier test would satisfy or break this test's null checks.
        MainActivity.interstitialAd = null;
        MainActivity.isAdReady = false;
    }

    @After
    public void tearDown() {
        // OWNED_BY_TESTS is static, so a license added by one test would otherwise make every
        // later launch a subscriber.
        Inventory.OWNED_BY_TESTS.clear();
    }

    @Test
    public void subscriptionCarouselTurnsAndEveryCardEndsUnpaid() throws Exception {
        MainActivity main = start();
        click(main, "Meetings");
        ActivityController<Subscriptions> screen = Robolectric.buildActivity(Subscriptions.class, Host.next(main)).setup();
        Subscriptions sub = screen.get();

        ViewGroup dots = sub.findViewById(R.id.pagesContainer);
        assertTrue(dots.getChildAt(0) instanceof CirclePageIndicator);
        assertEquals(11, sub.mPager.getAdapter().getCount());
        // The pager advances without any input; reaching page 2 or later within 10 s shows it has
        // turned at least twice.
        assertTrue(Host.idleUntil(() -> sub.mPager.getCurrentItem() >= 2, 10000));
        assertTrue(Host.texts(sub.mPager).toString().contains("1500+ business phrases"));
        assertEquals("Full Access To All Our Lessons", ((TextView) sub.findViewById(R.id.heading)).getText().toString());

        // Each plan card must first toast "Loading" and later "Purchase Error" with an alert whose
        // message starts "Error purchasing: "; dismissing that alert keeps the next card's alert
        // from being confused with it as the latest dialog.
        for (int card : new int[]{R.id.monthly, R.id.yearly, R.id.lifetime}) {
            sub.findViewById(card).performClick();
            assertEquals("Loading", ShadowToast.getTextOfLatestToast());
            assertTrue(Host.idleUntil(() -> "Purchase Error".equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Error purchasing: "));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Three failed purchases leave the subscription flag false and the screen still open.
        assertFalse(MainActivity.getSubScriptionState());
        assertFalse(sub.isFinishing());
        // Once the screen is gone its carousel stands still.
        screen.destroy();
        // idleUntil returns false when its condition never holds in time, so this passes only if
        // the page number stays the same for the whole 3.5 s after destroy.
        int page = sub.mPager.getCurrentItem();
        assertFalse(Host.idleUntil(() -> sub.mPager.getCurrentItem() != page, 3500));
    }

    @Test
    public void startUpCountsSessionClearsStaleSubscriptionDropsOldUnlocksAndLoadsInterstitial() throws Exception {
        // Built on the application context, so it reads the same database the activity uses.
        AdDB adDb = new AdDB(RuntimeEnvironment.getApplication());
        // Entries 31 and 29 days old (each one minute older still, see unlock); only "4" survives
        // the launch, so start-up drops unlocks past a cutoff lying between those two ages.
        unlock(adDb, "2", 31);
        unlock(adDb, "4", 29);
        // The stored flag says subscribed before launch, so this launch skips the interstitial
        // even though nothing is owned.
        prefs().edit().putBoolean(bv.setting_is_subscribed, true).apply();

        start();
        assertEquals(2, MainActivity.getAppSession());
        // The stored flag decided this launch; the query that owns nothing then cleared it.
        assertNull(MainActivity.interstitialAd);
        assertFalse(MainActivity.getSubScriptionState());
        assertEquals(1, adDb.getAdUnlockedCategories().size());
        assertEquals("4", adDb.getAdUnlockedCategories().get(0).get(bv.cau_id));
        // An even session shows no survey.
        Host.idleUntil(() -> false, 1600);
        assertNull(dialog("Enjoying Business Chinese app?"));
    }

    @Test
    public void ownedProductMakesSubscriberWhoGetsNoInterstitialFromTheNextLaunch() throws Exception {
        // Owning a product makes the purchase query report a subscriber.
        Inventory.OWNED_BY_TESTS.add(bv.month3License);
        start();
        assertTrue(MainActivity.getSubScriptionState());
        // The flag read at this launch was the one stored before the query.
        assertNotNull(MainActivity.interstitialAd);
        assertTrue(MainActivity.isAdReady);

        // Cleared so that a null after the second launch proves that launch loaded nothing.
        MainActivity.interstitialAd = null;
        start();
        assertNull(MainActivity.interstitialAd);
        // Two launches in this test with nothing stored before: 2, then 3.
        assertEquals(3, MainActivity.getAppSession());
    }

    @Test
    public void oddSessionAsksSurveyAndExitAsksRating() throws Exception {
        // A stored 2 becomes 3 on launch, an odd session, which triggers the survey.
        prefs().edit().putInt(bv.appSession, 2).apply();
        MainActivity main = start();
        assertEquals(3, MainActivity.getAppSession());
        assertTrue(Host.idleUntil(() -> dialog("Enjoying Business Chinese app?") != null, 5000));
        // Declining the survey leads to a feedback prompt; declining that too leaves getSurvey
        // false.
        dialog("Enjoying Business Chinese app?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        dialog("Would you mind giving us some feedback?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(MainActivity.getSurvey());

        // With no fragment on the back stack, back asks to exit.
        main.onBackPressed();
        Host.idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you would like to exit Business Chinese?", message(exit));
        // On this session confirming does not finish at once; the rating dialog comes first, and
        // only its "later" button finishes the activity and sets the rating state.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(main.isFinishing());
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.later).performClick();
        assertTrue(main.isFinishing());
        assertTrue(MainActivity.getRatingState());
    }

    @Test
    public void evenSessionExitsWithoutRating() throws Exception {
        // A fresh launch is session 2, even, so confirming the exit finishes directly with no
        // rating dialog.
        MainActivity main = start();
        main.onBackPressed();
        Host.idle();
        Host.confirm();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backLeavesQuizForItsListThenLessonWithInterstitialThenAsksToExit() throws Exception {
        MainActivity main = start();
        FragmentManager fm = main.getSupportFragmentManager();
        click(main, "Greetings");
        assertTrue(Host.idleUntil(() -> Host.top(main) instanceof CategoryDictionaryTabs, 20000));
        assertTrue(Host.idleUntil(() -> Host.top(main).getView().findViewById(R.id.quiz) != null, 5000));
        // Lets the tab contents settle before the quiz button is tapped.
        Host.idleUntil(() -> false, 300);
        Host.top(main).getView().findViewById(R.id.quiz).performClick();
        assertTrue(Host.idleUntil(() -> Host.top(main) instanceof CategoryQuizzes, 20000));
        CategoryQuizzes quizzes = (CategoryQuizzes) Host.top(main);
        assertTrue(Host.idleUntil(() -> quizzes.firstID.length() > 0, 10000));
        quizzes.attempt.performClick();
        assertTrue(Host.idleUntil(() -> Host.top(main) instanceof QuizQuestion, 5000));
        // Back-stack size with the first question on top; later counts are measured against it.
        int depth = fm.getBackStackEntryCount();
        // Answer the first question right and proceed: the second question goes on the stack too.
        QuizQuestion first = (QuizQuestion) Host.top(main);
        // The correct letter is read from the database by the question's ARG_DID; "abcd".indexOf
        // turns it into a list position, for example "c" gives row 2.
        String answer = (String) new BusinessDB(main).getQuestion(first.getArguments().getString(bv.ARG_DID)).get(bv.q_answer);
        RecyclerView answers = first.getView().findViewById(R.id.questionsList);
        // The row must be scrolled in and bound before its view holder exists to tap.
        answers.scrollToPosition("abcd".indexOf(answer));
        assertTrue(Host.idleUntil(() -> answers.findViewHolderForAdapterPosition("abcd".indexOf(answer)) != null, 5000));
        answers.findViewHolderForAdapterPosition("abcd".indexOf(answer)).itemView.findViewById(R.id.answerContainer).performClick();
        first.mark.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        assertTrue(Host.idleUntil(() -> Host.top(main) instanceof QuizQuestion && Host.top(main) != first, 5000));
        // The second question adds one back-stack entry on top of the first.
        assertEquals(depth + 1, fm.getBackStackEntryCount());

        // Back leaves the whole run of questions for a new quiz list in place of the old one.
        main.onBackPressed();
        assertTrue(Host.idleUntil(() -> Host.top(main) instanceof CategoryQuizzes && Host.top(main) != quizzes, 5000));
        // Net two entries fewer than with the first question on top, and the newest remaining
        // entry is the one named CategoryDictionaryVocabulary.
        assertEquals(depth - 1, fm.getBackStackEntryCount());
        assertEquals("CategoryDictionaryVocabulary", fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());

        main.onBackPressed();
        assertTrue(Host.idleUntil(() -> Host.top(main) instanceof CategoryDictionaryTabs, 5000));
        // Returning to the tabs leaves the interstitial valid; only leaving the lesson for the
        // empty stack invalidates it.
        assertFalse(MainActivity.interstitialAd.isAdInvalidated());
        main.onBackPressed();
        assertTrue(Host.idleUntil(() -> fm.getBackStackEntryCount() == 0, 5000));
        assertTrue(MainActivity.interstitialAd.isAdInvalidated());

        // With the back stack empty, back brings up the "Exit!" dialog.
        main.onBackPressed();
        Host.idle();
        assertEquals("Exit!", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void recommendedListsUnattemptedLessonsAndOpensOne() throws Exception {
        MainActivity main = start();
        BusinessDB bd = new BusinessDB(main);
        // An entry for category "9" marked attempted before opening Recommended, which then lists
        // only the lessons checked next.
        bd.addDictionary("1009", "9", bv.vocabulary, "2", "meeting", "会议", "huìyì", "", "", "", "", "1", "1");
        bd.dictionaryState("1009", bv.stateAttempted);

        main.onNavigationItemSelected(new RoboMenuItem(R.id.recommended));
        assertTrue(Host.idleUntil(() -> Host.top(main) instanceof Recommended, 5000));
        Host.idleUntil(() -> false, 300);
        String shown = Host.texts(Host.top(main).getView()).toString();
        assertTrue(shown, shown.contains("Greetings") && shown.contains("Negotiation") && shown.contains("Contracts"));
        assertFalse(shown, shown.contains("Meetings") || shown.contains("Trade"));

        // A lesson that opens Subscriptions instead of its content, while Negotiation opens its
        // tabs as the second back-stack entry.
        click(main, "Contracts");
        assertEquals(Subscriptions.class.getName(), Host.next(main).getComponent().getClassName());
        click(main, "Negotiation");
        assertTrue(Host.idleUntil(() -> Host.top(main) instanceof CategoryDictionaryTabs, 20000));
        assertEquals("Negotiation", ((TextView) Host.top(main).getView().findViewById(R.id.title)).getText().toString());
        assertEquals(bv.category_tabs, main.getSupportFragmentManager().getBackStackEntryAt(1).getName());
    }

    // ---- helpers ----

    private MainActivity start() throws Exception {
        // Each call builds a new MainActivity and waits up to 30 s for Host to report the home
        // tiles.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(Host::tilesShown, 30000));
        return main;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void unlock(AdDB adDb, String id, int daysAgo) {
        ContentValues values = new ContentValues();
        values.put(bv.cau_id, id);
        // Subtracts whole days plus one minute, then formats with the app's date pattern; daysAgo
        // 29 gives a time 29 days and one minute before now.
        values.put(bv.cau_date, new SimpleDateFormat(bv.dateTimeFormat)
                .format(new Date(System.currentTimeMillis() - daysAgo * 86400000L - 60000L)));
        // Written straight into the table so the test controls the stored date.
        adDb.getWritableDatabase().insert("category_ad_unlocks", null, values);
    }

    /** The shown alert with this message, or null. */
    private static AlertDialog dialog(String message) {
        // Returns the first shown AlertDialog whose message matches exactly, or null.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(message(d))) return (AlertDialog) d;
        }
        return null;
    }

    private static String message(Dialog dialog) {
        // Requires a dialog that has a standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String title(Dialog dialog) {
        // Reads the title through the AppCompat alert title id, since the app's alerts are
        // AppCompat dialogs.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Taps the clickable view holding the shown text, as a finger on it would. */
    private static void click(Activity activity, String text) {
        // Idling first lets pending layout finish; the assertion names the missing text if it is
        // not on screen.
        Host.idle();
        assertNotNull(text, Host.find(activity.getWindow().getDecorView(), text));
        Host.click(activity.getWindow().getDecorView(), text);
    }
}
