/*
 * Checks GifDecoder on a small two-frame resource and on broken input, and checks that
 * GifAnimation loads the same file in the background. The resource layout given on the class sets
 * every expected pixel and delay.
 */
package com.jalrorel.demo;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * two-frames.gif: an 8x6 canvas; frame 1 red and green stripes with its corner pixel transparent,
 * 100 ms; frame 2 an interlaced 4x5 patch at (2,1) from a local table, even rows black, odd rows
 * yellow, 250 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    private static byte[] twoFrames() throws IOException {
        try (InputStream in = GifDecoderTest.class.getResourceAsStream("/two-frames.gif")) {
            // try-with-resources closes the stream, which readAll() leaves open.
            return GifDecoder.readAll(in);
        }
    }

    @Test
    public void decodesFramesDelaysTransparencyAndInterlace() throws Exception {
        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(twoFrames()), null));
        assertEquals(2, decoder.getFrameCount());
        assertEquals(100, decoder.getDelay(0));
        // 250 ms is the second frame's 25 hundredths of a second times ten.
        assertEquals(250, decoder.getDelay(1));
        Bitmap first = decoder.getFrame(0).getImage();
        Bitmap second = decoder.getFrame(1).getImage();
        assertEquals(8, first.getWidth());
        // The transparent corner is never drawn, so it keeps the canvas's initial zero.
        assertEquals(0, Color.alpha(first.getPixel(0, 0)));
        assertEquals(Color.RED, first.getPixel(1, 0));
        assertEquals(Color.GREEN, first.getPixel(2, 5));
        assertEquals("a patch's first row", Color.BLACK, second.getPixel(2, 1));
        // In a five-row interlaced patch the stored rows map to rows 0, 4, 2, 1 and 3, so the
        // patch's row 1, canvas row 2, comes from the fourth stored row.
        assertEquals("its second row, stored fourth", Color.YELLOW, second.getPixel(3, 2));
        // Pixels outside the patch still show frame 1, because each frame holds the whole composed
        // canvas.
        assertEquals("the canvas around the patch stays", Color.GREEN, second.getPixel(7, 5));
        // Frame 1's transparent corner stays transparent in frame 2, which does not cover it.
        assertEquals(0, Color.alpha(second.getPixel(0, 0)));
    }

    @Test
    public void refusesWhatIsNoWholeGif() throws Exception {
        byte[] gif = twoFrames();
        GifDecoder decoder = new GifDecoder();
        // Cutting the file at byte 60 leaves the first frame whole and cuts the rest short.
        assertEquals(GifDecoder.STATUS_TRUNCATED, decoder.read(new ByteArrayInputStream(Arrays.copyOf(gif, 60)), null));
        assertEquals("the frame before the cut stays", 1, decoder.getFrameCount());
        // read() clears the frames first, so a failed read that decodes nothing leaves none.
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.read(new ByteArrayInputStream("PNG, not a GIF".getBytes()), null));
        assertEquals(0, decoder.getFrameCount());
    }

    @Test
    public void animationLoadsOnItsOwnThread() throws Exception {
        GifAnimation animation = GifAnimation.load(new ByteArrayInputStream(twoFrames()), "GifTest");
        // isLoading() turns false in the decode thread's finally block, after the last frame has
        // been added.
        Scenario.until("the frames are decoded", () -> !animation.isLoading());
        assertEquals(2, animation.getNumberOfFrames());
        assertEquals(250, animation.getDuration(1));
    }
}
