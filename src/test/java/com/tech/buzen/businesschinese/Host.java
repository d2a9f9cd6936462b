package com.tech.buzen.businesschinese;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start: the stand-in content server from stubs/ at the
 * address of bv.domGet (started when nothing answers there, stopped when the JVM ends), media info
 * for Robolectric's MediaPlayer, waiting on the main looper while background work finishes, and
 * finding, reading and tapping what the screens show.
 */
class Host {

    static void server() throws Exception {
        if (listening()) return;
        Process server = new ProcessBuilder("java", "stubs/server/ContentServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/content-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !listening(); i++) Thread.sleep(100);
    }

    static boolean listening() {
        try {
            URL url = new URL(new BusinessVariables().domGet);
            try (Socket ignored = new Socket(url.getHost(), url.getPort())) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    static void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(25);
        }
    }

    /**
     * Like idleUntil, but each round first lets the app's worker threads finish, so their posts
     * reach the looper in the order the app makes them, and lets the looper's clock run step ms.
     */
    static boolean idleUntil(BooleanSupplier condition, long millis, Set<Thread> older, long step) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            workers(older, end - System.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    /** Waits, up to millis in all, for the threads the app started (named Thread-*, not in older) to end. */
    static void workers(Set<Thread> older, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!older.contains(t) && t.getName().startsWith("Thread-")) t.join(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    /** How many local receivers are registered for the action. */
    static int receivers(Context context, String action) throws Exception {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> list = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(context))).get(action);
        return list == null ? 0 : list.size();
    }

    /** Runs what the main looper has due. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment the main screen's content frame shows. */
    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The activity the given one started last, taken off its list. */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks a drawer item, as a tap on it does. */
    static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Taps the latest alert's positive button. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The last visible text view under view (the topmost, where screens lie on each other) showing text, or null. */
    static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the text under view, through the nearest view that takes clicks. */
    static void click(View view, String text) {
        View clicked = find(view, text);
        while (!clicked.hasOnClickListeners()) clicked = (View) clicked.getParent();
        clicked.performClick();
    }

    /** Adds the shown text views under view that have text, in layout order. */
    static void collect(View view, List<TextView> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The texts collect finds under view. */
    static List<String> texts(View view) {
        List<TextView> views = new ArrayList<>();
        collect(view, views);
        List<String> texts = new ArrayList<>();
        for (TextView t : views) texts.add(t.getText().toString());
        return texts;
    }

    /** The drawable resource the image view id under view shows, 0 when none. */
    static int image(View view, int id) {
        ImageView image = view.findViewById(id);
        return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The list of the Categories screen on top in the latest MainActivity, or null. */
    static ListView categories() {
        Fragment top = top((MainActivity) MainActivity.staticContext);
        return top instanceof Categories ? ((Categories) top).lv : null;
    }

    /** Whether that list shows tiles. */
    static boolean tilesShown() {
        ListView lv = categories();
        return lv != null && lv.getAdapter() != null && rows(lv) > 0;
    }

    /** The shown Categories tile with this title, or null. */
    static View tile(String name) {
        ListView lv = categories();
        if (lv == null || !lv.isShown()) return null;
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (!(row instanceof ViewGroup)) continue;
            for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                TextView title = ((ViewGroup) row).getChildAt(j).findViewById(R.id.categoryTitle);
                if (title != null && name.contentEquals(title.getText())) return ((ViewGroup) row).getChildAt(j);
            }
        }
        return null;
    }

    /** The list's rows of data: the adapter's count less header and footer views. */
    static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The vocabulary tab's view of the lesson the content frame shows, once resumed; else null. */
    static View vocabulary(MainActivity main) {
        Fragment top = top(main);
        if (!(top instanceof CategoryDictionaryTabs) || !top.isResumed()) return null;
        View words = null;
        for (Fragment f : top.getChildFragmentManager().getFragments())
            if (f instanceof CategoryDictionaryVocabulary && f.getView() != null) words = f.getView();
        return words;
    }

    /**
     * A downward drag on a pull-to-refresh layout, far enough to start its refresh. The layout
     * starts it when its spinner's view animation ends; Robolectric runs that animation but, drawing
     * nothing, never ends it on the view as a draw pass would, so that end is delivered here.
     */
    static void pull(View swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 420; y += 20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 420, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < ((ViewGroup) swipe).getChildCount(); i++) {
            if (((ViewGroup) swipe).getChildAt(i) instanceof ImageView) end.invoke(((ViewGroup) swipe).getChildAt(i));
        }
    }
}
