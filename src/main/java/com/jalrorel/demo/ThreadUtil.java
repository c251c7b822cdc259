package com.jalrorel.demo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Static helpers the library shares: its stored records, quiet closing, and facts about the
 * device and the host app, all taken from ResourceLoader.context.
 */
final class ThreadUtil {
    private ThreadUtil() {
    }

    private static Context context() {
        // ResourceLoader.context must be set to a Context before any helper here is called.
        return (Context) ResourceLoader.context;
    }

    /**
     * A record lives in the app's private files when kept is true (both callers pass true), else
     * in its cache.
     */
    private static File recordFile(String name, boolean kept) {
        return new File(kept ? context().getFilesDir() : context().getCacheDir(), name);
    }

    /**
     * The record stored under that name, or null when there is none.
     */
    static DataInputStream readRecord(String name, boolean kept) {
        try {
            // A missing file throws FileNotFoundException, an IOException, so null is returned.
            // The caller closes the stream.
            return new DataInputStream(new FileInputStream(recordFile(name, kept)));
        } catch (IOException e) {
            return null;
        }
    }

    static void writeRecord(String name, byte[] data, boolean kept) throws IOException {
        // Writing replaces any earlier record, and the stream is closed even when the write
        // throws.
        FileOutputStream out = new FileOutputStream(recordFile(name, kept));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static void closeStream(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    static String getDeviceId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The app manifest's meta-data of that name, else the default.
     */
    static String getProperty(String name, String defaultValue) {
        try {
            Bundle metaData = context().getPackageManager()
                    .getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Values that are not strings, such as numbers or booleans, come back as their
            // String.valueOf text. A key with no value gives the default.
            if (metaData != null && metaData.get(name) != null) {
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return defaultValue;
    }

    static String getDeviceName() {
        return Build.MODEL;
    }

    static String getVersion() {
        try {
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // This returns null when the package info cannot be found.
            return null;
        }
    }

    static void sleep(long millis) {
        try {
            // An interrupt only ends the sleep early, and the thread's interrupted status is not
            // set again.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
