package com.jalrorel.demo;

/**
 * The demo itself: the dialog that offers the full game, until the player leaves it with key -2.
 */
final class DemoGame extends ResourceLoader {
    private boolean done;

    @Override
    void begin() {
        done = false;
        showDialog(false, getCaption(0));
    }

    @Override
    void keyPressed(int key) {
        // Key -1 is the OK button, and it opens the link held in setting 0. If reading that
        // setting throws, its message goes to the status line instead.
        if (key == -1) {
            try {
                openLink(getSetting(0));
            } catch (Exception e) {
                showStatus(e.getMessage());
            }
        } else if (key == -2) {
            // Only key -2 ends the demo, and checkDone reports that.
            done = true;
        } else if (key == -3) {
            // Key -3 comes from a tap on the header and shows the dialog again.
            showDialog(true, getCaption(0));
        }
    }

    @Override
    boolean checkDone() {
        return done;
    }
}
