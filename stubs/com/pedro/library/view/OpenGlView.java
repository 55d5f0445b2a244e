// Stand-in for pedro's RootEncoder OpenGlView: the camera preview view. Nothing is drawn; its
// holder hands out a valid Surface while the view is attached to a window and tells the
// SurfaceHolder callbacks when that surface is created, resized and destroyed.
package com.pedro.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class OpenGlView extends SurfaceView {
    private final PreviewHolder holder = new PreviewHolder();

    public OpenGlView(Context context) {
        super(context);
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An ImageReader's surface stands in for the display's: it is valid and nothing shows it.
        holder.reader = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2);
        holder.surface = holder.reader.getSurface();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
            callback.surfaceCreated(holder);
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (holder.surface != null) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (holder.surface != null) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
                callback.surfaceDestroyed(holder);
            }
            holder.reader.close();
            holder.reader = null;
            holder.surface = null;
        }
        super.onDetachedFromWindow();
    }

    private final class PreviewHolder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();
        ImageReader reader;
        Surface surface;

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Always false here, whereas a SurfaceView's own holder is true while its surfaceCreated
         * callbacks run.
         */
        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * Ignored, like setSizeFromLayout and setFormat below: the surface keeps the reader's
         * fixed 16 by 16 RGBA size.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            OpenGlView.this.setKeepScreenOn(screenOn);
        }

        /**
         * Always null, even while a surface exists, whereas a SurfaceView's own holder gives a
         * Canvas once its surface is valid.
         */
        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, getWidth(), getHeight());
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
