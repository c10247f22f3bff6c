/*
 * Tests the scan path from the page's side: the page posts "scan" on its message port, the
 * activity asks for consent in a dialog, starts an image picker, reads the chosen picture as text
 * and answers on the same port with JSON holding ok and either text or message. JUnit builds a new
 * instance for each test, so the Host field gives every test a fresh activity, and open must run
 * first to finish the workspace load and take the page's end of the channel. accept confirms the
 * dialog, and pick answers the picker and waits for the reply.
 */
package space.zalveren.board.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static space.zalveren.board.shell.Host.BOARD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebMessage;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoScanTest {
    private final Host host = new Host();
    /**
     * Index 1 of the created pair is the page's end: messages posted on it reach the app, and its
     * received messages are the app's replies.
     */
    private RoboWebMessagePort page;

    @Test
    public void aPhotoOfPrintedWordsComesBackToThePageAsThoseWords() throws Exception {
        open();
        page.postMessage(new WebMessage("scan"));
        accept();
        JSONObject reply = pick(Host.serve("org.example.photos", "words.png", png(words())));
        // The picture is drawn by words below, so the expected text is exactly what was drawn.
        assertTrue(reply.getBoolean("ok"));
        assertEquals("QUICK BROWN FOX", reply.getString("text"));
    }

    @Test
    public void aSidewaysPhotoIsReadUprightFromItsExifOrientation() throws Exception {
        open();
        page.postMessage(new WebMessage("scan"));
        accept();
        // The JPEG holds the words turned sideways, so reading them upright depends on applying
        // the EXIF orientation.
        assertEquals("QUICK BROWN FOX", pick(Host.serve("org.example.photos", "side.jpg", sideways())).getString("text"));
    }

    @Test
    public void consentIsAskedOnlyTheFirstTimeAndCancelRepliesWithoutText() throws Exception {
        open();
        page.postMessage(new WebMessage("scan"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("{\"ok\":true,\"text\":null}", page.getReceivedMessages().get(0));
        page.postMessage(new WebMessage("scan"));
        accept();
        assertTrue(pick(null).isNull("text"));
        // Clearing the latest dialog makes the null check below prove that no new dialog opened.
        ShadowAlertDialog.reset();
        page.postMessage(new WebMessage("scan"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("image/*", shadowOf(host.activity).getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void aFileThatIsNoImageFails() throws Exception {
        open();
        page.postMessage(new WebMessage("scan"));
        accept();
        // Text bytes under a .txt name cannot be decoded as a picture, so the reply is a failure
        // with a message.
        JSONObject reply = pick(Host.serve("org.example.files", "notes.txt", "plain words".getBytes(StandardCharsets.UTF_8)));
        assertFalse(reply.getBoolean("ok"));
        assertEquals("Das Foto konnte nicht gelesen werden.", reply.getString("message"));
    }

    /**
     * An open file chooser turns the scan away at once, before any dialog, and the refusal is the
     * first reply; after that chooser is cancelled, checkActivities makes starting the photo
     * picker throw, which gives the second refusal.
     */
    @Test
    public void aScanIsTurnedAwayWhileTheFilePickerIsOpenOrNoPhotoPickerExists() throws Exception {
        open();
        host.chrome().onShowFileChooser(host.web(), files -> { }, MainActivityTest.params(FileChooserParams.MODE_OPEN));
        page.postMessage(new WebMessage("scan"));
        assertEquals("{\"ok\":false,\"message\":\"Es läuft bereits eine Dateiauswahl oder ein Foto-Scan.\"}",
                page.getReceivedMessages().get(0));
        IntentForResult files = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(files.intent, Activity.RESULT_CANCELED, null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.postMessage(new WebMessage("scan"));
        accept();
        assertEquals("{\"ok\":false,\"message\":\"Es ist keine Fotoauswahl verfügbar.\"}", page.getReceivedMessages().get(1));
    }

    private void open() {
        host.finish(BOARD);
        page = shadowOf(host.web()).getCreatedPorts().get(0)[1];
    }

    private void accept() {
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the photo picker with image, or cancels it when image is null, and waits for the reply. */
    private JSONObject pick(Uri image) throws Exception {
        // The reply count is taken before answering the picker so the loop waits for a new message
        // rather than an old one.
        int replies = page.getReceivedMessages().size();
        IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(picker.intent, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                image == null ? null : new Intent().setData(image));
        // Idles the main looper every 20 ms for up to a minute until a new reply arrives; if none
        // comes in time, the last earlier message is parsed and the test's checks fail on it.
        for (long end = System.currentTimeMillis() + 60_000; page.getReceivedMessages().size() == replies
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        List<String> received = page.getReceivedMessages();
        return new JSONObject(received.get(received.size() - 1));
    }

    private static Bitmap words() {
        // Black text of size 72 on white, baseline 110 on a 900 by 160 bitmap, large enough to
        // read.
        Bitmap bitmap = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(72);
        canvas.drawText("QUICK BROWN FOX", 30, 110, paint);
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** The words turned a quarter counter-clockwise in a JPEG whose EXIF tag says to turn it back. */
    private static byte[] sideways() throws IOException {
        Bitmap upright = words();
        android.graphics.Matrix turn = new android.graphics.Matrix();
        turn.setRotate(270);
        // A 270 degree rotation turns the 900 by 160 bitmap into one 160 wide and 900 high.
        Bitmap turned = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turn, true);
        // ExifInterface saves its changes only to a file, so the JPEG goes through a temporary
        // file, which is deleted once its bytes are read.
        File file = File.createTempFile("sideways", ".jpg");
        try (OutputStream output = new FileOutputStream(file)) {
            turned.compress(Bitmap.CompressFormat.JPEG, 95, output);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Bitmap.compress writes no orientation, so the tag is added afterwards; ROTATE_90 tells a
        // reader to turn the picture a quarter clockwise, which undoes the counter-clockwise turn.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }
}
