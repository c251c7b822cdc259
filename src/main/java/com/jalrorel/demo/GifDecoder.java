/*
 * Parses a GIF held wholly in memory and composes its images onto one canvas the size of the
 * logical screen, storing a Bitmap and a delay for each image. read() buffers the stream and runs
 * decode(), which walks the blocks in order. A graphic control extension sets delay, disposal and
 * transparency for the next image only. Each image descriptor runs readImage(), which unpacks the
 * LZW codes with decodeLzw(), places interlaced rows and draws onto the canvas, then applies
 * disposal for the next image. Every byte is read through next() or readBlocks(), so running off
 * the data raises EOFException, which read() turns into STATUS_TRUNCATED.
 */
package com.jalrorel.demo;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Decodes a GIF (87a or 89a) into whole-canvas frames: global and local colour tables, LZW image
 * data, interlaced rows, transparency, frame delays and disposal.
 */
final class GifDecoder {
    /**
     * Returned when decode() reaches the trailer byte 0x3B.
     */
    static final int STATUS_OK = 0;
    /** The stream is not a GIF. */
    static final int STATUS_FORMAT_ERROR = 1;
    /** The stream ends before the GIF does. */
    static final int STATUS_TRUNCATED = 2;

    /**
     * The 12-bit LZW limit: codes 0 to 4095, which is also the size of the prefix and suffix
     * tables.
     */
    private static final int MAX_CODES = 4096;
    /** Used where a frame gives no delay, as browsers do. */
    private static final int DEFAULT_DELAY = 100;
    /**
     * Interlaced rows are stored in four passes: rows 0, 8, 16 and so on, then 4, 12, then 2, 6,
     * 10, then every odd row.
     */
    private static final int[] PASS_START = {0, 4, 2, 1};
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    /**
     * Parallel vectors: frame i and its delay in ms share index i. Both are cleared only at the
     * start of read(), so a read that fails keeps what it decoded.
     */
    private final Vector<GifFrame> frames = new Vector<GifFrame>();
    private final Vector<Integer> delays = new Vector<Integer>();
    /**
     * The whole stream, with pos the next unread byte; next() and readBlocks() advance it.
     */
    private byte[] data;
    private int pos;
    private Bitmap.Config config;
    private int width;
    private int height;
    /**
     * The composed picture as width*height ARGB values, row by row. It starts all zero, so any
     * pixel that no image covers is transparent.
     */
    private int[] canvas;
    private int[] globalTable;
    // the graphic control extension that applies to the next image
    private int delay;
    private int disposal;
    private int transparent;

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Decodes the whole stream; a null config means ARGB_8888. Returns STATUS_OK, or another status
     * when the stream is not a GIF or is cut short (the frames decoded before that stay).
     */
    int read(InputStream in, Bitmap.Config config) {
        frames.clear();
        delays.clear();
        this.config = config == null ? Bitmap.Config.ARGB_8888 : config;
        try {
            data = readAll(in);
            return decode();
        } catch (IOException e) {
            // An EOFException from next() or readBlocks() lands here and is reported as a
            // cut-short stream.
            return STATUS_TRUNCATED;
        }
    }

    int getFrameCount() {
        return frames.size();
    }

    GifFrame getFrame(int i) {
        return frames.elementAt(i);
    }

    /** The frame's delay in milliseconds. */
    int getDelay(int i) {
        return delays.elementAt(i).intValue();
    }

    private int next() throws EOFException {
        if (pos >= data.length) {
            throw new EOFException();
        }
        return data[pos++] & 0xFF;
    }

    private int nextShort() throws EOFException {
        // Little-endian: Java evaluates the left next() first, so the bytes 0x08 0x00 give 8.
        return next() | next() << 8;
    }

