// Stand-in for ExoPlayer's FileDataSource: open() opens the local file and gives its length, or
// throws FileDataSourceException when it cannot be read; close() lets go of what open() holds (here
// open() holds nothing after it returns); the MediaPlayer is given the file's path.
package com.google.android.exoplayer2.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource implements DataSource {

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try (RandomAccessFile file = new RandomAccessFile(dataSpec.uri.getPath(), "r")) {
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    public void close() throws FileDataSourceException {
    }

    @Override
    public void setDataSourceOf(MediaPlayer player, Uri uri) throws IOException {
        player.setDataSource(uri.getPath());
    }
}
