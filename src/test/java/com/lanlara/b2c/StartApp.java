/*
 * Starts the app against a local server and records its first screen. It builds the launcher
 * activity and takes any intent it started. If one was started it builds the login activity from
 * it, otherwise it keeps the launcher. Once the screen has a width, it draws the decor view into a
 * bitmap, writes it as a PNG and prints the visible texts. The server is stopped even if any of
 * this fails.
 */
package com.lanlara.b2c;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the local server on the default server address, launches the launcher activity,
 * follows it to the screen it opens, saves a screenshot to target/start.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Fixed port 8080, unlike the tests' port 0, so the app reaches the server at its default
        // address without changing the settings.
        LocalServer server = LocalServer.start(8080);
        try {
            Activity launcher = Robolectric.buildActivity(Activity_B2C.class).setup().get();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // Any started intent is built as Activity_Avatar_Login, whatever its component names,
            // and made visible so it gets a size.
            Activity shown = next == null ? launcher : Robolectric.buildActivity(Activity_Avatar_Login.class, next).setup().visible().get();
            // Layout happens on later frames, so a zero width means the view is not yet measured
            // and the bitmap below could not be created.
            TestSupport.idleUntil("the screen", () -> shown.getWindow().getDecorView().getWidth() > 0);
            View screen = shown.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Under NATIVE graphics mode, the draw puts real pixels into the bitmap.
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(shown.getClass().getSimpleName() + " (screenshot: target/start.png)\n" + TestSupport.texts(screen));
        } finally {
            server.stop();
        }
    }
}