    private int decode() throws IOException {
        // Math.min keeps a stream shorter than six bytes from throwing; such a stream then fails
        // the check as a format error.
        String signature = new String(data, 0, Math.min(6, data.length), "US-ASCII");
        if (!"GIF87a".equals(signature) && !"GIF89a".equals(signature)) {
            return STATUS_FORMAT_ERROR;
        }
        pos = 6;
        width = nextShort();
        height = nextShort();
        int flags = next();
        next(); // background colour index
        next(); // pixel aspect ratio
        globalTable = readColorTable(flags);
        canvas = new int[width * height];
        // No control extension has been seen yet, so the defaults apply: 100 ms, no disposal, no
        // transparency.
        resetControl();
        while (true) {
            int block = next();
            if (block == 0x3B) {
                return STATUS_OK;
            } else if (block == 0x21) {
                // Only the graphic control extension (label 0xF9) is parsed; its data bytes are
                // read here and readBlocks() then takes the terminator. Any other extension goes
                // straight to readBlocks(), which skips it whole.
                if (next() == 0xF9) {
                    next(); // block size
                    int control = next();
                    // Disposal is bits 2 to 4 of the packed byte: 0x09 gives disposal 2, and its
                    // set bit 0 turns on a transparent index.
                    disposal = control >> 2 & 7;
                    int hundredths = nextShort();
                    // The delay is in hundredths of a second: 25 becomes 250 ms, and 0 falls back
                    // to 100 ms.
                    delay = hundredths > 0 ? hundredths * 10 : DEFAULT_DELAY;
                    int index = next();
                    transparent = (control & 1) != 0 ? index : -1;
                }
                readBlocks();
            } else if (block == 0x2C) {
                readImage();
                // A control extension applies to one image only, so the next image starts from the
                // defaults again.
                resetControl();
            } else {
                return STATUS_FORMAT_ERROR;
            }
        }
    }

    private void resetControl() {
        delay = DEFAULT_DELAY;
        disposal = 0;
        transparent = -1;
    }

    /** The colour table that the flags announce, as opaque ARGB, or null. */
    private int[] readColorTable(int flags) throws EOFException {
        if ((flags & 0x80) == 0) {
            return null;
        }
        // The low three bits n give 2^(n+1) entries: 0 gives 2 entries, 7 gives 256.
        int[] table = new int[2 << (flags & 7)];
        for (int i = 0; i < table.length; ++i) {
            // Three bytes per entry, read in the order red, green, blue, with alpha forced to
            // 0xFF.
            table[i] = 0xFF000000 | next() << 16 | next() << 8 | next();
        }
        return table;
    }

