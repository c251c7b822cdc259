/*
 * Drives one first launch of the example host through the demo screen. The show event opens the
 * screen, then the header, buy and cancel keys are tapped in turn, and finally the stop event is
 * sent while the game is still locked. Each step waits with until(), because a tap only queues its
 * key and the library handles it on its own thread.
 */
package com.jalrorel.demo;

import static com.jalrorel.demo.Scenario.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The demo screen, its buy, info and cancel keys and the stop while locked, from the example
 * host's first launch.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoScreenTest {

    @Test
    public void firstLaunchThenTheDemoScreenAndItsKeys() throws Exception {
        HostActivity host = launch();
        // Waits for mode 1, which the test reads as the host having been told start.
        until("the host is told start", () -> ResourceLoader.mode == 1);
        assertFalse("no demo screen on a first launch", showing());
        assertEquals("the launch is counted", 1L, ResourceLoader.getValue(6));

        send(SHOW_EVENT, "");
        until("the show event brings the demo screen", Scenario::showing);
        GameView screen = screen();
        String dialogText = shownText();
        assertTrue(screen.title.length() > 0 && screen.header.length() > 0 && dialogText.length() > 0);
        for (TextView button : new TextView[] {screen.okButton, screen.cancelButton}) {
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.length() > 0);
        }

        // The header is key -3, which makes the dialog show its other text, so the text must
        // change.
        screen.header.performClick();
        until("the info key shows the other text", () -> !dialogText.equals(shownText()));

        screen.okButton.performClick();
        // Key -1 opens the link from setting 0, which shows up as an ACTION_VIEW Intent whose data
        // is that setting.
        until("the buy key opens a link", () -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ResourceLoader.getSetting(0), intent.getDataString());

        // With setting 0 blocked, getSetting throws, so key -1 is expected to put the exception's
        // message in the dialog text.
        ResourceLoader.settingBlocked[0] = true;
        String refusal = assertThrows(Exception.class, () -> ResourceLoader.getSetting(0)).getMessage();
        screen.okButton.performClick();
        until("a refused setting shows its message", () -> refusal.equals(shownText()));
        ResourceLoader.settingBlocked[0] = false;

        screen.cancelButton.performClick();
        until("the cancel key leaves the demo screen", () -> !showing());

        // While locked, the stop event shows the demo screen instead of finishing; leaving it with
        // key -2 then finishes the host.
        host.onBackPressed();
        until("the stop event while locked shows the demo screen", Scenario::showing);
        assertFalse(host.isFinishing());
        screen.cancelButton.performClick();
        until("leaving it stops the host", host::isFinishing);
    }
}
