/*
 * Stand-in for ML Kit's on-device text recognition: the recognized text of one image.
 */
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
