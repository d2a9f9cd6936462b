// Stand-in for ExoPlayer's TrackGroupArray: only the type of an onTracksChanged parameter.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
