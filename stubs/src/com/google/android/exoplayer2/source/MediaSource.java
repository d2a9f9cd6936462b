// Stand-in for ExoPlayer's MediaSource: what the SimpleExoPlayer stand-in plays. It hands its
// media to the android.media.MediaPlayer that does the playing.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

public interface MediaSource {
    void setDataSourceOf(MediaPlayer player) throws IOException;
}
