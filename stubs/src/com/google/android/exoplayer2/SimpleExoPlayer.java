// Stand-in for ExoPlayer's SimpleExoPlayer, as the word lists, Search, Favorites, Downloads and
// QuizQuestion call it. The playing is handed to android.media.MediaPlayer on the main thread
// (the callers build the player on worker threads); its preparing, playing, completion and errors
// reach the listeners as loading changes, Player states and ExoPlaybackExceptions.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener calls arrive on the main thread, not on the thread that built the player as with
 * ExoPlayer; onTracksChanged is never called, unlike ExoPlayer, which reports the tracks once a
 * source is prepared.
 */
public class SimpleExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile MediaPlayer mediaPlayer;
    private volatile boolean prepared;
    private volatile boolean released;
    private boolean playWhenReady;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        handler.post(new Runnable() {
            public void run() {
                if (released) return;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        if (released) return;
                        prepared = true;
                        if (playWhenReady) mp.start();
                        for (Player.EventListener listener : listeners) listener.onLoadingChanged(false);
                        stateChanged(Player.STATE_READY);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        stateChanged(Player.STATE_ENDED);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        error(new IOException("MediaPlayer error " + what + ", " + extra));
                        return true;
                    }
                });
                try {
                    mediaSource.setDataSourceOf(mediaPlayer);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    error(e);
                    return;
                }
                for (Player.EventListener listener : listeners) listener.onLoadingChanged(true);
                stateChanged(Player.STATE_BUFFERING);
            }
        });
    }

    /**
     * Changing playWhenReady fires no onPlayerStateChanged here, unlike ExoPlayer, which reports
     * the new flag with the current state.
     */
    public void setPlayWhenReady(final boolean play) {
        handler.post(new Runnable() {
            public void run() {
                playWhenReady = play;
                if (!prepared || released) return;
                if (play) mediaPlayer.start();
                else mediaPlayer.pause();
            }
        });
    }

    public long getCurrentPosition() {
        MediaPlayer player = mediaPlayer;
        return prepared && !released && player != null ? player.getCurrentPosition() : 0;
    }

    public void release() {
        released = true;
        listeners.clear();
        handler.post(new Runnable() {
            public void run() {
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = null;
                prepared = false;
            }
        });
    }

    private void stateChanged(int state) {
        if (released) return;
        for (Player.EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
    }

    private void error(Exception cause) {
        if (released) return;
        for (Player.EventListener listener : listeners) listener.onPlayerError(new ExoPlaybackException(cause));
    }
}
