/*
 * A fragment that lists one category's dictionary entries, either vocabulary or phrases, from the
 * local database, one page at a time. The list also offers per-row audio, favourites, sharing, a
 * native ad in two rows, bulk audio download and quiz download. Each row is a HashMap in
 * listArray, and player callbacks write audio state and progress into those maps before asking the
 * adapter to redraw. Playback uses a single ExoPlayer at a time, guarded by isPlayerFree, and
 * every way of stopping ends in killPlayer. "Play all" chains playList calls across background
 * threads and shows the current entry on a separate turbo card until the list runs out or
 * stopPlayerCloseTurbo clears isPlayListLooping.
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
import com.google.android.exoplayer2.source.MediaSource;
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

public class CategoryDictionaryPhrases extends Fragment {

    /**
     * Static helpers are shared by every instance and reassigned in each onCreate, so the newest
     * fragment's database handle is the one all instances use.
     */
    public static BusinessVariables bv;
    public static BusinessFunctions bf;
    public static BusinessDB bd;
    /**
     * Limits the rating prompt, which appears on reaching the bottom of the list, to once per
     * fragment instance.
     */
    boolean ratingCalled=false;

    public static ListView lv;
    /**
     * The adapter is static, so it outlives the fragment; onCreate nulls it so that the first
     * getList builds an adapter bound to this instance's list.
     */
    public static DictionaryAdapter dictionaryAdapter;
    /**
     * Rows backing the adapter. Besides database columns, each map carries bv.list_audio_state and
     * bv.list_player_position, which the player callbacks update in place.
     */
    ArrayList<HashMap<String, Object>> listArray;
    /**
     * Dictionary ids in "play all" order, rebuilt on each play-all tap and read by index in
     * playList.
     */
    ArrayList<String> playlist;

    private String cname = "";
    private String cid = "";
    /**
     * Filled from the fragment arguments; without arguments these stay empty strings and the
     * database queries run with them as given.
     */
    private String dcType = "";//vocabulary or phrases
    RelativeLayout root;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ProgressBar loader;
    TextView error;
    static RelativeLayout playAll;
    RelativeLayout turboCard;
    static RelativeLayout downloadAll;
    Button quiz;
    static LinearLayout phrases;
    static LinearLayout footer;
    View footerView;
    /**
     * Shared by all instances and built with the no-argument constructor, so its posts run on the
     * looper of the thread that first initialised this class. Progress polling loops are posted
     * here and cleared by killPlayer.
     */
    private static Handler hdlr = new Handler();
    private NativeAd nativeAd;
    /**
     * Holds the ad reported by onAdLoaded; rows show the ad only when this is the same object as
     * nativeAd, so an ad that was requested but not yet loaded is never drawn.
     */
    private Ad loadedAd;
    final String ftag = "CategoryDictionaryPhrases";
    JSONArray jsonArray = null;
    /**
     * Paging cursor: the primary key of the last row appended to listArray, passed to the database
     * as the start of the next page. "0" means no page has been loaded.
     */
    String lastPk = "0";
    /**
     * Set once a follow-up page comes back empty, which stops further load-more requests until a
     * refresh passes "0" again.
     */
    boolean lastLoad = false;
    /**
     * True while a load-more request is running, so scrolling cannot start a second one;
     * successfulLoading and errorLoading reset it.
     */
    boolean loadingList = false;
    private SimpleExoPlayer exoPlayer;
    Dialog downloadDialog;
    String currURL = "", currDictionary = "";
    /**
     * isPlayerFree is false from the moment a track or playlist starts until killPlayer, playError
     * or updatePlayed resets it. isPlayListLooping keeps the play-all chain going from one item to
     * the next.
     */
    boolean isPlayerFree = true, isPlayListLooping = false;
    
    ImageView sAudio;
    CircularProgressBar sBar;
    ProgressBar sPbar;

    TextView t_english, t_chinese, t_pinyin, t_ephrase, t_cphrase, t_pphrase, t_audioGuide;
    LinearLayout t_phrases, t_vocabulary, t_phContent, t_vocContent;

    String TAG = "Phrase Ad";

    /**
     * Reads category id, name and entry type from the arguments and creates fresh helper instances
     * before any view is built.
     */
    @Override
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
        // Forces getList to create a new adapter for this fragment instead of notifying one left
        // over from an earlier instance.
        dictionaryAdapter=null;
    }

    /**
     * Returns false when bf.isNull reports no value; otherwise only a case-insensitive "true"
     * counts, so "TRUE" gives true and "yes" gives false.
     */
    boolean isFav(String isFav) {
        return (bf.isNull(isFav)) ? false : isFav.toLowerCase().contentEquals("true");
    }

    /**
     * Binds the views, wires the play-all, download, quiz, refresh and scroll handlers, loads the
     * first page synchronously and requests an ad for users who are not subscribed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.category_dictionary, container, false);
        // These views belong to the turbo card that shows the entry playing during "play all"; the
        // playListItem methods update them.
        sBar=view.findViewById(R.id.sBar);
        sBar.setVisibility(View.GONE);
        sAudio=view.findViewById(R.id.audio);
        sPbar=view.findViewById(R.id.buffering);
        sPbar.setVisibility(View.GONE);
        turboCard=view.findViewById(R.id.turboCard);
        turboCard.setVisibility(View.GONE);
        // Tapping the visible turbo card stops the playlist and hides the card.
        turboCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayerCloseTurbo();
            }
        });

        t_english = view.findViewById(R.id.english);
        t_chinese = view.findViewById(R.id.chinese);
        t_pinyin = view.findViewById(R.id.pinyin);
        t_ephrase = view.findViewById(R.id.ephrase);
        t_cphrase = view.findViewById(R.id.cphrase);
        t_pphrase = view.findViewById(R.id.pphrase);
        t_phrases = view.findViewById(R.id.phrases);
        t_vocabulary = view.findViewById(R.id.vocabulary);
        t_phContent = view.findViewById(R.id.phContent);
        t_vocContent = view.findViewById(R.id.vocContent);

        // Non-cancelable, so it stays up until a loading, quiz-download or error path dismisses
        // it.
        downloadDialog = new Dialog(getContext());
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);
        // Any failure while clearing the window background is ignored; the dialog still works with
        // its default background.
        try {
            downloadDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception e) {
        }

        root = view.findViewById(R.id.root);
        // An empty listener makes the root clickable, so taps on blank areas are consumed here
        // rather than passing to views behind the fragment.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Create global array variables
        listArray = new ArrayList<>();
        playlist= new ArrayList<>();

        lv = view.findViewById(R.id.lv);
        loader = view.findViewById(R.id.loader);
        // The loader shows until the first getList calls successfulLoading or errorLoading.
        loader.setVisibility(View.VISIBLE);
        error = view.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");

        playAll = view.findViewById(R.id.playAll);
        quiz = view.findViewById(R.id.quiz);
        downloadAll = view.findViewById(R.id.downloadAll);
        // Works as a toggle: when the player is idle it builds the playlist and starts at index 0;
        // when anything is playing it stops playback and closes the turbo card.
        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerFree) {
                    // Checks the count first, so an empty category shows a toast instead of
                    // starting a chain that would end at once.
                    if (bd.countDictionaryByCategoryByType(cid,dcType) > 0) {
                        // Must be true before playList runs, because playList does nothing while
                        // this flag is false.
                        isPlayListLooping=true;
                        playlist.clear();
                        ArrayList<HashMap<String, Object>> plData = bd.getCategoryDictionaryByTypeNoLimit(cid,dcType);
                        for (int i = 0; i < plData.size(); i++) {
                            String plID=(String) plData.get(i).get(bv.d_id);
                            playlist.add(plID);
                        }
                        // playList reads the database and builds the player, so it runs off the UI
                        // thread and posts UI changes back itself.
                        final Thread startPlaying = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                playList(0);
                            }
                        });
                        startPlaying.start();
                    } else {
                        Toast.makeText(getContext(), "No content", Toast.LENGTH_LONG).show();
                    }
                }else{
                    stopPlayerCloseTurbo();
                }
            }
        });
        // Collects the audio files not yet on storage and hands them to MainActivity's shared
        // download queue.
        downloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAudioDownloadArray();
            }
        });
        footer = view.findViewById(R.id.footer);


        // The tooltip is shown at most once: MainActivity's flag is cleared right after it is
        // drawn.
        if (MainActivity.getToolTipContent()) {
            drawTip(downloadAll,"Download all category audios for easier and faster playing while learning");
            MainActivity.setToolTipContent(false);
        }

        // If questions for this category are already stored, the quiz list opens directly.
        // Otherwise they are downloaded first, which needs a network connection.
        quiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check if quiz has been downloaded
                if (bd.countDictionaryWithQuizByCategory(cid)>0){
                    //Open quiz list
                    openQuizList();
                }else{
                    //Download quizzes first
                    if (BusinessNetwork.isNetworkAvailable(getContext())){
                        downloadDialog.show();
                        // downloadCategoryQuizzes makes a network call and reports back through
                        // runOnUiThread, so it runs on its own thread while the dialog blocks the
                        // screen.
                        Thread downloadQuizzes = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadCategoryQuizzes(cid,cname);
                            }
                        });
                        downloadQuizzes.start();
                    }else{
                        alert("No connection","Please check your internet connection");
                    }
                }
            }
        });

        // The "loading more" row is inflated once and added to or removed from the list around
        // each page request.
        footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.load_more_footer, null);

        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        // Pull-to-refresh reloads from the first page; getList clears listArray and resets
        // lastLoad when given "0".
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList("0");
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, not when it is reached exactly; an empty
                // list (total 0) never triggers it.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // The rating prompt is offered only on odd session counts, when MainActivity
                    // allows it, and once per fragment.
                    if (MainActivity.getAppSession()%2==1 && MainActivity.getRatingState() && !ratingCalled){bf.rateScrollDialog(getContext());ratingCalled=true;}
                    // A page is requested only when no request is running, the end has not been
                    // reached and at least one page exists. With lastPk "0" the first page is
                    // still loading or came back empty.
                    if (!lastLoad && !loadingList && !lastPk.contentEquals("0")) {
                        try {
                            // loadingList is false here, so the toggle sets it to true and blocks
                            // further triggers until the loading callbacks clear it.
                            loadingList = !loadingList;
                            lv.addFooterView(footerView);
                        } catch (Exception e) {
                        }

                        // Later pages load on a worker thread; getList posts its adapter and view
                        // updates back to the UI thread.
                        final Thread loadMoreList = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getList(lastPk);
                            }
                        });
                        loadMoreList.start();
                    }
                }
                // Only allow pull-to-refresh when the list is scrolled to the very top
                int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ? 0 : lv.getChildAt(0).getTop();
                // A row top below zero means the first row is partly scrolled off. For example,
                // first item 0 with top -12 disables refresh, and top 0 enables it.
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Any local broadcast with the bv.stopPlayers action stops playback and hides the turbo
        // card in this fragment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(bv.stopPlayers));



        // The first page loads on the UI thread. Activity.runOnUiThread runs its runnable
        // immediately on that thread, so the adapter is set before the view is returned.
        getList("0");
        //Create the ad if user is not subscribed
        if (!MainActivity.getSubScriptionState())loadNativeAd();
        return view;
    }

    /**
     * Requests one native ad. Failures during setup are only printed, and listener errors are only
     * logged, so the list works the same without an ad.
     */
    private void loadNativeAd() {
        try {
            nativeAd = new NativeAd(getActivity(), getContext().getString(R.string.fb_placement_native));

            NativeAdListener nativeAdListener = new NativeAdListener() {

                @Override
                public void onMediaDownloaded(Ad ad) {
                    // Native ad finished downloading all assets
                    Log.e(TAG, "Native ad finished downloading all assets.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Native ad failed to load
                    Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
                }

                // Only the ad object currently held in nativeAd is accepted; a callback for any
                // other ad leaves loadedAd untouched.
                @Override
                public void onAdLoaded(Ad ad) {
                    // Native ad is loaded and ready to be displayed
                    Log.d(TAG, "Native ad is loaded and ready to be displayed!");
                    // Ignore callbacks for an ad other than the current one
                    if (nativeAd == null || nativeAd != ad) {
                        return;
                    }
                    // Remember the loaded ad and refresh the list
                    loadedAd=ad;
                    // Redrawing the rows lets rows 1 and 7 pick up the ad now that loadedAd matches
                    // nativeAd.
                    if (dictionaryAdapter!=null)dictionaryAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Native ad clicked
                    Log.d(TAG, "Native ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Native ad impression
                    Log.d(TAG, "Native ad impression logged!");
                }
            };

            // Request an ad
            nativeAd.loadAd(
                    nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Releases the ad before the fragment is destroyed, and the player and any playlist through
     * killPlayer.
     */
    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        killPlayer();
        super.onDestroy();
    }

    /**
     * Shows the turbo card for one dictionary id. The thread only posts to the UI thread, so the
     * database read and view updates both happen there.
     */
    void showTurboCard(String dictionaryId){
        Thread showCard = new Thread(new Runnable() {
            @Override public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        turboCard.setVisibility(View.VISIBLE);
                        // Reads the entry by id on each call, so the card always reflects the
                        // stored row rather than the list's copy.
                        HashMap<String, Object> resultp = bd.getDictionaryById(dictionaryId);
                        String _id = (String) resultp.get(bv.d_id);
                        String no = (String) resultp.get(bv.d_no);
                        String english = (String) resultp.get(bv.d_english);
                        String chinese = (String) resultp.get(bv.d_chinese);
                        String pinyin = (String) resultp.get(bv.d_pinyin);
                        String ephrase = (String) resultp.get(bv.d_ephrase);
                        String cphrase = (String) resultp.get(bv.d_cphrase);
                        String pphrase = (String) resultp.get(bv.d_pphrase);
                        String _type = (String) resultp.get(bv.d_type);

                        t_english.setText(english);
                        t_chinese.setText(chinese);
                        t_pinyin.setText(pinyin);
                        t_ephrase.setText(ephrase);
                        t_cphrase.setText(cphrase);
                        t_pphrase.setText(pphrase);
                        // A null or any non-vocabulary type falls through to the phrase layout.
                        if (_type != null && _type.contentEquals(bv.vocabulary)) {
                            //Set design for vocabulary
                            t_phrases.setVisibility(View.GONE);
                            t_vocabulary.setVisibility(View.VISIBLE);
                        } else {
                            //Set design for phrase
                            t_vocabulary.setVisibility(View.GONE);
                            t_phrases.setVisibility(View.VISIBLE);
                        }
                        // Pinyin is hidden when the setting is off; this method never makes it
                        // visible again.
                        if (!MainActivity.getPinyinSetting()){
                            t_pinyin.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        showCard.start();
    }

    /**
     * Adds the quiz list on top of this fragment rather than replacing it, and records ftag so the
     * back stack can return here.
     */
    void openQuizList(){
        CategoryQuizzes categoryQuizzes = CategoryQuizzes.newInstance(cname,cid);
        MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
        MainActivity.ft.add(R.id.content, categoryQuizzes);
        MainActivity.ft.addToBackStack(ftag);
        // MainActivity keeps the tag of the fragment that opened the quizzes; it is set before the
        // commit.
        MainActivity.setLastQuizCallTag(ftag);
        MainActivity.ft.commit();
    }

    /**
     * Rebuilds MainActivity.audioQueue from the given rows, keeping only usable audio links; a null
     * array leaves the list as it was.
     */
    void setAudioArray(ArrayList<HashMap<String, Object>> arrayData) {
        if (arrayData != null) {
            MainActivity.audioQueue.clear();
            for (int l = 0; l < arrayData.size(); l++) {
                String URL = (String) arrayData.get(l).get(bv.d_audio);
                // A link is skipped when it is null, equals "no audio" in any case, or has at most
                // one character. "No Audio" and "x" are dropped; a full URL is kept.
                if (URL != null && !(URL.toLowerCase()).contentEquals("no audio") && URL.length() > 1) {
                    MainActivity.audioQueue.add(URL);
                }
            }
        }
    }

    /**
     * Runs on the UI thread: it shows the progress dialog, keeps only entries whose file is absent
     * from external storage, and either starts the download or reports that nothing is left.
     */
    void setAudioDownloadArray() {
        MainActivity.downloadMultipleAudios.show();
        MainActivity.dmaTitle.setText("Preparing...");
        MainActivity.dmaDescription.setText("Business chinese is preparing to download files");

        // Clears the old list before a new one replaces the reference below, so anything still
        // holding the old list sees it empty.
        MainActivity.downloadQueue.clear();
        //Get play list array
        ArrayList<HashMap<String, String>> array = bd.getCategoryDictionaryAudioArray(cid);
        ArrayList<HashMap<String, String>> download_array = new ArrayList<>();
        //Loop through list and get files not downloaded
        for (int c = 0; c < array.size(); c++) {
            HashMap<String, String> resultp = array.get(c);
            String URL = resultp.get(bv.d_audio);
            // Applies the same link filter as setAudioArray, so placeholders are never queued for
            // download.
            if (URL != null && !(URL.toLowerCase()).contentEquals("no audio") && URL.length() > 1) {
                String fileName = bf.getFileNameFromURL(URL);
                // The local name comes from bf.getFileNameFromURL, so two links with the same file
                // name are treated as one file.
                File audioFromFolder = new File(Environment.getExternalStorageDirectory(), bv.appFolder + "/" + fileName);
                if (!audioFromFolder.exists()) {
                    //Add row to download array
                    download_array.add(resultp);
                }
            }
        }
        // Replaces MainActivity's queue with only the missing files. For example, 10 entries with
        // 7 files already on storage leave 3 to download.
        MainActivity.downloadQueue = download_array;
        //Prepare to download files
        if (MainActivity.downloadQueue.size() > 0) {
            // totalDownload records the starting size of the queue before
            // MainActivity.downloadAudios starts working through it.
            MainActivity.totalDownload = MainActivity.downloadQueue.size();
            MainActivity.downloadAudios(getContext());
        } else {
            // Nothing is missing, so the download button is hidden and the dialog closed at once.
            Toast.makeText(getContext(), "Finished", Toast.LENGTH_LONG).show();
            downloadAll.setVisibility(View.GONE);
            MainActivity.downloadMultipleAudios.dismiss();
        }
    }

    /**
     * The Snackbar's fixed 700 ms duration replaces LENGTH_LONG.
     */
    void showSnack(String msg) {
        Snackbar snackbar = Snackbar.make(root, msg, Snackbar.LENGTH_LONG).setDuration(700);
        snackbar.show();
    }

    /**
     * Appends one page from the database to listArray and updates the list. pk "0" restarts from
     * the beginning; any other value continues after that primary key. It is called on both the UI
     * thread and worker threads, so the page's rows and all view changes go through runOnUiThread
     * or the loading callbacks.
     */
    void getList(final String pk) {
        // Only a first-page load clears the rows and the end-of-list flag; follow-up pages append.
        if (pk != null && pk.contentEquals("0")) {
            lastLoad = false;
            listArray.clear();
        }
        // Three outcomes: no dictionary at all, no entries of this type in the category, or
        // entries exist and a page is read.
        if (bd.countDictionary() > 0) {
            if (bd.countDictionaryByCategoryByType(cid,dcType)>0) {
                // The page size is decided by the database query; this method relies only on the
                // last row's pk to move the cursor on.
                ArrayList<HashMap<String, Object>> arrayData = bd.getCategoryDictionaryByType(cid,dcType,pk);
                if (arrayData != null && arrayData.size() > 0) {
                    // The rows must be added and the adapter set or notified together on the UI
                    // thread because this method may run on a worker thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            for (int l = 0; l < arrayData.size(); l++) {
                                HashMap<String, Object> resultp;
                                resultp = arrayData.get(l);
                                listArray.add(resultp);
                                // Only the last row of the page moves the cursor. For a page with
                                // pks 31 to 40, lastPk becomes "40" and the next scroll requests
                                // rows after it.
                                if (l == arrayData.size() - 1) {
                                    lastPk = (String) resultp.get(bv.d_pk);
                                }
                            }
                            if (dictionaryAdapter != null) {
                                try {
                                    // A refresh gets a new adapter over the same listArray; later
                                    // pages only notify the existing one.
                                    if (pk != null && pk.contentEquals("0")) {
                                        dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                        lv.setAdapter(dictionaryAdapter);
                                    } else {
                                        dictionaryAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    // If reusing the adapter throws, a new adapter is bound
                                    // instead, so the list is never left without one.
                                    dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                    lv.setAdapter(dictionaryAdapter);
                                }
                            } else {
                                dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                                lv.setAdapter(dictionaryAdapter);
                            }
                            // Hides the loader, error text and footer and clears loadingList, so
                            // the next page can be requested.
                            successfulLoading();
                        }
                    });
                } else {
                    // An empty first page is an error, but an empty follow-up page only marks the
                    // end of the list.
                    if (lastPk.contentEquals("0"))
                        errorLoading("No " + dcType + " for " + cname + "! Refresh to download");
                    else {
                        lastLoad = true;
                        successfulLoading();
                    }
                }
            } else {
                //No resource for this category type
                errorLoading("No " + dcType + " for " + cname + "! Refresh to download");
            }
        } else {
            // Shown when the dictionary table holds no entries at all, whatever the category.
            errorLoading("Category resources missing!");
        }
    }

    /**
     * Common finish for any successful load: it shows the list, stops the refresh spinner, closes
     * the dialog and removes the footer. Resetting loadingList re-enables load-more.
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
     * Same cleanup as successfulLoading, but it hides the list and shows the given message in its
     * place.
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

    /**
     * Resets the row at position to its play state with progress 0, shows the message and tears
     * down the player. The row must still be in listArray at that index.
     */
    void playError(final int position,final String message) {
        isPlayerFree=true;
        //Updating array
        if (listArray != null && dictionaryAdapter != null) {
            // The map from listArray is edited in place, so the adapter sees the new state once it
            // is notified.
            HashMap<String, Object> resultp = listArray.get(position);
            // Storing bv.play makes the row fall through to the plain play icon in
            // getBucketElement.
            resultp.put(bv.list_audio_state, bv.play);
            resultp.put(bv.list_player_position, 0);
            listArray.set(position, resultp);

            // isAdded guards against a detached fragment, where getActivity returns null; any
            // exception while posting is swallowed.
            if (isAdded())
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                }
        }

        //Displaying toast message
        if (isAdded())
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
            }
        // Frees the player slot even when the fragment is no longer attached.
        killPlayer();
    }

    /**
     * Updates only the in-memory row so the heart icon redraws; the caller has already saved the
     * change through bd.
     */
    void favIt(final int position,final boolean fav) {
        if (listArray != null) {
            HashMap<String, Object> resultp = listArray.get(position);
            // bf.booleanString's text is read back through isFav, so it must produce "true" for a
            // favourite.
            resultp.put(bv.d_fav, bf.booleanString(fav));
            listArray.set(position, resultp);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dictionaryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Stores the player position in milliseconds, from exoPlayer.getCurrentPosition, and redraws
     * the rows. It is called about every 100 ms while a single track plays.
     */
    void updatePlayerProgress(final int position,final int progress) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = listArray.get(position);
            resultp.put(bv.list_player_position, progress);
            listArray.set(position, resultp);

            if (isAdded())
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                }
        }
    }

    /**
     * Marks a row as finished: progress goes back to 0, the player slot is freed and the row shows
     * the replay icon.
     */
    void updatePlayed(final int position) {
        isPlayerFree=true;
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.played);
            resultp.put(bv.list_player_position, 0);
            listArray.set(position, resultp);

            if (isAdded())
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                }
        }
    }

    /**
     * Marks a row as playing, which gives it the equaliser icon and a grey background; progress is
     * left unchanged.
     */
    void updatePlaying(final int position) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.playing);
            listArray.set(position, resultp);
            if (isAdded())
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                }
        }
    }

    /**
     * Marks a row as buffering, which shows the stop icon and the spinner.
     */
    void updateBuffering(final int position) {
        if (listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> resultp = listArray.get(position);
            resultp.put(bv.list_audio_state, bv.buffering);
            listArray.set(position, resultp);
            if (isAdded())
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dictionaryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                }
        }
    }

    /**
     * Builds every row from the shared listArray. Ad placement, audio state, layout type and
     * favourite state are all decided from the row map and the fragment's fields.
     */
    public class DictionaryAdapter extends BucketListAdapter<String> {
        private Activity ctx;
        ArrayList<HashMap<String, Object>> data;
        /**
         * Reassigned on every getBucketElement call, so it always holds the most recently built
         * row's map.
         */
        HashMap<String, Object> resultp = new HashMap<>();

        /**
         * These view fields are overwritten for each row built. Click listeners therefore capture
         * final locals such as _id, _audio, _fav and position, not these fields.
         */
        ImageView audio, favIcon;
        TextView english, chinese, pinyin, ephrase, cphrase, pphrase, audioGuide;
        LinearLayout phrases, vocabulary, phContent, vocContent;
        RelativeLayout quiz, fav, share, download;
        ProgressBar buffering;
        CircularProgressBar sBar;

        /**
         * The data list is the fragment's listArray itself, so later edits to it show up on the
         * next notifyDataSetChanged.
         */
        public DictionaryAdapter(Activity activity, ArrayList<HashMap<String, Object>> rows) {
            super(activity, rows);
            ctx = activity;
            data = rows;
        }
        

        /**
         * Inflates a new row on every call without reusing views, reads the map at position in
         * data, and wires that row's own click handlers.
         */
        @Override
        protected View getBucketElement(final int position, HashMap<String, Object> element) {
            LayoutInflater inflater = ctx.getLayoutInflater();
            resultp = data.get(position);
            // The row is inflated without a parent, so layout parameters from its root element are
            // not applied against the list.
            View vi = inflater.inflate(R.layout.dictionary_row, null);
            audio = vi.findViewById(R.id.audio);
            audioGuide = vi.findViewById(R.id.audioGuide);
            sBar = vi.findViewById(R.id.sBar);
            english = vi.findViewById(R.id.english);
            chinese = vi.findViewById(R.id.chinese);
            pinyin = vi.findViewById(R.id.pinyin);
            ephrase = vi.findViewById(R.id.ephrase);
            cphrase = vi.findViewById(R.id.cphrase);
            pphrase = vi.findViewById(R.id.pphrase);
            quiz = vi.findViewById(R.id.quiz);
            fav = vi.findViewById(R.id.fav);
            share = vi.findViewById(R.id.share);
            download = vi.findViewById(R.id.download);
            favIcon = vi.findViewById(R.id.favIcon);
            phrases = vi.findViewById(R.id.phrases);
            vocabulary = vi.findViewById(R.id.vocabulary);
            phContent = vi.findViewById(R.id.phContent);
            vocContent = vi.findViewById(R.id.vocContent);
            buffering = vi.findViewById(R.id.buffering);
            buffering.setVisibility(View.GONE);
            NativeAdLayout nativeAdLayout = vi.findViewById(R.id.native_ad_container);

            // Hidden by default, so only the two chosen positions can ever show the ad container.
            nativeAdLayout.setVisibility(View.GONE);
            // The single loaded ad is drawn in rows 1 and 7 only, and only once onAdLoaded has
            // confirmed that loadedAd is the current nativeAd.
            if ((position == 1 || position == 7) && nativeAd != null && nativeAd == loadedAd) {
                Log.e("Checking", "Going to show ad");
                try {
                    // The ad is released from whatever row it was last registered to before being
                    // attached to this one, since both ad rows share one ad object.
                    nativeAd.unregisterView();
                    nativeAdLayout.setVisibility(View.VISIBLE);
                    nativeAdLayout.removeAllViews();
                    LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.ad_fan, nativeAdLayout, false);
                    // A view inflated with attachToRoot false should have no parent yet; this
                    // check empties any parent before the view is added.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeAllViews();
                    }
                    nativeAdLayout.addView(adView);
                    // Add the AdChoices icon
                    LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                    // The AdChoices view is placed first in its container after the container is
                    // cleared, so it appears once per redraw.
                    AdOptionsView adOptionsView = new AdOptionsView(getActivity(), nativeAd, nativeAdLayout);
                    adChoicesContainer.removeAllViews();
                    adChoicesContainer.addView(adOptionsView, 0);

                    // Create native UI using the ad metadata.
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
                    nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                    // Create a list of clickable views
                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(nativeAdTitle);
                    clickableViews.add(nativeAdCallToAction);
                    // Only the title and call-to-action button are clickable; the media and icon
                    // views are passed for the ad to fill.
                    nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);

                } catch (Exception e){}
            }

            // Locals captured by the listeners below are final, tying each handler to this row's
            // entry rather than the last row built.
            final String _id = (String) resultp.get(bv.d_id);
            String no = (String) resultp.get(bv.d_no);
            String _type = (String) resultp.get(bv.d_type);
            String english = (String) resultp.get(bv.d_english);
            String chinese = (String) resultp.get(bv.d_chinese);
            String pinyin = (String) resultp.get(bv.d_pinyin);
            String ephrase = (String) resultp.get(bv.d_ephrase);
            String cphrase = (String) resultp.get(bv.d_cphrase);
            String pphrase = (String) resultp.get(bv.d_pphrase);
            // The favourite value is captured at bind time. After favIt updates the map and the
            // row is redrawn, the new row's listener sees the new value.
            final String _fav = (String) resultp.get(bv.d_fav);
            final String _audio = (String) resultp.get(bv.d_audio);
            String _state = (String) resultp.get(bv.d_state);
            String _status = (String) resultp.get(bv.d_status);
            String _audio_state = (String) resultp.get(bv.list_audio_state);
            // Unboxing requires every row map to already hold an Integer under
            // bv.list_player_position; a missing value would throw here.
            int _player_position = (int) resultp.get(bv.list_player_position);
            // Rows with no audio state keep the layout's default icon and background.
            if (_audio_state != null) {
                if (_audio_state.contentEquals(bv.buffering)) {
                    audio.setImageResource(R.drawable.ic_stop);
                    buffering.setVisibility(View.VISIBLE);
                } else if (_audio_state.contentEquals(bv.playing)) {
                    audio.setImageResource(R.drawable.ic_graphic_eq);
                    vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    buffering.setVisibility(View.GONE);
                } else if (_audio_state.contentEquals(bv.played)) {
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
            // Progress animates over one second to the stored millisecond position, so rows
            // redrawn every 100 ms during playback move smoothly.
            sBar.setProgressWithAnimation(_player_position, (long) 1000);
            // Each row's quiz button is always hidden; quizzes open from the fragment's own
            // button.
            quiz.setVisibility(View.GONE);

            this.english.setText(english);
            this.chinese.setText(chinese);
            this.pinyin.setText(pinyin);
            this.ephrase.setText(ephrase);
            this.cphrase.setText(cphrase);
            this.pphrase.setText(pphrase);

            // Vocabulary rows show the word block and all other types show the phrase block,
            // matching the rule in showTurboCard.
            if (_type != null && _type.contentEquals(bv.vocabulary)) {
                //Set design for vocabulary
                phrases.setVisibility(View.GONE);
                vocabulary.setVisibility(View.VISIBLE);
            } else {
                //Set design for phrase
                vocabulary.setVisibility(View.GONE);
                phrases.setVisibility(View.VISIBLE);
            }

            // No else branch is needed because every row is freshly inflated and starts with the
            // layout's default icon.
            if (isFav(_fav)) {
                favIcon.setImageResource(R.drawable.fav);
            }
            // Tapping the audio icon starts this row's track on a worker thread; playback state
            // then reaches the row through the update methods.
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    playTrack();
                }

                // Only one track plays at a time. A tap while isPlayerFree is false shows "Please
                // wait!" and does not queue the request.
                void playTrack() {
                    final Thread startPlaying = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // isPlayerFree is checked and claimed in one step under the fragment's
                            // lock, so of two quick taps only one passes.
                            boolean free;
                            synchronized (CategoryDictionaryPhrases.this) {
                                free = isPlayerFree;
                                if (free) isPlayerFree = false;
                            }
                            if (!free) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        Toast.makeText(getContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // The placeholder is matched anywhere in the text and in any case,
                                // so "No audio available" also counts as missing audio, as does a
                                // null link. The slot claimed above is freed again.
                                if (_audio == null || _audio.toLowerCase().contains("no audio")) {
                                    isPlayerFree = true;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                } else {
                                    try {
                                        // The slot is claimed before the player is built, so a
                                        // second tap during setup is refused.
                                        isPlayerFree = false;
                                        String filename = bf.getFileNameFromURL(_audio);
                                        // The existence check uses external storage plus
                                        // bv.appFolder, while playback below builds its URI from
                                        // bf.getAppFolder().
                                        String playFile = bv.appFolder + "/" + filename;
                                        //Check if file exists
                                        File audioFromFolder = new File(Environment.getExternalStorageDirectory(), playFile);

                                        //Create a default TrackSelector
                                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

                                        //Create a default LoadControl
                                        DefaultLoadControl loadControl = new DefaultLoadControl();

                                        //Create the player
                                        exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

                                        // A file already on storage plays from disk; otherwise the
                                        // original link is streamed.
                                        MediaSource mediaSource;
                                        if (audioFromFolder.exists()) {
                                            // Playback uses the path returned by bf.getAppFolder()
                                            // joined to the file name.
                                            Uri audioUri = Uri.parse(bf.getAppFolder() + filename);
                                            final DataSpec dataSpec = new DataSpec(audioUri);
                                            // One FileDataSource is opened here, closed again at
                                            // once as the player opens it itself, and returned by
                                            // every call to the factory below. An open failure is
                                            // only printed, and the player then reports its own
                                            // error.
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
                                            // Progressive media source over the local file; the
                                            // remote branch does the same with a default
                                            // HTTP-capable data source factory.
                                            mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(audioUri);
                                        } else {
                                            //Get URI
                                            Uri audioUri = Uri.parse(_audio);
                                            //Create data source factory
                                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                                            //Create media source
                                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(audioUri);
                                        }
                                        // prepare starts loading and setPlayWhenReady starts
                                        // playback as soon as enough data is buffered.
                                        exoPlayer.prepare(mediaSource);
                                        exoPlayer.setPlayWhenReady(true);
                                        // The row shows buffering at once, before the first player
                                        // callback arrives.
                                        updateBuffering(position);
                                        //Listen to player state
                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {
                                                // Loading-state changes switch the row between
                                                // buffering and playing, separately from the
                                                // playback state below.
                                                if (isLoading) {
                                                    updateBuffering(position);
                                                }else{
                                                    updatePlaying(position);
                                                }
                                            }

                                            // READY starts progress polling, BUFFERING marks the
                                            // row, and ENDED marks the row played and tears the
                                            // player down. Other states are ignored.
                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                switch (playbackState) {
                                                    case Player.STATE_BUFFERING:
                                                        updateBuffering(position);
                                                        break;
                                                    case Player.STATE_READY:
                                                        // Posts a loop to hdlr that records the position
                                                        // every 100 ms. It stops when killPlayer nulls
                                                        // exoPlayer and clears hdlr's queue.
                                                        hdlr.postDelayed(new Runnable() {
                                                            @Override public void run() {
                                                                // Once exoPlayer is null the runnable stops without
                                                                // reposting itself.
                                                                if (exoPlayer != null) {
                                                                        //Get current position
                                                                    int current_position = 0;
                                                                    try{
                                                                        current_position = (int) exoPlayer.getCurrentPosition();
                                                                    }catch (Exception e){}
                                                                    updatePlayerProgress(position,current_position);
                                                                    // The runnable reposts itself, giving about ten
                                                                    // progress updates a second.
                                                                    hdlr.postDelayed(this,100);
                                                                }
                                                            }
                                                        }, 100);
                                                        break;
                                                    case Player.STATE_ENDED:
                                                        // The row is marked played before the player is
                                                        // released; killPlayer also frees the slot again.
                                                        updatePlayed(position);
                                                        killPlayer();
                                                        break;
                                                    default:

                                                }
                                            }

                                            // Any playback error resets the row, shows "Player
                                            // interrupted" and releases the player.
                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {
                                                playError(position,"Player interrupted");
                                            }
                                        });
                                    } catch (Exception playException) {
                                        // Failures while building the player or its source reset
                                        // the row the same way as a playback error.
                                        playError(position,"Unable to play");
                                    }
                                }
                            }
                        }
                    });
                    startPlaying.start();
                }
            });
            // Shares a text built from fresh database lookups by the entry id, not from the row
            // map.
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title, pinyin and Chinese text come from separate lookups, so a missing
                    // entry gives whatever bf and bd return for an unknown id.
                    String shareText =
                            "English: " + bf.getDictionaryTitle(_id,bd) + "\n" +
                                    "\n"+"Tanslates as: " + bd.getDictionaryPinyinById(_id) + "\n"+
                                    "Written as: " + bd.getDictionaryChineseByID(_id) + "\n" +
                                    "\n"+"Check out this new app. Improve your Business Chinese with this app now!";
                    bf.shareText(shareText,getContext());
                }
            });
            // Flips the stored favourite and then the in-memory row. Any exception is swallowed,
            // leaving the icon unchanged.
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The direction comes from the value captured at bind time: not a
                        // favourite means add, otherwise remove.
                        if (!isFav(_fav)) {
                            bd.dictionaryFav(_id);
                            favIt(position, true);
                        } else {
                            bd.dictionaryUnFav(_id);
                            favIt(position, false);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // Both the word pinyin and the phrase pinyin are hidden when the setting is off.
            if (!MainActivity.getPinyinSetting()){
                this.pinyin.setVisibility(View.GONE);
                this.pphrase.setVisibility(View.GONE);
            }
            return vi;
        }
    }

    /**
     * Draws a single tap-target highlight on the given view with the title "Download Audios" and
     * the given description.
     */
    void drawTip(View view,String description) {
        TapTarget tapTarget = TapTarget.forView(view, "Download Audios", description)
                .drawShadow(true)
                .outerCircleColor(R.color.colorAccent);

        TapTargetSequence sequence = new TapTargetSequence(getActivity()).targets(tapTarget);
        sequence.start();
    }

    /**
     * Safe to call from any thread because the dialog is built and shown inside runOnUiThread.
     */
    public void alert(final String title,final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(title);
                builder.setMessage(msg).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                // Exceptions from show() are swallowed, so the message is dropped if the dialog
                // cannot be shown.
                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Runs on a worker thread. It fetches the category's quizzes, stores each question through bd
     * on the UI thread and then opens the quiz list. Every failure path closes the download dialog
     * and shows an alert.
     */
    void downloadCategoryQuizzes(final String categoryID, final String categoryName) {
        try {
            // The second argument is passed as "0", matching the first-page convention used for
            // dictionary paging.
            String response = bf.category_quizzes(categoryID, "0");
            try {
                final JSONObject json = new JSONObject(response);
                // The response must contain success, title and message; if any is missing, getInt
                // or getString throws and the user sees the communication error.
                int success = json.getInt("success");
                String title = json.getString("title");
                String message = json.getString("message");
                // Only success equal to 1 counts as having content; any other value is reported as
                // a category with no quizzes.
                if (success == 1) {
                    // Questions are stored and the dialog closed inside the UI-thread runnable, so
                    // openQuizList runs after all of them are saved.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // A missing "quizzes" array is caught below, which closes the
                                // dialog and reports no quizzes, as a failed answer does.
                                JSONArray arr = json.getJSONArray("quizzes");
                                for (int c = 0; c < arr.length(); c++) {
                                    // Each question is parsed separately, so one malformed entry
                                    // is skipped and the rest are still saved.
                                    try {
                                        JSONObject obj = arr.getJSONObject(c);

                                        String qno = obj.getString("qno");
                                        String qid = obj.getString("qid");
                                        String qdic = obj.getString("qdic");
                                        String qtype = obj.getString("qtype");
                                        String qanswer = obj.getString("qanswer");
                                        String qinst = obj.getString("qinst");
                                        String qquestion = obj.getString("qquestion");
                                        String qoa = obj.getString("qoa");
                                        String soa = obj.getString("soa");
                                        String aoa = obj.getString("aoa");
                                        String qob = obj.getString("qob");
                                        String sob = obj.getString("sob");
                                        String aob = obj.getString("aob");
                                        String qoc = obj.getString("qoc");
                                        String soc = obj.getString("soc");
                                        String aoc = obj.getString("aoc");
                                        String qod = obj.getString("qod");
                                        String sod = obj.getString("sod");
                                        String aod = obj.getString("aod");
                                        String qstatus = obj.getString("qstatus");

                                        // All twenty fields are read as strings and passed to
                                        // bd.addQuestion in this order.
                                        bd.addQuestion(qno, qid, qdic, qtype, qanswer, qinst, qquestion, qoa, soa, aoa,
                                                qob, sob, aob, qoc, soc, aoc, qod, sod, aod, qstatus);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                //Hide download dialog and show quiz
                                downloadDialog.dismiss();
                                // Only runs once the loop has finished, so the quiz list always
                                // opens after the questions are stored.
                                openQuizList();
                            } catch (JSONException e) {
                                downloadDialog.dismiss();
                                alert("No content","This category has no quizzes.");
                            }
                        }
                    });
                } else {
                    // A well-formed response without success closes the dialog and reports that
                    // the category has no quizzes.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            downloadDialog.dismiss();
                            alert("No content","This category has no quizzes.");
                        }
                    });
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing required key ends up here.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        downloadDialog.dismiss();
                        alert("Communication Error","Unable to download category quizzes");
                    }
                });
                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException while reading the response is reported as an app error
                // instead of a communication error.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        downloadDialog.dismiss();
                        alert("App Error","Unable to download category quizzes");
                    }
                });
            }
        } catch (Exception e) {
            // Catches any other failure, including one from the network call itself.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    downloadDialog.dismiss();
                    alert("Error","Unable to download category quizzes");
                }
            });
            e.printStackTrace();
        }
    }

    //Play list functions
    public void playList(final int arrayPosition) {
        // Plays the playlist entry at arrayPosition and, when it ends, waits according to the
        // turbo speed and calls itself with the next index on a new thread. It does nothing once
        // isPlayListLooping is false, which is how stopPlayerCloseTurbo and killPlayer end the
        // chain.
        if (isPlayListLooping) {
            // The slot is claimed for the whole chain, so the play-all button acts as a stop
            // button while it runs.
            isPlayerFree = false;
            // Running past the end of the list, for example index 5 in a five-item playlist,
            // closes the turbo card and stops.
            if (playlist.size() > 0 && playlist.size() > arrayPosition) {
                String dictionaryId = playlist.get(arrayPosition);
                showTurboCard(dictionaryId);
                // The audio link is looked up by dictionary id on each step, so entries added
                // while the chain runs are read fresh.
                String audioURL = bd.getDictionaryAudioID(dictionaryId);
                // Entries without audio, or with a null link, are announced and skipped straight to
                // the next index, with no turbo delay.
                if (audioURL == null || audioURL.toLowerCase().contains("no audio")) {
                    try {
                        if (isAdded())
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                }
                            });
                    } catch (Exception e) {
                    }

                    // The next step runs on a new thread, so the chain never nests deeper than one
                    // call per thread.
                    final Thread startPlaying = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int nextItem = arrayPosition + 1;
                            playList(nextItem);
                        }
                    });
                    startPlaying.start();
                }else {
                    try {
                        // Player setup mirrors single-track playback: a local file is played from
                        // disk when present, otherwise the link is streamed.
                        isPlayerFree = false;
                        String filename = bf.getFileNameFromURL(audioURL);
                        String playFile = bv.appFolder + "/" + filename;
                        //Check if file exists
                        File audioFromFolder = new File(Environment.getExternalStorageDirectory(), playFile);

                        //Create a default TrackSelector
                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

                        //Create a default LoadControl
                        DefaultLoadControl loadControl = new DefaultLoadControl();

                        //Create the player
                        exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

                        MediaSource mediaSource;
                        // The file's presence is checked under external storage plus bv.appFolder,
                        // but the URI comes from bf.getAppFolder().
                        if (audioFromFolder.exists()) {
                            // The URI is built from bf.getAppFolder() joined to the file name.
                            Uri audioUri = Uri.parse(bf.getAppFolder() + filename);
                            final DataSpec dataSpec = new DataSpec(audioUri);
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
                            mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(audioUri);
                        } else {
                            //Get URI
                            Uri audioUri = Uri.parse(audioURL);
                            //Create data source factory
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                            //Create media source
                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(audioUri);
                        }
                        // Unlike single-track playback, no buffering state is set right away; the
                        // turbo card waits for the first callback.
                        exoPlayer.prepare(mediaSource);
                        exoPlayer.setPlayWhenReady(true);
                        //Listen to player state
                        exoPlayer.addListener(new Player.EventListener() {
                            @Override
                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

                            // Loading changes switch the turbo card between its buffering and
                            // playing looks.
                            @Override
                            public void onLoadingChanged(boolean isLoading) {
                                if (isLoading) {
                                    playListItemBuffering();
                                }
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
                                    // Progress polling works as in single-track playback but
                                    // updates only the turbo card's progress bar.
                                    case Player.STATE_READY:
                                        // Each loop posts to the shared hdlr and ends when
                                        // killPlayer nulls exoPlayer and clears the handler.
                                        hdlr.postDelayed(new Runnable() {
                                            @Override public void run() {
                                                if (exoPlayer != null) {
                                                    //Get current position
                                                    int current_position = 0;
                                                    try{
                                                        current_position = (int) exoPlayer.getCurrentPosition();
                                                    }catch (Exception e){}
                                                    playListItemUpdateProgress(current_position);
                                                    hdlr.postDelayed(this,100);
                                                }
                                            }
                                        }, 100);
                                        break;
                                    // The turbo card shows the replay icon, the player is
                                    // released, and the chain moves on after the turbo delay.
                                    case Player.STATE_ENDED:
                                        playListItemPlayed();
                                        // killPlayer also clears isPlayListLooping, so the flag is
                                        // set back to true afterwards; without that, the next
                                        // playList call would return at once.
                                        killPlayer();
                                        // A stop during the wait below sets this false again, so
                                        // the pending playList call does nothing.
                                        isPlayListLooping=true;
                                        // The slot stays claimed through the wait, so a tap then
                                        // gets "Please wait!" or stops the chain instead of
                                        // starting a second player.
                                        isPlayerFree=false;
                                        //start the thread with a time set using the speed setting
                                        final Thread startPlayingTurbo = new Thread(new Runnable() {
                                            // Runs the wait on its own thread so the player
                                            // callback returns at once.
                                            @Override
                                            public void run() {
                                                try {
                                                    // The delay is (turbo speed + 1) × 100 ms. A speed
                                                    // of 2 gives 300, so the loop sleeps 100 ms three
                                                    // times at l = 0, 100 and 200.
                                                    int waits=(MainActivity.getTurboSpeed()*100)+100;
                                                    // Sleeping in 100 ms steps gives the same total as a
                                                    // single sleep; a speed of -1 or lower gives no
                                                    // wait.
                                                    for (int l=0;l<waits;l=l+100){
                                                        Thread.sleep(100);
                                                    }
                                                } catch (InterruptedException e) {
                                                } finally {
                                                    // In finally, so even an interrupted wait still
                                                    // moves on to the next index; playList then checks
                                                    // isPlayListLooping.
                                                    int nextItem = arrayPosition + 1;
                                                    playList(nextItem);
                                                }
                                            }
                                        });
                                        startPlayingTurbo.start();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Any playback error ends the whole chain, because playListItemError
                            // calls killPlayer, which clears isPlayListLooping.
                            @Override
                            public void onPlayerError(ExoPlaybackException error) {
                                playListItemError("Unable to play");
                            }
                        });
                    } catch (Exception playException) {
                        // A setup failure ends the chain in the same way as a playback error.
                        playListItemError("Unable to play");
                    }
                }
            } else {stopPlayerCloseTurbo();}
        }
    }

    /**
     * Sets the turbo card's progress to the player position in milliseconds and keeps the stop
     * icon and spinner showing.
     */
    void playListItemUpdateProgress(final int time) {
            if (isAdded())
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            sBar.setProgress(time);
                            sPbar.setVisibility(View.VISIBLE);
                            sAudio.setImageResource(R.drawable.ic_stop);
                        }
                    });
                } catch (Exception e) {
                }
        }

    /**
     * Buffering look for the turbo card: progress at zero, spinner visible and the stop icon.
     */
    void playListItemBuffering() {
        if (isAdded()) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(0f);
                        sPbar.setVisibility(View.VISIBLE);
                        sAudio.setImageResource(R.drawable.ic_stop);
                    }
                });
            } catch (Exception e) { }
        }
    }

    /**
     * Finished look for the turbo card: progress reset, spinner hidden and the replay icon.
     */
    void playListItemPlayed() {
        if (isAdded())
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(0f);
                        sPbar.setVisibility(View.GONE);
                        sAudio.setImageResource(R.drawable.ic_rewind);
                    }
                });
            } catch (Exception e) { }
    }

    /**
     * Playing look for the turbo card: spinner hidden and the equaliser icon. Progress is reset
     * here and then refreshed by the polling loop.
     */
    void playListItemPlaying() {
        if (isAdded())
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(0f);
                        sPbar.setVisibility(View.GONE);
                        sAudio.setImageResource(R.drawable.ic_graphic_eq);
                    }
                });
            } catch (Exception e) { }
    }

    /**
     * Resets the turbo card's controls to the play icon, shows the message and releases the
     * player. The card itself stays visible.
     */
    void playListItemError(final String message) {
        isPlayerFree=true;
        if (isAdded())
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sBar.setProgress(0f);
                        sPbar.setVisibility(View.GONE);
                        sAudio.setImageResource(R.drawable.ic_play);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) { }
        // Clears isPlayListLooping as well, so no further playlist items are started.
        killPlayer();
    }

    /**
     * Stops every kind of playback and hides the turbo card. It is used by the card tap, the
     * play-all toggle, the end of the playlist and the stopPlayers broadcast.
     */
    void stopPlayerCloseTurbo(){
        isPlayListLooping=false;
        killPlayer();
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    sPbar.setVisibility(View.GONE);
                    turboCard.setVisibility(View.GONE);
                    sBar.setProgress(0f);
                    sAudio.setImageResource(R.drawable.ic_play);
                }
            });
    }

    /**
     * Common teardown: it frees the slot, releases and nulls the player so polling loops stop,
     * ends any playlist chain and clears all pending posts.
     */
    void killPlayer() {
        isPlayerFree=true;
        if (exoPlayer!=null){
            exoPlayer.release();
            exoPlayer=null;
        }
        isPlayListLooping=false;
        // hdlr is static, so this clears pending runnables posted by every instance of this
        // fragment, not only this one.
        hdlr.removeCallbacksAndMessages(null);
    }

    /**
     * Receives the local bv.stopPlayers broadcast, registered in onCreateView and unregistered in
     * onDestroyView, and stops all playback in this fragment.
     */
    private BroadcastReceiver mMessageReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlayerCloseTurbo();
        }
    };
}
