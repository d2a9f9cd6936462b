/*
 * Runs a dictionary search screen. Typed text is looked up in the local store first. When that
 * finds nothing but the store holds entries, the server is asked on a worker thread, and its
 * entries are saved locally before being listed. Results live in listArray, a list of row maps
 * that the inner DictionaryAdapter turns into row views; each row can play its audio, share its
 * text or toggle a favorite. Only one ExoPlayer runs at a time, guarded by isPlayerFree, and its
 * callbacks write an audio state and a progress value into the row map, then ask the adapter to
 * redraw. killPlayer releases the player and clears the shared Handler, and it runs before each
 * new search, on back and on destroy.
 */
package com.tech.buzen.businesschinese;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the search box, the result list and the single audio player that all rows
 * share.
 */
public class Search extends AppCompatActivity {


    /**
     * Variable declarations
     */
    public static BusinessDB bd;
    /**
     * bf and bv, like bd above, are static and replaced on each onCreate; the adapter and the
     * player callbacks reach them through these fields.
     */
    public static BusinessFunctions bf;
    public static BusinessVariables bv;
    final Context context = this;
    RelativeLayout back, root;
    /**
     * Both lv and dictionaryAdapter are static; every search builds a fresh adapter and assigns it
     * here.
     */
    public static ListView lv;
    public static DictionaryAdapter dictionaryAdapter;
    ProgressBar loader;
    TextView error;
    EditText search;
    /**
     * listArray is the list the adapter shows, and the row update methods edit it in place by
     * index. searchList is filled only by the online path, which then makes listArray refer to it.
     */
    ArrayList<HashMap<String, Object>> searchList, listArray;
    JSONArray jsonArray = null;
    String currURL = "", currDictionary = "";
    /**
     * Static, so every instance shares one Handler. It runs the progress polling loop, and
     * killPlayer removes all of its pending callbacks by passing a null token.
     */
    private static Handler hdlr = new Handler();
    /**
     * Holds at most one player; it is null when nothing is playing.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * True when no clip is playing or being prepared; the audio click handler refuses to start
     * another clip while it is false.
     */
    boolean isPlayerFree = true ;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // The helpers are built here, before any listener can fire, because every search path uses
        // them.
        bv = new BusinessVariables();
        bd = new BusinessDB(context);
        bf = new BusinessFunctions();

        root = findViewById(R.id.root);
        lv = findViewById(R.id.lv);
        loader = findViewById(R.id.loader);
        // The spinner stays hidden until a search starts.
        loader.setVisibility(View.GONE);
        error = findViewById(R.id.error);
        error.setText("");

        /**
         * array list declaration
         */
        searchList = new ArrayList<HashMap<String, Object>>();
        listArray = new ArrayList<HashMap<String, Object>>();

        back = findViewById(R.id.back);
        search = findViewById(R.id.search);

        /**
         * Listen to when search box is focused check and done button pressed
         */
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; any other action returns
                // false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });

