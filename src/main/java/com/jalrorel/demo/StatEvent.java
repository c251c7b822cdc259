/*
 * Holds one statistics event: a millisecond timestamp, a type and optional string slots. writeTo
 * and readFrom share one binary layout (time, type, slot count, then each slot, with "_NULLV_"
 * standing for null), so a record written by one is read back in the same order by the other.
 * toJson renders the event for upload, formatting the time through one shared formatter.
 */
package com.jalrorel.demo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class StatEvent {
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public long time = 0L;
    public String type = null;
    public String[] slots = null;

    public StatEvent() {
    }

    public StatEvent(long time, String type, String[] slots) {
        this.time = time;
        this.type = type;
        this.slots = slots;
    }

    /**
     * Returns an empty string instead of throwing if formatting fails, so toJson still produces a
     * time field.
     */
    private static final String formatTime(long millis) {
        String formatted = "";

        try {
            formatted = dateFormat.format(new Date(millis));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return formatted;
    }

    public final void readFrom(DataInputStream in) throws IOException {
        this.time = in.readLong();
        this.type = in.readUTF();
        int count = in.readInt();
        this.slots = new String[count];

        for(int i = 0; i < count; ++i) {
            String value = in.readUTF();
            this.slots[i] = "_NULLV_".equals(value) ? null : value;
        }

    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(this.time);
        // A null type is written as the text "null" by the concatenation, so readFrom never yields
        // a null type.
        out.writeUTF("" + this.type);
        // A null slots array writes a count of zero, which readFrom reads back as an empty array
        // rather than null.
        int count = this.slots == null ? 0 : this.slots.length;
        out.writeInt(count);

        // null slots are stored as a marker string
        for(int i = 0; i < count; ++i) {
            out.writeUTF(this.slots[i] != null ? this.slots[i] : "_NULLV_");
        }

    }

    public final String toJson() {
        String json = "";
        json = json + "\"time\":\"" + formatTime(this.time) + "\"";
        json = json + ",\"type\":\"" + escape("" + this.type) + "\"";
        if (this.slots != null) {
            // Only the first five slots are emitted and null ones are skipped, so slots {"a",
            // null, "c"} give ,"slot1":"a","slot3":"c".
            for(int i = 0; i < this.slots.length && i < 5; ++i) {
                if (this.slots[i] != null) {
                    json = json + ",\"slot" + (i + 1) + "\":\"" + escape(this.slots[i]) + "\"";
                }
            }
        }

        return "{" + json + "}";
    }

    /**
     * Escapes a value for a JSON string: a quote or backslash gets a backslash before it, and a
     * control character becomes a backslash, a u and four hex digits.
     */
    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < ' ') {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    static {
        // Runs after the field initializer has built the formatter, so every formatted time is in
        // UTC rather than the device time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
 }
