// Stand-in for ExoPlayer's DefaultLoadControl: only passed to ExoPlayerFactory, since
// android.media.MediaPlayer does its own buffering.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
