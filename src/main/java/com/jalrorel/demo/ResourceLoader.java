/*
 * Runs an Android launcher that keeps ten long values in an XOR-chained private file, decodes
 * embedded Base64 strings and picks a translation by language, and drives a game loop with an
 * optional downloaded image shown afterwards. attach starts a stage-1 thread that builds the
 * GameView and, unless slot 0 holds 1, starts a stage-2 thread that waits on lock for commands
 * from onEvent. Each game run goes setupGame, runGameLoop, finishLoad, and setupGame also starts a
 * stage-3 thread whose image reaches showRemoteImage through the volatile remoteImage field. Key
 * presses come through handleKey, which routes them by the error, exit and menu flags before the
 * game sees them. All state is static, so every instance shares it and stage only selects what run
 * does.
 */
package com.jalrorel.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ResourceLoader implements Runnable {
    /**
     * Two-letter code matched by localize; null until read from slot 8 or set by setLanguage.
     */
    static String lang;
    /**
     * Created once in runGameLoop and reused across runs; handleKey forwards unclaimed keys to it.
     */
    private static ResourceLoader game;
    /**
     * Cast to Activity for file access, intents and runOnUiThread; attach assigns it only once.
     */
    static Object context;
    /**
     * Set true to end waitLoop; requestStop writes it under lock, and waitLoop reads it under lock
     * before and after each wait.
     */
    static boolean finished;
    static boolean forceStart;
    static boolean exitRequested;
    private static boolean showingError;
    private static boolean pendingExit;
    private static boolean urlMenuOpen;
    /**
     * Written by the stage-3 fetch thread and polled by showRemoteImage on another thread, so
     * volatile makes the finished drawable visible to the poller.
     */
    private static volatile Object remoteImage;
    private static String remoteLink;
    private static String remoteTitle;
    static Object view;
    private static boolean debugMode;
    private static String[] urls;
    static String langSuffix;
    /**
     * Monitor shared by waitLoop and the notify calls in requestStop and onEvent.
     */
    private static Object lock;
    /**
     * Indexes 0..2, parallel with settingBlocked, settingDenied and settingDefaults.
     */
    static String[] settingKeys;
    static boolean[] settingBlocked;
    static boolean[] settingDenied;
    private static String[] captions;
    private static GifAnimation gifImage;
    private static Object splashImage;
    private static String[] settingDefaults;
    /**
     * Loaded lazily by getValue; in this class slot 0 is compared with 1, slot 6 counts launches,
     * slot 8 packs the language and slot 9 holds the id returned by the server.
     */
    private static long[] storedValues;
    protected static String flagValue;
    protected static boolean valueSent;
    private static char[] base64Alphabet;
    private static byte[] base64Reverse;
    /**
     * The stage-3 thread; showRemoteImage checks isAlive to decide whether to wait for it.
     */
    private static Thread worker;
    /**
     * Header value added by openConnection; set to deviceId only during fetchRemoteImage and
     * cleared when it ends.
     */
    private static String cookie;
    /**
     * 1 initializes, 2 waits for commands, 3 fetches the image, 4 notifies the view on the UI
     * thread.
     */
    protected int stage;
    /**
     * Non-null only while resetAndRun runs setupGame; getCaption returns it for index 1.
     */
    private static String captionOverride;
    private static String deviceId;
    static int unusedCounter;
    public static boolean analyticsEnabled;
    /**
     * 0, 1 and 2 are named start, game and end by getStateName and reported with every key.
     */
    public static int mode;
    private static final String buttonEventName = new String(new byte[] { 100, 101, 109, 111, 95, 98, 117, 116, 116, 111, 110 });

    static {
        // The three-slot arrays match the setting indexes 0..2 used by getSetting and
        // applyReplacements.
        lock = new Object();
        ResourceLoader.settingKeys = new String[3];
        ResourceLoader.settingDefaults = new String[3];
        ResourceLoader.settingBlocked = new boolean[3];
        ResourceLoader.settingDenied = new boolean[3];
        ResourceLoader.captions = new String[2];
        ResourceLoader.gifImage = null;
        ResourceLoader.splashImage = null;
        ResourceLoader.flagValue = null;
        ResourceLoader.valueSent = false;
        ResourceLoader.unusedCounter = 0;
        ResourceLoader.analyticsEnabled = true;
        ResourceLoader.mode = 0;
    }

    /**
     * Always returns true, so initialize always starts the stage-2 thread instead of running it
     * inline.
     */
    private static boolean isEnabled() {
        return true;
    }

    /**
     * Blocks the stage-2 thread until finished is set; a notify that arrives while finished is
     * still false runs the game again through resetAndRun. finished is checked before waiting and
     * again after waking, so a stop request that came before the wait or that woke it ends the
     * loop instead of starting another run. Any exception, such as an interrupt, also ends it
     * quietly.
     */
    private static void waitLoop() {
        try {
            while (true) {
                synchronized (ResourceLoader.lock) {
                    if (ResourceLoader.finished) {
                        break;
                    }
                    ResourceLoader.lock.wait();
                    if (ResourceLoader.finished) {
                        break;
                    }
                }
                // Reached only on a notify without finished, and it runs a full game on this
                // thread before waiting again.
                resetAndRun();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * The 500 ms step is also the unit that the countdowns in showRemoteImage and showDialog
     * subtract.
     */
    static void sleepBriefly() {
        try {
            Thread.sleep(500L);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * If slot 0 holds 1 the view is hidden at once; otherwise the remote image step runs first.
     * exitRequested ends up true in both paths.
     */
    private static void finishLoad() {
        if (isTrialMode()) {
            ResourceLoader.exitRequested = true;
            hideView();
        }
        else {
            showRemoteImage();
            ResourceLoader.exitRequested = true;
        }
    }

    /**
     * Waits for a stage-3 fetch that is still running: starting from 4117 ms in 500 ms steps, the
     * loop sleeps at most nine times (4117, 3617, … 117, then -383), about 4.5 s. An image that
     * arrived is shown with both buttons until a key sets exitRequested; a wait that ran out hides
     * the view; if the worker had already ended without an image, nothing is shown.
     */
    private static void showRemoteImage() {
        boolean waited = false;
        if (ResourceLoader.worker != null && ResourceLoader.worker.isAlive()) {
            waited = true;
            // Both buttons are hidden so no key is taken while waiting.
            setLabelVisible(-2, false);
            setLabelVisible(-1, false);
            showStatus(localize("0KfCrJbGqs+u3biY747nk72T74n7wYD0gOWL74r4nb3Nv9q90vzS/IDkgbv5kOSQ9dWiw7HFoM7uwO7AvNmqkNWm1rPBoELCZBhqHyX1aroE1GKyAtJpuDvrUoMC01GBMR097VKCPOxYiDbmUIA05FyND99qiAiu0g"));
            int timeLeft = 4117;
            while (timeLeft > 0 && ResourceLoader.remoteImage == null) {
                sleepBriefly();
                timeLeft -= 500;
            }
        }
        // Checked even when no wait happened, so an image fetched earlier is still shown.
        if (ResourceLoader.remoteImage != null) {
            setLabelVisible(-2, true);
            setLabelVisible(-1, true);
            setLabel(-1, localize("0Mitw/m+0a3fqpBA3w+6a+s7jl7nNrRk3KA"));
            showImage(ResourceLoader.remoteImage, "");
            // Blocks until handleKey sets exitRequested through its showingError branch.
            while (!ResourceLoader.exitRequested) {
                pollUi();
                sleepBriefly();
            }
        }
        else if (waited) {
            // Hidden only after an actual wait; with no running worker and no image the view stays
            // as it is.
            hideView();
        }
    }

    static void hideView() {
        ((GameView)ResourceLoader.view).hide();
    }

    /**
     * True only for the exact value 1; onEvent writes 1 or 0 to this slot.
     */
    protected static boolean isTrialMode() {
        return getValue(0) == 1L;
    }

    /**
     * Runs on the stage-3 thread. The first request carries the device id as a header; its answer
     * must hold a numeric id (stored in slot 9 only when none is saved yet) and an OK status
     * before the image URL is read from it. The image bytes are buffered in memory so they can be
     * tried first as an animated GIF and then as a static bitmap.
     */
    private static void fetchRemoteImage() {
        final long clientId = getValue(9);
        try {
            ResourceLoader.cookie = ResourceLoader.deviceId;
            // A stored id of 42 appends "&cid=42"; id 0 appends nothing, so the answer's id is
            // saved below.
            String answer = fetchText(localize("0I3lkeWVr4CvwvCdrILrheuO/NGw06fOuN3zkP+Svc6nyrrWs/7Mga7Nocitw7flgPGE4ZLmp8P8nfSQreWA8p3erM2r34DEocyjhfPOnfDCr4KznaiGt5HhjrOGs4o") + ((clientId != 0L) ? ("&cid=" + clientId) : ""));
            if (answer == null || answer.length() == 0) {
                return;
            }
            if (clientId == 0L) {
                // A missing marker or a non-numeric id throws, is caught below, and ends the fetch
                // without an image.
                saveValue(9, Long.parseLong(extractBetween(answer, localize("0NuY9J34luLCi+/S8A"), "\"")));
            }
            if (!"OK".equals(extractBetween(answer, localize("0NeS4JL9j7KQ"), "\""))) {
                return;
            }
            // The cookie is still set here, so the image request carries the same header.
            final Object connection = openConnection(extractBetween(answer, localize("0Nvnk/2OtP2Q8ZbzzQ"), "<"));
            final InputStream in = openStream(connection);
            if (in != null) {
                try {
                    final byte[] buffer = new byte[512];
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    in.close();
                    // Array-backed so reset below can rewind it to the start for the bitmap
                    // attempt.
                    final ByteArrayInputStream imageData = new ByteArrayInputStream(bytes.toByteArray());
                    final Object animation = createAnimation(imageData);
                    // Published before the fallback; null here means the GIF decode failed.
                    ResourceLoader.remoteImage = animation;
                    if (animation == null) {
                        imageData.reset();
                        // A stream that does not decode to a BitmapDrawable throws here and is
                        // caught below, leaving remoteImage null.
                        final Bitmap bitmap = ((BitmapDrawable)Drawable.createFromStream(imageData, null)).getBitmap();
                        // The density tag decides how Android scales the bitmap when drawn; GIF
                        // frames are tagged medium instead.
                        bitmap.setDensity(DisplayMetrics.DENSITY_LOW);
                        ResourceLoader.remoteImage = new BitmapDrawable(bitmap);
                    }
                    in.close();
                    // Read only after the image succeeded; if either marker is missing, the
                    // exception leaves remoteLink and remoteTitle as they were.
                    ResourceLoader.remoteLink = extractBetween(answer, localize("0Nnlkf+MtuOx/cM"), "<");
                    ResourceLoader.remoteTitle = extractBetween(answer, localize("0NrmkvyPteGE/Ii2"), "<");
                }
                catch (Exception ex) {}
            }
            disconnect(connection);
        }
        catch (Exception ex) {}
        // Cleared on every path so later openConnection calls send no header.
        ResourceLoader.cookie = null;
    }

    /**
     * Preloads the class-path splash named by splashResource: a jpg becomes a BitmapDrawable in
     * splashImage, a gif goes to gifImage, which showDialog polls with isLoading, and any other
     * ending loads nothing. The 500 ms pause runs on the calling thread, here attach's.
     */
    private static void loadSplash() {
        try {
            final String splashResource = splashResource();
            if (splashResource != null) {
                if (splashResource.endsWith("jpg")) {
                    ResourceLoader.splashImage = decodeBitmap(new BufferedInputStream(ResourceLoader.class.getResourceAsStream(splashResource)));
                }
                else if (splashResource.endsWith("gif")) {
                    ResourceLoader.gifImage = GifAnimation.load(new BufferedInputStream(ResourceLoader.class.getResourceAsStream(splashResource)), "GifBan");
                }
            }
            ThreadUtil.sleep(500L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String splashResource() {
        return localize("0MPsjf6N6JzvwKTBrMOc/Zm30Lnf");
    }

    private static void noop() {
    }

    /**
     * Stats are flushed before the view is told to stop, and exitRequested ends any loop waiting
     * on it.
     */
    static void stopAndExit() {
        StatsReporter.flush();
        ResourceLoader.exitRequested = true;
        ((GameView)ResourceLoader.view).notifyState("stop");
    }

    /**
     * If the stage-2 thread is still waiting, it is woken with finished set, so waitLoop breaks
     * and run's stage-2 branch runs setupGame once more and then stopAndExit. If finished was
     * already true, that thread is past the wait, so stopAndExit is called here directly.
     */
    private static void requestStop() {
        ResourceLoader.mode = 2;
        if (!ResourceLoader.finished) {
            synchronized (ResourceLoader.lock) {
                ResourceLoader.finished = true;
                ResourceLoader.lock.notify();
            }
        }
        else {
            stopAndExit();
        }
    }

    // Base64-decodes the string, then undoes the chained XOR that starts from the given key byte.
    private static DataInputStream decodeBase64Xor(final String encoded, final byte key) {
        // Tables are built on first use; base64Reverse has 128 entries, so a character above 127
        // throws, and any other character outside the alphabet decodes as 0.
        if (ResourceLoader.base64Reverse == null) {
            ResourceLoader.base64Alphabet = new char[64];
            ResourceLoader.base64Reverse = new byte[128];
            int count = 0;
            char upper = 'A';
            while (upper <= 'Z') {
                ResourceLoader.base64Alphabet[count] = upper;
                ++upper;
                ++count;
            }
            char lower = 'a';
            while (lower <= 'z') {
                ResourceLoader.base64Alphabet[count] = lower;
                ++lower;
                ++count;
            }
            char digit = '0';
            while (digit <= '9') {
                ResourceLoader.base64Alphabet[count] = digit;
                ++digit;
                ++count;
            }
            ResourceLoader.base64Alphabet[count++] = '+';
            ResourceLoader.base64Alphabet[count++] = '/';
            for (int i = 0; i < 64; ++i) {
                ResourceLoader.base64Reverse[ResourceLoader.base64Alphabet[i]] = (byte)i;
            }
        }
        final char[] chars = encoded.toCharArray();
        int length;
        // Trailing '=' are dropped, and size is the decoded byte count: 10 characters give 10*3/4
        // = 7 bytes.
        for (length = chars.length; length > 0 && chars[length - 1] == '='; --length) {}
        final int size = length * 3 / 4;
        final byte[] bytes = new byte[size];
        int out = 0;
        int pos = 0;
        // Groups of four characters, with 'A' (value 0) read for characters past the end. For 10
        // characters the groups are 4, 4 and 2, giving 3, 3 and 1 bytes, because the size checks
        // stop the last group after its first byte.
        while (pos < length) {
            final int afterFirst = pos + 1;
            final char first = chars[pos];
            final int afterSecond = afterFirst + 1;
            final char second = chars[afterFirst];
            char third;
            if (afterSecond < length) {
                third = chars[afterSecond];
                pos = afterSecond + 1;
            }
            else {
                third = 'A';
                pos = afterSecond;
            }
            char fourth;
            if (pos < length) {
                fourth = chars[pos];
                pos = pos + 1;
            }
            else {
                fourth = 'A';
            }
            final byte bits1 = ResourceLoader.base64Reverse[first];
            final byte bits2 = ResourceLoader.base64Reverse[second];
            final byte bits3 = ResourceLoader.base64Reverse[third];
            final byte bits4 = ResourceLoader.base64Reverse[fourth];
            // middle and last are the group's second and third bytes, each written only while out
            // stays below size.
            final int middle = (bits2 & 0xF) << 4 | bits3 >>> 2;
            final int last = (bits3 & 0x3) << 6 | bits4;
            final int next = out + 1;
            bytes[out] = (byte)(bits1 << 2 | bits2 >>> 4);
            int written = next;
            if (next < size) {
                bytes[next] = (byte)middle;
                written = next + 1;
            }
            if (written < size) {
                bytes[written] = (byte)last;
                written++;
            }
            out = written;
        }
        // Each output byte is its input byte XORed with the input byte before it, the first with
        // key, so input holding the running XOR of key and all plain bytes so far decodes back to
        // the plain bytes.
        int i = 0;
        byte previous = key;
        while (i < size) {
            final byte current = bytes[i];
            bytes[i] = (byte)(previous ^ current);
            ++i;
            previous = current;
        }
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Decodes the stream as a GIF; on success every frame becomes a frame of a looping
     * AnimationDrawable with its own delay, and frame 0 is selected. Otherwise it returns null so
     * the caller can fall back to a static bitmap. The stream is consumed either way, so the
     * caller must rewind before reusing it.
     */
    private static Object createAnimation(final InputStream stream) {
        AnimationDrawable animation = null;
        final GifDecoder gifDecoder = new GifDecoder();
        if (gifDecoder.read(stream, null) == GifDecoder.STATUS_OK) {
            animation = new AnimationDrawable();
            for (int i = 0; i < gifDecoder.getFrameCount(); ++i) {
                final GifFrame frame = gifDecoder.getFrame(i);
                frame.lock();
                final Bitmap bitmap = frame.getImage();
                frame.unlock();
                // Medium density, unlike the low density given to static fallback images.
                bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
                animation.addFrame(new BitmapDrawable(bitmap), gifDecoder.getDelay(i));
            }
            animation.setOneShot(false);
            animation.selectDrawable(0);
        }
        return animation;
    }

    /**
     * orDefault is passed null as its default and returns it, so value stays null and the result
     * comes from localize(fallback).
     */
    static String localizedString(final String propertyName, final String fallback, final boolean useProperty) {
        String value = null;
        if (propertyName != null) {
            value = orDefault(localize(propertyName), null);
            if (!useProperty) {
                value = null;
            }
        }
        if (value == null) {
            value = localize(fallback);
        }
        return value;
    }

    /**
     * Key -1 and -2 are the two buttons and -3 is named info; positive keys pick 1-based entries
     * of urls. The event is reported first with the current mode. Then a pending exit after an
     * error takes the key and exits; otherwise the url menu, then the image or error screen, and
     * only failing those the game gets the key.
     */
    static void handleKey(final int key) {
        if (ResourceLoader.analyticsEnabled) {
            reportEvent(ResourceLoader.mode, key);
        }
        if (ResourceLoader.pendingExit) {
            ResourceLoader.pendingExit = false;
            ResourceLoader.exitRequested = true;
        }
        else if (ResourceLoader.urlMenuOpen) {
            if (key == -2) {
                ResourceLoader.showingError = true;
                ResourceLoader.urlMenuOpen = false;
            }
            else if (key != 0) {
                // Key 1 opens urls[0]; a key above urls.length throws.
                openLink(ResourceLoader.urls[key - 1]);
            }
            else {
                ResourceLoader.urlMenuOpen = false;
            }
        }
        else if (ResourceLoader.showingError) {
            // -1 on the image or error screen opens remoteLink; any other key releases the loop
            // waiting on exitRequested.
            if (key == -1) {
                openLink(ResourceLoader.remoteLink);
            }
            else {
                ResourceLoader.exitRequested = true;
            }
        }
        else {
            ResourceLoader.game.keyPressed(key);
        }
    }

    /**
     * Sends one event with state and button names, e.g. mode 1 and key -1 give "game" and
     * "ok_buy".
     */
    public static final void reportEvent(final int state, final int key) {
        StatsReporter.addEvent(ResourceLoader.buttonEventName, new String[] { getStateName(state), getButtonName(key) });
    }

    // Non-zero values are written as (index, long) pairs after a marker byte, XOR-chained before saving.
    static synchronized void saveValue(final int index, final long value) {
        // Writes only on change, rewriting the whole file from all ten slots. If every slot is
        // zero, nothing is written and the previous file stays.
        if (value != getValue(index)) {
            try {
                ResourceLoader.storedValues[index] = value;
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final DataOutputStream data = new DataOutputStream(bytes);
                boolean empty = true;
                // 208 reads back as the signed byte -48, which getValue checks.
                data.writeByte(208);
                for (int i = 0; i < 10; ++i) {
                    if (ResourceLoader.storedValues[i] != 0L) {
                        data.writeByte(i);
                        data.writeLong(ResourceLoader.storedValues[i]);
                        empty = false;
                    }
                }
                data.close();
                if (!empty) {
                    final byte[] record = bytes.toByteArray();
                    // Each byte is XORed with the plain byte before it, the first with -48; since
                    // the marker is 208 (-48), the first stored byte is always 0.
                    int j = 0;
                    byte key = -48;
                    while (j < record.length) {
                        final byte plain = record[j];
                        record[j] = (byte)(key ^ plain);
                        ++j;
                        key = plain;
                    }
                    // MODE_PRIVATE replaces any existing file, so each save holds the full current
                    // set.
                    final FileOutputStream file = ((Activity)ResourceLoader.context).openFileOutput("KciOdY.dat", Context.MODE_PRIVATE);
                    file.write(record);
                    file.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static void setLabel(final int key, final String text) {
        ((GameView)ResourceLoader.view).setButtonText(key, text);
    }

    static void setLabelVisible(final int key, final boolean visible) {
        ((GameView)ResourceLoader.view).setButtonVisible(key, visible);
    }

    /**
     * The cancel label goes to key -2 and the OK label to key -1, the codes handleKey tests.
     */
    static void showMessage(final String text, final String cancelText, final String okText) {
        setLabel(-2, cancelText);
        setLabel(-1, okText);
        ((GameView)ResourceLoader.view).setText(text);
    }

    /**
     * Opens url in whatever activity handles ACTION_VIEW; failures such as no handler are printed
     * and ignored, and showAfter still redisplays the view.
     */
    static void openUrl(final String url, final boolean showAfter) {
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            ((Activity)ResourceLoader.context).startActivity(intent);
            Thread.yield();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (showAfter) {
            showView();
        }
    }

    /**
     * Builds one of two embedded texts, fills the setting placeholders through applyReplacements,
     * and shows it over the GIF splash, else the JPEG splash, else as plain text. A GIF still
     * loading is waited for: from 6117 ms in 500 ms steps that is at most 13 sleeps, about 6.5 s,
     * after which it is dropped and the plain message is shown.
     */
    static void showDialog(final boolean info, final String okText) {
        String text;
        if (info) {
            text = localizedString(null, "0LPWuILSvtu6yayM+pPgif3dqsu7lf2Y6oXmlPWT58mqxaiI/JOzw7bEp8+u3biY7IThwafSvtLyhOGT4InmiKjHoYH1nfSHp8aozOyB4I7317jMpMGzk/SG44L21rHQvdirivY", false);
        }
        else {
            text = localize("2XwZd00ZcRQ0Uj1RPVIlTCJFZQZpB3MWeAwsRTYWdwFgCWUEZgpvTyZIaA57F3tbLUg6SSBPIRsWHDERUj1QIEwpXTgYTR5NHz98HXAAYQhvASEMLAtcM0EtSWk+Xy0NRA1EY1hVX3JSEX4TYw9qHntbDl0cPH8ecwNiC2wCIg8vCEovWy9KOBhcOVg8HGgAYQ8vfRh8W2BtZ0pqOVwqTz1cMBBDKEEzXjdELAxhDmoPL0IjUyAbFhwxESICYw97HmwCYxd+CG1NJUw/SyRWLw98H3oUdQduAXJJRE5jQxZmCmUEYAlnACBPKQloDGgBdRxzHXwQMFc2Wz4ebQ5rBWQWfxBjQyJUNVwwUTNfOhpzHT1bLlovXTgYbR15GGwJMj81GDhrDngdbw5iQgplEWIHZhIyXypGMlsrRyZfOkhoBWoOa0smRzdEf3J4VXUmQzVQIkMvD2wecQJxXCxAIVUzXC5DYwRoB2UEaEglUDxIIVE9XCVAMhJ/EHQRMVw9TT4QbAp4QgFkRCdIJlI3WSwMaRpuTipDMEAvQShKJkNjB2YIe1s3VnYAZRdkDWIMLE8gTT1RkjpOKxEcFjsbWDlUJEUiTCkJXA5dDi5NIk8/U5A4TCkJJAQjdBtpBWFBFncFJWwlbEtGTGFBAmMOfh94FnNTBlUUNFc4VSVJiiJWMxM+Hjl0HXgNdVU4VyVRcQB1EDBCLVg/WnhDTkRpSRl1AHMafwp4CytIKVsvSjkZdBt/GjpfLE8uXDFeK0ggRX5zeVR0R2cUd7QdcxJgCWYVNVF2HncEcB92BGFBIEw4XS9BIFQ9Sy4VGBI/H140Wy5aeh57WyhLLkAhUzpVJgZiBydNKF0lBXYDcwNvrAVoDWMXdh9tCHtbP1YlVTpUPV8zViUFYQBuHT1IJkNjFXACcRh3GTlfKl4rWTwHCgAtDV0xRDdeO048T28MbR9rDn1dOFZ2G3QQdVU4TSFVPFY5TClcLg5+H20ZeB/cdU5DSWREFHgNfhdyB3UGJkUkViJHNBRxHz9SPVk8HHEEaBx1H3AFYBVnRypfM0cuA3MffgpvCWYUeRxvQT1ZPAZAL0MkQS9LLl19FGcTM1o0FHAVZ0cRfhJ+CG0fbAVqBCRSN0Uj4Fw7WThKcH13WnoxXjNDL0o+Si8PWj5tPmxBCmsGdhdwHntbdlZxNVAiAkY0XSldOBhPKkYyWStCJ0BnXFFbdlYdch9vA2YSZgMjdiVkSQJjDn4feBZzU35eeTVcOVs+TGwYdwMjQi5dfQ9gFDMIBQ8iAlQxQzBTO1I3UzZYPR1WN0UxVDoafL8DcVE1UD4eWTxaP1w0QDNeMVUgU2hlb0JiUXEQfAhtH3EQZA17Hj5WP0w4VyVMP1w0UXEiWD1TMkApTCIZFB4zE1s0Vz9TMlYzXX0HcgHCZhJoBG0OZgNxUQJyG34SYRt+EHEDag9hQShGZhVlpgJ2E2EEakofbwtqHnsIKEWGMFc7UjFZYm9lSGg+WylaOVE4XTlcMld3PF0vWz5QcBbVaRs7XzpUdDxTJ1QxUCQJRCFJO0g4UTRYPU8iTSlcLxQZEz4eSC1fLE8nTitPKkQhAUorWS1IJgZgox9tTSlMIgJlCWYEZQlsAiJhE3wPfFEBbQx4DGoFdxo3eh93BXYGbwpmA3EccxdiESpWM0B6P1NzAGkOexJ3GW0IKEskSj5bNVw4V3cSYRXWd1czWilZNlgxUz9aeh9xUT1cfApvHW4HxHcZOVo1WChEIVU0DgMJJARHJks7WpkoSWkNaEgkRWUwYjFiQiFOI1M/Wi5Pb0JiRQxFDCxrHnsJexo6dwJsCGEAbEtwfXdaejlYNUUk51Y3F3MWNnM2YzYWdRp3B2sOehs7FjYRXJ8+TW0behZzUx5rDnwIZxQ0RTBVdSdIIk0+GSIvJQgofh9tBGsYOFU0RCVWdhJ3GztWOV0yElckRyZUNVgtVzYNAAonBzQUcQJhBGoLeRB/DCxILQ1lDH8LZBZ/Hj5fM0ciUD5fK0I0VW5jaURkN0IgSS1MbAhtTShbOF0zUiBJJlV1EXRUPksuSSYGZwNqCWAPYQBsCXpaPlckVDtVPF4yV3cSfFwpRyYGYBVhFGYHJ0YlUSRFKUA6WzhRkiFPdHlzXn4oSTtSPU5uA2IScwAgRCEBax57HHNTPksnUzpQJUIjRyhaejJdKVo/XioRHBY7G00sXjdYKwtmB3cWZUUhRCgIZQpuASFMOVUhSCJXMFE1WigIbwNsDm8DI047VyNKOlY3QyJEK1k0VXsHdQA66n6uEMFAkRPCQZEu/kOTLQ3db0+fIPBOniX1SJgm9k9vvw3daLk56Gm5AdFpU15UeVmJO+pruw4u/kKSKvt6qyr6QpIqCtpgsADQbLwD02OzDt5mtg4u/kmZKQnZeKgJ2XioCCgP332sLPxJmBrLR5YZOelVhT3sbLwC0mCwANFeeUJPRWhImCr7eqofP+9Tgzvqa7o761ODOxvLcaERwX2tEsJyoh/Pd6cfP+9YiDgYyGm5EcFRcVaGJ/Z0pBTFR5YaOupZiTztbb0D02a2Ci0WGxE8HMxxoRTFRJQu/kCQK/p2phzMclKCOOhYiQnYWnqqGDjpabkM3Gq6AtJuvgsrDNx9rCn5S5sr+nioEsJyVW5jaURkV3enF8d8rSHwcqIXxkaWK/tLmhjIcKASwn+vETzsVIUE1VeHOehouADRVoYz4mOzCdlhsDUVxEWUEsJ3pxrKeqsr+0aXHM1IaLgC0mKzM+JgsToBDAYrC9tpuQfXYLAM3GKyBNRpuQfWV4YE1Vl5qR7Ofq4dzEydHs55qRPDe1uLNuZYiDrrYLE0FMVElRPDdqYby3uqKvpHlh3MSWm5A9NjsjLjYUGRIwPTY7MM3Gi4Dd1ktTfnV4YDODU/EjLiXo4z412NO+tejw7fXY0/71FxoRvLe6oq+3lZiT3tVocIKPhElCn5R5ck9EqaJfVLmyDxfa0aynSkFsZ2pyX1QJAr+nanJvZMnCLyQZEvD95ejjvrXY015VmJORlRPko5XD1Jcn91WHioFMR5qRfHcaEUxUSVF8d1pRs761GBMeBgsTMTw3enHM1CYrII2VmJN+ZntjfnWIgz41OCANFVhTvqaroG1mOzDt5jsw3dbr4AIPBMnCHxT58s/EKSLf1Dkyj5daUSwnysHs5+ry39SJgj8n6vLv5ElCr6SZknB9ZWhjPjVYU97VGBMRHBeakay0uaETHhXo4wEEcuA0UsDN1aij/ubr4L22xMnRzMeago+EqaL/5+UCw");
            final String endText = localize("0OGE6tCe8dG806HE5Ijtm/6S4cGg1rfestOx3biY8Z+/y6PG5orjl/LSpMGzwKnGqIb6");
            // The prefix is added only when it decodes to something and forceStart was set by
            // onEvent.
            if (endText.length() != 0 && ResourceLoader.forceStart) {
                text = endText + text;
            }
        }
        final String shown = applyReplacements(text);
        ((GameView)ResourceLoader.view).setHeader(localize("0Pmc8siF6pj93bTavNMxsRdrGWxWhhnJd6cTwkKSLPxNnSDwRZUgwkLkmA"), null);
        if (ResourceLoader.gifImage != null) {
            if (ResourceLoader.gifImage.isLoading()) {
                setLabelVisible(-2, false);
                setLabelVisible(-1, false);
                showStatus(localize("0KfCrJbGqs+u3biY747nk72T74n7wYD0gOWL74r4nb3Nv9q90vzS/IDkgbv5kOSQ9dWiw7HFoM7uwO7AvNmqkNWm1rPBoELCZBhqHyX1aroE1GKyAtJpuDvrUoMC01GBMR097VKCPOxYiDbmUIA05FyND99qiAiu0g"));
                int timeLeft = 6117;
                while (timeLeft > 0 && ResourceLoader.gifImage.isLoading()) {
                    sleepBriefly();
                    timeLeft -= 500;
                }
            }
            if (ResourceLoader.gifImage.isLoading()) {
                ResourceLoader.gifImage = null;
                setLabelVisible(-2, true);
                setLabelVisible(-1, true);
                // Only the OK button gets a label; key -2's label is cleared.
                setLabel(-1, okText);
                setLabel(-2, null);
                showMessage(shown, null, okText);
            }
            else {
                setLabelVisible(-2, true);
                setLabelVisible(-1, true);
                setLabel(-1, okText);
                setLabel(-2, null);
                showImage(ResourceLoader.gifImage, shown);
            }
        }
        else if (ResourceLoader.splashImage != null) {
            setLabelVisible(-2, true);
            setLabelVisible(-1, true);
            setLabel(-1, okText);
            setLabel(-2, null);
            showImage(ResourceLoader.splashImage, shown);
        }
        else {
            showMessage(shown, null, okText);
        }
    }

    /**
     * Splits on every separator and keeps empty parts: for "a|b|" the count loop finds indexes 1
     * and 3, then -1, counting three, and the result is "a", "b" and "". Null or empty text gives
     * an empty array.
     */
    static String[] splitString(final String text, final char separator) {
        String[] parts;
        if (text == null || text.length() == 0) {
            parts = new String[0];
        }
        else {
            int count = 0;
            int at;
            for (at = 0; at != -1; at = text.indexOf(separator, at + 1), ++count) {}
            parts = new String[count];
            int end = text.indexOf(separator, 0);
            for (int i = 0, start = 0; i < count; ++i) {
                if (end == -1) {
                    parts[i] = text.substring(start);
                }
                else {
                    parts[i] = text.substring(start, end);
                }
                start = end + 1;
                end = text.indexOf(separator, start);
            }
        }
        return parts;
    }

    /**
     * Returns null when decoding yields nothing or throws, including errors such as
     * OutOfMemoryError since Throwable is caught; the stream is closed in every case.
     */
    private static Object decodeBitmap(final InputStream inputStream) {
        try {
            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                return new BitmapDrawable(bitmap);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            ThreadUtil.closeStream(inputStream);
        }
        return null;
    }

    /**
     * Index 1 returns captionOverride while resetAndRun has it set; index must be 0 or 1.
     */
    static String getCaption(final int index) {
        return (index == 1 && ResourceLoader.captionOverride != null) ? ResourceLoader.captionOverride : ResourceLoader.captions[index];
    }

    private static String orDefault(final String name, final String defaultValue) {
        return defaultValue;
    }

    /**
     * Returns the text after the first before, up to the next after, with decimal references like
     * "&#65;" turned into 'A' and then "&amp;" into "&". A missing before throws; a missing after
     * or a reference without ';' makes substring throw instead. Because references are decoded
     * first, "&amp;#65;" ends as the literal "&#65;".
     */
    private static String extractBetween(final String text, final String before, final String after) throws Exception {
        final int found = text.indexOf(before);
        if (found == -1) {
            throw new Exception();
        }
        final int from = found + before.length();
        String value = text.substring(from, text.indexOf(after, from));
        while (true) {
            final int entity = value.indexOf("&#");
            if (entity == -1) {
                break;
            }
            final int semicolon = value.indexOf(';', entity);
            // Decimal only; a hex form such as "&#x41;" makes parseInt throw.
            final char c = (char)Integer.parseInt(value.substring(entity + 2, semicolon));
            value = value.substring(0, entity) + c + value.substring(semicolon + 1);
        }
        return replaceText(value, "&amp;", "&");
    }

    /**
     * Runs once per process, since later calls see context already set. It restores the language
     * from slot 8, resets mode, preloads the splash on the calling thread and hands the rest of
     * the setup to a stage-1 thread.
     */
    public static void attach(final Object context) {
        if (ResourceLoader.context == null) {
            ResourceLoader.context = context;
            if (ResourceLoader.lang == null) {
                final long stored = getValue(8);
                if (stored != 0L) {
                    try {
                        // Low byte first: a stored 28261 (110*256+101) gives 'e' then 'n'.
                        final char first = (char)(stored & 0xFFL);
                        final char second = (char)(stored >> 8 & 0xFFL);
                        ResourceLoader.lang = "" + first + second;
                        System.out.println("DCall Lang read: " + ResourceLoader.lang);
                    }
                    catch (Throwable t) {}
                }
            }
            ResourceLoader.mode = 0;
            StatsReporter.init();
            if (!isTrialMode()) {
                noop();
            }
            loadSplash();
            final ResourceLoader starter = new ResourceLoader();
            starter.stage = 1;
            // Everything after the splash preload runs off the caller's thread.
            new Thread(starter).start();
        }
    }

    private static void showImage(final Object image, final String text) {
        ((GameView)ResourceLoader.view).showImage(image, text);
    }

    /**
     * A null connection or any failure gives null rather than an exception, so callers must check.
     */
    static InputStream openStream(final Object connection) {
        InputStream in = null;
        try {
            in = ((URLConnection)connection).getInputStream();
        }
        catch (Exception ex) {}
        return in;
    }

    /**
     * Returns one of the three setting values, throwing with a localized message when the slot is
     * blocked, denied or empty. For index 1 the language suffix is appended, and an empty key
     * becomes the suffix alone, so it can still pass the final check.
     */
    static String getSetting(final int index) throws Exception {
        if (ResourceLoader.settingBlocked[index]) {
            throw new Exception(localize("0BJ3GSNwPW5OPks5WjJTIEVlDH9fMV4qCmsdfBV5GHoWc1M6VHQNYhdlRSZJPFImVC0DI3UcbwZyUiVENBpyF2UKaRt6HGhGJUonWylcZrYkBNRmtgbXX4866lNzoiPycKEh8UGRLPxJabkG1mi4AtNQgD/vVYU1FcRDkyb3d6cSwnVVhAXVabg5Gcl0pBHBc6MdzXqqFsZ4qB7Oc6MTPR3NUoI87Wy8CdhaijLjYbEEJFMyQmwEYRN8H20Mah4wUzxRLQ"));
        }
        if (ResourceLoader.settingDenied[index]) {
            throw new Exception(localize("0HIXeUMFZA1hBGBANFt7EnYTfQlgBn9fJkk8Tm4NYhd5DX8GKAheN0QtWXkObx8xWTxOIUIwUTdDbQ5hDHACd02dANBlRZQXx3OjE8N4qBbHRpcbO+tVhTrra7sO3mq6D99ktAzdX44CIvJAkCDxeagrC9pbigjZWYk56VSFBigI2EeXKfh5qRzNT58n9nSkETFGJ1d5EXQGaQp4GX8LJUYpRDg"));
        }
        String value = ResourceLoader.settingKeys[index];
        if (index == 1) {
            if (propertyExists(value)) {
                value = value + ResourceLoader.langSuffix;
            }
            else {
                value = ResourceLoader.langSuffix;
            }
        }
        if (!propertyExists(value)) {
            throw new Exception(localize("0Hgdc0kadRh9XS1YKkkhQDNWdgZnFXQZfAhtH2xMLV86GncebR53GX5QcCZPPFUhAXYXZ0khRDZZOkgpTzsVdhl0CHoPNeV7qij5eKkq+3moKfh6qhjJSpsVxEZmtgnZabg46FiINORRgALTU4IJKflNnSb3eFiIN+dZiTPiYbEO3mS0DCIC0k2dI/JzoxbHRZUt/H6uGztMLV1zG34MYwByE3UBL0wjTjI"));
        }
        return value;
    }

    /**
     * Replaces every occurrence, searching again from the start after each replacement.
     */
    static String replaceText(String text, final String target, final String replacement) {
        int index;
        while ((index = text.indexOf(target)) != -1) {
            text = text.substring(0, index) + replacement + text.substring(index + target.length());
        }
        return text;
    }

    /**
     * Loads all ten slots the first time and answers from the cached array afterwards. A missing
     * or unreadable file, a wrong marker or a short record leaves the unread slots at zero, and
     * the array is not reloaded later, even when the failure came from context not being set yet.
     * index must be 0..9.
     */
    static synchronized long getValue(final int index) {
        if (ResourceLoader.storedValues == null) {
            ResourceLoader.storedValues = new long[10];
            byte[] record = null;
            try {
                final FileInputStream file = ((Activity)ResourceLoader.context).openFileInput("KciOdY.dat");
                final DataInputStream in = new DataInputStream(file);
                if (in.available() > 0) {
                    record = new byte[in.available()];
                    in.readFully(record);
                }
                else {
                    record = null;
                }
                in.close();
            }
            catch (Exception ex) {}
            try {
                if (record != null) {
                    int i = 0;
                    byte key = -48;
                    while (i < record.length) {
                        // Undoes saveValue's chain: each decoded byte becomes the key for the next
                        // one.
                        record[i] = (byte)(key ^ record[i]);
                        key = record[i];
                        ++i;
                    }
                    final DataInputStream values = new DataInputStream(new ByteArrayInputStream(record));
                    // A marker mismatch ignores the record, so all slots stay zero.
                    if (values.readByte() == -48) {
                        int slot;
                        // Pairs are read until end of data; a slot byte above 9 throws and stops
                        // reading, keeping slots already filled.
                        while ((slot = values.read()) != -1) {
                            ResourceLoader.storedValues[slot] = values.readLong();
                        }
                    }
                }
            }
            catch (Exception ex2) {}
        }
        return ResourceLoader.storedValues[index];
    }

    static void disconnect(final Object connection) {
        try {
            ((HttpURLConnection)connection).disconnect();
        }
        catch (Exception ex) {}
    }

    private static final String getStateName(final int state) {
        String name = "unknown";
        switch (state) {
            case 0: {
                name = "start";
                break;
            }
            case 1: {
                name = "game";
                break;
            }
            case 2: {
                name = "end";
                break;
            }
        }
        return name;
    }

    /**
     * Handles string commands compared with decoded embedded strings. One enables debugMode; one
     * throws SecurityException unless slot 0 holds 1; one sets forceStart and finished and wakes
     * the waiter so it stops; another only wakes it, so waitLoop runs the game again. Two prefix
     * commands carry a value: one sets the language, the other writes 1 or 0 to slot 0 for "true"
     * or "false" and keeps the raw value in flagValue. The last stops, directly when slot 0 holds
     * 1, else through requestStop.
     */
    public static void onEvent(final Object event) {
        if (event instanceof String) {
            final String text = (String)event;
            if (localize("0NS907rO").equals(text)) {
                ResourceLoader.debugMode = true;
            }
            else {
                if (localize("0Ne+zZL2k/6R").equals(text) && !isTrialMode()) {
                    throw new SecurityException();
                }
                if (localize("0Nqux6rPkPWb/5r+").equals(text)) {
                    ResourceLoader.forceStart = true;
                    // finished is set before taking lock, so the woken waitLoop sees it and
                    // breaks.
                    ResourceLoader.finished = true;
                    synchronized (ResourceLoader.lock) {
                        ResourceLoader.lock.notify();
                    }
                }
                else if (localize("0Nio3a/MpMW20w").equals(text)) {
                    synchronized (ResourceLoader.lock) {
                        ResourceLoader.lock.notify();
                    }
                }
                else if (text.indexOf(localize("0NW52LbR6w")) == 0) {
                    // The text after the prefix is the language code handed to setLanguage.
                    setLanguage(text.substring(localize("0NW52LbR6w").length()));
                }
                else if (text.indexOf(localize("0NeizKDPrMf9")) == 0) {
                    final String value = text.substring(localize("0NeizKDPrMf9").length());
                    if ("true".equals(value)) {
                        saveValue(0, 1L);
                        if (!ResourceLoader.valueSent) {
                            GameView.showNotice(localize("0EgtQ3ktRSRKIVJzUxZ4En0EJFA4XX0bbgJuTjhdL1w1WjQVaQ99RxRZCipDLVsyUydIZhp+GyFyP2xMK049WDZSN0M/WikTXjtVJkctSGgNYxV8HXkWOEQ2Q3mpCNhntwfWV4c/716OMBDAd6cXN+dYiDbmXI0O3mGxC9pZeakWxnioE8N+rhDAeVmJO+tejw/eX483519+Ag"));
                        }
                    }
                    else if ("false".equals(value)) {
                        saveValue(0, 0L);
                    }
                    // Stored for any value, including ones other than "true" or "false", which
                    // leave slot 0 unchanged.
                    ResourceLoader.flagValue = value;
                }
                else if (localize("0NSxyaDU").equals(text)) {
                    if (isTrialMode()) {
                        stopAndExit();
                    }
                    else {
                        requestStop();
                    }
                }
            }
        }
    }

    void prepare() {
    }

    void begin() {
    }

    /**
     * The base version returns true, which ends runGameLoop after its first poll; subclasses can
     * override it along with prepare, begin and keyPressed.
     */
    boolean checkDone() {
        return true;
    }

    static void showStatus(final String text) {
        showMessage(text, null, null);
    }

    void keyPressed(final int key) {
    }

    /**
     * Reads the whole body one byte per char, so only single-byte characters come through intact,
     * then trims it. Returns null when no stream could be opened; a read error keeps what was read
     * so far.
     */
    static String fetchText(final String url) {
        final Object connection = openConnection(url);
        final InputStream in = openStream(connection);
        String text;
        if (in == null) {
            disconnect(connection);
            text = null;
        }
        else {
            final StringBuffer chars = new StringBuffer();
            try {
                int read;
                while ((read = in.read()) != -1) {
                    chars.append((char)read);
                }
            }
            catch (Exception ex) {}
            try {
                in.close();
            }
            catch (Exception ex2) {}
            disconnect(connection);
            text = chars.toString().trim();
        }
        return text;
    }

    /**
     * The cookie header is attached only while cookie is set; a malformed URL gives null, which
     * openStream and disconnect tolerate.
     */
    static Object openConnection(final String url) {
        Object connection;
        try {
            connection = new URL(url).openConnection();
            if (ResourceLoader.cookie != null) {
                ((URLConnection)connection).setRequestProperty(localize("0NqP/Jnrxofgheuf"), ResourceLoader.cookie);
            }
        }
        catch (Exception ex) {
            connection = null;
        }
        return connection;
    }

    private static final String getButtonName(final int key) {
        String name = "unknown";
        switch (key) {
            case -1: {
                name = "ok_buy";
                break;
            }
            case -2: {
                name = "cancel_exit";
                break;
            }
            case -3: {
                name = "info";
                break;
            }
        }
        return name;
    }

    /**
     * Swaps each of the three placeholder strings for its setting; a slot whose lookup throws
     * keeps its placeholder.
     */
    private static String applyReplacements(String text) {
        for (int i = 0; i < 3; ++i) {
            try {
                text = replaceText(text, ResourceLoader.settingDefaults[i], getSetting(i));
            }
            catch (Exception ex) {}
        }
        return text;
    }

    // Strings containing '|' hold several translations as "xx:text" parts; the current language wins, then English.
    static String localize(final String encoded) {
        String text = encoded;
        if (encoded != null && encoded.length() != 0) {
            try {
                final DataInputStream in = decodeBase64Xor(encoded, (byte)(-48));
                text = replaceText(in.readUTF(), "\r", "");
                try {
                    in.close();
                }
                catch (Exception ex) {}
            }
            catch (Exception ex2) {
                text = encoded;
            }
            if (text.indexOf('|') == -1) {
                return text;
            }
            if (ResourceLoader.lang == null) {
                final long stored = getValue(8);
                if (stored != 0L) {
                    final char first = (char)(stored & 0xFFL);
                    final char second = (char)(stored >> 8 & 0xFFL);
                    ResourceLoader.lang = "" + first + second;
                }
                else {
                    ResourceLoader.lang = "en";
                }
            }
            final String[] parts = splitString(text, '|');
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].indexOf(ResourceLoader.lang + ":") == 0) {
                    return parts[i].substring(3);
                }
            }
            for (int j = 0; j < parts.length; ++j) {
                if (parts[j].indexOf("en:") == 0) {
                    return parts[j].substring(3);
                }
            }
        }
        return text;
    }

    static void openLink(final String url) {
        openUrl(url, true);
    }

    /**
     * Packs the two characters low byte first: "en" gives 110<<8 + 101 = 28261 in slot 8. A code
     * shorter than two characters throws after lang is already set, so only the save is skipped.
     */
    private static void setLanguage(final String lang) {
        try {
            ResourceLoader.lang = lang;
            saveValue(8, (lang.charAt(1) << 8) + lang.charAt(0));
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * null, "  " and " null " all count as absent.
     */
    private static boolean propertyExists(final String value) {
        return value != null && !"".equals(value.trim()) && !"null".equals(value.trim());
    }

    private static ResourceLoader createGame() {
        return new DemoGame();
    }

    /**
     * Runs on the stage-1 thread. It takes the device id, with a system property as fallback,
     * counts launches in slot 6 and creates the view. When slot 0 holds 1 nothing more happens;
     * otherwise the three settings and the language suffix are set up, every launch after the
     * first runs the game at once on this thread, and a stage-2 thread is started to wait for
     * commands.
     */
    private static void initialize() {
        ResourceLoader.deviceId = GameView.getDeviceId();
        if (ResourceLoader.deviceId == null) {
            ResourceLoader.deviceId = System.getProperty(localize("0MWowaLQv9q+16PKpcvllfmY7Irll/o"));
        }
        final long launches = getValue(6);
        // Counted before anything else, so a launch counts even if the game run later fails.
        saveValue(6, 1L + launches);
        ResourceLoader.view = new GameView(localize("0Jv+kKrui+aJpNK3xbbfsN6ixLaM2r/Nvte41rOT95L/kOyJ+sCW84Hym1jrhaXBpMmm2qjd5zejc8YWqnrE6TmLW+4/v27vP4dW2aU"));
        if (isTrialMode()) {
            ResourceLoader.exitRequested = true;
        }
        else {
            ResourceLoader.settingKeys[1] = localizedString("0NirxrXqnvuD9w", "0NA", true);
            ResourceLoader.settingDefaults[1] = localize("0Nr/q+624r3uo/DV");
            ResourceLoader.settingKeys[2] = localizedString("0NWl177duA", "0NA", true);
            ResourceLoader.settingDefaults[2] = localize("0Nv+rvy19rPsv/KhhA");
            ResourceLoader.settingKeys[0] = localizedString("0NWlzaLMqQ", "0HMbbxtrGCINIlI+XyYIbwBvCGQBL0wjTmESZgl7HjFQIFAjDGgNeRhxHW5ROFxhAm0ALkYjUT5dL04oXHIVdBl8UjRBLUFvHGg3QjFCMG8aaQguXDlfOkg6Xy0QZRF8I1A/SjhbPhsobD9rWQxfHksYSxk8DjhNOVQLZgNnDnsWMwBELUMkRShNaFpsGW0AXzxdMEAhSC9BZFcTfxZiBzVTJkom", true);
            ResourceLoader.settingDefaults[0] = localize("0N77q+Os4qf4tuOu7Kn73g");
            ResourceLoader.langSuffix = localizedString("0Nal0LbQucE", "0NWK/5Hilg", false).trim();
            if ("WAP".equals("SMS_FULL_SVYAZNOY")) {
                ResourceLoader.langSuffix = "";
            }
            // A suffix starting with a digit gets "_ " in front, any other a space: "5" becomes "_
            // 5", "abc" becomes " abc".
            if (ResourceLoader.langSuffix.length() > 0) {
                if (ResourceLoader.langSuffix.charAt(0) >= '0' && ResourceLoader.langSuffix.charAt(0) <= '9') {
                    ResourceLoader.langSuffix = "_ " + ResourceLoader.langSuffix;
                }
                else {
                    ResourceLoader.langSuffix = " " + ResourceLoader.langSuffix;
                }
            }
            // launches is the count before this launch's increment, so the first launch skips the
            // immediate run.
            if (isEnabled() && launches > 0L) {
                resetAndRun();
            }
            // Slot 0 is checked again because the game run above may have changed it.
            if (isTrialMode()) {
                ResourceLoader.exitRequested = true;
            }
            else {
                final ResourceLoader waiter = new ResourceLoader();
                waiter.stage = 2;
                if (isEnabled()) {
                    new Thread(waiter).start();
                }
                else {
                    waiter.run();
                }
            }
        }
    }

    /**
     * Runs one game with captionOverride set, then clears the error and exit flags so the next run
     * starts fresh, and hides the view.
     */
    private static void resetAndRun() {
        ResourceLoader.captionOverride = localize("0PCV+8GR/Zzlmf2YouyJ4I7ygPXPH4dX5DW1ZdUEhlfbpw");
        setupGame();
        ResourceLoader.showingError = false;
        ResourceLoader.exitRequested = false;
        ResourceLoader.captionOverride = null;
        hideView();
    }

    /**
     * Sets captions and title, starts the stage-3 fetch so the image can arrive while the game
     * runs, and runs the game loop on the current thread.
     */
    protected static void setupGame() {
        ResourceLoader.captions[0] = localize("0Mmswvi3/IDllqztjuub7478gPKHvW3zI7nF");
        ResourceLoader.captions[1] = localize("0PeS/MaD+5LmmvyOtPGC4Yj0keLYi+qG753hk+bcDJ5PxBWQQP4umuY");
        ((GameView)ResourceLoader.view).setTitle(localize("0Jv+kKrui+aJpNK3xbbfsN6ixLaM2r/Nvte41rOT95L/kOyJ+sCW84Hym1jrhaXBpMmm2qjd5zejc8YWqnrE6TmLW+4/v27vP4dW2aU"));
        final ResourceLoader fetcher = new ResourceLoader();
        fetcher.stage = 3;
        ResourceLoader.worker = new Thread(fetcher);
        ResourceLoader.worker.start();
        runGameLoop();
    }

    /**
     * Polls the view every 500 ms until exitRequested is set or checkDone reports true; that sets
     * showingError, which routes later keys to handleKey's image-screen branch. An exception
     * instead shows its message with only button -2 visible and waits, and pendingExit makes the
     * next key exit. finishLoad runs in both cases.
     */
    private static void runGameLoop() {
        if (ResourceLoader.game == null) {
            ResourceLoader.game = createGame();
        }
        try {
            ResourceLoader.game.prepare();
            ResourceLoader.game.begin();
            showView();
            while (!ResourceLoader.exitRequested) {
                pollUi();
                if (!ResourceLoader.showingError) {
                    // checkDone is asked only while no error screen is up.
                    ResourceLoader.showingError = ResourceLoader.game.checkDone();
                    if (ResourceLoader.showingError) {
                        break;
                    }
                }
                sleepBriefly();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ResourceLoader.showingError = true;
            ResourceLoader.pendingExit = true;
            setLabelVisible(-1, false);
            setLabelVisible(-2, true);
            if (ex.getMessage() != null) {
                showStatus(ex.getMessage());
            }
            else {
                showStatus(ex.toString());
            }
            showView();
            while (!ResourceLoader.exitRequested) {
                pollUi();
                sleepBriefly();
            }
        }
        finishLoad();
    }

    private static void pollUi() {
        ((GameView)ResourceLoader.view).processEvents();
    }

    static void showView() {
        ((GameView)ResourceLoader.view).display();
    }

    /**
     * Stage 1 initializes, then reposts this same object to the UI thread as stage 4, where it
     * only sets mode 1 and sends "start". Stage 2 waits in waitLoop, runs setupGame once more, and
     * then stops unless finished is still false and slot 0 is not 1, in which case it only hides
     * the view.
     */
    @Override
    public void run() {
        if (this.stage == 3) {
            fetchRemoteImage();
        }
        else if (this.stage == 1) {
            initialize();
            // Changed before posting, so the UI-thread call skips initialize and the stage-2
            // block.
            this.stage = 4;
            ((Activity)ResourceLoader.context).runOnUiThread(this);
        }
        else {
            if (this.stage == 2) {
                waitLoop();
                setupGame();
                if (!ResourceLoader.finished && !isTrialMode()) {
                    if (ResourceLoader.view != null) {
                        hideView();
                    }
                }
                else {
                    stopAndExit();
                }
            }
            if (this.stage == 4) {
                ResourceLoader.mode = 1;
                ((GameView)ResourceLoader.view).notifyState("start");
            }
        }
    }
}