    /** The data sub-blocks up to the terminator, joined. */
    private byte[] readBlocks() throws EOFException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sub-block is a length byte followed by that many bytes; a length of 0 ends the run.
        for (int size = next(); size > 0; size = next()) {
            if (pos + size > data.length) {
                throw new EOFException();
            }
            out.write(data, pos, size);
            pos += size;
        }
        return out.toByteArray();
    }

    private void readImage() throws IOException {
        int left = nextShort();
        int top = nextShort();
        int w = nextShort();
        int h = nextShort();
        int flags = next();
        // In the flags, 0x80 announces a local table and 0x40 interlaced rows. A local table
        // replaces the global one for this image only; with neither table, the image draws
        // nothing.
        int[] localTable = readColorTable(flags);
        int[] table = localTable != null ? localTable : globalTable;
        byte[] pixels = new byte[w * h];
        // count can be below w*h when the code data runs out or meets an end or bad code, and only
        // those pixels are drawn. When w is 0 the loop never runs, so i / w never divides by zero.
        int count = decodeLzw(pixels);
        // Disposal 3 puts back the canvas as it was before this image, so the copy is taken before
        // drawing.
        int[] previous = disposal == 3 ? canvas.clone() : null;
        for (int i = 0; i < count; ++i) {
            int row = (flags & 0x40) != 0 ? interlacedRow(i / w, h) : i / w;
            int x = left + i % w;
            int y = top + row;
            int index = pixels[i] & 0xFF;
            // A transparent index leaves what earlier frames drew there. Indexes past the end of
            // the table and pixels past the canvas edge are dropped.
            if (index != transparent && table != null && index < table.length && x < width && y < height) {
                canvas[y * width + x] = table[index];
            }
        }
        // Each frame holds the whole canvas as composed so far, not just this image's rectangle.
        frames.addElement(new GifFrame(Bitmap.createBitmap(canvas, width, height, config)));
        delays.addElement(Integer.valueOf(delay));
        // Disposal runs after the frame is stored, so it only changes what the next frame starts
        // from. Disposal 2 clears the rectangle to transparent, disposal 3 puts back the saved
        // copy, and any other value keeps the canvas.
        if (disposal == 2) {
            for (int y = top; y < top + h && y < height; ++y) {
                for (int x = left; x < left + w && x < width; ++x) {
                    canvas[y * width + x] = 0;
                }
            }
        } else if (previous != null) {
            canvas = previous;
        }
    }

    /** Where the n-th stored row of an interlaced image of h rows belongs. */
    private static int interlacedRow(int n, int h) {
        for (int pass = 0; pass < 4; ++pass) {
            // The number of rows in this pass, rounded up. For h = 5 the passes hold 1, 1, 1 and 2
            // rows, so stored row 3 is the first row of pass 4 and lands on row 1.
            int rows = (h - PASS_START[pass] + PASS_STEP[pass] - 1) / PASS_STEP[pass];
            if (n < rows) {
                return PASS_START[pass] + n * PASS_STEP[pass];
            }
            n -= rows;
        }
        return n;
    }

    /** Decodes the image data into colour indexes; returns how many pixels it gave. */
    private int decodeLzw(byte[] pixels) throws IOException {
        int minSize = next();
        // All sub-blocks are read before the size is checked, so pos moves past this image even
        // when its size is refused and nothing is decoded.
        byte[] codes = readBlocks();
        if (minSize < 1 || minSize > 11) {
            return 0;
        }
        // clear is the clear code and clear + 1 the end code; new entries begin at clear + 2. For
        // minSize 2 that gives clear 4, end 5, first entry 6, and codes 3 bits wide.
        int clear = 1 << minSize;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; ++i) {
            suffix[i] = (byte) i;
        }
        int size = minSize + 1;
        int available = clear + 2;
        // old is the previous code, or -1 just after a clear; first is the first index of the
        // string last output.
        int old = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int in = 0;
        int count = 0;
        while (count < pixels.length) {
            while (bits < size) {
                if (in >= codes.length) {
                    return count;
                }
                // Bits are packed least significant first, so each new byte goes above the bits
                // still held in datum.
                datum |= (codes[in++] & 0xFF) << bits;
                bits += 8;
            }
            int code = datum & (1 << size) - 1;
            datum >>>= size;
            bits -= size;
            if (code == clear) {
                size = minSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // Decoding stops at the end code, at a code beyond the next free entry, or at a
            // non-literal first code after a clear; the pixels decoded up to here stay.
            if (code == clear + 1 || code > available || old == -1 && code > clear) {
                break;
            }
            if (old == -1) {
                pixels[count++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int current = code;
            int top = 0;
            // A code equal to available is the one code not yet in the table. Its string is old's
            // string plus old's first index, so that index is pushed first and the walk starts
            // from old.
            if (code == available) {
                stack[top++] = (byte) first;
                code = old;
            }
            // The chain is walked from the last index back to the root literal, so the stack holds
            // the string in reverse.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // The new entry is old's string plus the first index of this string. Once the table
            // holds 4096 codes, no entry is added and the code size stays at 12.
            if (available < MAX_CODES) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                ++available;
                // The code width grows when the next free code needs another bit: at size 3,
                // reaching code 8 moves the size to 4.
                if (available == 1 << size && size < 12) {
                    ++size;
                }
            }
            old = current;
            // Popping the stack gives the string in order; a string longer than the room left is
            // cut at pixels.length.
            while (top > 0 && count < pixels.length) {
                pixels[count++] = stack[--top];
            }
        }
        return count;
    }
}
