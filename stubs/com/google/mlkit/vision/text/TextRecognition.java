/*
 * Stand-in for ML Kit's on-device text recognition: hands out a recognizer backed by Debian's
 * tesseract-ocr.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
