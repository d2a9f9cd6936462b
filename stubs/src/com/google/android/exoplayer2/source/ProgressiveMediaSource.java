// Stand-in for ExoPlayer's ProgressiveMediaSource: a media URI read through a DataSource from the
// given factory, which hands it to the MediaPlayer.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public class ProgressiveMediaSource implements MediaSource {

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private ProgressiveMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    /**
     * ExoPlayer's MediaSource has no such method; here the MediaPlayer, not the source, reads the
     * media.
     */
    @Override
    public void setDataSourceOf(MediaPlayer player) throws IOException {
        dataSourceFactory.createDataSource().setDataSourceOf(player, uri);
    }

    public static class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(dataSourceFactory, uri);
        }
    }
}
