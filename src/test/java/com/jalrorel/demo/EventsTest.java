/*
 * Sends the hidden events straight to the library on one launched host and checks their effects at
 * once, waiting only where a screen has to open or close.
 */
package com.jalrorel.demo;

import static com.jalrorel.demo.Scenario.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The demo query, the language event, the unlock event and the stop once unlocked. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void languageUnlockAndDemoQuery() {
        HostActivity host = launch();
        until("the host is told start", () -> ResourceLoader.mode == 1);
        // The demo query throws SecurityException for as long as the game is locked.
        assertThrows("the demo query throws while locked", SecurityException.class, () -> send(DEMO_QUERY, ""));

        String header = headerShown();
        send(LANGUAGE_EVENT, "ru");
        // The two letters are packed low byte first: 'r' is 114, 'u' is 117, and 114 + 117 * 256
        // gives 30066.
        assertEquals("the language is stored", 'r' + ('u' << 8), ResourceLoader.getValue(8));
        assertNotEquals("a multi-language text follows it", header, headerShown());

        // Unlock with true sets value 0 to 1 and shows one toast; unlock with false sets it back
        // to 0, and the query throws again.
        send(UNLOCK_EVENT, "true");
        assertEquals("a notice is shown", 1, ShadowToast.shownToastCount());
        assertEquals(1L, ResourceLoader.getValue(0));
        send(DEMO_QUERY, "");

        send(UNLOCK_EVENT, "false");
        assertEquals(0L, ResourceLoader.getValue(0));
        assertThrows(SecurityException.class, () -> send(DEMO_QUERY, ""));

        send(UNLOCK_EVENT, "true");
        // Once unlocked, the stop event finishes the host without showing the demo screen.
        host.onBackPressed();
        assertTrue("once unlocked the stop event stops at once", host.isFinishing());
        assertFalse(showing());
    }

    /** The header of the demo screen that the show event brings, which key -2 then leaves. */
    private static String headerShown() {
        // Opening and then cancelling the screen leaves it closed again, so the next call starts
        // from the same state.
        send(SHOW_EVENT, "");
        until("the show event brings the demo screen", Scenario::showing);
        String header = screen().header.getText().toString();
        screen().cancelButton.performClick();
        until("the cancel key leaves the demo screen", () -> !showing());
        return header;
    }
}
