package com.jalrorel.demo;

import static org.junit.Assert.fail;

import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the scenario tests share: the example host, the hidden events (named by what their branch
 * in ResourceLoader.onEvent does) and waiting on the library's threads.
 */
final class Scenario {
    /**
     * These event texts are hidden, and send passes them through localize first.
     */
    static final String DEMO_QUERY = "0Ne+zZL2k/6R";
    static final String END_EVENT = "0Nqux6rPkPWb/5r+";
    static final String SHOW_EVENT = "0Nio3a/MpMW20w";
    static final String LANGUAGE_EVENT = "0NW52LbR6w";
    static final String UNLOCK_EVENT = "0NeizKDPrMf9";

    private Scenario() {
    }

    static HostActivity launch() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** Sends a hidden event, with what follows a prefix event. */
    static void send(String event, String rest) {
        // The rest is appended to the localized event, for example "ru" for the language event.
        new AndroidDemoStarter().equals(ResourceLoader.localize(event) + rest);
    }

    static GameView screen() {
        return (GameView) ResourceLoader.view;
    }

    static boolean showing() {
        // The view and its overlay are made on other threads, so either can still be null.
        return screen() != null && screen().overlay != null && screen().overlay.getVisibility() == View.VISIBLE;
    }

    static String shownText() {
        return screen().text.getText().toString();
    }

    /** Runs what the library's threads post to the UI thread until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        // The wait gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // This runs whatever the library posted to the main looper, which runOnUiThread work
            // needs under Robolectric.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                // The pause gives the library's threads time to run.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