        /**
         * Listen to changes in search box
         */
        search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty edit runs a new search, so typing "tax" runs three searches. An
                // edit that empties the box calls nothing, so the previous results stay on screen.
                if (s.toString().length() > 0) {
                    startSearch();
                }
            }
        });

        /**
         * Go back to main window
         */
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Start offline search
     */
    void startSearch() {
        if (search.getText().toString().length() > 0) {
            // The new results replace the list, so a clip playing from the old one stops.
            killPlayer();
            loader.setVisibility(View.VISIBLE);
            String key = search.getText().toString();
            String failError = "No results for '" + key + "'";
            // The limit is passed as the string "50" and handed to the local query; failError is
            // built once here for every no-result path below.
            searchOffline(key, failError, "50");
        } else {
            // Nothing typed: show a prompt and hide the spinner instead of searching.
            error.setText("Enter word to search");
            loader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The player is released before the screen closes, so its audio does not outlive the
        // activity.
        killPlayer();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releasing here also clears the shared Handler, which stops the progress loop from
        // posting again.
        killPlayer();
        super.onDestroy();
    }

    /**
     * Start online search
     * @param key
     * @param failError
     */
    void searchDictionary(final String key, final String failError) {
        try {
            // This runs on the worker thread started by searchOnline, so every view change below
            // goes through runOnUiThread. The reply must be a JSON object with success, title and
            // message; if any of them is missing, JSONException is thrown and the user sees
            // failError.
            String server_response = bf.searchDictionary(key);
            try {
                JSONObject jsonObject = new JSONObject(server_response);
                int success = jsonObject.getInt("success");
                final String title = jsonObject.getString("title");
                final String message = jsonObject.getString("message");

                /**
                 * check if server successfully returned array
                 */
                if (success == 1) {
                    // Only a success value of 1 counts as a hit; any other value shows failError.
                    final JSONArray jsonArray = jsonObject.getJSONArray("dictionary");

                    /**
                     * Loop through all in the array and add to listArray
                     */
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The list is cleared once and then filled by the loop. Each entry
                            // needs all thirteen string fields; an entry that lacks one is skipped
                            // by the catch below, and the loop moves on.
                            searchList.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {

                                    JSONObject c = jsonArray.getJSONObject(i);

                                    String no = c.getString("no");
                                    String id = c.getString("id");
                                    String dType = c.getString("d_type");
                                    String category = c.getString("category");
                                    String english = c.getString("english");
                                    String chinese = c.getString("chinese");
                                    String pinyin = c.getString("pinyin");
                                    String ephrase = c.getString("ephrase");
                                    String cphrase = c.getString("cphrase");
                                    String pphrase = c.getString("pphrase");
                                    String audio = c.getString("audio");
                                    String status = c.getString("status");
                                    String position = c.getString("position");

                                    HashMap<String, Object> map = new HashMap<String, Object>();

                                    /**
                                     * save to database if not existing
                                     */
                                    if (bd.isDictionaryExisting(id)) {
                                        // An entry that is already stored is not rewritten. Either
                                        // way, the row shown is the stored row read back by id, so
                                        // the list holds database maps rather than the JSON
                                        // fields.
                                        map = bd.getDictionaryById(id);
                                    } else {
                                        bd.addDictionary(id, no, dType, category, english, chinese, pinyin, ephrase, cphrase, pphrase, audio, status, position);
                                        map = bd.getDictionaryById(id);
                                    }
                                    searchList.add(map);
                                    // listArray now refers to the same list object as searchList,
                                    // so the later in-place row edits by index land in this list.
                                    listArray = searchList;
                                    // The adapter is built and set on every pass, so the list and
                                    // the count text are current after each added row.
                                    dictionaryAdapter = new DictionaryAdapter(Search.this, listArray);
                                    lv.setAdapter(dictionaryAdapter);

                                    loader.setVisibility(View.GONE);
                                    try {
                                        // The count is the length of the server array, not the
                                        // number of rows added. With 3 entries where one fails to
                                        // parse, the text still reads "3 results"; a size of 1
                                        // reads "1 result".
                                        int size = jsonArray.length();
                                        if (size > 1) {
                                            error.setText(size + " results");
                                            loader.setVisibility(View.GONE);
                                        } else {
                                            error.setText(size + " result");
                                            loader.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) {
                                        error.setText("");
                                        loader.setVisibility(View.GONE);
                                    }

                                } catch (JSONException e) {
                                    // A bad entry is only logged; the rows already added stay.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            error.setText(failError);
                            loader.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (final JSONException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        error.setText(failError);
                        loader.setVisibility(View.GONE);
                    }
                });
                e.printStackTrace();
            } catch (NullPointerException n) {
                // A NullPointerException while parsing, such as one from a null reply, ends here
                // and shows failError, just like a parse error.
                runOnUiThread(new Runnable() {
                    public void run() {
                        error.setText(failError);
                        loader.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            // Anything thrown by the fetch itself lands here and shows the same failError.
            runOnUiThread(new Runnable() {
                public void run() {
                    error.setText(failError);
                    loader.setVisibility(View.GONE);
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Show snackbar message
     * @param message
     */
    void showSnack(String message) {
        // setDuration(700) replaces LENGTH_LONG, so the bar shows for 700 milliseconds.
        Snackbar.make(root, message, Snackbar.LENGTH_LONG)
                .setDuration(700)
                .show();
    }

    /**
     * Search offline
     * @param key
     * @param failError
     * @param limit
     */
    void searchOffline(String key, String failError, String limit) {
        loader.setVisibility(View.VISIBLE);
        // Searching needs at least one stored entry. With an empty store the server is never
        // asked, and the user is told that nothing has been downloaded.
        if (bd.countDictionary() > 0) {
            // The local query gets the key and the row limit, and its maps become listArray
            // directly.
            ArrayList<HashMap<String, Object>> data = bd.searchDictionary(key, limit);
            if (data.size() > 0) {
                listArray = data;
                dictionaryAdapter = new DictionaryAdapter(Search.this, listArray);
                lv.setAdapter(dictionaryAdapter);
                loader.setVisibility(View.GONE);
                try {
                    int size = data.size();
                    // Count text: 2 rows give "2 results" and 1 row gives "1 result".
                    if (size > 1) error.setText(size + " results");
                    else error.setText(size + " result");
                } catch (Exception e) {
                    error.setText("");
                }
            } else {
                // No local hit: keep the spinner, show the miss with a note, and fall back to the
                // server, whose worker thread updates the views later.
                loader.setVisibility(View.VISIBLE);
                error.setText(failError + "\n" + "Seaching Online...");
                searchOnline(key, failError);
            }
        } else {
            loader.setVisibility(View.GONE);
            error.setText("No category downloaded yet!!");
        }
    }

    /**
     * Fetch search my keyword using server side
     * @param key
     * @param failError
     */
    void searchOnline(final String key, final String failError) {
        // With no network the search stops here with a message. Otherwise the fetch and the parse
        // run on a new thread, off the UI thread.
        if (BusinessNetwork.isNetworkAvailable(context)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    searchDictionary(key, failError);
                }
            });
            thread.start();
        } else {
            error.setText("No internet connection!!");
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Reset current list item and show play error
     * @param position
     * @param message
     */
    void playError(final int position, final String message) {
        // The slot is freed first. The row is then reset to its play state with progress 0.
        isPlayerFree = true ;
        if ( listArray != null && dictionaryAdapter != null ) {
            // position must index the current listArray; the map is edited in place and set back
            // at the same index.
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.play);
            map.put(bv.list_player_position, 0);
            listArray.set(position, map);
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The adapter is notified on the UI thread because this method is called
                        // from the worker thread that builds the player, as well as from player
                        // callbacks.
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch ( Exception e ) {}
        }
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch ( Exception e ) {}
        // Releasing last also cancels the progress loop through the shared Handler.
        killPlayer();
    }

    /**
     * Set current list item to fav
     * @param position
     * @param shouldLike
     */
    void favIt(final int position, boolean shouldLike) {
        // Only the in-memory row changes here; the fav click handler writes the database before
        // calling this.
        if ( listArray != null ) {
            HashMap<String, Object> map = listArray.get(position);
            // The flag is stored as the text bf.booleanString returns, and isFav reads that text
            // when the row is redrawn.
            map.put(bv.d_fav, bf.booleanString(shouldLike));
            listArray.set(position, map);
            runOnUiThread(new Runnable() {
                public void run() {
                    dictionaryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Update player progress
     * @param position
     * @param progress
     */
    void updatePlayerProgress(int position, int progress) {
        // progress is the player position in milliseconds, taken from the 100 ms polling loop; the
        // row passes it to its circular bar on redraw.
        if ( listArray != null && dictionaryAdapter != null ) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_player_position, progress);
            listArray.set(position, map);
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch ( Exception e ) {}
        }
    }

    /**
     * Set current list item to played
     * @param position
     */
    void updatePlayed(final int position) {
        // Playback finished: free the slot, mark the row as played and reset its progress to 0, so
        // the row redraws with the rewind icon.
        isPlayerFree = true ;
        if ( listArray != null && dictionaryAdapter != null ) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.played);
            map.put(bv.list_player_position, 0);
            listArray.set(position, map);
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch ( Exception e ) {}
        }
    }

    /**
     * Set current list item to playing
     * @param position
     */
    void updatePlaying(final int position) {
        // Marks the row as playing and leaves its progress value as it is.
        if ( listArray != null && dictionaryAdapter != null ) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.playing);
            listArray.set(position, map);
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch ( Exception e ) {}
        }
    }

    /**
     * Set current list item to buffering
     * @param position
     */
    void updateBuffering(final int position) {
        // Marks the row as buffering, which the row shows as a stop icon plus a spinner. It is
        // called right after prepare and again whenever loading starts.
        if ( listArray != null && dictionaryAdapter != null ) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.buffering);
            listArray.set(position, map);
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                });
            } catch ( Exception e ) {}
        }
    }

    /**
     * Check if favorited
     * @param value
     * @return
     */
    boolean isFav(String value) {
        // Only a value that reads "true" in any letter case counts. Anything bf.isNull reports,
        // and any other text such as "1", returns false.
        if ( bf.isNull(value) ) return false;
        else if ( value.toLowerCase().contentEquals("true") ) {
            return true;
        } else return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Kill player
     */
    void killPlayer() {
        // The slot is freed even when no player exists, so repeated calls only repeat these steps.
        isPlayerFree = true ;
        if ( exoPlayer != null ) {
            exoPlayer.release();
            exoPlayer = null;
        }
        // A null token removes every pending Runnable on the shared Handler, which ends the 100 ms
        // progress loop.
        hdlr.removeCallbacksAndMessages(null);
    }

    /**
     * Dictionary adapter
     */
    public class DictionaryAdapter extends BucketListAdapter<String> {

        /**
         * resultp and the view fields below are overwritten on every getBucketElement call. The
         * listeners capture locals instead, so each keeps the values of its own row.
         */
        HashMap<String, Object> resultp = new HashMap<String, Object>();
        private Activity mActivity;
        ImageView audio, favIcon;
        TextView  english, chinese, pinyin, ephrase, cphrase, pphrase, audioGuide;
        RelativeLayout download, fav, share;
        LinearLayout phrases, vocabulary, vocContent, phContent ;
        CircularProgressBar sBar;
        ProgressBar buffering ;

        /**
         * This is the same list object the activity passed in, so in-place edits to listArray show
         * up on the next redraw.
         */
        ArrayList<HashMap<String, Object>> data;

        public DictionaryAdapter(Activity activity, ArrayList<HashMap<String, Object>> d) {
            super(activity, d);
            mActivity = activity;
            data = d;
        }

        /**
         * Builds the row view for position from the map in data, inflating a new view on every
         * call.
         */
        @Override
        protected View getBucketElement(final int position, HashMap<String, Object> listItem) {
            LayoutInflater inflater = mActivity.getLayoutInflater();

            resultp = data.get(position);

            // The row is inflated with a null parent, so layout attributes on the row's root
            // element are not applied.
            View itemView = inflater.inflate(R.layout.dictionary_row, null);
            audio = itemView.findViewById(R.id.audio);
            audioGuide = itemView.findViewById(R.id.audioGuide);
            sBar = itemView.findViewById(R.id.sBar);
            english = itemView.findViewById(R.id.english);
            chinese = itemView.findViewById(R.id.chinese);
            pinyin = itemView.findViewById(R.id.pinyin);
            ephrase = itemView.findViewById(R.id.ephrase);
            cphrase = itemView.findViewById(R.id.cphrase);
            pphrase = itemView.findViewById(R.id.pphrase);
            fav = itemView.findViewById(R.id.fav);
            share = itemView.findViewById(R.id.share);
            download = itemView.findViewById(R.id.download);
            favIcon = itemView.findViewById(R.id.favIcon);
            phrases = itemView.findViewById(R.id.phrases);
            vocabulary = itemView.findViewById(R.id.vocabulary);
            phContent = itemView.findViewById(R.id.phContent);
            vocContent = itemView.findViewById(R.id.vocContent);
            buffering = itemView.findViewById(R.id.buffering);
            // Hidden by default; only the buffering state shows it.
            buffering.setVisibility(View.GONE);

            // Every value is cast to String, so a value of any other type under one of these keys
            // throws ClassCastException.
            String idValue = (String) resultp.get(bv.d_id);
            String noValue = (String) resultp.get(bv.d_no);
            String englishValue = (String) resultp.get(bv.d_english);
            String chineseValue = (String) resultp.get(bv.d_chinese);
            String pinyinValue = (String) resultp.get(bv.d_pinyin);
            String ephraseValue = (String) resultp.get(bv.d_ephrase);
            String cphraseValue = (String) resultp.get(bv.d_cphrase);
            String pphraseValue = (String) resultp.get(bv.d_pphrase);
            String favValue = (String) resultp.get(bv.d_fav);
            String audioUrl = (String) resultp.get(bv.d_audio);
            String statusValue = (String) resultp.get(bv.d_status);
            String typeValue = (String) resultp.get(bv.d_type);
            String audioState = (String) resultp.get(bv.list_audio_state) ;
            // Unboxed to int, so every row map must hold an Integer under list_player_position; a
            // missing key throws NullPointerException.
            final int pos = (int) resultp.get(bv.list_player_position) ;

            // With no audio state, the row keeps the layout's default icon and colors. Buffering
            // shows the stop icon and the spinner, playing shows the equalizer icon on light gray,
            // played shows the rewind icon, and any other state shows the play icon.
            if (audioState != null) {
                if (audioState.contentEquals(bv.buffering)) {
                    audio.setImageResource(R.drawable.ic_stop);
                    buffering.setVisibility(View.VISIBLE);
                } else if (audioState.contentEquals(bv.playing)) {
                    audio.setImageResource(R.drawable.ic_graphic_eq);
                    vocContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    phContent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.lightGray));
                    buffering.setVisibility(View.GONE);
                } else if (audioState.contentEquals(bv.played)) {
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

            /**
             * Update progress bar
             */
            sBar.setProgressWithAnimation(pos, (long) 1000);

            english.setText(englishValue);
            chinese.setText(chineseValue);
            pinyin.setText(pinyinValue);
            ephrase.setText(ephraseValue);
            cphrase.setText(cphraseValue);
            pphrase.setText(pphraseValue);

            // A row of the vocabulary type shows the vocabulary block; any other type, or none,
            // shows the phrase block.
            if (typeValue != null) {
                if (typeValue.contentEquals(bv.vocabulary)) {
                    phrases.setVisibility(View.GONE);
                    vocabulary.setVisibility(View.VISIBLE);
                } else {
                    vocabulary.setVisibility(View.GONE);
                    phrases.setVisibility(View.VISIBLE);
                }
            } else {
                vocabulary.setVisibility(View.GONE);
                phrases.setVisibility(View.VISIBLE);
            }

            // The favorite icon is set only when the value is true; otherwise the layout's default
            // icon stays.
            if (isFav(favValue)) {
                favIcon.setImageResource(R.drawable.fav);
            }

            /**
             * play dictionary item
             */
            audio.setOnClickListener(new View.OnClickListener() {
                // Each tap starts a worker thread that claims the player slot, builds the media
                // source and starts playback. The views are touched only through runOnUiThread and
                // the row update methods.
                @Override
                public void onClick(View v) {
                    /**
                     * Create thread here
                     */
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Only one clip plays at a time. isPlayerFree is cleared before the
                            // player is built and set again only by killPlayer, updatePlayed or
                            // playError. The check and the claim are one step.
                            synchronized (Search.this) {
                            if ( !isPlayerFree ) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // audioUrl is the string stored for the row. One that contains "no
                                // audio" in any case is treated as having no clip, and the slot
                                // stays free.
                                if ( audioUrl.toLowerCase().contains("no audio") ) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, "No audio", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    try {
                                        isPlayerFree = false ;
                                        /**
                                         * Create player, using the downloaded file if present
                                         */
                                        String fileName = bf.getFileNameFromURL(audioUrl);
                                        // The file is looked for at bv.appFolder/fileName under
                                        // external storage, but the Uri that is played comes from
                                        // bf.getAppFolder() plus fileName, so both must name the
                                        // same file.
                                        String filePath = bv.appFolder + "/" + fileName;
                                        File file = new File(Environment.getExternalStorageDirectory(), filePath);
                                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                        DefaultLoadControl loadControl = new DefaultLoadControl();

                                        // The new player is stored in the field so that killPlayer
                                        // and the polling loop can reach it.
                                        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
                                        MediaSource mediaSource = null;
                                        if (file.exists()) {
                                            Uri uri = Uri.parse(bf.getAppFolder() + fileName) ;
                                            DataSpec dataSpec = new DataSpec(uri);
                                            final FileDataSource fileDataSource = new FileDataSource();
                                            try {
                                                // The source is opened and closed here, before the
                                                // player opens it again, and an open failure is only
                                                // logged.
                                                fileDataSource.open(dataSpec);
                                                fileDataSource.close();
                                            } catch (FileDataSource.FileDataSourceException e) {
                                                e.printStackTrace();
                                            }

                                            // The factory hands out this one instance on every
                                            // call.
                                            DataSource.Factory factory = new DataSource.Factory() {
                                                @Override
                                                public DataSource createDataSource() {
                                                    return fileDataSource;
                                                }
                                            };

                                            // The local file is played through the factory's
                                            // single FileDataSource instance.
                                            mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
                                        } else {
                                            // No local copy: stream from the stored URL, with a
                                            // user agent built from bv.appName.
                                            Uri uri = Uri.parse(audioUrl);
                                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, bv.appName));
                                            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                                        }
                                        exoPlayer.prepare(mediaSource);
                                        // Playback starts as soon as the source is ready, and the
                                        // row is marked as buffering at once, so the tap shows
                                        // feedback before any callback arrives.
                                        exoPlayer.setPlayWhenReady(true);
                                        updateBuffering(position);
                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                            }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {
                                                // When loading stops, the row is marked as playing.
                                                if (isLoading) updateBuffering(position);
                                                else updatePlaying(position);
                                            }

                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                switch (playbackState) {
                                                    case Player.STATE_BUFFERING:
                                                        updateBuffering(position);
                                                        break;
                                                    case Player.STATE_READY:
                                                        // Each ready state starts a loop that, every 100 ms,
                                                        // reads the position in milliseconds, stores it in
                                                        // the row and posts itself again. The loop stops
                                                        // once exoPlayer is null or killPlayer clears the
                                                        // Handler.
                                                        hdlr.postDelayed(new Runnable() {
                                                            public void run() {
                                                                if ( exoPlayer != null ) {
                                                                    int currentPos = 0 ;
                                                                    try {
                                                                        // If reading the position fails, it stays at 0.
                                                                        currentPos = (int) exoPlayer.getCurrentPosition();
                                                                    } catch ( Exception e ) {}
                                                                    updatePlayerProgress(position, currentPos);
                                                                    hdlr.postDelayed(this, 100L);
                                                                }
                                                            }
                                                        }, 100L);
                                                        break;
                                                    case Player.STATE_ENDED:
                                                        // End of media: the row is marked as played before
                                                        // the player is released.
                                                        updatePlayed(position);
                                                        killPlayer();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {
                                                // Any playback error goes through playError, which
                                                // resets the row to play, shows a toast and releases
                                                // the player.
                                                playError(position, "Player interrupted");
                                            }
                                        });
                                    } catch ( Exception e ) {
                                        // Any failure while building the player resets the row and
                                        // shows "Unable to play".
                                        playError(position, "Unable to play");
                                    }
                                }
                            }
                            }
                        }
                    });
                    /**
                     * Starting thread
                     */
                    thread.start();
                }
            });

            /**
             * share dictionary item
             */
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared text reads the title, pinyin and Chinese from the store by id
                    // rather than from the row map.
                    bf.shareText("English: " + bf.getDictionaryTitle(idValue, bd) + "\n\n" + "Tanslates as: " + bd.getDictionaryPinyinById(idValue) + "\nWritten as: " + bd.getDictionaryChineseByID(idValue) + "\n\nCheck out this new app. Improve your Business Chinese with this app now!", context);
                }
            });

            /**
             * Favorite dictionary item
             */
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // favValue is the value read when this row was built. favIt updates the
                        // map and redraws the list, and the rebuilt row captures the new value for
                        // the next tap.
                        if ( !isFav(favValue) ) {
                            // The database is written first, then the in-memory row.
                            bd.dictionaryFav(idValue);
                            favIt(position, true);
                        } else {
                            bd.dictionaryUnFav(idValue);
                            favIt(position, false);
                        }
                    } catch ( Exception e ) {
                        
                    }
                }
            });

            // When the pinyin setting is off, both the word's pinyin and the phrase pinyin are
            // hidden.
            if ( !MainActivity.getPinyinSetting() ) {
                pinyin.setVisibility(View.GONE);
                pphrase.setVisibility(View.GONE);
            }

            return itemView;
        }
    }

}
