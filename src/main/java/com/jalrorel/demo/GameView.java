package com.jalrorel.demo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

/**
 * The demo screen: one overlay over the host Activity's content, built in code. The library makes
 * and calls it from its own threads, so every change is posted to the UI thread. A tap only queues
 * its key; processEvents(), on the demo's loop thread, hands the queued keys to
 * ResourceLoader.handleKey.
 */
final class GameView {
    private final Activity activity;
    /**
     * Vector is synchronized because taps add keys on the UI thread while processEvents removes
     * them on the loop thread.
     */
    private final Vector<Integer> keys = new Vector<Integer>();
    LinearLayout overlay;
    TextView title;
    TextView header;
    ImageView image;
    TextView text;
    Button okButton;
    Button cancelButton;

    GameView(final String titleText) {
        // The library's context must be an Activity, or this cast throws.
        activity = (Activity) ResourceLoader.context;
        // The views exist only once build has run. Setters post to the same UI queue later, so
        // build runs before they do.
        activity.runOnUiThread(() -> build(titleText));
    }

    private void build(String titleText) {
        overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(Color.rgb(20, 24, 40));
        // taps on the overlay stay off the game below it
        overlay.setClickable(true);
        // The overlay stays hidden until display().
        overlay.setVisibility(View.GONE);
        title = label(22, Color.WHITE);
        title.setText(titleText);
        header = label(16, Color.rgb(255, 210, 80));
        header.setOnClickListener(v -> keys.addElement(-3));
        image = new ImageView(activity);
        image.setVisibility(View.GONE);
        text = label(16, Color.WHITE);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        okButton = button(-1);
        cancelButton = button(-2);
        LinearLayout buttons = new LinearLayout(activity);
        // Equal weights give each button half of the row.
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        overlay.addView(title);
        overlay.addView(header);
        overlay.addView(image);
        // Height 0 with weight 1 gives the scroll view the space left over, so long text scrolls
        // while the buttons stay on screen.
        overlay.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        overlay.addView(buttons);
        activity.addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView label(int size, int color) {
        TextView label = new TextView(activity);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setPadding(16, 8, 16, 8);
        return label;
    }

    private Button button(final int key) {
        Button button = new Button(activity);
        button.setOnClickListener(v -> keys.addElement(key));
        return button;
    }

    private Button buttonFor(int key) {
        // Every key other than -1 maps to the cancel button.
        return key == -1 ? okButton : cancelButton;
    }

    void setTitle(final String titleText) {
        activity.runOnUiThread(() -> title.setText(titleText));
    }

    /** A tap on the header is key -3. */
    void setHeader(final String headerText, final Drawable icon) {
        activity.runOnUiThread(() -> {
            header.setText(headerText);
            header.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        });
    }

    /** The text alone, with no image. */
    void setText(final String body) {
        activity.runOnUiThread(() -> {
            // Clearing the drawable stops showing an image or animation set earlier.
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
            text.setText(body);
        });
    }

    /** Shows a Drawable above the text, and starts it when it is an animation. */
    void showImage(final Object picture, final String body) {
        activity.runOnUiThread(() -> {
            // The picture must be a Drawable, or the cast throws on the UI thread.
            Drawable drawable = (Drawable) picture;
            image.setImageDrawable(drawable);
            image.setVisibility(View.VISIBLE);
            text.setText(body);
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        });
    }

    /** A null text gives the key its default caption. */
    void setButtonText(final int key, String caption) {
        // The default is picked on the caller's thread: caption 0 for key -1, caption 1 for any
        // other key.
        final String shown = caption != null ? caption : ResourceLoader.getCaption(key == -1 ? 0 : 1);
        activity.runOnUiThread(() -> buttonFor(key).setText(shown));
    }

    void setButtonVisible(final int key, final boolean visible) {
        activity.runOnUiThread(() -> buttonFor(key).setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    void display() {
        activity.runOnUiThread(() -> {
            overlay.setVisibility(View.VISIBLE);
            // bringToFront keeps the overlay above content views added after it.
            overlay.bringToFront();
        });
    }

    void hide() {
        activity.runOnUiThread(() -> overlay.setVisibility(View.GONE));
    }

    /** Hands each queued key to ResourceLoader.handleKey, on the calling thread. */
    void processEvents() {
        // This loops until the queue is empty, so a key queued while another is handled is still
        // handled in this call.
        while (!keys.isEmpty()) {
            // Removing index 0 hands the keys over in tap order.
            ResourceLoader.handleKey(keys.remove(0).intValue());
        }
    }

    /** "start": the overlay leaves the screen and the game goes on; "stop": the host finishes. */
    void notifyState(String state) {
        if ("start".equals(state)) {
            hide();
        } else if ("stop".equals(state)) {
            // The Activity is finished on the UI thread.
            activity.runOnUiThread(activity::finish);
        }
    }

    static void showNotice(final String notice) {
        final Activity host = (Activity) ResourceLoader.context;
        // The Toast is made and shown on the UI thread.
        host.runOnUiThread(() -> Toast.makeText(host, notice, Toast.LENGTH_LONG).show());
    }

    static String getDeviceId() {
        return ThreadUtil.getDeviceId();
    }
}
