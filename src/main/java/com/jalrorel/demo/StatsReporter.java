/*
 * Buffers statistics events in memory, persists them to a storage record and uploads them over
 * HTTP. addEvent appends a StatEvent, keeps at most 500 by dropping the oldest, and starts a
 * SaveTask thread that rewrites the whole record; init reloads the record and starts an upload
 * thread. run posts a JSON array of a device header followed by each buffered event and, when the
 * server answers "0", removes the sent events and saves again. Locks are taken storageKey before
 * events, and the lock on endpointUrl lets only one upload run at a time.
 */
package com.jalrorel.demo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

final class StatsReporter implements Runnable {

    /**
     * Both arrays are turned into strings with the platform default charset each time they are
     * used.
     */
    private static final byte[] endpointUrl = {104, 116, 116, 112, 58, 47, 47, 103, 97, 109, 101, 115, 116, 97, 116, 115, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 103, 97, 109, 101, 95, 101, 118, 101, 110, 116, 47};
    private static final byte[] storageKey = {68, 77, 79, 95, 65, 78, 76, 84, 67, 83, 95, 69, 86, 78, 84, 83};

    private static final int MAX_EVENTS = 500;

    /**
     * Vector of StatEvent shared by the adding, saving and uploading threads; each read or change
     * of it in this class holds its lock.
     */
    private static final Vector events = new Vector();

    /**
     * Language read from the record by load or copied from ResourceLoader.lang on each save; it is
     * the first value in the record.
     */
    private static String lang = "";

    private StatsReporter() {
    }

    /**
     * Null becomes an empty string and a longer value is cut to its first max characters, so
     * "en-GB-x" with max 5 gives "en-GB".
     */
    private static final String truncate(String s, int max) {
        String result;
        if (s == null) {
            result = "";
        } else if (s.length() > max) {
            result = s.substring(0, max);
        } else {
            result = s;
        }
        return result;
    }

    public static final void flush() {
        save();
    }

    /**
     * A null type is ignored and triggers no save. Each accepted event starts a full save on a new
     * thread, so the record follows the buffer after every add.
     */
    public static final void addEvent(String type, String[] slots) {
        if (type != null) {
            synchronized (events) {
                StatEvent event = new StatEvent(System.currentTimeMillis(), type, slots);
                events.addElement(event);
                // At most one element is removed per add, which keeps the size at MAX_EVENTS: with
                // 500 buffered, the 501st add drops the oldest.
                if (events.size() > MAX_EVENTS) {
                    events.remove(0);
                }

            }

            new Thread(new SaveTask()).start();
            Thread.yield();
        }

    }

    public static final void startUpload() {
        new Thread(new StatsReporter()).start();
        Thread.yield();
    }

