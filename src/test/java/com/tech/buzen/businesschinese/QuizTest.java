/*
 * Drives a lesson's quizzes and the drawer's quiz tracker through MainActivity under Robolectric
 * at a fixed tall screen size. start() builds the activity, keeps its controller for pause and
 * resume, and waits for the Greetings tile; most helpers then act on the fragment on top via
 * top(), so each must be called once the expected screen is showing. text(id) and row() return
 * null while the top fragment has no view or is another screen, which lets them serve inside
 * polling conditions. Several tests replace a fragment's static BusinessFunctions field with an
 * anonymous subclass to script a server reply or hold a download open with a latch.
 */
package com.tech.buzen.businesschinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tech.buzen.businesschinese.util.Inventory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * A lesson's quizzes (downloaded on first use), answered, marked and scored; and the
 * quiz tracker from the drawer, for subscribers only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class QuizTest {

    /**
     * Kept so a test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void host() throws Exception {
        Host.server();
        Host.media();
    }

    @After
    public void unpaid() {
        // Clears licenses added by tracker() so later tests start unpaid.
        Inventory.OWNED_BY_TESTS.clear();
    }

    @Test
    public void aQuizRunIsMarkedQuestionByQuestionAndCongratulatesAtTheEnd() throws Exception {
        start();
        openQuizzes("Greetings");
        Fragment quizzes = top();
        // Back-stack size with the quiz list on top; the run must end at this same size.
        int depth = main.getSupportFragmentManager().getBackStackEntryCount();
        click("business card");
        // Eight questions, each answered with its correct letter _ans: the first seven give
        // "Correct" with "Proceed" and the bell, the eighth "Congratulations" with "Done" and the
        // fanfare.
        for (int n = 1; n <= 8; n++) {
            assertTrue(Host.idleUntil(() -> top() instanceof QuizQuestion && top().isResumed(), 5000));
            assertEquals(n + "/8", text(R.id.progress));
            assertEquals("New", text(R.id.attemptState));
            Dialog result = mark(((QuizQuestion) top())._ans);
            assertEquals(n < 8 ? "Correct" : "Congratulations", text(result, R.id.title));
            assertEquals(n < 8 ? "Proceed" : "Done", text(result, R.id.next));
            assertEquals(sound(n < 8 ? R.raw.bell : R.raw.fanfare), shadowOf(MainActivity.mPlayer).getDataSource());
            result.findViewById(R.id.next).performClick();
            Host.idle();
        }
        // The rating prompt comes once the category is done; "later" returns to its quizzes.
        ShadowDialog.getLatestDialog().findViewById(R.id.later).performClick();
        assertTrue(Host.idleUntil(() -> top() instanceof CategoryQuizzes && "100%".equals(text(R.id.percent)), 10000));
        // A new list in place of the one the run was opened from.
        assertTrue(top() != quizzes);
        // Equal to the starting size, so all of the run's question entries were removed.
        assertEquals(depth, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("100", new BusinessDB(main).getQuestionMarksByDictionaryId("1008"));
    }

    @Test
    public void aWrongAnswerIsFailedAndOnlyAPassUnlocksTheNextQuiz() throws Exception {
        start();
        MainActivity.setSoundSetting(false);
        openQuizzes("Greetings");
        // Only the first quiz is playable at the start; tapping a locked one toasts and leaves the
        // list on top.
        assertEquals(R.drawable.ic_play_white, state("business card"));
        assertEquals(R.drawable.ic_locked, state("colleague"));
        click("colleague");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please complete previous quiz"));
        assertTrue(top() instanceof CategoryQuizzes);

        click("business card");
        assertTrue(Host.idleUntil(() -> top() instanceof QuizQuestion, 5000));
        // A wrong pick gives "Wrong" with "Retry", keeps the run at 1/8 and stores a mark of "0".
        Dialog result = mark("b");
        assertEquals("Wrong", text(result, R.id.title));
        assertEquals("Retry", text(result, R.id.next));
        assertNull(shadowOf(MainActivity.mPlayer).getDataSource());
        result.findViewById(R.id.next).performClick();
        Host.idle();
        assertEquals("1/8", text(R.id.progress));
        assertEquals("0", new BusinessDB(main).getQuestionMarksByDictionaryId("1001"));

        // Back on the list and into the same quiz again: it shows the failed attempt.
        top().getView().findViewById(R.id.questionBar).performClick();
        assertTrue(Host.idleUntil(() -> top() instanceof CategoryQuizzes && Host.find(top().getView(), "business card") != null, 10000));
        click("business card");
        assertTrue(Host.idleUntil(() -> top() instanceof QuizQuestion, 5000));
        assertEquals("Failed last attempt", text(R.id.attemptState));
        // Now the right answer, so the run moves on to 2/8.
        mark("a").findViewById(R.id.next).performClick();
        assertTrue(Host.idleUntil(() -> "2/8".equals(text(R.id.progress)), 5000));
        top().getView().findViewById(R.id.questionBar).performClick();

        // One pass out of eight quizzes is 12.5%, shown as "13%"; the button switches to "Continue
        // Quiz" once a run is under way.
        assertTrue(Host.idleUntil(() -> top() instanceof CategoryQuizzes && "13%".equals(text(R.id.percent))
                && "Continue Quiz".equals(text(R.id.attempt)) && Host.find(top().getView(), "manager") != null, 10000));
        assertEquals(R.drawable.ic_retry, state("business card"));
        assertEquals(R.drawable.ic_retry, state("colleague"));
        assertEquals(R.drawable.ic_locked, state("manager"));
        // Continuing resumes at the question after the last pass, here the second, "colleague".
        top().getView().findViewById(R.id.attempt).performClick();
        assertTrue(Host.idleUntil(() -> top() instanceof QuizQuestion && "2/8".equals(text(R.id.progress)), 5000));
        assertEquals("colleague", text(R.id.question));
    }

    @Test
    public void anAnswerWithoutItsQuizzesClosesTheDialogAndSaysSo() throws Exception {
        start();
        click("Greetings");
        assertTrue(Host.idleUntil(() -> Host.vocabulary(main) != null, 30000));
        // A reply with success 1 but no quiz data, set after the lesson is shown and before the
        // quiz button is tapped.
        CategoryDictionaryPhrases.bf = new BusinessFunctions() {
            @Override
            public String category_quizzes(String category, String no) {
                return "{\"success\":1,\"title\":\"\",\"message\":\"\"}";
            }
        };
        ((View) CategoryDictionaryPhrases.lv.getParent().getParent()).findViewById(R.id.quiz).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        assertEquals("This category has no quizzes.", text(ShadowDialog.getLatestDialog(), android.R.id.message));
        // Each phrase fragment's download dialog must be closed, not left up behind the alert.
        for (Fragment f : top().getChildFragmentManager().getFragments()) {
            if (f instanceof CategoryDictionaryPhrases) assertFalse(((CategoryDictionaryPhrases) f).downloadDialog.isShowing());
        }
    }

    @Test
    public void aSecondResumeKeepsOneStripWithAllItsQuizzes() throws Exception {
        start();
        openQuizzes("Greetings");
        RecyclerView.Adapter<?> shown = ((RecyclerView) top().getView().findViewById(R.id.recycler_view_list)).getAdapter();
        // Threads alive now; Host.workers waits only for ones started after this snapshot.
        Set<Thread> older = Thread.getAllStackTraces().keySet();
        controller.pause().resume();
        Host.workers(older, 10000);
        Host.idle();
        // After a second resume the strip still holds one item and the list adapter captured
        // before it still holds all eight quizzes.
        assertEquals(1, ((RecyclerView) top().getView().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(8, shown.getItemCount());
    }

    @Test
    public void aQuestionLeftBehindNoLongerHearsTheStopBroadcast() throws Exception {
        start();
        openQuizzes("Greetings");
        click("business card");
        assertTrue(Host.idleUntil(() -> top() instanceof QuizQuestion && top().isResumed(), 5000));
        QuizQuestion first = (QuizQuestion) top();
        mark("a").findViewById(R.id.next).performClick();
        assertTrue(Host.idleUntil(() -> "2/8".equals(text(R.id.progress)), 5000));
        // Set false after the second question took over; staying false after a synchronous
        // broadcast shows the first question no longer receives it.
        first.isPlayerFree = false;
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent(new BusinessVariables().stopPlayers));
        assertFalse(first.isPlayerFree);
    }

    @Test
    public void aPlaybackErrorLeavesTheClipButtonsFree() throws Exception {
        start();
        openQuizzes("Greetings");
        click("business card");
        assertTrue(Host.idleUntil(() -> top() instanceof QuizQuestion && top().isResumed(), 5000));
        // First the clip button in the first answer row, then a quiz opened directly by id and its
        // question's clip button.
        interrupted(((RecyclerView) top().getView().findViewById(R.id.questionsList)).getChildAt(0).findViewById(R.id.audio));
        top().getView().findViewById(R.id.questionBar).performClick();
        Host.idle();
        ((CategoryQuizzes) top()).openQuiz("1006", "Nice to meet you.", 5);
        assertTrue(Host.idleUntil(() -> top() instanceof QuizQuestion && top().isResumed(), 5000));
        interrupted(top().getView().findViewById(R.id.audio));
    }

    @Test
    public void theQuizTrackerIsForSubscribersOnly() throws Exception {
        start();
        // Without a subscription the drawer's quiz item starts Subscriptions and leaves the
        // Categories screen on top.
        Host.drawer(main, R.id.quiz);
        assertEquals(Subscriptions.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(top() instanceof Categories);
    }

    @Test
    public void theQuizTrackerDownloadsACategoryAndOpensItsQuizzes() throws Exception {
        tracker();
        // Before any download the row shows the dictionary icon.
        assertEquals(R.drawable.ic_dictionary_content, Host.image(row("Negotiation"), R.id.indicator));

        // First the dictionary, after a confirmation; offline, "Proceed" says why nothing comes.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network; after confirming, the download only toasts why. The saved info is
        // restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        row("Contracts").findViewById(R.id.download).performClick();
        Host.idle();
        Host.confirm();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        row("Contracts").findViewById(R.id.download).performClick();
        Host.idle();
        Host.confirm();
        // The icon switches to take-quiz once the dictionary is stored.
        assertTrue(Host.idleUntil(() -> Host.image(row("Contracts"), R.id.indicator) == R.drawable.ic_take_quiz, 10000));
        // A category without quizzes says so, keeps its download button and does not open.
        row("Contracts").findViewById(R.id.download).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("This category has no quizzes.", text(ShadowDialog.getLatestDialog(), android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.VISIBLE, row("Contracts").findViewById(R.id.download).getVisibility());
        row("Contracts").performClick();
        Host.idle();
        assertTrue(top() instanceof QuizTrack);

        // A category of lower word numbers than one stored gets all its words ...
        row("Negotiation").findViewById(R.id.download).performClick();
        Host.idle();
        Host.confirm();
        assertTrue(Host.idleUntil(() -> Host.image(row("Negotiation"), R.id.indicator) == R.drawable.ic_take_quiz, 10000));
        BusinessDB bd = new BusinessDB(main);
        assertEquals(4, bd.countDictionaryByCategoryByType("4", "vocabulary"));
        assertEquals(2, bd.countDictionaryByCategoryByType("4", "phrase"));
        // ... then its quizzes, and the row shows the category's score.
        row("Negotiation").findViewById(R.id.download).performClick();
        assertTrue(Host.idleUntil(() -> row("Negotiation").findViewById(R.id.stat).getVisibility() == View.VISIBLE, 10000));
        assertEquals("0%", ((TextView) row("Negotiation").findViewById(R.id.percent)).getText().toString());

        // One of its quizzes passed: the score follows, here and in the quizzes it opens.
        bd.markQuestion("509", "100");
        String score = Math.round(100f / bd.countDictionaryWithQuizByCategory("4")) + "%";
        // Reopening the tracker from the drawer rebuilds its rows with the new score.
        Host.drawer(main, R.id.quiz);
        assertTrue(Host.idleUntil(() -> row("Negotiation") != null
                && score.equals(((TextView) row("Negotiation").findViewById(R.id.percent)).getText().toString()), 5000));
        row("Negotiation").performClick();
        assertTrue(Host.idleUntil(() -> top() instanceof CategoryQuizzes && score.equals(text(R.id.percent)), 10000));
        assertEquals("Negotiation", text(R.id.categoryTitle));
    }

    @Test
    public void aSuccessWithoutQuizzesClosesTheTrackersDownloadDialog() throws Exception {
        tracker();
        row("Contracts").findViewById(R.id.download).performClick();
        Host.idle();
        Host.confirm();
        assertTrue(Host.idleUntil(() -> Host.image(row("Contracts"), R.id.indicator) == R.drawable.ic_take_quiz, 10000));
        // Swapped in only after the dictionary download, so the next tap fetches quizzes and gets
        // a success with no quiz data.
        QuizTrack.bf = new BusinessFunctions() {
            @Override
            public String category_quizzes(String category, String no) {
                return "{\"success\":1,\"title\":\"\",\"message\":\"\"}";
            }
        };
        Set<Thread> older = Thread.getAllStackTraces().keySet();
        row("Contracts").findViewById(R.id.download).performClick();
        QuizTrack track = (QuizTrack) top();
        assertTrue(Host.idleUntil(() -> !track.downloadDialog.isShowing(), 10000, older, 10));
        assertEquals("This category has no quizzes.", text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void aDownloadEndingAfterTheTrackerIsLeftClosesItsDialog() throws Exception {
        tracker();
        // The dictionary download blocks on this latch until the test has left the tracker for the
        // learn screen.
        CountDownLatch left = new CountDownLatch(1);
        QuizTrack.bf = new BusinessFunctions() {
            @Override
            public String dictionary(String no, String category) {
                try {
                    left.await();
                } catch (InterruptedException ignored) {
                }
                return super.dictionary(no, category);
            }
        };
        Set<Thread> older = Thread.getAllStackTraces().keySet();
        QuizTrack track = (QuizTrack) top();
        row("Contracts").findViewById(R.id.download).performClick();
        Host.idle();
        Host.confirm();
        Host.drawer(main, R.id.learn);
        // Released only after leaving, so the download finishes while the tracker is no longer
        // shown, yet its dialog must still close.
        left.countDown();
        assertTrue(Host.idleUntil(() -> !track.downloadDialog.isShowing(), 10000, older, 10));
    }

    private void start() throws InterruptedException {
        // setup() takes the activity through create, start and resume before any check.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertTrue(Host.idleUntil(() -> Host.find(top().getView(), "Greetings") != null, 30000));
    }

    /** Starts as a subscriber and opens the quiz tracker from the drawer. */
    private void tracker() throws InterruptedException {
        // Must be added before launch, since the purchase query runs at start-up.
        Inventory.OWNED_BY_TESTS.add(new BusinessVariables().monthLicense);
        start();
        // The subscribed state is set once that query returns, so it is polled rather than read
        // once.
        assertTrue(Host.idleUntil(MainActivity::getSubScriptionState, 5000));
        Host.drawer(main, R.id.quiz);
        assertTrue(Host.idleUntil(() -> row("Contracts") != null, 5000));
    }

    /** Plays the clip behind audio into an error; a second tap then plays it, not "Please wait!". */
    private void interrupted(View audio) throws InterruptedException {
        // A 400 ms clip with an unknown I/O error scheduled at 100 ms, returned for every data
        // source.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(400, 0);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        // Clears earlier toasts so an old "Player interrupted" cannot satisfy the wait.
        ShadowToast.reset();
        Set<Thread> older = Thread.getAllStackTraces().keySet();
        audio.performClick();
        assertTrue(Host.idleUntil(() -> "Player interrupted".equals(ShadowToast.getTextOfLatestToast()), 5000, older, 50));
        // Restores normal media so the second tap can play.
        Host.media();
        audio.performClick();
        Host.workers(older, 5000);
        Host.idle();
        assertNotEquals("Please wait!", ShadowToast.getTextOfLatestToast());
    }

    /** Opens a free lesson from its tile and taps its quiz button. */
    private void openQuizzes(String lesson) throws InterruptedException {
        click(lesson);
        assertTrue(Host.idleUntil(() -> Host.vocabulary(main) != null, 30000));
        // The quiz button sits on the lesson's vocabulary view.
        Host.vocabulary(main).findViewById(R.id.quiz).performClick();
        assertTrue(Host.idleUntil(() -> top() instanceof CategoryQuizzes && Host.find(top().getView(), "business card") != null, 30000));
    }

    /** Picks the answer with this letter and marks it; returns the result dialog. */
    private Dialog mark(String letter) {
        click(letter);
        // Picking a letter alone records nothing; the mark button opens the result dialog.
        top().getView().findViewById(R.id.mark).performClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** What the player is given for one of the app's raw sounds. */
    private DataSource sound(int raw) {
        // Built from the raw resource id the same way the player is given it, so the data sources
        // compare equal.
        return DataSource.toDataSource(main, Uri.parse("android.resource://" + main.getPackageName() + "/" + raw));
    }

    /** The state icon of the quiz card with this name. */
    private int state(String name) {
        View card = Host.find(top().getView(), name);
        while (card.getId() != R.id.quizCard) card = (View) card.getParent();
        return Host.image(card, R.id.state);
    }

    /** The quiz tracker's row for this category. */
    private View row(String name) {
        View text = top() instanceof QuizTrack && top().getView() != null ? Host.find(top().getView(), name) : null;
        // The text's parent is the whole row, where the download button and indicator live.
        return text == null ? null : (View) text.getParent();
    }

    private Fragment top() {
        return Host.top(main);
    }

    private String text(int id) {
        // Null when the top fragment has no view or lacks this id, so polling conditions can call
        // it safely.
        View v = top().getView() == null ? null : top().getView().findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the text on the top screen, through the nearest view that takes clicks. */
    private void click(String text) {
        // Idles afterwards so the tap's fragment changes have taken effect before the next check.
        Host.click(top().getView(), text);
        Host.idle();
    }
}
