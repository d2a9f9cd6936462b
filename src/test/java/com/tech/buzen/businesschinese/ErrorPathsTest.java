package com.tech.buzen.businesschinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The error paths the screens check for: no network, the server's answer of success 0, an empty
 * search field and a downloaded file that is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {
    private final BusinessVariables bv = new BusinessVariables();

    private BusinessDB words(int count) {
        BusinessDB bd = new BusinessDB(RuntimeEnvironment.getApplication());
        for (int no = 1; no <= count; no++) {
            bd.addDictionary("" + (1000 + no), "" + no, bv.vocabulary, "1", "word" + no, "中", "zhong", "", "", "",
                    bv.domGet + "media/a.wav", "1", "" + no);
        }
        return bd;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Search search(String key) {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        ((EditText) search.findViewById(R.id.search)).setText(key);
        return search;
    }

    @Test
    public void offlineScreensSayNoConnection() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(BusinessNetwork.isNetworkAvailable(RuntimeEnvironment.getApplication()));

        SetUp setUp = Robolectric.buildActivity(SetUp.class).setup().get();
        assertEquals("No Internet Connection", text(setUp, R.id.error));
        assertEquals(View.VISIBLE, setUp.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, setUp.findViewById(R.id.loader).getVisibility());
        assertEquals(0, SetUp.bd.countCategories());

        words(1);
        assertEquals("No internet connection!!", text(search("zzz"), R.id.error));
    }

    @Test
    public void serverAnswerOfNothingIsShown() throws Exception {
        Host.server();
        BusinessDB bd = words(24);
        Intent dictionary = new Intent(RuntimeEnvironment.getApplication(), SetUp.class).putExtra(bv.setup, bv.dictionary);
        SetUp setUp = Robolectric.buildActivity(SetUp.class, dictionary).setup().get();
        assertTrue(Host.idleUntil(() -> text(setUp, R.id.error).length() > 0, 20000));
        assertEquals("All words are downloaded", text(setUp, R.id.error));
        assertFalse(setUp.isFinishing());
        assertEquals(24, bd.countDictionary());

        Search search = search("zzz");
        assertTrue(Host.idleUntil(() -> !text(search, R.id.error).contains("Online"), 20000));
        assertEquals("No results for 'zzz'", text(search, R.id.error));
        assertEquals(24, bd.countDictionary());
    }

    @Test
    public void searchNeedsAWordAndStoredWords() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        ((EditText) search.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Enter word to search", text(search, R.id.error));
        ((EditText) search.findViewById(R.id.search)).setText("card");
        assertEquals("No category downloaded yet!!", text(search, R.id.error));
    }

    @Test
    public void downloadWhoseFileIsGone() throws Exception {
        Host.server();
        Host.media();
        words(1).downloaded("1001", "gone.wav");
        assertFalse(new File(Environment.getExternalStorageDirectory(), bv.appFolder + "/gone.wav").exists());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.downloads, 0);
        assertTrue(Host.idleUntil(() -> Downloads.lv != null && Downloads.lv.getAdapter() != null, 20000));

        View row = Downloads.lv.getAdapter().getView(0, null, Downloads.lv);
        assertEquals("gone.wav", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.audio).performClick();
        assertTrue(Host.idleUntil(() -> "Resource no longer on device".equals(ShadowToast.getTextOfLatestToast()), 20000));

        row.findViewById(R.id.delete).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> new BusinessDB(main).countDownloads() == 0, 5000));
        TextView error = MainActivity.currentFragment.getView().findViewById(R.id.error);
        assertEquals("No downloads", error.getText().toString());
    }
}
