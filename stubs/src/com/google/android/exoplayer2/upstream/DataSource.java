// Stand-in for ExoPlayer's DataSource and its Factory: a source of media data, which here hands
// the media at a URI to the android.media.MediaPlayer that reads it.
package com.google.android.exoplayer2.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    void setDataSourceOf(MediaPlayer player, Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
