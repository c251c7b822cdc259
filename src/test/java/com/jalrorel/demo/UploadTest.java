/*
 * Presses keys on the demo screen, then checks how StatsReporter uploads the stored analytics
 * events to a local StatsServer, which it reaches through the JVM's HTTP proxy properties. The
 * steps run in order within one test. Each assertion counts on server.bodies and server.accepted
 * as left by the steps before it.
 */
package com.jalrorel.demo;

import static com.jalrorel.demo.Scenario.*;
import static org.junit.Assert.*;

import com.jalrorel.demo.stubs.StatsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key presses as analytics events, stored, loaded again and uploaded to the stats server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final StatsServer server;

    public UploadTest() throws Exception {
        server = new StatsServer();
        // The proxy is set in the constructor, before any test step runs, so plain-HTTP requests
        // go to the loopback server while the code's URLs stay unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once and frees its port for the next test instance.
        server.stop();
    }

    @Test
    public void keyEventsAreStoredAndUploadedOnce() throws Exception {
        launch();
        until("the host is told start", () -> ResourceLoader.mode == 1);
        send(LANGUAGE_EVENT, "ru");
        send(SHOW_EVENT, "");
        until("the show event brings the demo screen", Scenario::showing);
        screen().header.performClick();
        screen().cancelButton.performClick();
        until("the cancel key leaves the demo screen, the ad service answering none", () -> !showing());
        Thread.sleep(1000); // the key events' records are written on threads of their own
        assertEquals("nothing is sent before an upload", 0, server.bodies.size());

        StatsReporter.init();
        until("the stored events are uploaded", () -> server.accepted.size() == 1);
        JSONArray sent = server.accepted.get(0);
        // Index 0 is the header object with game_id, and indexes 1 and 2 are the two key events.
        assertEquals("the header and each key once", 3, sent.length());
        assertEquals("ru", sent.getJSONObject(0).getString("lang"));
        assertEquals("info", sent.getJSONObject(1).getString("slot2"));
        assertEquals("cancel_exit", sent.getJSONObject(2).getString("slot2"));

        Thread.sleep(1000);
        // A second init after a 0 answer must send nothing new, so bodies still holds only the
        // first POST.
        StatsReporter.init();
        Thread.sleep(1000);
        assertEquals("the answer 0 dropped and stored the sent events", 1, server.bodies.size());

        // The quote, backslash and newline must be escaped in the JSON body, or the server cannot
        // parse it and return the same string.
        String said = "say \"hi\" \\ twice\n";
        StatsReporter.addEvent("demo_button", new String[] {said});
        StatsReporter.startUpload();
        until("a slot with a quote, a backslash and a newline is accepted", () -> server.accepted.size() == 2);
        assertEquals(said, server.accepted.get(1).getJSONObject(1).getString("slot1"));

        // An event with an empty type fails the server's check, so it answers 1; the identical
        // resend shows that the refused batch is still stored.
        StatsReporter.addEvent("", null);
        StatsReporter.startUpload();
        until("a body the server refuses", () -> server.bodies.size() == 3);
        StatsReporter.startUpload();
        until("is sent again", () -> server.bodies.size() == 4);
        assertEquals(server.bodies.get(2), server.bodies.get(3));
        assertEquals(2, server.accepted.size());

        for (int i = 0; i < 100; ++i) {
            StatsReporter.addEvent("demo_button", null);
        }
        // Running init on its own thread with a 10-second join turns a hang during saving into a
        // failed assertion rather than a stuck test.
        Thread init = new Thread(StatsReporter::init);
        init.start();
        init.join(10000);
        assertFalse("init while the events are being saved", init.isAlive());
    }
}
