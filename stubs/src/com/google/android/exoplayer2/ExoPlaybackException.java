// Stand-in for ExoPlayer's playback error, passed to Player.EventListener.onPlayerError.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
