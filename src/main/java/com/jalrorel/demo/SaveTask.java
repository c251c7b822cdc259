/*
 * Runnable that writes the stats buffer to storage through StatsReporter.persist on its own
 * thread.
 */
package com.jalrorel.demo;

final class SaveTask implements Runnable {
    SaveTask() {
    }

    @Override
    public void run() {
        StatsReporter.persist();
    }
}
