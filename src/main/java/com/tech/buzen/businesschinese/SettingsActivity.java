/*
 * Shows the app's settings. Five switches read and write preferences held by MainActivity, and
 * rows open social pages, feedback, store rating and sharing. A refresh row downloads categories
 * into the local database on a worker thread, behind a dialog the user cannot close; each reply
 * and error branch posts its dismissal. For users without a subscription, a Facebook Audience
 * Network interstitial is loaded in onCreate, and isAdReady turns true when it arrives.
 * onBackPressed then shows that ad as the screen is left.
 */
package com.tech.buzen.businesschinese;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    final Context context = this;
    LinearLayout refreshContent, instagram, facebook, feedback, rateUs, shareApp;
    /**
     * The static helpers are replaced by new instances in each onCreate.
     */
    static BusinessVariables bv;
    Switch autoupdate, pinyin, sound, notification, dailyword;
    static BusinessDB bd;
    static BusinessFunctions bf;
    /**
     * Created once in onCreate and shown again for every refresh run.
     */
    Dialog downloadDialog;
    /**
     * Stays null for subscribers; onDestroy and onBackPressed check for that.
     */
    private InterstitialAd interstitialAd;
    String TAG = "tag";
    /**
     * Set only in onAdLoaded and never cleared, so it means an ad loaded at some point.
     * onBackPressed still checks isAdLoaded and isAdInvalidated before showing it.
     */
    boolean isAdReady = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Subscribers skip ad creation entirely, so no ad is ever loaded or shown for them.
        if(!MainActivity.getSubScriptionState()){
            interstitialAd = new InterstitialAd(this, context.getString(R.string.fb_placement_interstitial));

            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                }

                // A load error leaves isAdReady false, so no ad is shown on exit.
                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    if (interstitialAd == null || interstitialAd != ad) {
                        // Reached when the callback belongs to an ad object other than the current
                        // one, or the field is null; isAdReady then stays unchanged.
                        return;
                    }

                    isAdReady = true;


                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            };

            // load the ad
            interstitialAd.loadAd(
                    interstitialAd.buildLoadAdConfig()
                            .withAdListener(interstitialAdListener)
                            .build());
        }

        // The dialog cannot be cancelled, so back presses and outside taps cannot close it. Only
        // the dismiss calls posted by appContentUpdate do.
        downloadDialog = new Dialog(context);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);
        try {
            // Clears the window background so only the layout's own background shows. Any failure
            // is ignored and the default background stays.
            downloadDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception e) {
        }

        bd = new BusinessDB(context);
        bf = new BusinessFunctions();
        bv = new BusinessVariables();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is hidden, and the text is set on the toolbar view instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Settings");

        refreshContent = findViewById(R.id.refreshContent);
        instagram = findViewById(R.id.instagram);
        facebook = findViewById(R.id.facebook);
        feedback = findViewById(R.id.feedback);
        rateUs = findViewById(R.id.rateus);
        shareApp = findViewById(R.id.shareapp);
        autoupdate = findViewById(R.id.autoupdate);
        pinyin = findViewById(R.id.pinyin);
        sound = findViewById(R.id.sound);
        notification = findViewById(R.id.notifcations);
        dailyword = findViewById(R.id.dailyword);

        // The states are set before the listeners below are attached, so loading them does not
        // trigger a write-back.
        autoupdate.setChecked(MainActivity.getAutoUpdateSetting());
        pinyin.setChecked(MainActivity.getPinyinSetting());
        sound.setChecked(MainActivity.getSoundSetting());
        notification.setChecked(MainActivity.getNotificationSetting());
        dailyword.setChecked(MainActivity.getDailyWordSettings());

        // Each switch writes its new state through the matching MainActivity setter as soon as it
        // is toggled.
        autoupdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MainActivity.setAutoUpdateSetting(b);
            }
        });
        pinyin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MainActivity.setPinyinSetting(b);
            }
        });
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MainActivity.setSoundSetting(b);
            }
        });
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MainActivity.setNotificationSetting(b);
            }
        });
        dailyword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MainActivity.setDailyWordSettings(b);
            }
        });

        refreshContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked on the UI thread before the dialog opens, so a tap while offline only
                // shows a toast and never leaves the screen blocked.
                if (BusinessNetwork.isNetworkAvailable(context)) {
                    downloadDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            appContentUpdate();
                        }
                    }).start();
                } else {
                    Toast.makeText(context, "No Internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap. It cannot be cancelled, so it closes only
                // through Cancel or Join.
                final Dialog fb = new Dialog(context);
                fb.requestWindowFeature(Window.FEATURE_NO_TITLE);
                fb.setCancelable(false);
                fb.setContentView(R.layout.facebook_dialog);
                try {
                    fb.getWindow().setBackgroundDrawable(null);
                } catch (Exception e) {
                }

                Button ok = fb.findViewById(R.id.join);
                TextView cancel = fb.findViewById(R.id.cancel);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fb.dismiss();
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the page with ACTION_VIEW, letting the system choose the app that
                        // handles it, then closes the dialog.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.example/sample-app-page")));
                        fb.dismiss();
                    }
                });
                fb.show();
            }
        });
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works the same way as the Facebook dialog above, with its own layout and page.
                final Dialog instagramDialog = new Dialog(context);
                instagramDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                instagramDialog.setCancelable(false);
                instagramDialog.setContentView(R.layout.instagram_dialog);
                try {
                    instagramDialog.getWindow().setBackgroundDrawable(null);
                } catch (Exception e) {
                }

                Button ok = instagramDialog.findViewById(R.id.join);
                TextView cancel = instagramDialog.findViewById(R.id.cancel);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        instagramDialog.dismiss();
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.example/sample_app_page")));
                        instagramDialog.dismiss();
                    }
                });
                instagramDialog.show();
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Feedback handling is left to bf, with this activity as the context.
                bf.feedback(SettingsActivity.this);
            }
        });
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store app's market scheme is tried first.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // The store opens in its own new document task and is kept out of history, so
                // coming back does not land on the store page.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (Exception e) {
                    // If starting the market intent throws, for example because no app handles
                    // that scheme, the same package page is opened as a web address instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bf.shareText("Newest Business Chinese App. Try this amazing app now! .\n\n", context);
            }
        });
    }

    /**
     * The worker-thread category download, with no on-screen error text. The reply must contain
     * success, title and message. On success it stores today's date as the last update, then
     * inserts the rows on the UI thread. Each branch and catch posts downloadDialog.dismiss(),
     * because the user cannot close that dialog.
     */
    void appContentUpdate() {
        try {
            String result = bf.categories("");
            try {
                JSONObject jsonObject = new JSONObject(result);
                int success = jsonObject.getInt("success");
                jsonObject.getString("title");
                jsonObject.getString("message");

                if (success == 1) {

                    // The date is recorded before any row is inserted, so it changes even if every
                    // row then fails to parse.
                    MainActivity.setLastUpdate(BusinessFunctions.today());
                    final JSONArray categoryArray = jsonObject.getJSONArray("categories");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < categoryArray.length(); i++) {
                                try {
                                    JSONObject objCategory = categoryArray.getJSONObject(i);

                                    String id = objCategory.getString("id");
                                    String parent_id = objCategory.getString("parent_id");
                                    String name = objCategory.getString("name");
                                    String icon = objCategory.getString("icon");
                                    String paid = objCategory.getString("paid");
                                    String position = objCategory.getString("position");
                                    String status = objCategory.getString("status");

                                    // position is passed before icon and paid, unlike the order
                                    // the fields are read.
                                    bd.addCategory(id, parent_id, name, position, icon, paid, status);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Dismissed after the loop, so the dialog stays up while the rows are
                            // written.
                            downloadDialog.dismiss();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                        }
                    });
                }
            } catch (final JSONException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                    }
                });
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException during parsing is handled like the other failures: the
                // dialog is dismissed and no message is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadDialog.dismiss();
                }
            });
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Null for subscribers, so only an ad that was created is released.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; the ready ad is shown after it.
        super.onBackPressed();
        if (isAdReady) {
            try {
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    // An invalidated ad is not shown, even though it reports itself as loaded.
                    if (interstitialAd.isAdInvalidated()) {
                        return;
                    }
                    interstitialAd.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
