/*
 * Shows the dictionary entries of one category and type as a paged, pull-to-refresh list, and
 * plays their audio either one row at a time or as a timed playlist shown on an overlay card.
 * getList reads pages from bd, keyed by the last loaded pk, and feeds listArray into
 * DictionaryAdapter, which rebuilds each row from that entry's map. Player callbacks write audio
 * state and progress back into those same maps and then call notifyDataSetChanged. The flags
 * isPlayerFree and isPlayListLooping are shared by both playback paths, so only one ExoPlayer is
 * in use at a time, and killPlayer is the single teardown point. The fragment also loads a native
 * ad into rows 1 and 7, downloads a category's quizzes on demand and queues missing audio files
 * for bulk download.
 */
package com.tech.buzen.businesschinese;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment arguments must carry ARG_CID, ARG_CNAME and ARG_DCTYPE. Without them the three
 * fields keep their initial values, and every bd query runs with those values.
 */
public class CategoryDictionaryVocabulary extends Fragment {
    View footerView;
    ProgressBar loader;
    TextView error;
    /**
     * Holds the rows loaded so far, in page order. getList appends to it and clears it on a reload
     * from pk "0". The playback and favourite helpers change row maps in place, so any position
     * passed to them must be a valid index into this list.
     */
    ArrayList<HashMap<String, Object>> listArray;
    /**
     * Holds the entry ids queued by the Play All button. It is refilled on each press before
     * playList(0) starts, and playList walks it by index.
     */
    ArrayList<String> playlist;
    /**
     * This field is static, so one adapter is shared by every instance of this fragment. onCreate
     * resets it to null so that the first getList binds a fresh adapter to this instance's
     * listArray.
     */
    public static DictionaryAdapter dictionaryAdapter;
    public static ListView lv;
    public static BusinessDB bd;
    public static BusinessFunctions bf;
    public static BusinessVariables bv;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Limits the scroll-triggered rating dialog to one call per fragment instance.
     */
    boolean ratingCalled = false;
    static LinearLayout footer;
    /**
     * This handler is shared by all instances and carries the 100 ms progress polls. killPlayer
     * clears every pending message on it, so stopping one player also stops any poll that is still
     * queued.
     */
    private static Handler hdlr = new Handler();

    static LinearLayout phrases;
    static RelativeLayout playAll;
    static RelativeLayout downloadAll;
    /**
     * Holds the one active player for both single-row play and the playlist. killPlayer releases
     * it and sets it to null, which also ends the polling loop, because each poll checks for null
     * before it reschedules.
     */
    private SimpleExoPlayer exoPlayer;
    TextView t_english, t_chinese, t_pinyin, t_ephrase, t_cphrase, t_pphrase;
    TextView t_audioGuide;
    LinearLayout t_phrases, t_vocabulary, t_phContent, t_vocContent;
    Button quiz;
    Dialog downloadDialog;

