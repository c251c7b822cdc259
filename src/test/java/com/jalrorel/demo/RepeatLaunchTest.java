/*
 * Stores what a first launch would have stored, then checks a repeat launch. The stored language
 * is read, and the screen appears at once while the host waits. Later the end event shows the
 * screen again before the host stops.
 */
package com.jalrorel.demo;

import static com.jalrorel.demo.Scenario.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A repeat launch with a stored language: the demo screen at once, then the end event. */
@RunWith(RobolectricTestRunner.class)
public class RepeatLaunchTest {

    @Test
    public void repeatLaunchThenEndEvent() {
        // what an earlier launch stored: one launch, and the language
        ResourceLoader.context = Robolectric.buildActivity(Activity.class).get();
        // The context is set only for these two writes and is cleared again before the launch.
        ResourceLoader.saveValue(6, 1L);
        // 'r' + ('u' << 8) is "ru" packed low byte first, the same way the language event stores
        // it.
        ResourceLoader.saveValue(8, 'r' + ('u' << 8));
        ResourceLoader.context = null;

        HostActivity host = launch();
        assertEquals("the stored language is read", "ru", ResourceLoader.lang);
        until("a repeat launch shows the demo screen", Scenario::showing);
        assertEquals(2L, ResourceLoader.getValue(6));
        // The mode stays 0 until the screen is left; key -2 then moves it to 1.
        assertEquals("the host waits for the demo screen", 0, ResourceLoader.mode);
        String dialogText = shownText();
        screen().cancelButton.performClick();
        until("the cancel key leaves it and the game goes on", () -> !showing() && ResourceLoader.mode == 1);

        send(END_EVENT, "");
        until("the end event shows the demo screen", Scenario::showing);
        // The end text is the earlier dialog text with something put in front of it.
        assertTrue("with its end text", shownText().endsWith(dialogText) && !shownText().equals(dialogText));
        assertFalse(host.isFinishing());
        screen().cancelButton.performClick();
        until("then the host stops", host::isFinishing);
    }
}
