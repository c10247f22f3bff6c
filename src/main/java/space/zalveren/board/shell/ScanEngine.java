/*
 * Decodes a picked image at reduced size, turns it upright from its EXIF orientation and runs ML
 * Kit's Latin text recognizer on it, reporting through Result. decode opens the image three times,
 * for bounds, pixels and EXIF, because each stream is used up by one read. recognize reports
 * either from the recognizer's completion listener or from its catch block. In both paths it
 * closes the recognizer and recycles the bitmap it made.
 */
package space.zalveren.board.shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.google.mlkit.common.MlKit;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.io.InputStream;

final class ScanEngine {
    interface Result {
        /**
         * On success failure is null and text holds the recognized text; on failure text is null.
         */
        void complete(String text, String failure);
    }

    private static final int MAX_EDGE = 2_500;

    private ScanEngine() {
    }

    static void recognize(Context context, Uri image, Result result) {
        Bitmap bitmap = null;
        TextRecognizer recognizer = null;
        try {
            bitmap = decode(context, image);
            MlKit.initialize(context.getApplicationContext());
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            TextRecognizer finalRecognizer = recognizer;
            Bitmap finalBitmap = bitmap;
            // Rotation 0 because decode already applied the EXIF orientation to the pixels.
            recognizer.process(InputImage.fromBitmap(bitmap, 0)).addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful()) result.complete(task.getResult().getText(), null);
                    else result.complete(null, "Das Foto konnte nicht gelesen werden.");
                } finally {
                    finalRecognizer.close();
                    finalBitmap.recycle();
                }
            });
        } catch (IOException | RuntimeException | LinkageError failure) {
            if (recognizer != null) recognizer.close();
            if (bitmap != null) bitmap.recycle();
            result.complete(null, "Das Foto konnte nicht gelesen werden.");
        }
    }

    private static Bitmap decode(Context context, Uri image) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // First pass reads only the size, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Zero or negative sizes mean the content could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Invalid image dimensions");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longest edge fits: a 6000 px edge gives 6000, 3000,
        // then 1500, so inSampleSize becomes 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_EDGE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            decoded = BitmapFactory.decodeStream(input, null, options);
        }
        if (decoded == null) throw new IOException("Image decoding failed");

        int orientation;
        try {
            // Unreadable EXIF data leaves the image unrotated.
            try (InputStream input = context.getContentResolver().openInputStream(image)) {
                // A null stream counts as normal orientation.
                ExifInterface exif = input == null ? null : new ExifInterface(input);
                orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
                        : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException ignored) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            // Transpose is a 90 degree turn followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
            }
            // Normal and unknown orientations need no copy.
            default -> {
                return decoded;
            }
        }
        Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0,
                decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap can return the same bitmap, which must not be recycled.
        if (decoded != oriented) decoded.recycle();
        return oriented;
    }
}
