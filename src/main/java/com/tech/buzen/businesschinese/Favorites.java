/*
 * Shows the user's favorite dictionary entries from BusinessDB as a paged, pull-to-refresh list,
 * and plays each entry's audio clip with ExoPlayer. getList reads one page after a given key,
 * appends it to listArray and hands it to DictionaryAdapter. Scrolling to the end fetches the next
 * page on a worker thread, starting from lastPk. Each row keeps its own audio state and playback
 * position in its map in listArray; the update methods change these, and the adapter reads them
 * back when it rebuilds rows. Only one player exists at a time, guarded by isPlayerFree, and
 * killPlayer releases it on completion, error, unfavoriting or a stopPlayers local broadcast.
 */
package com.tech.buzen.businesschinese;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Favorites extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These helpers go into static fields, so every instance shares the ones created most
        // recently, and the adapter rows read them too.
        bv = new BusinessVariables();
        bd = new BusinessDB(getActivity());
        bf = new BusinessFunctions();
        // dictionaryAdapter is static, so it is cleared here and again in onCreateView; otherwise
        // getList would notify an adapter left by an earlier instance instead of creating one
        // bound to this view's list.
        dictionaryAdapter = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        root = rootView.findViewById(R.id.root);
        // Setting a click listener makes the root clickable, so taps on empty space are consumed
        // there and do not reach views beneath the fragment.
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        hash = new ArrayList<HashMap<String, Object>>();
        listArray = new ArrayList<>();
        dictionaryAdapter = null;
        lv = rootView.findViewById(R.id.lv);
        loader = rootView.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        error = rootView.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated without a parent; it is added to the list while a later page
        // loads and removed by successfulLoading or loadingFailed.
        footerView = li.inflate(R.layout.load_more_footer, null);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh runs on the UI thread and passes "0", so getList clears
                        // listArray and lastLoad before reloading the first page.
                        getList("0");
                    }
                }
        );
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is visible
                if (firstVisibleItem + visibleItemCount == totalItemCount && (totalItemCount != 0) && !lastLoad  && !loadingList && !lastPk.contentEquals("0")) {
                    try {
                        // loadingList is set before the worker thread starts, so further onScroll
                        // calls during the fetch do not start a second one. A lastPk of "0" means
                        // no page has loaded yet, and lastLoad means an empty page already ended
                        // the list.
                        loadingList = true;
                        lv.addFooterView(footerView);
                    } catch (Exception e){
                    }
                    new Thread(new Runnable() {public void run() {
                        // Later pages are fetched off the UI thread; getList posts its list and
                        // view changes back to the UI thread.
                        getList(lastPk);
                    }}).start();
                }
                // only allow pull-to-refresh when the list is scrolled to the very top
                int topRowVerticalPosition =
                        (lv == null || lv.getChildCount() == 0) ?
                                0 : lv.getChildAt(0).getTop();
                // For example, if the first row's top is at -20 because it is partly scrolled off,
                // refresh stays disabled until the list is back at its very top.
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        // The receiver is registered here and unregistered in onDestroyView, so it lives as long
        // as the view; any stopPlayers broadcast releases the current player.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(bv.stopPlayers));
        getList("0");
        return rootView;
    }
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {@Override
    public void onReceive(Context context, Intent intent) {
        killPlayer();
    }};
    /**
     * A single static handler, shared by all instances, runs the 100 ms progress polling;
     * killPlayer removes all of its pending callbacks.
     */
    private static Handler hdlr = new Handler();
    public static ListView lv;
    public static DictionaryAdapter dictionaryAdapter;
    View footerView;
    ArrayList<HashMap<String, Object>> hash, listArray;
    JSONArray jsonArray = null;
    ProgressBar loader;
    TextView error;
    RelativeLayout root;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Key of the last row loaded, taken from d_pk, and passed to getFavorites to fetch the rows
     * that follow it; "0" means nothing has loaded yet.
     */
    String lastPk="0";
    /**
     * lastLoad is set when a later page comes back empty and stops further paging; loadingList
     * blocks overlapping fetches; isPlayerFree is false while a clip owns exoPlayer.
     */
    boolean lastLoad=false, loadingList=false, isPlayerFree = true;
    public static BusinessVariables bv;
    public static BusinessDB bd;
    public static BusinessFunctions bf;
    private SimpleExoPlayer exoPlayer;
    /**
     * A lastItemId of "0" resets lastLoad and starts from the first page. Any other value appends
     * the rows that follow that key to listArray (on the UI thread).
     */
    void getList(String lastItemId) {
        if(lastItemId.contentEquals("0")){lastLoad=false; listArray.clear();}
        // An empty favorites table skips the page query and shows the "No favorites" message.
        if(bd.countFavorites() > 0) {
            hash = bd.getFavorites(lastItemId);
            if(hash != null && hash.size() > 0) {
                // The page is copied to a final local because the hash field can be replaced by
                // the next getList call before the posted runnable runs.
                final ArrayList<HashMap<String, Object>> page = hash;
                // Only the last row's key is kept. For example, rows with keys 12, 15 and 20 leave
                // lastPk as "20" for the next page.
                for (int z = 0; z < hash.size(); z++) {
                    HashMap<String, Object> map = hash.get(z);
                    if (z == hash.size() - 1) {
                        lastPk = (String) map.get(bv.d_pk);
                    }
                }
                // Later pages load on a worker thread, so the rows are added to listArray and the
                // list is told on the UI thread.
                getActivity().runOnUiThread(new Runnable() {public void run() {
                listArray.addAll(page);
                if (dictionaryAdapter != null)
                    dictionaryAdapter.notifyDataSetChanged();
                else {
                    dictionaryAdapter = new DictionaryAdapter(getActivity(), listArray);
                    lv.setAdapter(dictionaryAdapter);
                }
                }});
                // From a worker thread, this is posted after the add runnable, so the UI thread
                // appends the rows before it removes the footer and clears loadingList.
                successfulLoading();
            }else{
                // An empty page before any key was recorded means there are no favorites. After at
                // least one page, it only marks the end of the list.
                if(lastPk.contentEquals("0"))
                    loadingFailed("No favorites");
                else {
                    lastLoad = true;
                    successfulLoading();
                }
            }
        }else{loadingFailed("No favorites");}
    }
    /**
     * Runs on the UI thread because getList also runs on worker threads: it hides the loader and
     * the error, stops the refresh spinner, clears loadingList and removes the footer.
     */
    void successfulLoading(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                loadingList=false;
                lv.removeFooterView(footerView);
            }
        });
    }
    /**
     * Works like successfulLoading, but shows message in the error view instead of hiding it.
     */
    void loadingFailed(final String message){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                loader.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                error.setText(message);
                loadingList=false;
                lv.removeFooterView(footerView);
            }
        });
    }
    /**
     * Builds each row from the map at its position. The widget fields hold only the views of the
     * row built last, so the listeners rely on final locals captured for each row.
     */
    public class DictionaryAdapter extends BucketListAdapter<String> {
        private Activity mActivity;
        ArrayList<HashMap<String, Object>> data;
        ImageView audio; LinearLayout vocContent, phContent, vocabulary, phrases;
        ProgressBar buffering;
        CircularProgressBar sBar;
        TextView english, chinese, pinyin, ephrase, cphrase, pphrase, audioGuide;
        RelativeLayout share, fav, download;
        ImageView favIcon;
        HashMap<String, Object> resultp = new HashMap<String, Object>();
        public DictionaryAdapter (Activity activity, ArrayList<HashMap<String, Object>> d) {
            super(activity,d);
            mActivity = activity;
            data = d;
        }
        @Override
        protected View getBucketElement(final int position, HashMap<String, Object> element) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            resultp = data.get(position);
            // A new view is inflated on every call and none is reused, so each
            // notifyDataSetChanged rebuilds the rows from the current audio state and position.
            View rowView = inflater.inflate(R.layout.dictionary_row, null);
            audio = rowView.findViewById(R.id.audio);
            audioGuide = rowView.findViewById(R.id.audioGuide);
            sBar = rowView.findViewById(R.id.sBar);
            english = rowView.findViewById(R.id.english);
            chinese = rowView.findViewById(R.id.chinese);
            pinyin = rowView.findViewById(R.id.pinyin);
            ephrase = rowView.findViewById(R.id.ephrase);
            cphrase = rowView.findViewById(R.id.cphrase);
            pphrase = rowView.findViewById(R.id.pphrase);
            fav = rowView.findViewById(R.id.fav);
            share = rowView.findViewById(R.id.share);
            download = rowView.findViewById(R.id.download);
            favIcon = rowView.findViewById(R.id.favIcon);
            phrases = rowView.findViewById(R.id.phrases);
            vocabulary = rowView.findViewById(R.id.vocabulary);
            phContent = rowView.findViewById(R.id.phContent);
            vocContent = rowView.findViewById(R.id.vocContent);
            buffering = rowView.findViewById(R.id.buffering);
            buffering.setVisibility(View.GONE);
            final String _id = (String) resultp.get(bv.d_id);
            final String no = (String) resultp.get(bv.d_no);
            final String english = (String) resultp.get(bv.d_english);
            final String chinese = (String) resultp.get(bv.d_chinese);
            final String pinyin = (String) resultp.get(bv.d_pinyin);
            final String ephrase = (String) resultp.get(bv.d_ephrase);
            final String cphrase = (String) resultp.get(bv.d_cphrase);
            final String pphrase = (String) resultp.get(bv.d_pphrase);
            final String favValue = (String) resultp.get(bv.d_fav);
            final String _audio = (String) resultp.get(bv.d_audio);
            final String status = (String) resultp.get(bv.c_status);
            final String type = (String) resultp.get(bv.d_type);
            String aState = (String) resultp.get(bv.list_audio_state);
            // The cast and unboxing need an Integer stored under list_player_position in every row
            // map.
            int progress = (Integer) resultp.get(bv.list_player_position);
            // Buffering shows a stop icon and spinner, playing shows an equalizer with gray
            // backgrounds, played shows a rewind icon, and any other value shows play. A null
            // state leaves the layout's defaults.
            if (aState != null) {
                if (aState.contentEquals(bv.buffering)) {
                    audio.setImageResource(R.drawable.ic_stop);
                    buffering.setVisibility(View.VISIBLE);
                } else if (aState.contentEquals(bv.playing)) {
                    audio.setImageResource(R.drawable.ic_graphic_eq);
                    vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    buffering.setVisibility(View.GONE);
                } else if (aState.contentEquals(bv.played)) {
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
            // The value is the playback position in milliseconds stored by updatePlayerProgress,
            // or 0 after the clip ends or fails.
            sBar.setProgressWithAnimation(progress, (long) 1000);
            this.english.setText(english);
            this.chinese.setText(chinese);
            this.pinyin.setText(pinyin);
            this.ephrase.setText(ephrase);
            this.cphrase.setText(cphrase);
            this.pphrase.setText(pphrase);
            // Vocabulary rows show the word block; every other type shows the phrase block.
            if(type.contentEquals(bv.vocabulary)){
                phrases.setVisibility(View.GONE);
                vocabulary.setVisibility(View.VISIBLE);
            }else{
                vocabulary.setVisibility(View.GONE);
                phrases.setVisibility(View.VISIBLE);
            }
            // The favorite icon is only set for a true value; otherwise the layout's default icon
            // stays.
            if(isFav(favValue))favIcon.setImageResource(R.drawable.fav);
            audio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Player setup runs on a worker thread; the synchronized block serializes taps
                    // across all rows of this fragment.
                    new Thread(new Runnable() {public void run() {
                        // Only one clip at a time. A tap while another is active shows a toast and
                        // does nothing else. The check and the claim of the player are one step.
                        synchronized (Favorites.this) {
                        if(!isPlayerFree)
                            getActivity().runOnUiThread(new Runnable() {public void run() {
                                Toast.makeText(getContext(), "Please wait!", Toast.LENGTH_SHORT).show();}});
                        else if(_audio.toLowerCase().contains("no audio"))
                            getActivity().runOnUiThread(new Runnable() {public void run() {
                                Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();}});
                        else
                            try {
                                // The player is claimed inside the lock before it is built, so a
                                // second tap sees isPlayerFree false and only gets the toast.
                                isPlayerFree = false;
                                String audioName = bf.getFileNameFromURL(_audio);
                                String filePath = bv.appFolder + "/" + audioName;
                                // Looks for a downloaded copy named after the URL's file name
                                // under bv.appFolder on external storage.
                                File file = new File(Environment.getExternalStorageDirectory(), filePath);
                                DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                DefaultLoadControl loadControl = new DefaultLoadControl();
                                exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);
                                ProgressiveMediaSource audioSource;
                                // play the downloaded copy if present, otherwise stream from the URL
                                if(file.exists()){
                                    Uri uri = Uri.parse(bf.getAppFolder()+audioName);
                                    DataSpec dataSpec = new DataSpec(uri);
                                    final FileDataSource fileDataSource = new FileDataSource();
                                    // The file is opened and closed once as a probe. A failure is
                                    // only printed, and the player still receives the source.
                                    try {fileDataSource.open(dataSpec); fileDataSource.close();} catch (FileDataSource.FileDataSourceException e){e.printStackTrace();}
                                    // Every data source the factory hands out is the same
                                    // instance, opened and closed above; the player opens it again.
                                    DataSource.Factory factory = new DataSource.Factory() {
                                        @Override
                                        public DataSource createDataSource() {
                                            return fileDataSource;
                                        }
                                    };
                                    audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
                                }else {
                                    // With no local copy, the clip streams from its URL with a
                                    // user agent built from bv.appName.
                                    Uri uri = Uri.parse(_audio);
                                    DefaultDataSourceFactory sourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                                    audioSource = new ProgressiveMediaSource.Factory(sourceFactory).createMediaSource(uri);
                                }

                                exoPlayer.prepare(audioSource);
                                exoPlayer.setPlayWhenReady(true);
                                // The row shows buffering as soon as playback is requested, before
                                // any player event arrives.
                                updateBuffering(position);

                                exoPlayer.addListener(new Player.EventListener() {
                                    @Override
                                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                                    }

                                    @Override
                                    public void onLoadingChanged(boolean isLoading) {
                                        // When loading stops, the row switches from buffering to
                                        // playing.
                                        if (isLoading) updateBuffering(position); else updatePlaying(position);
                                    }

                                    @Override
                                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                        switch (playbackState){
                                            case Player.STATE_IDLE: break;
                                            case Player.STATE_BUFFERING: updateBuffering(position); break;
                                            // Once ready, a runnable reports the position every
                                            // 100 ms and reposts itself while exoPlayer is
                                            // non-null; killPlayer also cancels it through the
                                            // shared handler.
                                            case Player.STATE_READY: hdlr.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(exoPlayer != null){
                                                        int newPosition = 0;
                                                        try {newPosition = (int) exoPlayer.getCurrentPosition();} catch(Exception e){}
                                                        updatePlayerProgress(position, newPosition);
                                                        hdlr.postDelayed(this, 100);
                                                    }
                                                }
                                            }, 100);  break;
                                            // The row is marked played and its position reset
                                            // before the player is released.
                                            case Player.STATE_ENDED: updatePlayed(position); killPlayer(); break;
                                        }
                                    }

                                    @Override
                                    public void onPlayerError(ExoPlaybackException error) {
                                        // A playback error resets the row to play, shows a toast
                                        // and releases the player.
                                        playError(position, "Player interrupted");
                                    }
                                });

                            } catch (final Exception e) {
                                // Any exception while building or preparing the player is handled
                                // the same way as a playback error.
                                playError(position, "Unable to play");
                            }
                        }
                    }}).start();
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The shared text is built from database lookups by _id, not from the row map.
                    final String shareText = "English: "+bf.getDictionaryTitle(_id, bd)+"\n\n"+
                            "Tanslates as: "+bd.getDictionaryPinyinById(_id)+
                            "\nWritten as: "+ bd.getDictionaryChineseByID(_id) +
                            "\n\nCheck out this new app. Improve your Business Chinese with this app now!";
                    bf.shareText(shareText, getContext());
                }
            });
            fav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        // The entry is unfavorited in the database first, then the player is
                        // stopped and the row removed from the list.
                        bd.dictionaryUnFav(_id);
                        // Removes by the position captured when this row was built.
                        // notifyDataSetChanged rebuilds the rows so their positions match the list
                        // again; a clip playing by its old position stops.
                        killPlayer();
                        listArray.remove(position);
                        dictionaryAdapter.notifyDataSetChanged();
                    }catch (Exception e){e.printStackTrace();}
                }
            });
            // When the pinyin setting is off, both pinyin lines are hidden for every row.
            if(!MainActivity.getPinyinSetting()){
                this.pinyin.setVisibility(View.GONE);
                this.pphrase.setVisibility(View.GONE);
            }
            return rowView;
        }
    }
    /**
     * Frees the player flag, resets the row's state to bv.play and its position to 0, shows
     * message, and then releases the player. The isAdded checks skip UI work once the fragment is
     * detached, since player callbacks can arrive after that.
     */
    void playError(final int position, final String message){
        isPlayerFree = true;
        if(listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.play);
            map.put(bv.list_player_position, 0);
            listArray.set(position, map);
            try {
                if(isAdded()) getActivity().runOnUiThread(new Runnable() {public void run() {dictionaryAdapter.notifyDataSetChanged();}});
            } catch (Exception e){}
        }
        try {if(isAdded()) getActivity().runOnUiThread(new Runnable() {public void run() {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();}});
        } catch (Exception e){}
        killPlayer();
    }
    /**
     * Stores the position in milliseconds in the row's map in place; set writes back the same map,
     * and the notify rebuilds the rows so the progress bar shows it.
     */
    void updatePlayerProgress(final int position, int progress){
        if(listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_player_position, progress);
            listArray.set(position, map);
            try {
                if(isAdded()) getActivity().runOnUiThread(new Runnable() {public void run() {dictionaryAdapter.notifyDataSetChanged();}});
            } catch (Exception e){}
        }
    }

    /**
     * Frees the player flag and marks the row played with its position reset to 0; killPlayer runs
     * after this on STATE_ENDED.
     */
    void updatePlayed(final int position){
        isPlayerFree = true;
        if(listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.played);
            map.put(bv.list_player_position, 0);
            listArray.set(position, map);
            try {
                if(isAdded()) getActivity().runOnUiThread(new Runnable() {public void run() {dictionaryAdapter.notifyDataSetChanged();}});
            } catch (Exception e){}
        }
    }

    /**
     * Switches the row to playing when loading stops, leaving its position unchanged.
     */
    void updatePlaying(final int position){
        if(listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.playing);
            listArray.set(position, map);
            try {
                if(isAdded()) getActivity().runOnUiThread(new Runnable() {public void run() {dictionaryAdapter.notifyDataSetChanged();}});
            } catch (Exception e){}
        }
    }
    /**
     * Marks the row buffering; called right after prepare, and on loading and buffering events.
     */
    void updateBuffering(final int position){
        if(listArray != null && dictionaryAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.buffering);
            listArray.set(position, map);
            try {
                if(isAdded()) getActivity().runOnUiThread(new Runnable() {public void run() {dictionaryAdapter.notifyDataSetChanged();}});
            } catch (Exception e){}
        }
    }
    /**
     * Case-insensitive: "TRUE" and "True" both count, while null or anything bf.isNull rejects is
     * false.
     */
    boolean isFav(String value){
        return !bf.isNull(value) && value.toLowerCase().contentEquals("true");
    }

    /**
     * Frees the flag, releases and drops the player, then removes every pending callback on the
     * shared handler, which ends the progress polling loop.
     */
    void killPlayer(){
        isPlayerFree = true;
        if(exoPlayer != null){exoPlayer.release(); exoPlayer = null;}
        hdlr.removeCallbacksAndMessages(null);
    }
}
