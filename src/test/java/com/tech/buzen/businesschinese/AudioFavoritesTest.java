/*
 * Robolectric tests that launch MainActivity, usually open the Greetings lesson, and then tap
 * rows, Play All, share and favourite buttons, checking toasts, icons, receiver counts and the
 * favourite flags in BusinessDB. The shadow media player's info provider, installed by media,
 * records every data source the app sets in played, with the time of each in playedAt. Waiting is
 * done through until, which hands the condition to Host.idleUntil along with the snapshot of older
 * threads. Before each test, host calls Host.server and resets the player to prepare with no
 * delay.
 */
package com.tech.buzen.businesschinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * A lesson's audio (a row's play button, Play All, the stop broadcast; MainActivity's clip queue and
 * progress poll), sharing and favourites, and the Favorites screen, driven against the stand-in
 * content server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AudioFavoritesTest {

    /**
     * The tests expect the app to play clips from URLs under this prefix, one .wav file per word
     * or phrase.
     */
    private static final String MEDIA = "http://127.0.0.1:8765/media/";
    private final BusinessVariables bv = new BusinessVariables();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A snapshot of the threads alive when the test object is built. It is handed to every Host
     * wait below, which lets those waits tell these threads apart from the ones the app starts
     * later.
     */
    private final Set<Thread> older = new HashSet<>(Thread.getAllStackTraces().keySet());
    /** What the players were given to play, and when (System.nanoTime). */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Kept in step with played: index i holds the time of the i-th data source.
     */
    private final List<Long> playedAt = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Each test can call media again afterwards to give clips a longer prepare delay.
     */
    @Before
    public void host() throws Exception {
        Host.server();
        media(0);
    }

    @Test
    public void rowPlayButtonPlaysItsClipWithBufferingPlayingPlayedStates() throws Exception {
        openGreetings();
        media(100);
        ListView lv = CategoryDictionaryVocabulary.lv;
        // What the row's play button shows after each layout of the screen.
        List<String> seen = new ArrayList<>();
        lv.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            View row = shownRow(lv, "business card");
            String state = icon(lv, "business card") + (row.findViewById(R.id.buffering).isShown() ? "+spinner" : "");
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) seen.add(state);
        });
        shownRow(lv, "business card").findViewById(R.id.audio).performClick();
        // Waits up to 20 s for the app's worker threads before the second tap, so the first clip
        // is already underway when colleague is tapped.
        Host.workers(older, 20000);
        // Only one clip at a time.
        shownRow(lv, "colleague").findViewById(R.id.audio).performClick();
        // The first clip is 400 ms long; the rewind icon means it has ended. The colleague tap
        // made during it was refused with a toast and never reached the player.
        assertTrue(until(() -> icon(lv, "business card") == R.drawable.ic_rewind));
        assertEquals("Please wait!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(DataSource.toDataSource(MEDIA + "mingpian.wav")), played);
        // States are icon ids in text form, so the play icon is removed by its string;
        // List.remove(Object) drops only the first match, which is the state before the tap.
        seen.remove("" + R.drawable.ic_play);
        assertEquals(Arrays.asList(R.drawable.ic_stop + "+spinner", "" + R.drawable.ic_graphic_eq, "" + R.drawable.ic_rewind), seen);

        // A downloaded clip plays from the app folder instead of the URL.
        File local = new File(Environment.getExternalStorageDirectory(), bv.appFolder + "/tongshi.wav");
        local.getParentFile().mkdirs();
        java.nio.file.Files.write(local.toPath(), new byte[]{'R', 'I', 'F', 'F'});
        shownRow(lv, "colleague").findViewById(R.id.audio).performClick();
        // Two sources in all: the colleague tap made during the first clip added none.
        assertTrue(until(() -> played.size() == 2 && icon(lv, "colleague") == R.drawable.ic_rewind));
        assertEquals(DataSource.toDataSource(local.getPath()), played.get(1));
    }

    @Test
    public void clipThatCannotBeOpenedResetsTheRowAndFreesThePlayer() throws Exception {
        openGreetings();
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "mingpian.wav"), new IOException("404"));
        ListView lv = CategoryDictionaryVocabulary.lv;
        shownRow(lv, "business card").findViewById(R.id.audio).performClick();
        assertTrue(until(() -> "Player interrupted".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(until(() -> icon(lv, "business card") == R.drawable.ic_play));
        // A second row that plays after the failure shows the player was freed instead of left
        // busy.
        shownRow(lv, "colleague").findViewById(R.id.audio).performClick();
        assertTrue(until(() -> icon(lv, "colleague") == R.drawable.ic_rewind));
        assertEquals(Arrays.asList(DataSource.toDataSource(MEDIA + "tongshi.wav")), played);
    }

    @Test
    public void playAllPlaysTheWholeListInTurnAtTheSpeedSetting() throws Exception {
        openGreetings();
        MainActivity.setTurboSpeed(3);
        View list = vocabulary().getView();
        View card = list.findViewById(R.id.turboCard);
        List<String> words = Arrays.asList("business card", "colleague", "manager", "company", "customer");
        list.findViewById(R.id.playAll).performClick();
        for (int i = 0; i < words.size(); i++) {
            // A copy of the loop index, since the lambda can capture only an effectively final
            // variable.
            int n = i + 1;
            assertTrue(until(() -> played.size() == n));
            assertTrue(card.isShown());
            assertEquals(words.get(i), ((TextView) card.findViewById(R.id.english)).getText().toString());
            // Speed 3: a pause of 3 * 100 + 100 ms after each clip.
            if (i > 0) assertTrue(playedAt.get(i) - playedAt.get(i - 1) >= 400_000_000L);
        }
        // The turbo card hides once the fifth clip has played and nothing is left.
        assertTrue(until(() -> !card.isShown()));
        List<DataSource> clips = new ArrayList<>();
        for (String clip : new String[]{"mingpian", "tongshi", "jingli", "gongsi", "kehu"}) {
            clips.add(DataSource.toDataSource(MEDIA + clip + ".wav"));
        }
        assertEquals(clips, played);
    }

    @Test
    public void stopBroadcastStopsPlayAll() throws Exception {
        openGreetings();
        View list = vocabulary().getView();
        View card = list.findViewById(R.id.turboCard);
        list.findViewById(R.id.playAll).performClick();
        assertTrue(until(() -> played.size() == 1 && card.isShown()));
        // Leaving the screen sends the stop broadcast.
        controller.pause();
        assertTrue(until(() -> !card.isShown()));
        // A fixed 2 s wait with a condition that never holds, so a chain that went on would have
        // set a second source by now.
        until(() -> false, 2000);
        assertEquals(1, played.size());
        assertFalse(card.isShown());
    }

    @Test
    public void playAllTappedInThePauseBetweenClipsStopsIt() throws Exception {
        openGreetings();
        MainActivity.setTurboSpeed(9);
        for (View list : new View[]{vocabulary().getView(), (View) CategoryDictionaryPhrases.lv.getParent().getParent()}) {
            played.clear();
            View card = list.findViewById(R.id.turboCard);
            list.findViewById(R.id.playAll).performClick();
            // The first clip has ended; speed 9 pauses 1 s before the next.
            assertTrue(until(() -> Host.image(card, R.id.audio) == R.drawable.ic_rewind));
            list.findViewById(R.id.playAll).performClick();
            until(() -> false, 1500);
            assertEquals(1, played.size());
            assertFalse(card.isShown());
        }
    }

    @Test
    public void leavingTheLessonReleasesItsPlayerAndReceivers() throws Exception {
        openGreetings();
        // The second phrase's clip is downloaded: the chain could play it with the lesson gone.
        File local = new File(Environment.getExternalStorageDirectory(), bv.appFolder + "/jieshao.wav");
        local.getParentFile().mkdirs();
        java.nio.file.Files.write(local.toPath(), new byte[]{'R', 'I', 'F', 'F'});
        ((View) CategoryDictionaryPhrases.lv.getParent().getParent()).findViewById(R.id.playAll).performClick();
        assertTrue(until(() -> played.size() == 1));
        // The count of stop receivers while the lesson is open, measured against the count after
        // leaving.
        int registered = Host.receivers(main, bv.stopPlayers);
        // The drawer leaves the lesson without the stop broadcast.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.favorites));
        until(() -> false, 2000);
        assertEquals(1, played.size());
        // The lesson's two lists have unregistered their receivers; Favorites has registered one.
        assertEquals(registered - 1, Host.receivers(main, bv.stopPlayers));
    }

    @Test
    public void aRowWithoutAnAudioLinkSaysSo() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertTrue(until(() -> Host.tile("Greetings") != null));
        new BusinessDB(app).addDictionary("3001", "1", bv.phrase, "1", "", "", "", "Deal.", "成交。", "Chéngjiāo.", null, "1", "1");
        Host.tile("Greetings").performClick();
        assertTrue(until(() -> vocabulary() != null && CategoryDictionaryPhrases.lv.getChildCount() > 0));
        shownRow(CategoryDictionaryPhrases.lv, "Deal.").findViewById(R.id.audio).performClick();
        // Waits at most 5 s for the toast instead of the default 20 s.
        assertTrue(until(() -> "No audio".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void queuePlaysItsClipsInTurn() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.audioQueue.addAll(Arrays.asList(MEDIA + "mingpian.wav", MEDIA + "tongshi.wav"));
        ImageView icon = new ImageView(main);
        MainActivity.prePareQueue(new CircularProgressBar(main, null), icon);
        assertTrue(until(() -> MainActivity.audioQueue.isEmpty()));
        assertEquals(Arrays.asList(DataSource.toDataSource(MEDIA + "mingpian.wav"), DataSource.toDataSource(MEDIA + "tongshi.wav")), played);
        assertEquals(R.drawable.ic_rewind, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stoppedClipStopsItsProgressPoll() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.prePareAudio(MEDIA + "mingpian.wav");
        MainActivity.play(new CircularProgressBar(main, null), new ImageView(main));
        main.onBackPressed();
        // Task by task: while the poll runs on, the looper never falls idle.
        for (int i = 0; i < 500 && MainActivity.hdlr.hasMessages(0); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(MainActivity.hdlr.hasMessages(0));
    }

    @Test
    public void shareSendsTheWordThroughTheChooser() throws Exception {
        openGreetings();
        shownRow(CategoryDictionaryVocabulary.lv, "business card").findViewById(R.id.share).performClick();
        assertEquals("English: business card\n\nTanslates as: míngpiàn\nWritten as: 名片\n\n"
                + "Check out this new app. Improve your Business Chinese with this app now!\n"
                + "https://play.google.com/store/apps/details?id=com.tech.buzen.businesschinese", shared());
        shownRow(CategoryDictionaryPhrases.lv, "Nice to meet you.").findViewById(R.id.share).performClick();
        assertTrue(shared().startsWith("English: Nice to meet you.\n\nTanslates as: Hěn gāoxìng rènshi nín.\n"
                + "Written as: 很高兴认识您。\n"));
    }

    @Test
    public void favouritesToggleAndFavoritesScreenListsPagesAndRemoves() throws Exception {
        openGreetings();
        BusinessDB bd = new BusinessDB(app);
        ListView words = CategoryDictionaryVocabulary.lv, phrases = CategoryDictionaryPhrases.lv;
        shownRow(words, "colleague").findViewById(R.id.fav).performClick();
        assertTrue(until(() -> favIcon(words, "colleague") == R.drawable.fav));
        assertEquals("true", bd.getDictionaryById("1002").get(bv.d_fav));
        shownRow(words, "colleague").findViewById(R.id.fav).performClick();
        assertTrue(until(() -> favIcon(words, "colleague") == 0));
        assertEquals("false", bd.getDictionaryById("1002").get(bv.d_fav));
        shownRow(words, "business card").findViewById(R.id.fav).performClick();
        shownRow(phrases, "Nice to meet you.").findViewById(R.id.fav).performClick();
        // Only the favourites from this test: business card and the phrase, after colleague went
        // back to false.
        assertEquals(2, bd.countFavorites());

        // Favorites lists them newest first.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.favorites));
        assertTrue(until(() -> Favorites.lv != null && Favorites.lv.isShown() && Favorites.lv.getChildCount() > 0));
        assertEquals(Arrays.asList("Nice to meet you.", "business card"), titles(Favorites.lv));
        // Removing one takes it off the list and out of the favourites.
        shownRow(Favorites.lv, "business card").findViewById(R.id.fav).performClick();
        assertTrue(until(() -> titles(Favorites.lv).equals(Arrays.asList("Nice to meet you."))));
        assertEquals("false", bd.getDictionaryById("1001").get(bv.d_fav));
        // A pull reloads the list from its first page, in place of the rows it showed.
        Host.pull((View) Favorites.lv.getParent());
        // After the pull the list holds the one remaining favourite, not that row added again to
        // the old ones.
        assertEquals(1, Host.rows(Favorites.lv));

        // More favourites than a page (20): the end of the list pages in the rest.
        for (int i = 1; i <= 21; i++) {
            bd.addDictionary("" + (2000 + i), "" + (100 + i), bv.vocabulary, "1", "word " + i, "词", "ci", "", "", "",
                    MEDIA + "kehu.wav", "1", "" + i);
            bd.dictionaryFav("" + (2000 + i));
        }
        main.onNavigationItemSelected(new RoboMenuItem(R.id.favorites));
        assertTrue(until(() -> Favorites.lv != null && Favorites.lv.isShown() && Host.rows(Favorites.lv) == 20));
        ListView lv = Favorites.lv;
        assertEquals("word 21", titles(lv).get(0));
        // Row 19, the last of the first page, is selected so the end of the list is in view.
        lv.setSelection(19);
        // A drag while the next page loads finds the list as its adapter was last told.
        layout(lv);
        // Lets any page load begun by the layout pass finish before the drag.
        Host.workers(older, 20000);
        long t = SystemClock.uptimeMillis();
        // The drag goes down at y 300 and moves to y 200, 100 px upward, then lifts.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, action == MotionEvent.ACTION_DOWN ? 300 : 200, 0));
        // The footer count of zero shows the loading footer was taken off once the last page came
        // in.
        assertTrue(until(() -> Host.rows(lv) == 22 && lv.getFooterViewsCount() == 0));
        assertEquals(Arrays.asList("word 1", "Nice to meet you."), titles(lv).subList(20, 22));
    }

    @Test
    public void favoritesViewMadeAgainListsItsRowsAndListensOnce() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        BusinessDB bd = new BusinessDB(app);
        bd.addDictionary("2001", "101", bv.vocabulary, "1", "word 1", "词", "ci", "", "", "", MEDIA + "kehu.wav", "1", "1");
        bd.dictionaryFav("2001");
        int before = Host.receivers(main, bv.stopPlayers);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.favorites));
        Host.idle();
        Fragment favorites = Host.top(main);
        main.getSupportFragmentManager().beginTransaction().detach(favorites).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(favorites).commitNow();
        assertEquals(Arrays.asList("word 1"), titles(Favorites.lv));
        assertEquals(before + 1, Host.receivers(main, bv.stopPlayers));
    }

    @Test
    public void removingAFavouriteWhileAnotherPlaysKeepsTheListWhole() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        BusinessDB bd = new BusinessDB(app);
        for (int i = 1; i <= 2; i++) {
            bd.addDictionary("" + (2000 + i), "" + (100 + i), bv.vocabulary, "1", "word " + i, "词", "ci", "", "", "", MEDIA + "kehu.wav", "1", "" + i);
            bd.dictionaryFav("" + (2000 + i));
        }
        main.onNavigationItemSelected(new RoboMenuItem(R.id.favorites));
        Host.idle();
        ListView lv = Favorites.lv;
        shownRow(lv, "word 1").findViewById(R.id.audio).performClick();
        Host.workers(older, 20000);
        shownRow(lv, "word 2").findViewById(R.id.fav).performClick();
        assertTrue(until(() -> titles(lv).equals(Arrays.asList("word 1"))));
    }

    // ---- helpers ----

    /** Measures and lays out the view again at its size, as a layout pass does. */
    private static void layout(View view) {
        view.requestLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Media info for every clip (400 ms long, prepared after delay ms), recording what plays. */
    private void media(int delay) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            playedAt.add(System.nanoTime());
            return new ShadowMediaPlayer.MediaInfo(400, delay);
        });
    }

    /** Starts the app, taps the Greetings tile and waits for its lesson. */
    private void openGreetings() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertTrue(until(() -> Host.tile("Greetings") != null));
        Host.tile("Greetings").performClick();
        // Both lists must have laid out rows, since most tests tap rows in either tab.
        assertTrue(until(() -> vocabulary() != null && CategoryDictionaryVocabulary.lv.getChildCount() > 0
                && CategoryDictionaryPhrases.lv != null && CategoryDictionaryPhrases.lv.getChildCount() > 0));
    }

    /**
     * Looks inside the added tabs fragment's child manager and takes the vocabulary tab only once
     * it has a view; null until then, which until treats as not ready.
     */
    private CategoryDictionaryVocabulary vocabulary() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryDictionaryTabs && f.isAdded()) {
                for (Fragment tab : f.getChildFragmentManager().getFragments()) {
                    if (tab instanceof CategoryDictionaryVocabulary && tab.getView() != null) return (CategoryDictionaryVocabulary) tab;
                }
            }
        }
        return null;
    }

    /** The row the list shows for a word or phrase, or null. */
    private static View shownRow(ListView lv, String title) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (title.contentEquals(title(row))) return row;
        }
        return null;
    }

    /** A row's title: the English word, or the English phrase. */
    private static String title(View row) {
        TextView english = row.findViewById(R.id.english), ephrase = row.findViewById(R.id.ephrase);
        if (english == null) return "";
        return (english.isShown() ? english : ephrase).getText().toString();
    }

    /** Every row's title, as the list's adapter builds the rows. */
    private static List<String> titles(ListView lv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < Host.rows(lv); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView english = row.findViewById(R.id.english), ephrase = row.findViewById(R.id.ephrase);
            boolean word = row.findViewById(R.id.vocabulary).getVisibility() == View.VISIBLE;
            titles.add((word ? english : ephrase).getText().toString());
        }
        return titles;
    }

    private static int icon(ListView lv, String title) {
        return resource(lv, title, R.id.audio);
    }

    private static int favIcon(ListView lv, String title) {
        return resource(lv, title, R.id.favIcon);
    }

    /**
     * Returns 0 when the row is not on screen, the same value a row with no image gives for
     * favIcon.
     */
    private static int resource(ListView lv, String title, int id) {
        View row = shownRow(lv, title);
        return row == null ? 0 : Host.image(row, id);
    }

    /** The text of the share chooser the app opened last. */
    private String shared() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean until(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 20 s.
        return until(condition, 20000);
    }

    /** Runs the main looper, 20 ms at a time, until the condition holds. */
    private boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        return Host.idleUntil(condition, millis, older, 20);
    }
}
