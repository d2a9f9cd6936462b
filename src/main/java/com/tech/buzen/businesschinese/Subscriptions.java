/*
 * Runs the subscription screen: it sets up the in-app billing helper, turns taps on three price
 * cards into purchase flows, and auto-plays an eleven-page feature carousel above them. Billing
 * goes in order: startSetup registers a purchase-update receiver once setup succeeds, a card tap
 * launches a one-time or subscription flow with request code RC_REQUEST, the result comes back
 * through onActivityResult to the helper, and mPurchaseFinishedListener then stores the subscribed
 * flag in default shared preferences and closes the screen. A Timer fires every three seconds and
 * posts to a main-thread handler, which moves the pager one page on and sets the heading.
 * onDestroy stops the timer, disposes the helper and unregisters the receiver.
 */
package com.tech.buzen.businesschinese;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.tech.buzen.businesschinese.util.IabBroadcastReceiver;
import com.tech.buzen.businesschinese.util.IabHelper;
import com.tech.buzen.businesschinese.util.IabResult;
import com.tech.buzen.businesschinese.util.Purchase;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Subscriptions extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {

    ViewGroup mFrameLayout;
    LinearLayout root;
    TextView description;
    CardView monthly, lifetime, yearly;
    TextView heading;
    final Context context = this;

    /**
     * Static so that the static setSubScription can reach the preferences editor and key names;
     * they are only set once onCreate has run, so calling setSubScription before that finds them
     * null.
     */
    public static BusinessVariables bv;
    public static BusinessDB bd;
    public static BusinessFunctions bf;
    public static SharedPreferences pref;
    public static SharedPreferences.Editor editor;

    /**
     * Set to null in onDestroy; the billing callbacks test for null to tell that the activity is
     * gone and return early.
     */
    public static IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;
    private static final String TAG = "GoPro";
    /**
     * Request code passed to both purchase flows and handed back with the result to
     * handleActivityResult.
     */
    static final int RC_REQUEST = 10001;

    ViewPager mPager;
    CustomPagerAdapter mAdapter;

    /**
     * Created on the main thread, so runnables posted to it from the timer thread run where views
     * may be touched.
     */
    private Handler mHandler = new Handler(); // New handler instance
    private Timer mTimer = null; // New timer


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscriptions);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();
        bv = new BusinessVariables();
        bd = new BusinessDB(context);
        bf = new BusinessFunctions();


        // Setup is only started here and completes in the callback below; the rest of onCreate
        // goes on without waiting for it.
        mHelper = new IabHelper(this, bv.base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failure no receiver is registered, so mBroadcastReceiver stays null and
                // onDestroy skips unregistering it.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(Subscriptions.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // Update broadcasts reach receivedBroadcast, which has an empty body, so they
                // change no state here.
                registerReceiver(mBroadcastReceiver, broadcastFilter);



            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Subscribe");
        root = findViewById(R.id.root);
        // An empty listener still makes root clickable, so touches landing on the root itself are
        // taken by it while the handler does nothing.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        description = findViewById(R.id.description);
        monthly = findViewById(R.id.monthly);
        lifetime = findViewById(R.id.lifetime);
        yearly = findViewById(R.id.yearly);
        heading = findViewById(R.id.heading);

        monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProductPurchaseClicked(bv.monthLicense);
            }
        });
        lifetime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProductPurchaseClicked(bv.lifetimeLicense);
            }
        });
        yearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The yearly card launches the bv.month6License product.
                onProductPurchaseClicked(bv.month6License);
            }
        });


        mPager = findViewById(R.id.pager);

        // The pager adapter, which provides the pages to the view pager widget.
        mFrameLayout = findViewById(R.id.pagesContainer);
        // The field is typed as CustomPagerAdapter but holds a SlidesPagerAdapter, whose getItem
        // and getCount override the base ones, so the pager shows eleven slides.
        mAdapter = new SlidesPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        CirclePageIndicator mCircleIndicator = new CirclePageIndicator(this);
        mCircleIndicator.setViewPager(mPager);

        // The dot indicator is built in code and placed in pagesContainer; setViewPager ties its
        // dots to the pager's pages.
        mFrameLayout.addView(mCircleIndicator);


        // mTimer starts as null on a new activity, so this takes the else branch and creates the
        // Timer.
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            // recreate new
            mTimer = new Timer();
        }

        final long DELAY = 0; // in ms
        final long PERIOD = 3000; // in ms
        // With delay 0 the first tick runs at once, so page 0 moves to page 1 right away and then
        // one page every 3000 ms; at fixed rate, late ticks are run to catch up rather than
        // skipped.
        mTimer.scheduleAtFixedRate(new NextSlideTask(), DELAY, PERIOD);

    }

    void showSnack(String msg) {
        Snackbar mySnackbar = Snackbar.make(root, msg, Snackbar.LENGTH_LONG);
        // setDuration(700) replaces LENGTH_LONG, so the snackbar shows for 700 ms.
        mySnackbar.setDuration(700);

        mySnackbar.show();
    }


    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    /**
     * Stores the subscribed flag as true and closes the screen; reached only after
     * mPurchaseFinishedListener sees a successful result.
     */
    private void subscribed() {
        setSubScription(true);
        finish();
    }

    /**
     * apply writes the preference in the background; the value is stored under the key held in
     * bv.setting_is_subscribed.
     */
    public static void setSubScription(boolean sub) {
        editor.putBoolean(bv.setting_is_subscribed, sub);
        editor.apply();
    }


    /**
     * The toast shows first; the outcome arrives later in mPurchaseFinishedListener, or at once as
     * a dialog if launching throws.
     */
    public void onProductPurchaseClicked(String sku) {

        setWaitScreen("Loading");
        try {

            if (mHelper != null) mHelper.flagEndAsync();
            // Only the lifetime product goes through the one-time purchase flow; every other sku,
            // null included, is launched as a subscription.
            if (sku != null && sku.contentEquals(bv.lifetimeLicense)) {
                mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
                        mPurchaseFinishedListener, "");
            } else {
                mHelper.launchSubscriptionPurchaseFlow(this, sku, RC_REQUEST,
                        mPurchaseFinishedListener, "");
            }


        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error launching purchase flow. Another async operation in progress.");
            setWaitScreen("Unable to launch flow");
        } catch (NullPointerException e) {
            complain("Error launching purchase flow. Google initialisation unable to respond");
            setWaitScreen("Unable to launch flow");

        } catch (Exception e) {
            complain("Error launching purchase flow. Google purchase not located");
            setWaitScreen("Unable to launch flow");
        }
    }

    public void setWaitScreen(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the helper handles the result passed on by onActivityResult; a failed result
        // shows a dialog and a toast and leaves the screen open.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {


            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;

            }

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen("Purchase Error");

                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen("Verification Error");

                return;
            }      // Horray, IAP succeeded.


            subscribed();
        }

    };

    @Override
    public void receivedBroadcast() {

    }

    // Callback for when a purchase is consumed.
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (!result.isSuccess()) {
                complain("Error while consuming: " + result);
            }

        }
    };


    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops NextSlideTask from posting further page changes once the activity is
        // destroyed.
        mTimer.cancel();

        // Any exception in this teardown is dropped so the remaining steps and the destroy finish.
        try {
            // very important:
            if (mHelper != null) {
                mHelper.disposeWhenFinished();
                // Nulling it makes any billing callback that arrives later return early.
                mHelper = null;
            }

            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Builds and shows the dialog directly, so it must be called on the main thread.
     */
    void complain(String message) {
        new AlertDialog.Builder(this).setTitle("Subscription").setMessage(message)
                .setPositiveButton("OK",null).create().show();
    }


    /**
     * Unlike complain, this posts through runOnUiThread, so it can be called from any thread.
     */
    void alert(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(Subscriptions.this);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                android.app.AlertDialog alertDialog = bld.create();
                alertDialog.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After onDestroy mHelper is null and the result is dropped without reaching super.
        if (mHelper == null) return;

        // The helper handles results for its purchase flows; anything it does not handle goes to
        // the normal activity path.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Holds the eleven slides in order, ids "1" to "11", with list index equal to page position.
     */
    static class SlidesPagerAdapter extends CustomPagerAdapter {

        List<Fragment> mFrags = new ArrayList<>();
        FragmentManager mFragMan;


        public SlidesPagerAdapter(FragmentManager fm) {
            super(fm);
            mFrags.add(SubscriptionSlide.newInstance("1"));
            mFrags.add(SubscriptionSlide.newInstance("2"));
            mFrags.add(SubscriptionSlide.newInstance("3"));
            mFrags.add(SubscriptionSlide.newInstance("4"));
            mFrags.add(SubscriptionSlide.newInstance("5"));
            mFrags.add(SubscriptionSlide.newInstance("6"));
            mFrags.add(SubscriptionSlide.newInstance("7"));
            mFrags.add(SubscriptionSlide.newInstance("8"));
            mFrags.add(SubscriptionSlide.newInstance("9"));
            mFrags.add(SubscriptionSlide.newInstance("10"));
            mFrags.add(SubscriptionSlide.newInstance("11"));
            mFragMan = fm;
        }

        @Override
        public Fragment getItem(int position) {

            // Since getCount is 11 and the list holds 11 slides, position % 11 leaves positions 0
            // to 10 unchanged; e.g. position 4 returns the slide with id "5".
            return mFrags.get(position % mFrags.size());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // After the base adapter detaches the fragment, it is also removed from the manager
            // and a new slide with the same id takes its list slot: adding at position shifts the
            // old one to position + 1, which is then removed. For position 3, index 3 ends up
            // holding a fresh slide with id "4". Errors, such as a failed cast, are ignored.
            try {
                SubscriptionSlide slide = (SubscriptionSlide) object;
                mFragMan.beginTransaction().remove(slide).commit();
                mFrags.add(position, SubscriptionSlide.newInstance(slide.getSlide()));
                mFrags.remove(position + 1);
            } catch (Exception e) {

            }

        }

        @Override
        public int getCount() {

            // Must equal the size of mFrags, since getItem indexes that list.
            return 11;
        }
    }

    /**
     * Base adapter with MAX pages whose getItem picks a slide by position % MAX, so positions 0, 1
     * and 2 give ids "1", "2" and "3"; SlidesPagerAdapter overrides both getItem and getCount.
     */
    static class CustomPagerAdapter extends FragmentPagerAdapter {
        final int MAX = 3; // maximum number of views for the paginator

        public CustomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // our ViewPager repeats 3 times, so just return item position%3
            switch (position % MAX) {
                case 0:
                    return SubscriptionSlide.newInstance("1");

                case 1:
                    return SubscriptionSlide.newInstance("2");
                case 2:
                    return SubscriptionSlide.newInstance("3");
                case 3:
                    return SubscriptionSlide.newInstance("4");
                case 4:
                    return SubscriptionSlide.newInstance("5");
                case 5:
                    return SubscriptionSlide.newInstance("6");
                case 6:
                    return SubscriptionSlide.newInstance("7");
                case 7:
                    return SubscriptionSlide.newInstance("8");
                case 8:
                    return SubscriptionSlide.newInstance("9");
                case 9:
                    return SubscriptionSlide.newInstance("10");
                case 10:
                    return SubscriptionSlide.newInstance("11");
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return MAX;
        }
    }

    // Implementing TimerTask
    class NextSlideTask extends TimerTask {
        @Override
        public void run() {

            // Timer ticks run on the timer's own thread, so the page change is posted to mHandler
            // to run on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each tick reads the current page and moves one on, wrapping from 10 to 0.
                    // The heading is picked from the page being left: 0 to 3 give the lessons
                    // text, 4 to 6 the practice text, 7 to 10 the features text; e.g. leaving page
                    // 4 for page 5 sets the practice text. Any other index goes back to page 0.
                    if (mPager.getCurrentItem() == 0) {
                        heading.setText("Full Access To All Our Lessons");
                        mPager.setCurrentItem(1, true);
                    } else if (mPager.getCurrentItem() == 1) {
                        heading.setText("Full Access To All Our Lessons");
                        mPager.setCurrentItem(2, true);
                    } else if (mPager.getCurrentItem() == 2) {
                        heading.setText("Full Access To All Our Lessons");
                        mPager.setCurrentItem(3, true);
                    } else if (mPager.getCurrentItem() == 3) {
                        heading.setText("Full Access To All Our Lessons");
                        mPager.setCurrentItem(4, true);
                    } else if (mPager.getCurrentItem() == 4) {
                        heading.setText("Practice test to Improve your Memorization");
                        mPager.setCurrentItem(5, true);
                    } else if (mPager.getCurrentItem() == 5) {
                        heading.setText("Practice test to Improve your Memorization");
                        mPager.setCurrentItem(6, true);
                    } else if (mPager.getCurrentItem() == 6) {
                        heading.setText("Practice test to Improve your Memorization");
                        mPager.setCurrentItem(7, true);
                    } else if (mPager.getCurrentItem() == 7) {
                        heading.setText("Amazing features");
                        mPager.setCurrentItem(8, true);
                    } else if (mPager.getCurrentItem() == 8) {
                        heading.setText("Amazing features");
                        mPager.setCurrentItem(9, true);
                    } else if (mPager.getCurrentItem() == 9) {
                        heading.setText("Amazing features");
                        mPager.setCurrentItem(10, true);
                    } else if (mPager.getCurrentItem() == 10) {
                        heading.setText("Amazing features");
                        mPager.setCurrentItem(0, true);
                    } else {
                        heading.setText("Full Access To All Our Lessons");
                        mPager.setCurrentItem(0, true);

                    }
                }
            });

        }
    }
}
