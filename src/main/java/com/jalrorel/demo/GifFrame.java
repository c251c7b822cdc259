package com.jalrorel.demo;

import android.graphics.Bitmap;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One whole-canvas frame of a decoded GIF; lock() and unlock() guard its image while it is read.
 */
final class GifFrame {
    private final Bitmap image;
    private final ReentrantLock guard = new ReentrantLock();

    GifFrame(Bitmap image) {
        this.image = image;
    }

    Bitmap getImage() {
        return image;
    }

    void lock() {
        guard.lock();
    }

    /**
     * unlock must be called by the thread that called lock(), once for each lock(). Otherwise
     * ReentrantLock throws IllegalMonitorStateException.
     */
    void unlock() {
        guard.unlock();
    }
}