    /**
     * Expects the layout written by save: the language, an event count, then each event. Events
     * are appended to whatever is buffered, which is why init clears first. A null stream leaves
     * the buffer unchanged, and a read failure is printed and ends the load partway.
     */
    private static final void load() {
        synchronized (storageKey) {

            try {
                DataInputStream stream = ThreadUtil.readRecord(new String(storageKey), true);
                synchronized (events) {
                    if (stream != null) {

                        lang = stream.readUTF();
                        int count = stream.readInt();

                        for (int i = 0; i < count; ++i) {
                            StatEvent event = new StatEvent();
                            event.readFrom(stream);
                            events.add(event);
                        }
                    }
                }
                ThreadUtil.closeStream(stream);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the first object of the upload array: fixed game and provider ids, an empty user id,
     * and device, channel, system name, version and language values cut to 64, 32, 128, 16 and 5
     * characters.
     */
    private static final String buildHeader() {
        String json = "";
        json += "\"game_id\":\"336\"";
        json += ",\"game_type\":\"lite\"";
        json += ",\"prov_id\":\"629\"";
        json += ",\"user_id\":\"\"";
        json += ",\"device_id\":\"" + truncate(ThreadUtil.getDeviceId(), 64) + "\"";
        json += ",\"channel\":\"" + truncate(ThreadUtil.getProperty("channel", ""), 32) + "\"";
        json += ",\"phone_sys_id\":\"" + truncate(ThreadUtil.getDeviceName(), 128) + "\"";
        json += ",\"version\":\"" + truncate(ThreadUtil.getVersion(), 16) + "\"";
        json += ",\"lang\":\"" + truncate(getLang(), 5) + "\"";
        return "{" + json + "}";
    }

    /**
     * A null language falls back to "mu"; an empty string is kept as it is.
     */
    private static final String getLang() {
        String value = lang;
        if (value == null) {
            value = "mu";
        }

        return value == null ? "" : value;
    }

    static void persist() { save(); }

    /**
     * Clears the buffer before loading, so events stored in the record are not duplicated on a
     * second init. storageKey is locked before events, in the same order as load() and save().
     */
    public static final void init() {
        synchronized (storageKey) {
            synchronized (events) {
                events.clear();
                load();
                // The upload thread locks events inside run, so it waits until init has finished
                // loading and released both locks.
                startUpload();
            }
        }
    }

    /**
     * Rewrites the whole record from the current buffer, refreshing the language from
     * ResourceLoader.lang and storing null as an empty string. Events are serialized under their
     * lock, but the storage write happens after that lock is released, still under storageKey.
     */
    private static final void save() {
        synchronized (storageKey) {

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                synchronized (events) {
                    lang = ResourceLoader.lang;
                    if (lang == null) {
                        lang = "";
                    }
                    out.writeUTF(lang);

                    int count = events.size();
                    out.writeInt(count);

                    for (int i = 0; i < count; ++i) {
                        StatEvent event = (StatEvent) events.elementAt(i);
                        event.writeTo(out);
                    }
                }

                byte[] data = bytes.toByteArray();
                ThreadUtil.writeRecord(new String(storageKey), data, true);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        String response = null;
        // Held on a static array, so a second upload thread waits here until the first has
        // finished.
        synchronized (endpointUrl) {
            try {
                String postString = null;
                int count = 0;
                Vector sent = null;
                // The count and the sent events are captured while the lock is held. Events added
                // during the request are kept on success, even where the cap has since dropped
                // some of the sent ones.
                synchronized (events) {
                    count = events.size();
                    if (count > 0) {
                        String body = buildHeader();
                        int i = 0;
                        while (i < count) {
                            String eventJson = ((StatEvent) events.elementAt(i)).toJson();
                            ++i;
                            body += ("," + eventJson);
                        }
                        // With two buffered events the body is [{header},{event1},{event2}].
                        postString = "[" + body + "]";
                        sent = new Vector(events.subList(0, count));
                    }
                }

                if (postString != null) {
                    DataInputStream in = null;
                    try {
                        URL url = new URL(new String(endpointUrl));
                        connection = (HttpURLConnection)url.openConnection();
                        // The input and output flags are set explicitly before the body is
                        // written: not every HttpURLConnection allows a body without them.
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-type", "application/octet-stream");
                        connection.setRequestProperty("Connection", "close");

                        OutputStream out = connection.getOutputStream();
                        out.write(postString.getBytes());
                        out.close();

                        // Any other status leaves response null, so nothing is removed and the
                        // same events are sent again on the next upload.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            int len = connection.getContentLength();
                            byte[] data = null;
                            in = new DataInputStream(connection.getInputStream());
                            // A negative length means the server gave none, so the body is read
                            // byte by byte until end of stream; otherwise exactly len bytes are
                            // read, and a length of 0 gives an empty response.
                            if (len < 0) {
                                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                                DataOutputStream ds = new DataOutputStream(bs);

                                int code;
                                while ((code = in.read()) >= 0) {
                                    ds.write(code);
                                }

                                data = bs.toByteArray();
                            } else if (len >= 0) {
                                data = new byte[len];
                                in.readFully(data);
                            }

                            ThreadUtil.closeStream(in);
                            response = new String(data);
                        }

                        System.out.println("DCall stat resp '" + response + "'");
                        // the server answers "0" once the events are accepted
                        if ("0".equals(response)) {
                            synchronized (events) {
                                // StatEvent does not override equals, so this removes the sent
                                // instances by identity and keeps events added during the request.
                                events.removeAll(sent);
                            }
                            save();
                        }
                    } catch (UnknownHostException e) {

                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every path, so the stream and connection are released even when
                        // the request or the read fails.
                        ThreadUtil.closeStream(in);
                        ThreadUtil.closeConnection(connection);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
