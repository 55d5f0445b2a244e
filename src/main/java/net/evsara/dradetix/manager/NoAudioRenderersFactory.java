/*
 * Renderer factory that keeps every renderer DefaultRenderersFactory normally builds except video
 * ones. A player built from it can play audio and other non-video tracks but has no renderer to
 * decode video.
 */
package net.evsara.dradetix.manager;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Used for the second, sound-only player in PlaybackActivity; with no video renderer, that player
 * never decodes the picture the other player already shows.
 */
public final class NoAudioRenderersFactory extends DefaultRenderersFactory {
  public NoAudioRenderersFactory(Context context) {
    super(context);
  }

  // 不创建视频渲染器，只用于播放音频。
  @Override
  public final void buildVideoRenderers(
      Context context,
      int extensionRendererMode,
      MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback,
      Handler eventHandler,
      VideoRendererEventListener eventListener,
      long allowedVideoJoiningTimeMs,
      ArrayList<Renderer> out) {}
}
