/*
 * Bridges a web page to on-device photo text recognition over a WebView message channel. connect
 * hands one end of a new channel to the page, and a "scan" message on it starts a request,
 * recorded in active. That request goes through an optional consent dialog, the document picker
 * and handlePhoto, and finish returns the background result as JSON. active, pickerOpen and
 * reading together mark the one request allowed at a time, and all of them change on the main
 * looper. disconnect closes the port so late results are dropped.
 */
package space.zalveren.board.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class PhotoScan {
    /**
     * Request code for the picker launch, so its result can be matched.
     */
    static final int REQUEST = 32;
    private static final String MESSAGE = "snoxys-android-ocr-v1";
    /**
     * Longest recognized text, in characters, sent back to the page.
     */
    private static final int MAX_TEXT = 20_000;

    private final Activity activity;
    private final BooleanSupplier pickerAvailable;
    private final Handler ui;
    /**
     * Our end of the channel; null until connect and after disconnect.
     */
    private WebMessagePort port;
    private WebMessagePort active;
    private AlertDialog consent;
    private boolean pickerOpen;
    private boolean reading;

    PhotoScan(Activity activity, BooleanSupplier pickerAvailable) {
        this.activity = activity;
        this.pickerAvailable = pickerAvailable;
        ui = new Handler(activity.getMainLooper());
    }

    boolean isBusy() {
        return active != null || pickerOpen || reading;
    }

    void connect(WebView webview, Uri contextOrigin) {
        // Connecting twice keeps the first channel; a new one is made only after disconnect.
        if (port != null) return;
        WebMessagePort[] ports = webview.createWebMessageChannel();
        port = ports[0];
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort received, WebMessage message) {
                WebMessagePort[] sent = message.getPorts();
                // Ignores messages on an old port, any data but "scan", and messages that carry
                // ports of their own.
                if (received != port || !"scan".equals(message.getData()) || sent != null && sent.length > 0) return;
                if (active != null) return;
                active = received;
                // active is set first so finish accepts this requester, and the page gets a reply
                // even when it is turned away.
                if (pickerOpen || reading || !pickerAvailable.getAsBoolean()) {
                    finish(received, null, "Es läuft bereits eine Dateiauswahl oder ein Foto-Scan.");
                } else if (activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("local-photo-scan", false)) {
                    chooseImage();
                } else {
                    explain(received);
                }
            }
        }, ui);
        // The page's end travels with the handshake message, posted only to contextOrigin.
        webview.postWebMessage(new WebMessage(MESSAGE, new WebMessagePort[]{ports[1]}),
                contextOrigin);
    }

    private void explain(WebMessagePort requester) {
        consent = new AlertDialog.Builder(activity)
                .setTitle("Text aus einem Foto lesen")
                .setMessage("Google ML Kit liest das Foto auf diesem Gerät. Google kann SDK-Nutzungs- und Gerätedaten verarbeiten. Den erkannten Text kannst du vor dem Speichern prüfen.")
                .setNegativeButton("Abbrechen", (dialog, which) -> finish(requester, null, null))
                .setOnCancelListener(dialog -> finish(requester, null, null))
                .setPositiveButton("Foto wählen", (dialog, which) -> {
                    // After disconnect or an earlier finish the request is gone, so the button
                    // does nothing.
                    if (requester != active) return;
                    activity.getPreferences(Activity.MODE_PRIVATE).edit()
                            .putBoolean("local-photo-scan", true).apply();
                    chooseImage();
                }).show();
        consent.setOnDismissListener(dialog -> {
            if (consent == dialog) consent = null;
        });
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        consent.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
    }

    private void chooseImage() {
        if (active == null) return;
        Intent choose = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(choose, REQUEST);
            // Set only once the launch succeeded, so a failed launch leaves no busy flag behind.
            pickerOpen = true;
        } catch (ActivityNotFoundException | SecurityException error) {
            // finish() also clears `active` so a later scan can start.
            finish(active, null, "Es ist keine Fotoauswahl verfügbar.");
        }
    }

    void handlePhoto(Uri image) {
        // Cleared even without a pending request, so isBusy recovers after a disconnect during
        // picking; a null image ends the request with neither text nor failure.
        pickerOpen = false;
        WebMessagePort requester = active;
        if (requester == null) return;
        if (image == null) {
            finish(requester, null, null);
            return;
        }
        reading = true;
        Thread worker = new Thread(() -> ScanEngine.recognize(
                activity.getApplicationContext(), image,
                (text, failure) -> ui.post(() -> {
                    reading = false;
                    finish(requester, text, failure);
                })), "snoxys-photo-ocr");
        worker.start();
    }

    private void finish(WebMessagePort requester, String text, String failure) {
        // A stale requester, from a request already answered or from a closed or replaced port,
        // gets nothing.
        if (requester == null || requester != active || requester != port) return;
        active = null;
        try {
            JSONObject value = new JSONObject()
                    .put("ok", failure == null);
            if (failure == null) {
                // For example, 25,000 recognized characters are cut to the first 20,000.
                if (text != null && text.length() > MAX_TEXT) text = text.substring(0, MAX_TEXT);
                // A cancelled request replies ok with text null.
                value.put("text", text == null ? JSONObject.NULL : text);
            } else {
                value.put("message", failure);
            }
            requester.postMessage(new WebMessage(value.toString()));
        } catch (JSONException | IllegalStateException ignored) {
        }
    }

    void disconnect() {
        active = null;
        if (consent != null) consent.dismiss();
        if (port != null) {
            port.close();
            port = null;
        }
    }
}
