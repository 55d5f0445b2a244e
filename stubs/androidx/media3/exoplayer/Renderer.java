// Stand-in for androidx.media3's Renderer: a renderer of one track type. Nothing is decoded or drawn.
package androidx.media3.exoplayer;

public interface Renderer {
    /** A C.TRACK_TYPE_* constant. */
    int getTrackType();
}
