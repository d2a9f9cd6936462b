// Stand-in for ExoPlayer's TrackSelectionArray: only the type of an onTracksChanged parameter.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
