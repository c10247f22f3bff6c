/*
 * Holds the fixed start address and a switch for photo text recognition.
 */
package space.zalveren.board.shell;

final class ShellConfig {
    static final String START_URL = "https://board.example/board.html";

    static final boolean OCR_ENABLED = true;

    private ShellConfig() {
    }
}
