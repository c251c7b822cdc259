package com.jalrorel.demo;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An animation read from a GIF: the stream is read at once and closed, then decoded on a thread
 * of its own that adds each frame. isLoading() is true until that thread is done.
 */
final class GifAnimation extends AnimationDrawable {
    /**
     * The field is volatile because the decode thread writes it and other threads poll
     * isLoading().
     */
    private volatile boolean loading = true;

    private GifAnimation() {
        // The animation loops instead of stopping after the last frame.
        setOneShot(false);
    }

    static GifAnimation load(InputStream in, String name) throws IOException {
        final byte[] data;
        try {
            // The whole stream is read on the caller's thread, so it is closed before the decode
            // thread starts.
            data = GifDecoder.readAll(in);
        } finally {
            ThreadUtil.closeStream(in);
        }
        final GifAnimation animation = new GifAnimation();
        new Thread(() -> animation.decode(data), name).start();
        return animation;
    }

    private void decode(byte[] data) {
        try {
            GifDecoder decoder = new GifDecoder();
            decoder.read(new ByteArrayInputStream(data), null);
            for (int i = 0; i < decoder.getFrameCount(); ++i) {
                GifFrame frame = decoder.getFrame(i);
                frame.lock();
                // The frame's delay in milliseconds becomes its duration.
                addFrame(new BitmapDrawable(frame.getImage()), decoder.getDelay(i));
                frame.unlock();
            }
        } finally {
            // This is in finally, so isLoading() turns false even when decoding throws.
            loading = false;
        }
    }

    boolean isLoading() {
        return loading;
    }
}
