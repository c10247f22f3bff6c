/*
 * The start: launches MainActivity as Android's launcher does, under Robolectric, prints what the
 * screen shows and saves it as target/screen.png. Not a test: it asserts nothing, and surefire's
 * default includes leave it out; README names the command that runs it.
 */
package space.zalveren.board.shell;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws IOException {
        Host host = new Host();
        System.out.println("Panel: " + host.panel());
        System.out.println("WebView loads: " + shadowOf(host.web()).getLastLoadedUrl());
        View screen = host.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen saved as target/screen.png");
    }
}
