/*
 * Shows the audio clips recorded as downloaded in the local database, plays one of them at a time
 * from external storage with ExoPlayer, and deletes clips on request. getList loads the row maps
 * into listArray, and DownloadsAdapter draws each row from its map. Player callbacks and the
 * position poll write state and progress back into those maps by row position, then refresh the
 * adapter on the UI thread. isPlayerFree, exoPlayer and the static handler are shared by the tap
 * thread, the player callbacks and the poll. onCreate must build the helpers before onCreateView
 * registers the stop receiver, because that registration reads bv.
 */
package com.tech.buzen.businesschinese;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Downloads extends Fragment {
    /**
     * Static, like bf, bv, bd and downloadsAdapter, so each new instance of the fragment
     * overwrites the value that earlier instances see.
     */
    public static ListView lv;
    JSONArray jsonArray = null;
    ProgressBar loader;
    RelativeLayout root;
    TextView error;
    SwipeRefreshLayout mSwipeRefreshLayout;
    public static BusinessFunctions bf;
    public static BusinessVariables bv;
    public static BusinessDB bd;
    /**
     * The row maps the current adapter draws; playback updates go into this list by row index, and
     * redrawing shows them.
     */
    ArrayList<HashMap<String, Object>> listArray;
    ArrayList<HashMap<String, Object>> hash;
    public static DownloadsAdapter downloadsAdapter;
    //Exoplayer
    private SimpleExoPlayer exoPlayer;
    /**
     * Static, so it is bound to the looper of the thread that first initializes this class and is
     * shared by every instance; it carries the position-polling runnable that killPlayer clears.
     */
    private static Handler hdlr = new Handler();
    //prevent multiple players
    boolean isPlayerFree = true;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Helpers are built here, before onCreateView, which reads bv.stopPlayers to register the
        // receiver.
        super.onCreate(savedInstanceState);
        bv = new BusinessVariables();
        bd = new BusinessDB(getActivity());
        bf = new BusinessFunctions();

    }//onCreate() ends...

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        root = v.findViewById(R.id.root);
        // The empty listener makes root clickable, so root consumes taps on the empty parts of the
        // layout.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        hash = new ArrayList<HashMap<String, Object>>();
        listArray = new ArrayList<HashMap<String, Object>>();
        lv = v.findViewById(R.id.lv);

        loader = v.findViewById(R.id.loader);
        // The spinner stays visible until getList succeeds or error() hides it.
        loader.setVisibility(View.VISIBLE);

        error = v.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");

        mSwipeRefreshLayout = v.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads the list from the database, as onResume does.
                getList();
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Top edge of the first child row; it is 0 when the list is null or has no
                // children.
                int topRowVerticalPosition =
                        (lv == null || lv.getChildCount() == 0) ?
                                0 : lv.getChildAt(0).getTop();
                // Refresh is allowed only when the list is scrolled fully to the top. For example,
                // if the first row's top is at -20, the list is partly scrolled, refresh is off,
                // and a downward swipe scrolls the list.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));

            }
        });

        //receive stop commands
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(bv.stopPlayers));

        return v;
    }//onCreateView() ends...

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    void showSnack(String message) {
        // setDuration(700) replaces the LENGTH_LONG duration, so the snackbar shows for 700 ms.
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).setDuration(700).show();
    }

    void getList() {
        // The count is checked first; a zero count goes straight to the empty state without
        // reading any rows.
        int size = bd.countDownloads();
        if (size > 0) {
            // After an earlier successful load, hash is the same list object as listArray and the
            // old adapter's data, so clearing it also empties them until the new list is set.
            hash.clear();

            hash = bd.getDownloads("0");
            // A null or empty result shows the same empty state as a zero count.
            if (hash != null && hash.size() > 0) {

                listArray = hash;
                // A new adapter is built on each load, so row states come from the fresh maps. A
                // clip still playing keeps writing to its old index, now in the new list.
                downloadsAdapter = new DownloadsAdapter(getActivity(), listArray);
                lv.setAdapter(downloadsAdapter);
                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                error();

            }
        } else {
            error();

        }
    }//getList() ends...

    /**
     * Puts the view in its empty state: hides the spinner, stops the refresh animation, detaches
     * the adapter and shows the text.
     */
    void error() {
        loader.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        lv.setAdapter(null);
        error.setText("No downloads");
    }

    /**
     * Only reloads; every list change in this fragment goes through getList.
     */
    void updateAdapter() {

        getList();
    }//updateAdapter() ends...

    /**
     * Handles every playback failure. The row returns to the play state at position 0, the player
     * is freed, a toast shows the message, and the player is released. Callers run off the UI
     * thread, so view work is posted with runOnUiThread. isAdded keeps getActivity from being used
     * after detach, and any exception from posting is ignored.
     */
    void playError(final int position, final String message) {
        isPlayerFree = true;
        if (listArray != null && downloadsAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            // The state key picks the row icon in getBucketElement, and list_player_position feeds
            // the circular bar, so both are reset together.
            map.put(bv.list_audio_state, bv.play);
            map.put(bv.list_player_position, 0);
            listArray.set(position, map);
            try {
                if(isAdded())
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        downloadsAdapter.notifyDataSetChanged();

                    }
                });
            } catch (Exception e) {

            }
        }

        try {
            if(isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                }
            });
        } catch (Exception e) {

        }

        // Runs last, after the row reset and toast are posted, and releases the player on
        // whichever thread called playError.
        killPlayer();
    }//playError() ends...

    /**
     * Called about every 100 ms by the poll with the playback position in milliseconds. It stores
     * only the progress value and leaves the row state and isPlayerFree unchanged.
     */
    void updatePlayerProgress(final int position, final int progress) {

        if (listArray != null && downloadsAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_player_position, progress);
            listArray.set(position, map);
            try {
                if(isAdded())
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadsAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {

            }
        }
    }//updatePlayerProgress() ends...

    /**
     * Called on STATE_ENDED just before killPlayer. It marks the row played, which shows the
     * rewind icon, and resets its progress to 0.
     */
    void updatePlayed(final int position) {
        isPlayerFree = true;
        if (listArray != null && downloadsAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.played);
            map.put(bv.list_player_position, 0);
            listArray.set(position, map);
            try {
                if(isAdded())
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadsAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {

            }
        }
    }//updatePlayed() ends...

    /**
     * Changes only the state; the progress value written by the poll is kept.
     */
    void updatePlaying(final int position) {
        if (listArray != null && downloadsAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.playing);
            listArray.set(position, map);
            try {
                if(isAdded())
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadsAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {

            }
        }
    }//updatePlaying() ends...

    /**
     * Sets the row to buffering, which shows the stop icon and the spinner. It is called right
     * after prepare and again on each loading or buffering report.
     */
    void updateBuffering(final int position) {
        if (listArray != null && downloadsAdapter != null) {
            HashMap<String, Object> map = listArray.get(position);
            map.put(bv.list_audio_state, bv.buffering);
            listArray.set(position, map);
            try {
                if(isAdded())
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadsAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {

            }
        }
    }//updateBuffering() ends...

    /**
     * Can be called repeatedly. With no player it only resets the flag and clears the handler.
     * removeCallbacksAndMessages(null) drops every pending poll, and the poll also stops by itself
     * once exoPlayer is null. Callers are STATE_ENDED, playError, delete and the stop broadcast.
     */
    void killPlayer() {
        isPlayerFree = true;
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        hdlr.removeCallbacksAndMessages(null);
    }//killPlayer() ends...

    /**
     * Inflates a new row for every call with no view reuse, and reads each row from its own data
     * list by position. The view and resultp fields are overwritten on each call, so the click
     * listeners use final locals instead.
     */
    public class DownloadsAdapter extends BucketListAdapter<String> {
        ArrayList<HashMap<String, Object>> data;
        HashMap<String, Object> resultp = new HashMap<>();

        ImageView audio;
        TextView name;
        ProgressBar buffering;
        ImageView delete;
        private Activity mActivity;

        public DownloadsAdapter(Activity a, ArrayList<HashMap<String, Object>> d) {
            super(a, d);
            mActivity = a;
            data = d;
        }

        @Override
        protected View getBucketElement(final int position, HashMap<String, Object> element) {

            LayoutInflater inflater = mActivity.getLayoutInflater();
            // The row map is taken from data by position, not from the element argument.
            resultp = this.data.get(position);
            View row = inflater.inflate(R.layout.download_row, null);

            audio = row.findViewById(R.id.audio);
            delete = row.findViewById(R.id.delete);
            name = row.findViewById(R.id.name);
            buffering = row.findViewById(R.id.buffering);
            CircularProgressBar sBar = row.findViewById(R.id.sBar);

            String pk = (String) resultp.get(bv.dw_pk);
            String url = (String) resultp.get(bv.dw_url);
            final String downloadName = (String) resultp.get(bv.dw_name);
            final String state = (String) resultp.get(bv.list_audio_state);

            // Unboxing requires every row map to hold an Integer under list_player_position; a
            // missing value throws a NullPointerException here.
            final int playerPosition = (Integer) resultp.get(bv.list_player_position);

            name.setText(downloadName);

            // Icons by state: buffering shows stop plus the spinner, playing shows the equalizer,
            // played shows rewind, and any other state shows play. With a null state the icon and
            // spinner keep their layout defaults.
            if (state != null) {
                if (state.contentEquals(bv.buffering)) {
                    audio.setImageResource(R.drawable.ic_stop);
                    buffering.setVisibility(View.VISIBLE);
                } else if (state.contentEquals(bv.playing)) {
                    audio.setImageResource(R.drawable.ic_graphic_eq);
                    buffering.setVisibility(View.GONE);
                } else if (state.contentEquals(bv.played)) {
                    audio.setImageResource(R.drawable.ic_rewind);
                    buffering.setVisibility(View.GONE);

                } else {
                    audio.setImageResource(R.drawable.ic_play);
                    buffering.setVisibility(View.GONE);

                }

            }
            // The value is playback milliseconds, animated over 1000 ms; how much of the bar it
            // fills depends on the bar's own maximum.
            sBar.setProgressWithAnimation(playerPosition, (long) 1000);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is keyed by the file name, which is both the storage path and the
                    // argument to bd.deleteDownload.
                    deleteAudio(downloadName);
                }
            });

            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Setup runs on a new thread, so every row and toast update from here is
                    // posted to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The check and the claim of the player are one step, so two quick
                            // taps cannot both build a player.
                            synchronized (Downloads.this) {
                            // A busy player only shows a toast, so tapping a row does not stop the
                            // clip already playing. Playback ends only on completion, error,
                            // delete or the stop broadcast.
                            if (!isPlayerFree) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(getContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                try {
                                    // Claimed before any setup; each failure path below reaches
                                    // playError, which frees it again.
                                    isPlayerFree = false;
                                    // The existence check uses appFolder under external storage,
                                    // but the URI is built from bf.getAppFolder(). Both must name
                                    // the same directory for the checked file to be the one that
                                    // plays.
                                    String filePath = bv.appFolder + "/" + downloadName;
                                    File file = new File(Environment.getExternalStorageDirectory(), filePath);

                                    DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                    DefaultLoadControl loadControl = new DefaultLoadControl();
                                    // The player exists before the file check, so a missing file
                                    // still goes through playError and killPlayer to release it.
                                    exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

                                    if (file.exists()) {
                                        Uri uri = Uri.parse(bf.getAppFolder() + downloadName);

                                        final DataSpec dataSpec = new DataSpec(uri);
                                        final FileDataSource fileDataSource = new FileDataSource();
                                        try {
                                            // The source is opened and closed here, and the factory
                                            // below hands back this same instance every time, for
                                            // the player to open again. An open failure is only
                                            // printed and setup carries on.
                                            fileDataSource.open(dataSpec);
                                            fileDataSource.close();
                                        } catch (FileDataSource.FileDataSourceException e) {
                                            e.printStackTrace();
                                        }

                                        // Every call returns the same FileDataSource instance that
                                        // was opened and closed above.
                                        DataSource.Factory factory = new DataSource.Factory() {
                                            @Override
                                            public DataSource createDataSource() {
                                                return fileDataSource;
                                            }
                                        };

                                        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);

                                        // Playback starts as soon as the player is ready, and the
                                        // row shows buffering at once without waiting for a
                                        // callback.
                                        exoPlayer.prepare(audioSource);
                                        exoPlayer.setPlayWhenReady(true);

                                        updateBuffering(position);

                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                            }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {
                                                // Switches the row between buffering and playing as
                                                // loading starts and stops; for a local file,
                                                // loading usually ends quickly and the row shows the
                                                // equalizer.
                                                if (isLoading) {
                                                    updateBuffering(position);
                                                } else {
                                                    updatePlaying(position);

                                                }

                                            }

                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                switch (playbackState) {
                                                    case Player.STATE_BUFFERING:
                                                        updateBuffering(position);
                                                        break;
                                                    // Each READY report posts a new loop, so two READY
                                                    // reports leave two loops writing the same row.
                                                    // Every loop runs until exoPlayer is null or
                                                    // killPlayer clears the handler.
                                                    case Player.STATE_READY:
                                                        // poll the playback position until the player is released
                                                        hdlr.postDelayed(new Runnable() {
                                                            public void run() {
                                                                if (exoPlayer != null) {

                                                                    int currentPosition = 0;
                                                                    try {
                                                                        // The position is in milliseconds and cast to int;
                                                                        // if the read fails, 0 is sent.
                                                                        currentPosition = (int) exoPlayer.getCurrentPosition();
                                                                    } catch (Exception e) {

                                                                    }
                                                                    updatePlayerProgress(position, currentPosition);

                                                                    hdlr.postDelayed(this, 100);
                                                                }
                                                            }
                                                        }, 100);

                                                        break;
                                                    // Marks the row played first, then releases the
                                                    // player and stops the polling.
                                                    case Player.STATE_ENDED:
                                                        updatePlayed(position);
                                                        killPlayer();
                                                        break;
                                                    case Player.STATE_IDLE:

                                                        break;

                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {

                                                // Any playback error resets the row with the same
                                                // path used for setup failures.
                                                playError(position, "Player interrupted");
                                            }


                                        });
                                    } else {
                                        // The database still lists this clip, but the file is
                                        // gone.
                                        playError(position, "Resource no longer on device");


                                    }
                                } catch (Exception e) {
                                    // Any exception during setup, including one from building the
                                    // player, ends here.
                                    playError(position, "Unable to play");

                                }
                            }
                            }
                        }//run() ends...
                    }).start();
                }//onClick() ends....
            });

            return row;
        }//getBucketElement() ends..

    }//Adapter class ends...

    /**
     * Confirms on the UI thread before deleting. Yes removes the file and the database row, stops
     * playback and reloads; No and cancel change nothing, and a failure to show the dialog is
     * ignored.
     */
    public void deleteAudio(final String download) {


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
                alertbox.setTitle("Delete Audio?");
                alertbox.setMessage("Are you sure you would like to " + "delete this downloaded audio file?")
                        .setCancelable(true)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Proceeds only when bf.isNull(download) returns false.
                                        if (!bf.isNull(download)) {
                                            String filePath = bv.appFolder + "/" + download;
                                            File file = new File(Environment.getExternalStorageDirectory(), filePath);
                                            if (file.exists()) {
                                                // The result of delete() is ignored, and the
                                                // database row below is removed whether or not a
                                                // file existed.
                                                file.delete();
                                            }
                                            bd.deleteDownload(download);

                                            // The list is rebuilt with other positions, so a clip
                                            // playing from the old one stops.
                                            killPlayer();
                                            // Reloads the list and gives the rows new positions.
                                            updateAdapter();
                                        }

                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                AlertDialog alert = alertbox.create();
                try {
                    alert.show();
                } catch (Exception e) {

                }

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so downloads that finished while away appear without a manual
        // refresh.
        getList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first permission and its result are checked. A grant does nothing further, and
        // a denial shows a toast.
        if (requestCode == bv.WRITE_REQUEST_CODE) {
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


            } else {
                Toast.makeText(getContext(), "Business Chinese requires storage permission to download audio", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Only releases the player and stops polling; the row's state and progress in listArray stay
     * as they were.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            killPlayer();
        }
    };


}//Fragment class ends....
