package com.jalrorel.demo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The example host: a game's Activity hands itself to the library, and its back key sends the
 * stop event.
 */
public class HostActivity extends Activity {
    /** The stop event, hidden like every event text; localize gives what the game sends. */
    static final String STOP_EVENT = "0NSxyaDU";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handing the Activity to the library through equals is how the host starts it.
        new AndroidDemoStarter().equals(this);
    }

    @Override
    public void onBackPressed() {
        // Without a call to super, the back key never finishes the Activity itself; the library
        // decides.
        new AndroidDemoStarter().equals(ResourceLoader.localize(STOP_EVENT));
    }
}