    /**
     * These are the category id, display name and dictionary type from the fragment arguments. All
     * list queries filter on cid and dcType. cname only appears in messages and when the quiz list
     * is opened.
     */
    private String cname = "", cid = "", dcType = "";
    /**
     * Passed to MainActivity.setLastQuizCallTag when the quiz list opens. It matches the
     * back-stack name used there.
     */
    final String ftag = "CategoryDictionaryVocabulary";
    JSONArray jsonArray = null;
    RelativeLayout turboCard;
    ImageView sAudio;
    ProgressBar sPbar;
    CircularProgressBar sBar;
    RelativeLayout root;
    /**
     * Creates the helper objects before onCreateView uses them, because bv supplies the argument
     * keys read here and the map keys read everywhere else.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bv = new BusinessVariables();
        bd = new BusinessDB(getActivity());
        bf = new BusinessFunctions();

        if (getArguments() != null) {
            cid = getArguments().getString(bv.ARG_CID);
            cname = getArguments().getString(bv.ARG_CNAME);
            dcType = getArguments().getString(bv.ARG_DCTYPE);
        }
        // dictionaryAdapter is static and may still point at an adapter from an earlier instance.
        // Clearing it makes getList build a new adapter for this instance's list instead of
        // notifying the old one.
        dictionaryAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.category_dictionary, container,false);
        // These views belong to the turbo card overlay used by the playlist. The progress ring and
        // buffering spinner start hidden, and the playListItem helpers toggle them.
        sBar = rootView.findViewById(R.id.sBar);
        sBar.setVisibility(View.GONE);
        sAudio = rootView.findViewById(R.id.audio);
        sPbar = rootView.findViewById(R.id.buffering);
        sPbar.setVisibility(View.GONE);

        // The turbo card is the playlist overlay, and tapping it ends playlist playback through
        // stopPlayerCloseTurbo.
        turboCard = rootView.findViewById(R.id.turboCard);
        turboCard.setVisibility(View.GONE);
        turboCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlayerCloseTurbo();
            }
        });

        t_english = rootView.findViewById(R.id.english);
        t_chinese = rootView.findViewById(R.id.chinese);
        t_pinyin = rootView.findViewById(R.id.pinyin);
        t_ephrase = rootView.findViewById(R.id.ephrase);
        t_cphrase = rootView.findViewById(R.id.cphrase);
        t_pphrase = rootView.findViewById(R.id.pphrase);
        t_phrases = rootView.findViewById(R.id.phrases);
        t_vocabulary = rootView.findViewById(R.id.vocabulary);
        t_phContent = rootView.findViewById(R.id.phContent);
        t_vocContent = rootView.findViewById(R.id.vocContent);

        // Built once per view and shown while quizzes download. It cannot be cancelled, so only
        // successfulLoading, errorLoading and the quiz download paths dismiss it.
        downloadDialog = new Dialog(getContext());
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);
        // Any exception from getWindow or setBackgroundDrawable is ignored, and the dialog keeps
        // its default background.
        try {
            downloadDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception e) {

        }

        root = rootView.findViewById(R.id.root);
        // An empty listener makes root clickable, so taps on blank areas are consumed here. They
        // do not reach views of a fragment that sits underneath in the same container.
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        listArray = new ArrayList<HashMap<String, Object>>();
        playlist = new ArrayList<String>();
        lv = rootView.findViewById(R.id.lv);
        loader = rootView.findViewById(R.id.loader);
        // The loader stays visible until the first getList call reports through successfulLoading
        // or errorLoading.
        loader.setVisibility(View.VISIBLE);
        error = rootView.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");

        playAll = rootView.findViewById(R.id.playAll);
        quiz = rootView.findViewById(R.id.quiz);
        downloadAll = rootView.findViewById(R.id.downloadAll);

        // Play All acts as a toggle. When no player is busy, it queues every entry of this
        // category and type by d_id and starts playList(0) on a worker thread. Otherwise it stops
        // whatever is playing and hides the turbo card.
        playAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isPlayerFree) {
                    if(bd.countDictionaryByCategoryByType(cid, dcType) > 0) {
                        // This flag is set before the thread starts, because playList does nothing
                        // unless isPlayListLooping is true.
                        isPlayListLooping = true;
                        playlist.clear();
                        // Uses the unpaged query, so the playlist covers all entries and not only
                        // the pages already loaded into listArray.
                        ArrayList<HashMap<String, Object>> items = bd.getCategoryDictionaryByTypeNoLimit(cid, dcType);
                        for (int i = 0; i < items.size(); i++) {
                            HashMap<String,Object> entry = items.get(i);
                            String did = (String) entry.get(bv.d_id);
                            playlist.add(did);
                        }

                        new Thread(new Runnable() {
                            public void run() {
                                playList(0);
                            }
                        }).start();
                    }else {
                        Toast.makeText(getContext(), "No content", Toast.LENGTH_LONG).show();
                    }
                }else {
                    stopPlayerCloseTurbo();
                }
            }
        });



        // Queues every category audio file that is not yet in the app folder on external storage,
        // so MainActivity can download it.
        downloadAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAudioDownloadArray();
            }
        });

         footer = rootView.findViewById(R.id.footer);

         // The tooltip shows only while MainActivity.getToolTipContent is true. The flag is
         // cleared straight after, so the tip appears once until something sets it again.
         if(MainActivity.getToolTipContent()){
             drawTip(downloadAll, "Download all category audios for easier and faster playing while learning");
             MainActivity.setToolTipContent(false);
         }

        // Opens quizzes already stored for this category. Otherwise it downloads them first, which
        // needs a network connection, and shows the blocking dialog during the download.
        quiz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(bd.countDictionaryWithQuizByCategory(cid) > 0){
                    openQuizList();
                }else{
                    if(BusinessNetwork.isNetworkAvailable(getContext())){
                        downloadDialog.show();
                        // The download runs off the main thread. downloadCategoryQuizzes posts its
                        // own UI work back through runOnUiThread.
                        new Thread(new Runnable() {
                            public void run() {
                                downloadCategoryQuizzes(cid, cname);
                            }
                        }).start();
                    }else{
                        alert("No connection", "Please check your internet connection");
                    }
                }
            }
        });

        LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be added and removed as the list footer on each page
        // load.
        footerView = vi.inflate(R.layout.load_more_footer, null);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);

        // Pull-to-refresh reloads from pk "0", which clears listArray and binds a new adapter.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList("0");
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. A totalItemCount of 0 is excluded so an
                // empty list does not trigger paging. Example: with rows 10 to 14 visible out of
                // 15, 10 + 5 == 15 and the block runs.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {

                    // The rating prompt is offered only in odd-numbered app sessions (session 3
                    // gives 3 % 2 == 1), only when MainActivity allows it, and only once per
                    // fragment instance.
                    if(MainActivity.getAppSession() % 2 == 1){
                        if(MainActivity.getRatingState()){
                            if(!ratingCalled)
                            {
                                bf.rateScrollDialog(getContext());
                                ratingCalled = true;
                            }
                        }
                    }

                    // Another page is requested only when the last page was not empty, no request
                    // is in flight and lastPk has moved past "0". loadingList is set before the
                    // thread starts so that repeated scroll callbacks do not start a second load.
                    // successfulLoading or errorLoading clears it.
                    if(!lastLoad && !loadingList && !lastPk.contentEquals("0")){
                        try {
                            loadingList = true;
                            // Any exception from adding the footer is ignored, and the page load
                            // still starts.
                            lv.addFooterView(footerView);
                        } catch (Exception e) {
                        }

                        new Thread(new Runnable() {
                            public void run() {
                                // getList runs on this worker thread, so its bd reads happen off
                                // the main thread. It posts its adapter and indicator changes back
                                // with runOnUiThread.
                                getList(lastPk);
                            }
                        }).start();
                    }
                }

                // Swipe-to-refresh is enabled only when the first row is at the very top. Example:
                // firstVisibleItem 0 with a top of -12 disables it, so a downward swipe scrolls
                // the list instead of reloading.
                int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ? 0 : lv.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });

        // Any local broadcast with the action bv.stopPlayers stops this fragment's player and
        // hides the turbo card.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(bv.stopPlayers));

        // The first page loads on the main thread here, directly and not through a worker.
        getList("0");

        // Subscribers get no native ad. In that case nativeAd stays null, and rows 1 and 7 keep
        // their ad container hidden.
        if(!MainActivity.getSubScriptionState())
            loadNativeAd();

        return rootView;
    }

    /**
     * nativeAd is the ad being requested. loadedAd is set only when that same object reports that
     * it has loaded, so rows compare the two to tell whether an ad is ready to render.
     */
    private NativeAd nativeAd;
    private Ad loadedAd;
    /**
     * Requests one native ad. On load, the listener records it in loadedAd and refreshes the list
     * so rows 1 and 7 can render it. Any exception during setup is printed, and the list then shows
     * no ad.
     */
    private void loadNativeAd() {
        try {
        nativeAd = new NativeAd(getActivity(), getContext().getString(R.string.fb_placement_native));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e(TAG, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "Native ad is loaded and ready to be displayed!");
                // Ignores load callbacks for any ad other than the one currently held in nativeAd.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }else {
                    loadedAd = ad;
                    // The adapter may not exist yet if the ad loads before the first page. In that
                    // case the ad appears when the adapter is first built and its rows are drawn.
                    if(dictionaryAdapter != null)
                        dictionaryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Native ad impression logged!");
            }
        };

        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the native ad, the player and any playlist together with the fragment.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        killPlayer();
        super.onDestroy();
    }

    /**
     * Holds the d_pk of the last row appended. getList passes it back to bd to fetch the next
     * page, and "0" means start from the beginning.
     */
    String lastPk = "0";

    /**
     * lastLoad becomes true after a page comes back empty, which ends paging until a reload from
     * "0". loadingList prevents page loads from overlapping.
     */
    boolean lastLoad = false;
    boolean loadingList = false;
    /**
     * Loads one page after pk and appends it to listArray. It may run on the main thread or on a
     * worker thread. The page's rows and all view work are therefore posted with runOnUiThread.
     */
    void getList(final String pk){
        // A pk of "0" means a full reload: paging restarts and the old rows are dropped before the
        // first page is appended.
        if(pk != null && pk.contentEquals("0")){
            lastLoad = false;
            listArray.clear();
        }

        // There are three outcomes: no dictionary data at all, no entries for this category and
        // type, or a page of rows. Each reports back through successfulLoading or errorLoading,
        // which resets the loader, footer and refresh spinner.
        if(bd.countDictionary() > 0){
            if(bd.countDictionaryByCategoryByType(cid, dcType) > 0)
            {
                final ArrayList<HashMap<String, Object>> items = bd.getCategoryDictionaryByType(cid, dcType, pk);
                if(items != null && items.size() > 0){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The rows are added here on the UI thread, together with the adapter's
                            // notification below, so the list never sees them unannounced.
                            for(int i = 0; i < items.size(); i++) {
                                final HashMap<String,Object> entry = items.get(i);
                                listArray.add(entry);
                                // Only the last row's d_pk is kept, and it becomes the cursor for
                                // the next page. Example: a page whose rows carry pk values 21 to
                                // 40 leaves lastPk at "40".
                                if(i == items.size()-1){
                                    lastPk = (String) entry.get(bv.d_pk);
                                }
                            }
                            // On a reload a new adapter is bound, so the list shows the new data
                            // from the top. On a later page the existing adapter is only notified.
                            // If notifying throws, a new adapter is bound instead.
                            if(dictionaryAdapter != null){
                                try {
                                    if(pk != null && pk.contentEquals("0")){
                                        dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                        lv.setAdapter(dictionaryAdapter);
                                    }else{
                                        dictionaryAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                    lv.setAdapter(dictionaryAdapter);
                                }
                            }else{
                                dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                lv.setAdapter(dictionaryAdapter);
                            }
                            successfulLoading();
                        }
                    });
                }else{
                    // An empty page with lastPk still at "0" means nothing was ever loaded, and it
                    // is shown as an error. Otherwise the list has reached its end and paging
                    // stops.
                    if(lastPk.contentEquals("0"))
                        errorLoading("No "+dcType+" for " + cname +"! Refresh to download");
                    else {
                        lastLoad = true;
                        successfulLoading();
                    }
                }
            }else{
                errorLoading("No "+dcType+" for " + cname +"! Refresh to download");
            }
        }else{
            errorLoading("Category resources missing!");
        }
    }

    /**
     * Builds one row per entry map in listArray. Audio state, progress, texts and favourite state
     * come from the map's keys, and each row's play, share and favourite buttons call back into
     * the fragment. Every call inflates a new row view.
     */
    public class DictionaryAdapter extends BucketListAdapter<String> {
        public DictionaryAdapter(Activity act,
                                 ArrayList<HashMap<String, Object>> listArray) {
            super(act, listArray);
            this.mActivity = act;
            this.data = listArray;
        }

        private Activity mActivity;

        ArrayList<HashMap<String, Object>> data;
        /**
         * These fields are overwritten on every getBucketElement call and point at whichever row
         * was built last. For that reason the listeners capture final locals such as did, daudio,
         * dfav and position.
         */
        HashMap<String, Object> resultp = new HashMap<String, Object>();
        TextView english, chinese, pinyin, ephrase, cphrase, pphrase;
        ImageView audio, favIcon;
        RelativeLayout quiz, fav, share, download;
        CircularProgressBar sBar;
        ProgressBar buffering;
        TextView audioGuide;
        LinearLayout phrases, vocabulary, phContent, vocContent;

        @Override
        protected View getBucketElement(final int position, HashMap<String, Object> element) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            resultp = data.get(position);
            View row = inflater.inflate(R.layout.dictionary_row, null);
            audio = row.findViewById(R.id.audio);
            audioGuide = row.findViewById(R.id.audioGuide);
            sBar = row.findViewById(R.id.sBar);
            english = row.findViewById(R.id.english);
            chinese = row.findViewById(R.id.chinese);
            pinyin = row.findViewById(R.id.pinyin);
            ephrase = row.findViewById(R.id.ephrase);
            cphrase = row.findViewById(R.id.cphrase);
            pphrase = row.findViewById(R.id.pphrase);
            quiz = row.findViewById(R.id.quiz);
            fav = row.findViewById(R.id.fav);
            share = row.findViewById(R.id.share);
            download = row.findViewById(R.id.download);
            favIcon = row.findViewById(R.id.favIcon);
            phrases = row.findViewById(R.id.phrases);
            vocabulary = row.findViewById(R.id.vocabulary);
            phContent = row.findViewById(R.id.phContent);
            vocContent = row.findViewById(R.id.vocContent);
            buffering = row.findViewById(R.id.buffering);
            buffering.setVisibility(View.GONE);

            NativeAdLayout adContainer = row.findViewById(R.id.native_ad_container);
            adContainer.setVisibility(View.GONE);
            // The ad appears only at positions 1 and 7, and only after loadedAd confirms that the
            // current nativeAd has finished loading.
            if (position == 1 || position == 7) {
                if(nativeAd != null && nativeAd == loadedAd) {
                    Log.e("Checking","Going to show ad");
                    try {
                        // The same ad object is registered again each time these rows are rebuilt,
                        // so the previous registration is dropped first.
                        nativeAd.unregisterView();
                        adContainer.setVisibility(View.VISIBLE);
                        adContainer.removeAllViews();
                        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.ad_fan, adContainer, false);
                        if (adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeAllViews();
                        }
                        adContainer.addView(adView);
                        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                        // The options view goes first in the choices container. The container is
                        // emptied beforehand so repeated rebuilds do not stack copies.
                        AdOptionsView adOptionsView = new AdOptionsView(getActivity(), nativeAd, adContainer);
                        adChoicesContainer.removeAllViews();
                        adChoicesContainer.addView(adOptionsView, 0);


                        MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                        // Set the Text.
                        nativeAdTitle.setText(nativeAd.getAdvertiserName());
                        nativeAdBody.setText(nativeAd.getAdBodyText());
                        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                        // Without a call to action the button is hidden with INVISIBLE, so it
                        // still keeps its space in the layout.
                        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(nativeAdTitle);
                        clickableViews.add(nativeAdCallToAction);
                        // Only the title and the call-to-action button are passed as clickable
                        // views, together with the media and icon views.
                        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
                    }catch (Exception e){

                    }
                }
            }

            // Every value is read as a String except the player position, which is unboxed to int.
            // That value must therefore be present as an Integer in every row map.
            final String did = (String) resultp.get(bv.d_id);
            String dno = (String) resultp.get(bv.d_no);
            String dtype = (String) resultp.get(bv.d_type);
            String denglish = (String) resultp.get(bv.d_english);
            String dchinese = (String) resultp.get(bv.d_chinese);
            String dpinyin = (String) resultp.get(bv.d_pinyin);
            String dephrase = (String) resultp.get(bv.d_ephrase);
            String dcphrase = (String) resultp.get(bv.d_cphrase);
            String dpphrase = (String) resultp.get(bv.d_pphrase);
            final String dfav = (String) resultp.get(bv.d_fav);
            final String daudio = (String) resultp.get(bv.d_audio);
            String dstate = (String) resultp.get(bv.d_state);
            String dstatus = (String) resultp.get(bv.d_status);
            String dplstate = (String) resultp.get(bv.list_audio_state);
            int dplprogress = (int) resultp.get(bv.list_player_position);

            // The audio state chooses the icon. Buffering shows stop with the spinner, playing
            // shows the equalizer on a grey background, played shows rewind, and any other value,
            // including the play value set on errors, shows play. With no state at all, the
            // layout's defaults stay.
            if (dplstate != null) {
                if (dplstate.contentEquals(bv.buffering)) {
                    audio.setImageResource(R.drawable.ic_stop);
                    buffering.setVisibility(View.VISIBLE);
                } else {
                    if (dplstate.contentEquals(bv.playing)) {
                        audio.setImageResource(R.drawable.ic_graphic_eq);
                        vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                        phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                        buffering.setVisibility(View.GONE);
                    } else {
                        if (dplstate.contentEquals(bv.played)) {
                            audio.setImageResource(R.drawable.ic_rewind);
                            vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                            phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                            buffering.setVisibility(View.GONE);
                        } else {
                            audio.setImageResource(R.drawable.ic_play);
                            vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                            phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                            buffering.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // The value is the raw player position in milliseconds written by
            // updatePlayerProgress. The ring animates to it over one second.
            sBar.setProgressWithAnimation(dplprogress, (long) 1000);
            quiz.setVisibility(View.GONE);
            english.setText(denglish);
            chinese.setText(dchinese);
            pinyin.setText(dpinyin);
            ephrase.setText(dephrase);
            cphrase.setText(dcphrase);
            pphrase.setText(dpphrase);
            // Vocabulary entries show the word block, and every other type shows the phrase block.
            if (dtype != null && dtype.contentEquals(bv.vocabulary)) {
                phrases.setVisibility(View.GONE);
                vocabulary.setVisibility(View.VISIBLE);
            } else {
                vocabulary.setVisibility(View.GONE);
                phrases.setVisibility(View.VISIBLE);
            }

            // Only the favourite icon is set here. A non-favourite keeps the icon from the layout.
            if (isFav(dfav))
                favIcon.setImageResource(R.drawable.fav);

            // Playback starts on a worker thread. It refuses while another player is busy and
            // skips entries whose audio text contains "no audio" in any case. Otherwise it plays
            // the local copy if one exists in the app folder on external storage, and streams
            // daudio if not.
            audio.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    new Thread(new Runnable() {
                        public void run() {
                            // isPlayerFree is checked and claimed in one step under the fragment's
                            // lock, so of two quick taps only one passes.
                            boolean free;
                            synchronized (CategoryDictionaryVocabulary.this) {
                                free = isPlayerFree;
                                if (free) isPlayerFree = false;
                            }
                            if (!free) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else {
                                // A null link counts as no audio, and the slot claimed above
                                // is freed again.
                                if(daudio == null || daudio.toLowerCase().contains("no audio")){
                                    isPlayerFree = true;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }else {
                                    try {
                                        // The player is marked busy before it is built, so a
                                        // second tap gets "Please wait!". killPlayer, updatePlayed
                                        // and playError set it free again.
                                        isPlayerFree = false;
                                        String fileName = bf.getFileNameFromURL(daudio);
                                        String path = bv.appFolder + "/" + fileName;
                                        File file = new File(Environment.getExternalStorageDirectory(), path);

                                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                        DefaultLoadControl loadControl = new DefaultLoadControl();
                                        exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);
                                        ProgressiveMediaSource audioSource;
                                        // The local file is opened here and closed again at once,
                                        // as the player opens it itself, and the factory hands out
                                        // this same FileDataSource instance. If the open fails,
                                        // the error is printed and playback still goes ahead.
                                        if (file.exists()) {
                                            final Uri audioFile = Uri.parse(bf.getAppFolder() + fileName);
                                            DataSpec dataSpec = new DataSpec(audioFile);
                                            final FileDataSource fileDataSource = new FileDataSource();
                                            try {
                                                fileDataSource.open(dataSpec);
                                                fileDataSource.close();
                                            } catch (FileDataSource.FileDataSourceException e) {
                                                e.printStackTrace();
                                            }

                                            DataSource.Factory factory = new DataSource.Factory() {
                                                @Override
                                                public DataSource createDataSource() {
                                                    return fileDataSource;
                                                }
                                            };
                                            audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(audioFile);
                                        } else {
                                            Uri audioUri = Uri.parse(daudio);
                                            // The stream is fetched over HTTP with a user agent
                                            // built from bv.appName.
                                            DefaultDataSourceFactory factory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                                            audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(audioUri);
                                        }

                                        exoPlayer.prepare(audioSource);
                                        exoPlayer.setPlayWhenReady(true);
                                        // Marks the row as buffering right away, so the icon
                                        // changes before the first player callback arrives.
                                        updateBuffering(position);

                                        // These callbacks turn player events into row states. A
                                        // loading change toggles between buffering and playing,
                                        // READY starts a 100 ms progress poll on hdlr, and ENDED
                                        // marks the row as played and tears the player down.
                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                            }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {
                                                if (isLoading)
                                                    updateBuffering(position);
                                                else {
                                                    updatePlaying(position);
                                                }
                                            }

                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                switch (playbackState) {
                                                    case Player.STATE_BUFFERING:
                                                        updateBuffering(position);
                                                        break;
                                                    case Player.STATE_IDLE:
                                                        break;
                                                    case Player.STATE_READY:
                                                        // The poll reposts itself every 100 ms while
                                                        // exoPlayer is non-null. killPlayer both nulls the
                                                        // player and removes pending posts, so the loop ends
                                                        // either way.
                                                        hdlr.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (exoPlayer != null) {
                                                                    long pos = 0;
                                                                    try {
                                                                        pos = exoPlayer.getCurrentPosition();
                                                                    } catch (Exception e) {
                                                                    }
                                                                    // The long position is cast to int, which is exact
                                                                    // for any clip shorter than 2,147,483,647 ms, about
                                                                    // 24 days.
                                                                    updatePlayerProgress(position, (int) pos);
                                                                    hdlr.postDelayed(this, 100);
                                                                }
                                                            }
                                                        }, 100);
                                                        break;
                                                    case Player.STATE_ENDED:
                                                        updatePlayed(position);
                                                        killPlayer();
                                                        break;
                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {
                                                playError(position, "Player interrupted");
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Any failure while building the player resets the row to
                                        // the play state and frees the player.
                                        playError(position, "Unable to play");
                                    }
                                }
                            }
                        }
                    }).start();
                }
            });

            // Shares the entry's title, pinyin and Chinese text, read again from bd by did rather
            // than taken from the row map.
            share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String shareText = "English: "+bf.getDictionaryTitle(did, bd)+"\n"+"\n"+
                            "Tanslates as: " +bd.getDictionaryPinyinById(did)+"\n"+
                            "Written as: "+bd.getDictionaryChineseByID(did)+"\n"+
                            "\nCheck out this new app. Improve your Business Chinese with this app now!";
                    bf.shareText(shareText, getContext());
                }
            });

            // Toggles the stored favourite according to the dfav value this row was built with,
            // then updates the row map. The rebuild after favIt captures the new value, so the
            // next tap toggles it back. Any exception is ignored.
            fav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (!isFav(dfav)) {
                            bd.dictionaryFav(did);
                            favIt(position, true);
                        } else {
                            bd.dictionaryUnFav(did);
                            favIt(position, false);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // With the pinyin setting off, both the word's pinyin line and the phrase's pinyin
            // line are hidden.
            if(!MainActivity.getPinyinSetting()){
                pinyin.setVisibility(View.GONE);
                pphrase.setVisibility(View.GONE);
            }
            return row;
        }
    }

    /**
     * Adds the quiz list on top of this fragment in R.id.content instead of replacing it, so going
     * back returns here with the list intact. The back-stack name and the tag passed to
     * MainActivity.setLastQuizCallTag are the same string.
     */
    void openQuizList() {
        Fragment fragment = CategoryQuizzes.newInstance(cname, cid);
        MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
        MainActivity.ft.add(R.id.content, fragment);
        MainActivity.ft.addToBackStack(ftag);
        MainActivity.setLastQuizCallTag(ftag);
        MainActivity.ft.commit();
    }

    /**
     * Replaces MainActivity.audioQueue with the usable audio links of the given rows. A link is kept
     * only if it is non-null, longer than one character and not exactly "no audio" in any case. A
     * null array leaves the list untouched.
     */
    void setAudioArray(ArrayList<HashMap<String, Object>> array) {
        if (array != null) {
            MainActivity.audioQueue.clear();
            for(int i = 0; i < array.size(); i++) {
                HashMap<String, Object> content = array.get(i);
                String link = (String) content.get(bv.d_audio);
                if (link != null && !link.toLowerCase().contentEquals("no audio") && link.length() > 1)
                    MainActivity.audioQueue.add(link);
            }
        }
    }

    /**
     * Collects the category's audio entries whose file is missing from the app folder on external
     * storage and passes them to MainActivity.downloadAudios. The progress dialog is shown first.
     * When nothing is missing, the dialog closes again with a Finished toast and the download
     * button is hidden.
     */
    void setAudioDownloadArray() {
        MainActivity.downloadMultipleAudios.show();
        MainActivity.dmaTitle.setText("Preparing...");
        MainActivity.dmaDescription.setText("Business chinese is preparing to download files");
        MainActivity.downloadQueue.clear();
        ArrayList<HashMap<String, String>> array = bd.getCategoryDictionaryAudioArray(cid);
        ArrayList<HashMap<String, String>> dstArray = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < array.size(); i++) {
            HashMap<String, String> content = array.get(i);
            String link = content.get(bv.d_audio);
            if (link != null && !link.toLowerCase().contentEquals("no audio") && link.length() > 1) {
                String fileName = bf.getFileNameFromURL(link);
                File file = new File(Environment.getExternalStorageDirectory(), bv.appFolder + "/" + fileName);
                if (!file.exists())
                    dstArray.add(content);
            }
        }

        // The list that was just cleared is replaced by the filtered one. totalDownload is set to
        // its size before downloadAudios starts. Example: 12 audio entries with 4 already on disk
        // gives 8.
        MainActivity.downloadQueue = dstArray;
        if (MainActivity.downloadQueue.size() > 0) {
            MainActivity.totalDownload = MainActivity.downloadQueue.size();
            MainActivity.downloadAudios(getContext());
        }else{
            Toast.makeText(getContext(), "Finished", Toast.LENGTH_LONG).show();
            downloadAll.setVisibility(View.GONE);
            MainActivity.downloadMultipleAudios.dismiss();
        }
    }

    /**
     * setDuration(700) overrides LENGTH_LONG, so the snackbar shows for 700 ms.
     */
    void showSnack(String message){
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).setDuration(700).show();
    }

    /**
     * Resets every loading indicator after a page arrives. It runs on the UI thread because
     * getList may call it from a worker. Clearing loadingList here is what lets the scroll
     * listener request the next page.
     */
    void successfulLoading() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                lv.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                downloadDialog.dismiss();
                lv.removeFooterView(footerView);
                loadingList = false;
            }
        });
    }

    /**
     * Hides the list and shows the message in its place. It resets the same indicators as
     * successfulLoading, so a later refresh or scroll can load again.
     */
    void errorLoading(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                lv.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                error.setText(message);
                downloadDialog.dismiss();
                lv.removeFooterView(footerView);
                loadingList = false;
            }
        });
    }
    String TAG = "Vocab Ad";
    /**
     * Handles a failed single-row play. It frees the player flag, resets the row at position to
     * the play state with zero progress, shows the message and tears the player down. UI work is
     * posted only while the fragment is added.
     */
    void playError(final int position, final String message) {
        isPlayerFree = true;
        if (listArray != null && dictionaryAdapter != null) {
            // The map is changed in place, so set stores the same object back. position must be a
            // valid index into listArray.
            HashMap<String, Object> resultp = listArray.get(position);


            resultp.put(bv.list_audio_state, bv.play);
            resultp.put(bv.list_player_position, 0);
            listArray.set(position, resultp);

            try {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }

        try {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
        }

        killPlayer();
    }

    /**
     * Writes the favourite flag into the row map as bf.booleanString(isFav) and redraws the list.
     * isFav reads this value back on the next rebuild.
     */
    void favIt(final int position, boolean isFav) {
        if (listArray != null) {
            HashMap<String, Object> resultp = listArray.get(position);

            resultp.put(bv.d_fav, bf.booleanString(isFav));
            listArray.set(position, resultp);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dictionaryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Stores the current player position in milliseconds for the row and redraws the list. The
     * poll calls it every 100 ms while a single row plays.
     */
    void updatePlayerProgress(final int position, final int progress) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = listArray.get(position);
            resultp.put(bv.list_player_position, progress);
            listArray.set(position, resultp);
            try {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Frees the player flag and marks the row as played, with progress reset to 0. The player
     * itself is released by the killPlayer call that follows in the ENDED case.
     */
    void updatePlayed(final int position) {
        isPlayerFree = true;
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = listArray.get(position);

            resultp.put(bv.list_audio_state, bv.played);
            resultp.put(bv.list_player_position, 0);
            listArray.set(position, resultp);
            try {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets only the state and leaves the progress written by the poll as it is.
     */
    void updatePlaying(final int position) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.playing);
            listArray.set(position, resultp);

            try {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the row to the buffering state, shown as the stop icon with the spinner, without
     * touching the progress.
     */
    void updateBuffering(final int position) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.buffering);
            listArray.set(position, resultp);

            try {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true only when bf.isNull rejects the value and it equals "true" ignoring case. So
     * "TRUE" counts, but "1" or "yes" do not.
     */
    boolean isFav(String data) {
        if (!bf.isNull(data)) {
            if (data.toLowerCase().contentEquals("true"))
                return true;
        }

        return false;
    }

    /**
     * Shows a single-target tap-target sequence on the given view, with a shadow and the accent
     * colour.
     */
    void drawTip(View view, String content){
        TapTarget tapTarget =
                TapTarget.forView(view, "Download Audios", content)
                        .drawShadow(true)
                        .outerCircleColor(R.color.colorAccent);

        TapTargetSequence tapSequence = new TapTargetSequence(getActivity())
                .targets(tapTarget);
        tapSequence.start();
    }

    /**
     * Builds and shows the dialog on the UI thread, so it can be called from worker threads. The
     * Ok button only closes it, and any exception from show is ignored.
     */
    public void alert(final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getContext());
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                    }
                                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Plays playlist entry arrayPosition. When the entry ends, it waits according to the turbo
     * speed and then calls itself with the next index. It does nothing unless isPlayListLooping is
     * set, and an index past the end stops the playlist and hides the turbo card.
     */
    public void playList(final int arrayPosition) {
       if(isPlayListLooping) {
           // The player stays marked busy for the whole playlist, so row taps get "Please wait!"
           // and Play All acts as a stop button.
           isPlayerFree = false;
           if(playlist.size() > 0 && playlist.size() > arrayPosition){
               String did = playlist.get(arrayPosition);
               // The card is updated for every entry, including entries that are then skipped for
               // having no audio.
               showTurboCard(did);
               String daudio = bd.getDictionaryAudioID(did);
               if (daudio == null || daudio.toLowerCase().contains("no audio")) {
                  try {
                       if (isAdded()) {
                           getActivity().runOnUiThread(new Runnable() {
                               public void run() {
                                   Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                               }
                           });
                       }
                   } catch (Exception e) {
                   }

                   // The next index is played on a fresh thread rather than by a loop here, so
                   // each skipped entry starts one more thread.
                   new Thread(new Runnable() {
                       public void run() {
                           playList(arrayPosition + 1);
                       }
                   }).start();
               } else {
                   try {
                       isPlayerFree = false;
                       String fileName = bf.getFileNameFromURL(daudio);
                       String path = bv.appFolder + "/" + fileName;
                       File file = new File(Environment.getExternalStorageDirectory(), path);

                       DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                       DefaultLoadControl loadControl = new DefaultLoadControl();
                       exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);
                       ProgressiveMediaSource audioSource;
                       if (file.exists()) {
                           final Uri audioFile = Uri.parse(bf.getAppFolder() + fileName);
                           DataSpec dataSpec = new DataSpec(audioFile);
                           final FileDataSource fileDataSource = new FileDataSource();
                           try {
                               fileDataSource.open(dataSpec);
                               fileDataSource.close();
                           } catch (FileDataSource.FileDataSourceException e) {
                               e.printStackTrace();
                           }

                           DataSource.Factory factory = new DataSource.Factory() {
                               @Override
                               public DataSource createDataSource() {
                                   return fileDataSource;
                               }
                           };
                           audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(audioFile);
                       } else {
                           Uri audioUri = Uri.parse(daudio);
                           DefaultDataSourceFactory factory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                           audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(audioUri);
                       }

                       exoPlayer.prepare(audioSource);
                       exoPlayer.setPlayWhenReady(true);
                       // Uses the same event mapping as single-row play, but draws the state on
                       // the turbo card through the playListItem helpers instead of in a list row.
                       exoPlayer.addListener(new Player.EventListener() {
                           @Override
                           public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                           }

                           @Override
                           public void onLoadingChanged(boolean isLoading) {
                               if (isLoading)
                                   playListItemBuffering();
                               else {
                                   playListItemPlaying();
                               }
                           }

                           @Override
                           public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                               switch (playbackState) {
                                   case Player.STATE_BUFFERING:
                                       playListItemBuffering();
                                       break;
                                   case Player.STATE_IDLE:
                                       break;
                                   case Player.STATE_READY:
                                       hdlr.postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               if (exoPlayer != null) {
                                                   long pos = 0;
                                                   try {
                                                       pos = exoPlayer.getCurrentPosition();
                                                   } catch (Exception e) {
                                                   }
                                                   playListItemUpdateProgress((int) pos);
                                                   hdlr.postDelayed(this, 100);
                                               }
                                           }
                                       }, 100);
                                       break;
                                   case Player.STATE_ENDED:
                                       // killPlayer clears isPlayListLooping, so it is set back to
                                       // true afterwards. If the user stops during the pause that
                                       // follows, the flag is cleared again and the next playList
                                       // call does nothing. The player stays marked busy through
                                       // the pause, so a tap then gets "Please wait!" or stops
                                       // the playlist instead of starting a second player.
                                       playListItemPlayed();
                                       killPlayer();
                                       isPlayListLooping = true;
                                       isPlayerFree = false;
                                       new Thread(new Runnable() {
                                           public void run() {
                                               try {
                                                   // The pause length is turboSpeed * 100 + 100 ms,
                                                   // slept in 100 ms steps. Example: a turbo speed of 3
                                                   // gives 400 ms, which is four sleeps of 100 ms.
                                                   int sleeping = MainActivity.getTurboSpeed() * 100 + 100;
                                                   for (int s = 0; s < sleeping; s = s + 100) {
                                                       Thread.sleep(100);
                                                   }
                                               } catch (InterruptedException e) {

                                               } finally {
                                                   // This call is in finally, so an interrupted pause
                                                   // still moves on to the next entry.
                                                   playList(arrayPosition + 1);
                                               }
                                           }

                                       }).start();
                                       break;
                               }
                           }

                           @Override
                           public void onPlayerError(ExoPlaybackException error) {
                               // An error ends the playlist: playListItemError frees the player,
                               // and its killPlayer call clears the looping flag.
                               playListItemError("Unable to play");
                           }
                       });
                   } catch (Exception e) {
                       playListItemError("Unable to play");
                   }
               }
           }else{
               // Running past the last index ends the playlist the same way a user stop does.
               stopPlayerCloseTurbo();
           }
       }
    }

    /**
     * Moves the turbo card's ring to the player position in milliseconds and keeps the stop icon
     * and spinner visible while the entry plays.
     */
    void playListItemUpdateProgress(final int progress) {
        try {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(progress);
                        sPbar.setVisibility(View.VISIBLE);
                        sAudio.setImageResource(R.drawable.ic_stop);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets the ring to 0 and shows the spinner with the stop icon while the entry loads.
     */
    void playListItemBuffering() {
        try {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(0);
                        sPbar.setVisibility(View.VISIBLE);
                        sAudio.setImageResource(R.drawable.ic_stop);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the rewind icon with the ring at 0 once an entry finishes, just before the pause
     * between entries.
     */
    void playListItemPlayed() {
        try {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(0);
                        sPbar.setVisibility(View.GONE);
                        sAudio.setImageResource(R.drawable.ic_rewind);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the equalizer icon and hides the spinner once loading stops. The ring stays at 0 until
     * the next poll.
     */
    void playListItemPlaying() {
        try {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(0);
                        sPbar.setVisibility(View.GONE);
                        sAudio.setImageResource(R.drawable.ic_graphic_eq);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets the turbo card to the play icon, shows the message and tears down the player, which
     * also ends the playlist.
     */
    void playListItemError(final String message) {
        isPlayerFree = true;
        try {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(0);
                        sPbar.setVisibility(View.GONE);
                        sAudio.setImageResource(R.drawable.ic_play);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
        }

        killPlayer();
    }
    /**
     * isPlayerFree is false while a row or the playlist owns exoPlayer. isPlayListLooping must be
     * true for playList to go on to the next entry.
     */
    boolean isPlayerFree = true;
    boolean isPlayListLooping = false;
    /**
     * Stops any playback, whether a row or the playlist, then resets and hides the turbo card. It
     * is called by the card tap, by Play All while busy, at the end of a playlist and by the stop
     * broadcast.
     */
    void stopPlayerCloseTurbo() {
        isPlayListLooping = false;
        killPlayer();
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    sPbar.setVisibility(View.GONE);
                    turboCard.setVisibility(View.GONE);
                    sBar.setProgress(0);
                    sAudio.setImageResource(R.drawable.ic_play);
                }
            });
        }
    }

    /**
     * This is the single teardown point. It frees the flag, releases the player, ends the playlist
     * and removes every pending post on hdlr, which stops the progress poll. With no player, it
     * only resets the flags and clears hdlr.
     */
    void killPlayer() {
        isPlayerFree = true;
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        isPlayListLooping = false;
        hdlr.removeCallbacksAndMessages(null);
    }

    String currURL = "";
    String currDictionary = "";

    /**
     * Fills the turbo card from bd.getDictionaryById for the given id. The worker thread only
     * posts to the UI thread, so the lookup and all view updates run there.
     */
    void showTurboCard(final String dictionary) {
        new Thread(new Runnable() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        turboCard.setVisibility(View.VISIBLE);
                            HashMap<String, Object> rowItem = bd.getDictionaryById(dictionary);
                            String did = (String) rowItem.get(bv.d_id);
                            String dno = (String) rowItem.get(bv.d_no);
                            String denglish = (String) rowItem.get(bv.d_english);
                            String dchinese = (String) rowItem.get(bv.d_chinese);
                            String dpinyin = (String) rowItem.get(bv.d_pinyin);
                            String dephrase = (String) rowItem.get(bv.d_ephrase);
                            String dcphrase = (String) rowItem.get(bv.d_cphrase);
                            String dpphrase = (String) rowItem.get(bv.d_pphrase);
                            String dtype = (String) rowItem.get(bv.d_type);
                            t_english.setText(denglish);
                            t_chinese.setText(dchinese);
                            t_pinyin.setText(dpinyin);
                            t_ephrase.setText(dephrase);
                            t_cphrase.setText(dcphrase);
                            t_pphrase.setText(dpphrase);
                            // Uses the same vocabulary-versus-phrase rule as the list rows.
                            if (dtype != null && dtype.contentEquals(bv.vocabulary)) {
                                t_phrases.setVisibility(View.GONE);
                                t_vocabulary.setVisibility(View.VISIBLE);
                            } else {
                                t_vocabulary.setVisibility(View.GONE);
                                t_phrases.setVisibility(View.VISIBLE);
                            }

                            // Only the word's pinyin is hidden on the card, not the phrase's.
                            if (!MainActivity.getPinyinSetting()) {
                                t_pinyin.setVisibility(View.GONE);
                            }
                    }
                });
            }
        }).start();
    }


    /**
     * Runs on a worker thread. It fetches the category's quizzes through bf.category_quizzes,
     * stores each quiz with bd.addQuestion on the UI thread and then opens the quiz list. Every
     * outcome dismisses the download dialog, and every failure shows an alert.
     */
    void downloadCategoryQuizzes(final String cid, final String cname) {
        try {
            String response = bf.category_quizzes(cid, "0");
            try {
                JSONObject json = new JSONObject(response);
                // The response must contain success, title and message. A missing key throws
                // JSONException and ends in the Communication Error alert. Only success == 1
                // stores anything.
                int success = json.getInt("success");
                String ctitle = json.getString("title");
                String cmessage = json.getString("message");
                if (success == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONArray jsonArray = json.getJSONArray("quizzes");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // A malformed quiz is printed and skipped, and the remaining
                                    // quizzes are still stored.
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String qno = jsonObject.getString("qno");
                                        String qid = jsonObject.getString("qid");
                                        String qdic = jsonObject.getString("qdic");
                                        String qtype = jsonObject.getString("qtype");
                                        String qanswer = jsonObject.getString("qanswer");
                                        String qinst = jsonObject.getString("qinst");
                                        String qquestion = jsonObject.getString("qquestion");
                                        String qoa = jsonObject.getString("qoa");
                                        String soa = jsonObject.getString("soa");
                                        String aoa = jsonObject.getString("aoa");
                                        String qob = jsonObject.getString("qob");
                                        String sob = jsonObject.getString("sob");
                                        String aob = jsonObject.getString("aob");
                                        String qoc = jsonObject.getString("qoc");
                                        String soc = jsonObject.getString("soc");
                                        String aoc = jsonObject.getString("aoc");
                                        String qod = jsonObject.getString("qod");
                                        String sod = jsonObject.getString("sod");
                                        String aod = jsonObject.getString("aod");
                                        String qstatus = jsonObject.getString("qstatus");

                                        // A quiz is stored only when all twenty fields are
                                        // present, because getString throws on a missing key.
                                        bd.addQuestion(qno, qid, qdic, qtype, qanswer, qinst, qquestion, qoa, soa, aoa, qob, sob, aob, qoc, soc, aoc, qod, sod, aod, qstatus);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The dialog is dismissed and the quiz list opened only after
                                // every quiz in the array has been processed.
                                downloadDialog.dismiss();
                                openQuizList();
                            } catch (JSONException e) {
                                downloadDialog.dismiss();
                                alert("No content", "This category has no quizzes.");
                            }
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            downloadDialog.dismiss();
                            alert("No content", "This category has no quizzes.");
                        }
                    });
                }
            } catch (JSONException e) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        downloadDialog.dismiss();
                        alert("Communication Error", "Unable to download category quizzes");
                    }
                });
                e.printStackTrace();
            } catch (NullPointerException e) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        downloadDialog.dismiss();
                        alert("App Error", "Unable to download category quizzes");
                    }
                });
            }
        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    downloadDialog.dismiss();
                    alert("Error", "Unable to download category quizzes");
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Receives the bv.stopPlayers broadcast, registered in onCreateView and unregistered in
     * onDestroyView, and stops any playback.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlayerCloseTurbo();
        }
    };
}
