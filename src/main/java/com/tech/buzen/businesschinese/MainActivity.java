/*
 * Hosts the main screen: a navigation drawer swaps fragments into R.id.content, while static
 * fields and SharedPreferences accessors let other screens read and write settings, play audio and
 * queue downloads. onCreate must run first, because it creates pref, editor, the media player, the
 * queues and the dialogs that the static methods use. Audio moves from audioQueue through
 * prePareQueue and play, which chain clips through completion listeners. Downloads move from
 * downloadQueue through downloadAudios and downloadQueuedAudios, one file per round trip through
 * the system DownloadManager. The in-app billing result sets a subscription flag that gates quiz
 * and dictionary access and decides whether an interstitial ad is loaded.
 */
package com.tech.buzen.businesschinese;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.navigation.NavigationView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.tech.buzen.businesschinese.util.IabBroadcastReceiver;
import com.tech.buzen.businesschinese.util.IabHelper;
import com.tech.buzen.businesschinese.util.IabResult;
import com.tech.buzen.businesschinese.util.Inventory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IabBroadcastReceiver.IabBroadcastListener {

    public static Toolbar toolbar;
    /**
     * Shared by every navigation branch; each branch assigns a fresh transaction here before
     * adding to it, so a stale value is never committed twice.
     */
    public static FragmentTransaction ft;
    /**
     * Holds the last fragment this activity placed through navigation; back presses do not update
     * it.
     */
    public static Fragment currentFragment;
    /**
     * The one player behind all the static audio methods. Each prepare method resets it first, so
     * starting a clip abandons whatever was loaded before.
     */
    public static MediaPlayer mPlayer;
    /**
     * Carries the progress runnable posted by play. Completion listeners call
     * removeCallbacksAndMessages(null) on it, which drops every pending message, not just that
     * runnable.
     */
    public static Handler hdlr = new Handler();
    static BusinessVariables bv;
    static BusinessDB bd;
    static BusinessFunctions bf;
    /**
     * Strings handed to setDataSource; index 0 is the clip currently prepared, and later entries
     * wait their turn.
     */
    public static ArrayList<String> audioQueue;
    public static Dialog downloadDialog;
    static Context staticContext;
    public static Dialog downloadMultipleAudios;
    /**
     * Each map must hold bv.d_audio, the URL to fetch, and bv.d_id, passed to bd.downloaded on
     * success. Only index 0 is ever read or removed.
     */
    public static ArrayList<HashMap<String, String>> downloadQueue;
    /**
     * Denominator of the progress percentage in downloadAudios, which compares it with the
     * remaining queue size to count finished files.
     */
    public static int totalDownload = 0;
    public static TextView dmaTitle, dmaDescription;
    public static InterstitialAd interstitialAd;
    /**
     * Set true only when the ad that finished loading is the current interstitialAd. The back
     * handler checks it before trying to show the ad.
     */
    public static boolean isAdReady = false;
    public static SharedPreferences pref;
    public static SharedPreferences.Editor editor;
    /**
     * The same object that onCreate stores in staticContext; the instance code uses this field and
     * the static code uses staticContext.
     */
    final Context context = this;
    DrawerLayout drawer;
    public static CardView search;
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    public static ArrayList<HashMap<String, String>> currentQuizArray;
    /**
     * Bound to the main looper, so runOnUI can be called from any thread, including
     * DownloadManager broadcast callbacks, and still touch views.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        staticContext = this;
        // pref and editor must exist before any static getter or setter runs; resetAdUnlocks and
        // getAppSession below already read through them.
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();

        // These three are created before resetAdUnlocks because it reads bv keys and bf.Now().
        bd = new BusinessDB(context);
        bf = new BusinessFunctions();
        bv = new BusinessVariables();

        //reset category ad unlocks before 30 days
        resetAdUnlocks();

        //set app session
        int appSession = getAppSession();
        // With the default of 1, the first launch reads 1 and stores 2, the second reads 2 and
        // stores 3, and so on. The survey thread and exit() treat odd stored values as sessions
        // where a prompt may appear, so prompts are possible from the second launch onward.
        setAppSession(appSession + 1);

        //initialize google play in app billing services
        queryInventories();

        // The billing query above is asynchronous, so this reads the flag stored by an earlier
        // run. A purchase confirmed during this launch only stops the ad from the next onCreate.
        if (!getSubScriptionState()) {
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Compares identity so that a callback for any other ad object cannot mark
                    // this one ready.
                    if (interstitialAd != null && interstitialAd == ad) {
                        isAdReady = true;
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }


            };

            interstitialAd = new InterstitialAd(this, context.getString(R.string.fb_placement_interstitial));

            // The ad is requested once per onCreate; nothing here loads another after it is shown.
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .build());
        }

        // Recreated on each onCreate, so any queued audio or downloads from a previous instance
        // are dropped.
        audioQueue = new ArrayList<String>();
        downloadQueue = new ArrayList<HashMap<String, String>>();
        currentQuizArray = new ArrayList<HashMap<String, String>>();

        search = findViewById(R.id.search);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.app_name);

        drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's home button and draws the hamburger icon; syncState
        // matches the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        // Tapping the drawer header only closes the drawer.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });


        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Search.class);
                startActivity(intent);
            }
        });


        mPlayer = new MediaPlayer();
        // AudioAttributes exists from API 21; older devices fall back to the legacy stream type
        // with the same music routing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mPlayer.setAudioAttributes(audioAttrib);

        } else {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        }
        // Returning true marks the error as handled, and by the MediaPlayer contract the
        // completion listener is then not called. A failed clip therefore neither resets the icon
        // nor advances audioQueue.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });

        // Not cancelable, so it leaves the screen only when code dismisses it; showDownloading
        // fills its texts and shows it.
        downloadDialog = new Dialog(context);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);
        try {
            // A null window background lets the layout draw its own shape; the try guards
            // getWindow, and a failure simply keeps the default background.
            downloadDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception f) {

        }

        // Clears any restored back stack, then replaces rather than adds Categories without
        // addToBackStack. Categories thus becomes the root that no back press pops, and reaching
        // it leads onBackPressed to exit().
        clearTransactions();

        ft = getSupportFragmentManager().beginTransaction();
        currentFragment = new Categories();
        Bundle bundle = new Bundle();
        currentFragment.setArguments(bundle);
        ft.replace(R.id.content, currentFragment);
        ft.commit();

        downloadMultipleAudios = new Dialog(context);
        downloadMultipleAudios.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadMultipleAudios.setCancelable(false);
        downloadMultipleAudios.setContentView(R.layout.download_dialog);
        try {
            downloadMultipleAudios.getWindow().setBackgroundDrawable(null);
        } catch (Exception f) {

        }

        // downloadAudios writes progress into these two views, so they are looked up once here.
        dmaTitle = downloadMultipleAudios.findViewById(R.id.action);
        dmaDescription = downloadMultipleAudios.findViewById(R.id.description);

        // Waits about one second (ten 100 ms sleeps) off the main thread, then offers the survey
        // only when the session count is odd and both the rating and survey flags are still true.
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {

                    int waited = 0, milliseconds = 100;
                    while (waited < 1000) {
                        sleep(milliseconds);
                        waited += milliseconds;
                    }

                    int appSession = getAppSession();
                    if (appSession % 2 == 1 && getRatingState() && getSurvey()) {//show survey

                        bf.inAppSurvey(context, MainActivity.this);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        mThread.start();
    }

    /**
     * Removes every category ad unlock whose stored date is 30 or more whole days before bf.Now().
     * Both dates are parsed with bv.dateTimeFormat, and a row that fails to parse is kept and its
     * error printed.
     */
    void resetAdUnlocks() {
        AdDB adDb = new AdDB(context);
        ArrayList<HashMap<String, Object>> catUnlocks = adDb.getAdUnlockedCategories();
        if (catUnlocks != null && catUnlocks.size() > 0) {
            for (int i = 0; i < catUnlocks.size(); i++) {
                HashMap<String, Object> c = catUnlocks.get(i);
                String id, unlockDate;
                id = (String) c.get(bv.cau_id);
                unlockDate = (String) c.get(bv.cau_date);

                SimpleDateFormat sdf1 = new SimpleDateFormat(bv.dateTimeFormat);
                Date d1 = null;
                try {
                    d1 = sdf1.parse(unlockDate);
                    SimpleDateFormat now = new SimpleDateFormat(bv.dateTimeFormat);
                    Date d2 = now.parse(bf.Now());
                    long millseconds = d2.getTime() - d1.getTime();
                    // The divisor is 86,400,000 ms, so partial days are dropped. An unlock 29 days
                    // and 23 hours old gives 29 and is kept; one 30 days old gives 30 and is
                    // deleted.
                    long days = millseconds / (1000 * 60 * 60 * 24);
                    if (days > 29) {
                        adDb.deleteCategoryFromAdUnlock(id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void queryInventories() {
        // Created before setup starts; setup calls back asynchronously, and onDestroy may have
        // nulled mHelper by the time it does.
        mHelper = new IabHelper(this, bv.base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {

                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // onDestroy sets mHelper to null after disposing it, so a late setup callback
                // stops here instead of using a disposed helper.
                if (mHelper == null) return;

                // Registered only after setup succeeds; onDestroy unregisters it when the field is
                // non-null.
                mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                MainActivity.this.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // Only one asynchronous IabHelper operation may run at a time, which is why a
                // second one in progress raises IabAsyncInProgressException.
                if (mHelper.isSetUpDone()) {
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                } else {
                    complain("Helper setup not Done");
                }
            }
        });
    }

    /**
     * Sets the subscription flag from the owned SKUs. A failed query returns early and leaves the
     * stored flag as it was.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;
            if (result.isFailure()) {
                complain("Unable to get purchased products and subscription from google play.");
                return;
            }

            boolean isPremium = false;
            // Any owned SKU equal to one of the four license ids makes the user premium; other
            // SKUs are ignored.
            List<String> ls = inventory.getAllOwnedSkus();
            for (int i = 0; i < ls.size(); i++) {
                try {
                    if (ls.get(i).contentEquals(bv.monthLicense)
                            || ls.get(i).contentEquals(bv.month3License)
                            || ls.get(i).contentEquals(bv.month6License)
                            || ls.get(i).contentEquals(bv.lifetimeLicense)
                    ) {
                        isPremium = true;
                    }
                } catch (Exception fegveer) {

                }

            }
            // Writing false when nothing matches clears the flag for a subscription that is no
            // longer owned.
            if (isPremium) {
                setSubScription(true);
            } else {
                setSubScription(false);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // disposeWhenFinished lets a running async query complete before the helper releases its
        // service; any exception while tearing down is swallowed.
        try {
            if (mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }

            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception i) {

        }
    }

    @Override
    protected void onPause() {

        // Sent before super.onPause so that players listening on LocalBroadcastManager stop while
        // the activity is still active.
        stopPlayerBroadcast();
        super.onPause();
    }


    /**
     * Falls back to 0 when no value is stored; among these accessors it alone also falls back to 0
     * on an exception, for example when pref is still null.
     */
    public static int getTurboSpeed() {
        int speed = 0;
        try {
            speed = pref.getInt(bv.setting_speed, 0);
        } catch (Exception e) {

        }

        return speed;
    }

    public static void setTurboSpeed(int speed) {
        editor.putInt(bv.setting_speed, speed);
        editor.apply();
    }

    private void complain(String message) {

        new AlertDialog.Builder(this)
                .setTitle("Business Chinese")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();
    }


    public static boolean getToolTipContent() {
        return pref.getBoolean(bv.toolTipCategoryContent, true);
    }

    public static void setToolTipContent(boolean value) {
        editor.putBoolean(bv.toolTipCategoryContent, value);
        editor.apply();
    }

    public static boolean getToolTipQuiz() {
        return pref.getBoolean(bv.toolTipCategoryQuiz, true);
    }

    public static void setToolTipQuiz(boolean value) {
        editor.putBoolean(bv.toolTipCategoryQuiz, value);
        editor.apply();
    }


    public static int getAdCoins() {
        return pref.getInt(bv.ad_coins, 0);
    }

    /**
     * Reads the current balance and writes the sum or the difference: with 12 stored, (5, true)
     * stores 17 and (5, false) stores 7.
     */
    public static void setAdCoins(int coins, boolean add) {
        int c = coins;
        if (add) {
            c = getAdCoins() + coins;
        } else {
            c = getAdCoins() - coins;
        }
        editor.putInt(bv.ad_coins, c);
        editor.apply();
    }

    public static boolean getSurvey() {
        return pref.getBoolean(bv.setting_survey, true);
    }

    public static void setSurvey(boolean value) {
        editor.putBoolean(bv.setting_survey, value);
        editor.apply();
    }

    /**
     * Defaults to 1 when nothing is stored; onCreate raises it by one on every launch.
     */
    public static int getAppSession() {
        return pref.getInt(bv.appSession, 1);
    }

    public static void setAppSession(int value) {
        editor.putInt(bv.appSession, value);
        editor.apply();
    }

    public static boolean getRatingState() {
        return pref.getBoolean(bv.setting_remind_rate, true);
    }

    public static void setRatingState(boolean value) {
        editor.putBoolean(bv.setting_remind_rate, value);
        editor.apply();
    }

    /**
     * Defaults to false; only the inventory listener writes it in this class, and it gates the
     * quiz, the dictionary and ad loading.
     */
    public static boolean getSubScriptionState() {
        return pref.getBoolean(bv.setting_is_subscribed, false);
    }

    /**
     * Null when unset; onBackPressed then leaves the quiz question screens on the stack and does
     * nothing.
     */
    public static String getLastQuizCategory() {
        return pref.getString(bv.setting_last_quiz_cat, null);
    }

    public static void setSubScription(boolean value) {
        editor.putBoolean(bv.setting_is_subscribed, value);
        editor.apply();
    }

    public static void setLastQuizCategory(String value) {
        editor.putString(bv.setting_last_quiz_cat, value);
        editor.apply();
    }


    public static String getLastQuizCallTag() {
        return pref.getString(bv.setting_last_quiz_call_tag, null);
    }

    public static void setLastQuizCallTag(String value) {
        editor.putString(bv.setting_last_quiz_call_tag, value);
        editor.apply();
    }


    /**
     * Returns "--" until a value has been stored.
     */
    public static String getLastUpdate() {
        return pref.getString(bv.setting_lastupdate, "--");
    }

    public static void setLastUpdate(String value) {
        editor.putString(bv.setting_lastupdate, value);
        editor.apply();
    }


    public static boolean getAutoUpdateSetting() {
        return pref.getBoolean(bv.setting_autoupdate, true);
    }

    public static void setAutoUpdateSetting(boolean value) {
        editor.putBoolean(bv.setting_autoupdate, value);
        editor.apply();
    }

    public static boolean getPinyinSetting() {
        return pref.getBoolean(bv.setting_pinyin, true);
    }

    public static void setPinyinSetting(boolean value) {
        editor.putBoolean(bv.setting_pinyin, value);
        editor.apply();
    }

    public static boolean getSoundSetting() {
        return pref.getBoolean(bv.setting_sounds, true);
    }

    public static void setSoundSetting(boolean value) {
        editor.putBoolean(bv.setting_sounds, value);
        editor.apply();
    }


    public static boolean getNotificationSetting() {
        return pref.getBoolean(bv.setting_notifications, true);
    }


    public static void setNotificationSetting(boolean value) {
        editor.putBoolean(bv.setting_notifications, value);
        editor.apply();
    }


    public static boolean getDailyWordSettings() {
        return pref.getBoolean(bv.setting_dailyword, true);
    }

    public static void setDailyWordSettings(boolean value) {
        editor.putBoolean(bv.setting_dailyword, value);
        editor.apply();
    }

    /**
     * Resets the player and, when audioQueue is not empty, prepares and plays its head.
     * Preparation is synchronous, so an IOException from setDataSource or prepare leaves the head
     * in the queue; inside the completion listener such an exception is caught and the chain
     * stops.
     */
    public static void prePareQueue(final CircularProgressBar cProgress, final ImageView img) throws IOException {

        mPlayer.reset();
        if (audioQueue.size() > 0) {
            mPlayer.setDataSource(audioQueue.get(0));
            mPlayer.prepare();
            play(cProgress, img);
            // Set after play(), in place of its listener: does what that one does, drops the
            // finished entry, waits 1.2 s (twelve 100 ms sleeps) on the calling thread, then
            // prepares the new head. An empty audioQueue only resets the player.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    img.setImageResource(R.drawable.ic_rewind);
                    cProgress.setProgress(0);
                    hdlr.removeCallbacksAndMessages(null);
                    try {
                        audioQueue.remove(0);
                    } catch (Exception x) {

                    }

                    int waited = 0, milliseconds = 100;
                    while (waited < 1200) {
                        try {
                            Thread.sleep(milliseconds);
                        } catch (InterruptedException e) {
                            break;
                        }
                        waited += milliseconds;
                    }

                    try {

                        prePareQueue(cProgress, img);

                    } catch (IOException e) {

                    }

                }
            });
        }

    }

    /**
     * Resets and prepares synchronously, so the caller's thread blocks until the source is ready,
     * including any network fetch for a URL; play or playRaw must follow to start sound.
     */
    public static void prePareAudio(String fileURL) throws IOException {

        mPlayer.reset();
        mPlayer.setDataSource(fileURL);
        mPlayer.prepare();

    }


    /**
     * The same as prePareAudio, but resolves the source through a ContentResolver Uri such as a
     * raw resource.
     */
    public static void prePareRaw(Context context, Uri t) throws IOException {

        mPlayer.reset();
        mPlayer.setDataSource(context, t);
        mPlayer.prepare();

    }

    /**
     * Starts the already prepared clip without touching the progress bar, icon or completion
     * listener.
     */
    public static void playRaw() {
        mPlayer.start();
    }


    /**
     * Starts the prepared clip, switches the icon to the equalizer graphic, and drives the
     * progress bar from the player's position in milliseconds.
     */
    public static void play(final CircularProgressBar cProgress, final ImageView audioIcon) {

        audioIcon.setImageResource(R.drawable.ic_graphic_eq);

        mPlayer.start();
        // Sends the starting position at once; the first scheduled update follows 100 ms later.
        cProgress.setProgressWithAnimation(mPlayer.getCurrentPosition(), (long) 1000);

        hdlr.postDelayed(new Runnable() {

            @Override
            public void run() {

                int position = mPlayer.getCurrentPosition();
                cProgress.setProgressWithAnimation(position, (long) 1000);
                // Re-posts itself every 100 ms to feed the current position in ms to the bar, for
                // as long as the player plays (a stopped or failed clip never completes).
                if (mPlayer.isPlaying()) hdlr.postDelayed(this, 100);
            }
        }, 100);

        // Any completion listener set earlier is replaced; prePareQueue sets its own listener
        // right after calling play.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                audioIcon.setImageResource(R.drawable.ic_rewind); //revert logo
                cProgress.setProgress(0);
                // Stops the polling runnable, which would otherwise keep re-posting only while
                // isPlaying was true.
                hdlr.removeCallbacksAndMessages(null);
            }
        });
    }

    public static void pause() {
        mPlayer.pause();
    }

    /**
     * Listeners registered elsewhere for bv.stopPlayers receive this intent; this class only sends
     * it.
     */
    private void stopPlayerBroadcast() {

        Intent intent = new Intent(bv.stopPlayers);
        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Audio stops on every back press, before the drawer or back stack is even checked.
        mPlayer.stop();
        stopPlayerBroadcast();
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            try {
                FragmentManager fm = getSupportFragmentManager();
                // An empty stack means the root Categories is showing, so the press asks to leave
                // the app.
                if (fm.getBackStackEntryCount() > 0) {

                    // The top entry's name, its tag, picks the branch; names are compared without
                    // regard to case.
                    int backStackId = getSupportFragmentManager().getBackStackEntryCount() - 1;

                    String tag = getSupportFragmentManager().getBackStackEntryAt(backStackId).getName();

                    if (tag.toLowerCase().contentEquals(bv.quizQuestionsTag.toLowerCase())) {

                        String categoryId = getLastQuizCategory();
                        if (categoryId != null) {

                            // Leaving quiz questions pops the run of questions and the quiz list
                            // they were opened from, then reopens the quiz list for the last quiz
                            // category under the last stored call tag. If no category was stored,
                            // the back press does nothing.
                            fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            fm.popBackStackImmediate();
                            String catName = bd.getCategoryName(categoryId);
                            CategoryQuizzes quizzes = CategoryQuizzes.newInstance(catName, categoryId);
                            ft = getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.content, quizzes);
                            ft.addToBackStack(getLastQuizCallTag());
                            ft.commit();
                        }

                    } else if (tag.toLowerCase().contentEquals(bv.category_tabs.toLowerCase())) {
                        // popBackStack is queued, so the ad is shown while the pop is still
                        // pending.
                        fm.popBackStack();

                        // The ad shows only if it finished loading and has not been invalidated; a
                        // failure is printed and the press still counts as a pop.
                        if (isAdReady) {

                            try {

                                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                                    if (!interstitialAd.isAdInvalidated()) {
                                        interstitialAd.show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }


                    } else {
                        // Every other tag pops a single entry.
                        fm.popBackStack();
                    }


                } else {
                    exit();
                }
            } catch (Exception v) {
                // Any failure while walking the stack, such as a null tag in a case branch, falls
                // through to the exit dialog.
                v.printStackTrace();
                exit();
            }
        }
    }

    /**
     * Pops every back stack entry. The pops are queued, and they run before a transaction
     * committed right after, because the FragmentManager executes pending actions in order.
     */
    void clearTransactions() {
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception r) {

        }
    }

    void closeDrawer() {
        drawer.closeDrawer(GravityCompat.START);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.settings) {
            Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(settings);
            return true;
        }

        // Items other than settings, including the drawer toggle's home button, are left to the
        // base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each content item clears the stack and then adds its fragment on top of the root
        // Categories under its own back stack name, so one back press returns to the root.
        if (id == R.id.learn) {
            clearTransactions();
            ft = getSupportFragmentManager().beginTransaction();
            currentFragment = new Categories();
            Bundle bundle = new Bundle();
            currentFragment.setArguments(bundle);
            ft.add(R.id.content, currentFragment);
            ft.addToBackStack("categories");
            ft.commit();

        } else if (id == R.id.quiz) {

            // Quiz and dictionary need the stored subscription flag; without it both open the
            // Subscriptions screen instead.
            if (getSubScriptionState()) {
                clearTransactions();
                ft = getSupportFragmentManager().beginTransaction();
                currentFragment = new QuizTrack ();
                Bundle bundle = new Bundle();
                currentFragment.setArguments(bundle);
                ft.add(R.id.content, currentFragment);
                ft.addToBackStack("quiztrack");
                ft.commit();
            } else {
                Intent intent = new Intent(MainActivity.this, Subscriptions.class);
                startActivity(intent);
            }


        } else if (id == R.id.dictionary) {

            if (getSubScriptionState()) {
                Intent intent = new Intent(MainActivity.this, Search.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(MainActivity.this, Subscriptions.class);
                startActivity(intent);
            }

        } else if (id == R.id.favorites) {
            clearTransactions();
            ft = getSupportFragmentManager().beginTransaction();
            currentFragment = new Favorites();
            Bundle bundle = new Bundle();
            currentFragment.setArguments(bundle);
            ft.add(R.id.content, currentFragment);
            ft.addToBackStack("favorites");
            ft.commit();

        } else if (id == R.id.downloads) {

            clearTransactions();
            ft = getSupportFragmentManager().beginTransaction();
            currentFragment = new Downloads();
            Bundle bundle = new Bundle();
            currentFragment.setArguments(bundle);
            ft.add(R.id.content, currentFragment);
            ft.addToBackStack("downloads");
            ft.commit();


        } else if (id == R.id.recommended) {

            clearTransactions();
            ft = getSupportFragmentManager().beginTransaction();
            currentFragment = new Recommended();
            Bundle bundle = new Bundle();
            currentFragment.setArguments(bundle);
            ft.add(R.id.content, currentFragment);
            ft.addToBackStack("recommended");
            ft.commit();

        } else if (id == R.id.settings) {
            Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(settings);
        }

        // Looks the drawer up again rather than using the field; the drawer closes for every item,
        // including ones that start another activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Clears the stack and adds the vocabulary dictionary fragment under the name "dictionary", so
     * back returns to the root Categories.
     */
    public void openDictionary() {

        clearTransactions();
        ft = getSupportFragmentManager().beginTransaction();
        currentFragment = new CategoryDictionaryVocabulary();
        Bundle bundle = new Bundle();
        currentFragment.setArguments(bundle);
        ft.add(R.id.content, currentFragment);
        ft.addToBackStack("dictionary");
        ft.commit();


    }

    /**
     * Posted through runOnUiThread, so it can be called from the catch in onBackPressed or from
     * any thread. Choosing No or cancelling keeps the app open.
     */
    public void exit() {
        // Method to exit Business Chinese
        runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Exit!");
                builder.setMessage("Are you sure you would like to exit Business Chinese?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Using the session parity from onCreate, an odd count with the
                                // reminder still on shows the rating dialog instead of finishing;
                                // rateUs finishes the activity after whichever choice is made.
                                int appSession = getAppSession();
                                if (appSession % 2 == 1 && getRatingState()) {//show rating
                                    rateUs();
                                } else {
                                    finish();
                                }

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = builder.create();

                try {
                    alert.show();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Offers rating with three choices, and each one ends the activity. Rate and no turn the
     * reminder off for good; later leaves it on, so the next odd session asks again.
     */
    void rateUs() {

        final Dialog rateDialog = new Dialog(context);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setCancelable(false);
        rateDialog.setContentView(R.layout.rate_dialog);

        try {
            rateDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception j) {

        }

        TextView rate, no, later;

        rate = rateDialog.findViewById(R.id.rate);
        no = rateDialog.findViewById(R.id.no);
        later = rateDialog.findViewById(R.id.later);


        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object

                // The flag is saved before leaving, so the prompt does not return even if opening
                // the store fails.
                setRatingState(false);
                rateDialog.dismiss();

                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // Opens the store app first; if no activity handles the market scheme, an
                // exception is thrown and the web page for the same package id opens instead.
                try {
                    context.startActivity(goToMarket);
                } catch (Exception e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                finish();
            }
        });

        // Turns the reminder off, so neither the rating prompt nor the survey is offered again.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingState(false);
                rateDialog.dismiss();
                finish();
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingState(true);
                rateDialog.dismiss();
                finish();
            }
        });

        rateDialog.show();

    }

    /**
     * Drives the download batch. With permission it updates the progress dialog and starts the
     * head of downloadQueue; each finished, failed or rejected file removes the head and calls
     * back here. When the list runs out, the else branch shows a toast and closes the dialog,
     * which is how a completed batch ends.
     */
    public static void downloadAudios(Context context) {

        if (downloadQueue != null && downloadQueue.size() > 0) {

            // Without storage permission a request is made, and onRequestPermissionsResult calls
            // this method again once access is granted.
            if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                if (downloadQueue.size() > 0) {
                    runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            int prog = 0, doneD = 0;
                            try {
                                // Finished files are the total minus what is left: with
                                // totalDownload 10 and 7 queued, 3 are done, and 3 × 100 / 10
                                // gives 30%.
                                int doneDownload = (totalDownload - (downloadQueue.size()));
                                doneD = doneDownload;

                                double a = (double) doneDownload * 100;
                                double b = totalDownload;

                                double progrss = a / b;

                                try {
                                    prog = (int) Math.round(progrss);
                                } catch (Exception e) {

                                }
                            } catch (Exception e) {

                            }

                            // These views belong to downloadMultipleAudios; the runnable is
                            // posted, so when called on the main thread it runs after
                            // downloadQueuedAudios below has already enqueued the file.
                            MainActivity.dmaTitle.setText("Downloading ... " + prog + "%");
                            MainActivity.dmaDescription.setText("Business Chinese is downloading file resources for offline learning - " + doneD + "/" + totalDownload);

                        }
                    });
                    downloadQueuedAudios();
                } else {
                    runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            downloadMultipleAudios.dismiss();
                        }
                    });
                }

            } else {
                // Requires an Activity context, since the cast fails for any other Context; the
                // result arrives in that activity's onRequestPermissionsResult.
                EasyPermissions.requestPermissions(
                        (android.app.Activity) context,
                        context.getString(R.string.write_file),
                        bv.WRITE_REQUEST_CODE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }


        } else {
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(staticContext, "Download closed", Toast.LENGTH_LONG).show();
                    downloadMultipleAudios.dismiss();
                }
            });
        }
    }


    /**
     * Fills the action, direction and description text views of any dialog whose layout has those
     * ids, download_dialog for instance, and then shows it.
     */
    public static void showDownloading(Dialog dia, String title, String subtitle, String description) {
        try {
            dia.getWindow().setBackgroundDrawable(null);
        } catch (Exception j) {

        }
        TextView action, desc, word;

        action = dia.findViewById(R.id.action);
        word = dia.findViewById(R.id.direction);
        desc = dia.findViewById(R.id.description);

        action.setText(title);
        word.setText(subtitle);
        desc.setText(description);

        dia.show();
    }


    private static void downloadQueuedAudios() {

        // Handles only the head of downloadQueue. Each success or failure removes it and calls
        // downloadAudios again, and that chain ends when the list is empty.
        String link = downloadQueue.get(0).get(bv.d_audio);

        // The file keeps the name taken from its URL in the app folder, and that same name is
        // stored through bd.downloaded on success.
        String fileName = bf.getFileNameFromURL(link);
        String folder = bf.getAppFolder();

        //Create app folder
        File f = new File(folder);
        // DownloadManager writes to the destination Uri without creating the folder, so it is made
        // first.
        if (!f.exists()) {
            f.mkdirs();
        }
        try {

            DownloadManager downloadManager = (DownloadManager) MainActivity.staticContext.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(link);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            request.setDescription("Downloading resources");
            request.setDestinationUri(Uri.fromFile(new File(folder, fileName)));
            request.setVisibleInDownloadsUi(true);

            // The system notification is hidden; progress is shown only in this app's dialog. Both
            // Wi-Fi and mobile data are allowed.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            //restrict the types of networks over which this download may proceed
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            //enqueue file for download
            long downloadReference = downloadManager.enqueue(request);
            // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the receiver checks the
            // id against this request before doing anything.
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // -1 when the extra is absent, which never equals an id returned by enqueue.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (downloadReference == downloadId) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = downloadManager.query(query);
                        // Queries only this download; the column indexes are read by name because
                        // cursor layouts are not fixed.
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (c.moveToFirst()) {
                            int status = c.getInt(columnIndex);
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

                            // Failed and successful downloads both unregister the receiver and
                            // post the next step to the main thread; paused, pending and running
                            // states keep it registered to wait for a later broadcast.
                            switch (status) {
                                case DownloadManager.STATUS_FAILED:

                                    context.unregisterReceiver(this);
                                    runOnUI(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(staticContext, "Download failed", Toast.LENGTH_SHORT).show();
                                            downloadQueue.remove(0);
                                            downloadAudios(staticContext);
                                        }
                                    });
                                    break;

                                case DownloadManager.STATUS_PAUSED:
                                    break;
                                case DownloadManager.STATUS_PENDING:
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    break;
                                // Records the download against the queue head's bv.d_id before
                                // removing that head, so this order must hold.
                                case DownloadManager.STATUS_SUCCESSFUL:

                                    context.unregisterReceiver(this);
                                    runOnUI(new Runnable() {
                                        @Override
                                        public void run() {
                                            bd.downloaded(downloadQueue.get(0).get(bv.d_id), fileName);
                                            downloadQueue.remove(0);
                                            downloadAudios(staticContext);
                                        }
                                    });

                                    break;
                                default:
                                    break;
                            }
                        }
                        // Closed whether or not a row was found.
                        c.close();
                    }
                }
            };

            //register receiver for when notification download
            MainActivity.staticContext.registerReceiver(receiver, filter);
        } catch (Exception u) {
            // Setting up the request failed, for example because DownloadManager.Request rejects a
            // Uri that is not http or https. The head is skipped and the chain continues with the
            // next file.
            Toast.makeText(staticContext, "Audio File Error", Toast.LENGTH_SHORT).show();
            downloadQueue.remove(0);
            downloadAudios(staticContext);
        }
    }


    /**
     * Always posts, even from the main thread, so the runnable runs after the current call returns
     * rather than inline.
     */
    public static void runOnUI(Runnable runnable) {
        UIHandler.post(runnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // methods to implement for EasyPermissions
        if (requestCode == bv.WRITE_REQUEST_CODE) {
            // A grant restarts the batch from the current queue head; a denial closes the progress
            // dialog and leaves the queue as it was.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadAudios(context);
            } else {
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        downloadMultipleAudios.dismiss();
                        Toast.makeText(context, "Business Chinese requires storage permission to download audio", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } else {
            // Results for any other request code also close the download dialog.
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    downloadMultipleAudios.dismiss();
                    Toast.makeText(context, "Unable to open storage permission request", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * IabBroadcastReceiver calls this when the purchases-updated broadcast arrives; it takes no
     * action, so this class refreshes the subscription flag only through the inventory query
     * started in onCreate.
     */
    @Override
    public void receivedBroadcast() {

    }
}
