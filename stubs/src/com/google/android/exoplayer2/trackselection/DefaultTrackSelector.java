// Stand-in for ExoPlayer's DefaultTrackSelector: only passed to ExoPlayerFactory, since
// android.media.MediaPlayer picks the audio track itself.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
