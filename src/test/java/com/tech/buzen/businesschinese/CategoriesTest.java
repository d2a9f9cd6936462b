/*
 * Robolectric tests that drive the category screens as a user would: the splash screen, the
 * first-run download, pull-to-refresh, the daily auto-update, nested child categories and the
 * SetUp activity. Each test starts from Host.server and Host.media. The tests read tiles from the
 * top fragment through Host.top and Host.texts. They prepare stale or partial stores straight
 * through BusinessDB, and they set MainActivity's static last-update and auto-update settings.
 * Every wait goes through until, which advances the main looper's clock 50 ms per poll so that
 * delayed messages and animations run.
 */
package com.tech.buzen.businesschinese;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Launch, first run, refresh (pull, daily auto-update, Settings), child categories and the SetUp
 * screen, driven as a user would against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private final BusinessVariables bv = new BusinessVariables();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The expected top-level tiles in order; the store holds 5 categories, and the other two are
     * children of Trade.
     */
    private final List<String> top = Arrays.asList("Greetings", "Meetings", "Trade");

    @Before
    public void host() throws Exception {
        Host.server();
        Host.media();
    }

    @Test
    public void splashOpensMainActivityWithCategoryTiles() throws Exception {
        long start = System.nanoTime();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && (next == null || !splash.isFinishing()); i++) {
            Thread.sleep(50);
            if (next == null) next = shadowOf(splash).getNextStartedActivity();
        }
        assertTrue(System.nanoTime() - start >= 950_000_000L);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(until(() -> tiles(main).equals(top)));
        // The title bar of the nested list stays hidden on the root list.
        assertEquals(View.GONE, Host.top(main).getView().findViewById(R.id.categoryBar).getVisibility());
    }

    @Test
    public void firstRunShowsSetupDialogAndStoresCategories() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog setup = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The dialog is picked out by its text, since other dialogs may also have been shown.
            if (Host.find(d.getWindow().getDecorView(), "Setting up Business Chinese") != null) setup = d;
        }
        assertNotNull(setup);
        assertTrue(until(() -> tiles(main).equals(top)));
        assertFalse(setup.isShowing());
        // Five stored but three tiles shown: Greetings, Meetings and Trade at the top, with
        // Negotiation and Contracts under Trade.
        assertEquals(5, new BusinessDB(app).countCategories());
        assertEquals(BusinessFunctions.today(), MainActivity.getLastUpdate());
    }

    @Test
    public void pullToRefreshStoresCategoriesAgainAndShowsThem() throws Exception {
        firstRun();
        BusinessDB bd = stale();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(until(() -> tiles(main).equals(Arrays.asList("Old", "Meetings", "Trade"))));
        // A nested list opened and closed first leaves this list its own.
        Fragment root = Host.top(main);
        Host.click(root.getView().findViewById(R.id.lv), "Trade");
        assertTrue(until(() -> Host.top(main) != root));
        Host.top(main).getView().findViewById(R.id.categoryBar).performClick();
        assertTrue(until(() -> Host.top(main) == root));
        SwipeRefreshLayout swipe = root.getView().findViewById(R.id.swiperefresh);
        Host.pull(swipe);
        // The pull has to put back all 5 rows and the original names, then stop the spinner.
        assertTrue(until(() -> bd.countCategories() == 5 && tiles(main).equals(top) && !swipe.isRefreshing()));
        // Offline, a pull stops its spinner and says why.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.pull(swipe);
        // Offline, the spinner stops at once without waiting on the looper.
        assertFalse(swipe.isRefreshing());
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyAutoUpdateRunsOnceADayWhenOn() throws Exception {
        firstRun();
        BusinessDB bd = stale();
        // Updated today: a new launch keeps the stored categories.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fixed 1.5 s wait whose condition never holds, giving an update time to run if one were
        // wrongly started.
        until(() -> false, 1500);
        assertEquals("Old", bd.getCategoryName("1"));
        // Not updated today but auto-update off: still kept.
        MainActivity.setLastUpdate("--");
        MainActivity.setAutoUpdateSetting(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> false, 1500);
        assertEquals("Old", bd.getCategoryName("1"));
        // Not updated today and auto-update on: the launch stores them again.
        MainActivity.setAutoUpdateSetting(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(until(() -> bd.countCategories() == 5 && "Greetings".equals(bd.getCategoryName("1"))));
        assertEquals(BusinessFunctions.today(), MainActivity.getLastUpdate());
        // The tiles show what the update stored.
        assertTrue(until(() -> tiles(main).equals(top)));
    }

    @Test
    public void parentTileOpensNestedListWithTitleBar() throws Exception {
        MainActivity main = firstRun();
        Fragment root = Host.top(main);
        Host.click(Host.top(main).getView().findViewById(R.id.lv), "Trade");
        assertTrue(until(() -> Host.top(main) != root && tiles(main).equals(Arrays.asList("Negotiation", "Contracts"))));
        View bar = Host.top(main).getView().findViewById(R.id.categoryBar);
        assertTrue(bar.isShown());
        assertEquals("Trade", ((TextView) bar.findViewById(R.id.categoryTitle)).getText().toString());
        bar.performClick();
        assertTrue(until(() -> Host.top(main) == root && tiles(main).equals(top)));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void offlineFirstRunOffersSetUpWhichFetchesCategoriesOnRetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Fragment categories = Host.top(main);
        assertEquals("No internet connection", ((TextView) categories.getView().findViewById(R.id.error)).getText().toString());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Set Up!", ((TextView) offer.findViewById(R.id.alertTitle)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause();
        assertEquals(SetUp.class.getName(), intent.getComponent().getClassName());

        SetUp setUp = Robolectric.buildActivity(SetUp.class, intent).setup().get();
        assertEquals("No Internet Connection", ((TextView) setUp.findViewById(R.id.error)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back, a pull on SetUp downloads the categories and finishes the
        // activity.
        Host.pull(setUp.findViewById(R.id.swiperefresh));
        assertTrue(until(setUp::isFinishing));
        assertEquals(5, new BusinessDB(app).countCategories());
        // Back on Categories, the list that the offline start left empty is built.
        controller.resume();
        assertTrue(until(() -> tiles(main).equals(top)));
    }

    @Test
    public void setUpBackAsksBeforeLeavingUnfinishedSetup() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SetUp setUp = Robolectric.buildActivity(SetUp.class).setup().get();
        setUp.onBackPressed();
        Host.idle();
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Back!", ((TextView) warn.findViewById(R.id.alertTitle)).getText().toString());
        warn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(setUp.isFinishing());
        setUp.onBackPressed();
        Host.idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != warn);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(setUp.isFinishing());
        // Once categories and dictionary are both stored, back leaves without asking.
        BusinessDB bd = new BusinessDB(app);
        // One category and one dictionary row are enough for SetUp to count setup as done.
        bd.addCategory("1", "0", "Greetings", "1", "", "false", "1");
        bd.addDictionary("1001", "1", "vocabulary", "1", "hello", "", "", "", "", "", "", "1", "1");
        SetUp done = Robolectric.buildActivity(SetUp.class).setup().get();
        done.onBackPressed();
        Host.idle();
        assertTrue(done.isFinishing());
        // No dialog was shown this time: the latest is still the one from before.
        assertTrue(ShadowDialog.getLatestDialog() == again);
    }

    @Test
    public void setUpDictionaryStoresAPageOrShowsTheServersMessage() throws Exception {
        Intent intent = new Intent(app, SetUp.class).putExtra(bv.setup, bv.dictionary);
        SetUp setUp = Robolectric.buildActivity(SetUp.class, intent).setup().get();
        assertTrue(until(setUp::isFinishing));
        BusinessDB bd = new BusinessDB(app);
        assertEquals(24, bd.countDictionary());
        // Nothing newer than the last stored word: the server's message stays on the screen.
        bd.addDictionary("1024", "24", "vocabulary", "3", "x", "", "", "", "", "", "", "1", "24");
        SetUp again = Robolectric.buildActivity(SetUp.class, intent).setup().get();
        TextView error = again.findViewById(R.id.error);
        assertTrue(until(() -> error.isShown()));
        assertEquals("All words are downloaded", error.getText().toString());
        // The error stays shown with the loader hidden and the activity still open, so the user
        // sees the message.
        assertFalse(again.findViewById(R.id.loader).isShown());
        assertFalse(again.isFinishing());
    }

    private MainActivity firstRun() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(until(() -> tiles(main).equals(top)));
        return main;
    }

    /** Renames category 1 and removes category 5 in the store, as an older download would have left them. */
    private BusinessDB stale() {
        BusinessDB bd = new BusinessDB(app);
        // Direct SQL makes the store look like an older download: category 1 renamed and category
        // 5 gone, leaving 4 rows.
        bd.getWritableDatabase().execSQL("UPDATE categories SET " + bv.c_name + " = ? WHERE " + bv.c_id + " = ?",
                new Object[]{"Old", "1"});
        bd.getWritableDatabase().execSQL("DELETE FROM categories WHERE " + bv.c_id + " = ?", new Object[]{"5"});
        assertEquals(4, bd.countCategories());
        return bd;
    }

    /** The tile titles that the top Categories list shows, in order. */
    private static List<String> tiles(MainActivity main) {
        Fragment f = Host.top(main);
        // Gives an empty list until the top fragment and its view exist, so until can poll from
        // launch onward.
        return f == null || f.getView() == null ? new ArrayList<>() : Host.texts(f.getView().findViewById(R.id.lv));
    }

    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The default wait is 30 s.
        return until(condition, 30000);
    }

    /** Idles the main looper, letting its clock run for layout and animations, until the condition holds. */
    private static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        return Host.idleUntil(() -> {
            // idleFor moves the looper's clock 50 ms and runs whatever falls due, so delays posted
            // by the app pass without real waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, millis);
    }
}
