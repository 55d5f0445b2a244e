// Stand-in for androidx.media3's VideoRendererEventListener: receives video renderer events (none are sent).
package androidx.media3.exoplayer.video;

public interface VideoRendererEventListener {
}
