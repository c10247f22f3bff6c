/*
 * Stand-in for ML Kit's on-device text recognition: ML Kit's recognizer is a native Android library
 * that cannot load in a JVM, so these classes hand recognition to Debian's tesseract-ocr.
 * MlKit.initialize has nothing to set up here.
 */
package com.google.mlkit.common;

import android.content.Context;

public final class MlKit {
    private MlKit() {
    }

    public static void initialize(Context context) {
    }
}
