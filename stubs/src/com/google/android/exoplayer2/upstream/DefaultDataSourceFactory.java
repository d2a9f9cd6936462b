// Stand-in for ExoPlayer's DefaultDataSourceFactory: its data sources give the MediaPlayer the URI
// (an http stream or a local file) with the caller's user agent for the request.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public void setDataSourceOf(MediaPlayer player, Uri uri) throws IOException {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", userAgent);
                player.setDataSource(context, uri, headers);
            }
        };
    }
}
