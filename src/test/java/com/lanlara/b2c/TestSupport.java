package com.lanlara.b2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.server.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: the login screen against the local server, then the main screen. */
public final class TestSupport {
    public static final String CLAIM = "CLM-100234", PIN = "4821";

    private TestSupport() {}

    /** Runs the main looper, a frame at a time, until the condition holds; the server and Volley answer on other threads. */
    public static void idleUntil(String what, BooleanSupplier done) {
        // The limit is 20 seconds of wall-clock time, and the failure names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            frame();
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The sleep gives the server and Volley threads time to answer between frames.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One more frame runs what was posted by the answer that met the condition.
        frame();
    }

    /** Moves the clock one frame and runs what is due; with the Choreographer paused, endless animations can't hold it. */
    public static void frame() {
        // 16 ms is about one frame at 60 Hz.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** The first view under root that is an SVGButton with this command, or shows this text. */
    public static View find(View root, Object commandOrText) {
        // Commands compare by identity and texts by equals on the shown text. The search is
        // depth-first, parent before children.
        if (root instanceof SVGButton && ((SVGButton) root).getCommand() == commandOrText) return root;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(commandOrText)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), commandOrText);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The SVGButton that carries this label, or null. */
    public static SVGButton labelled(View root, String label) {
        // Returns the outermost SVGButton that holds a view showing the label, searching
        // depth-first.
        if (root instanceof SVGButton && find(root, label) != null) return (SVGButton) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SVGButton found = labelled(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the SVGButton that carries this label. */
    public static void clickLabel(View root, String label) {
        SVGButton button = labelled(root, label);
        assertNotNull("no button labelled " + label, button);
        button.performClick();
    }

    /**
     * Lists the non-empty texts of visible views, one per line, in depth-first order. A view that
     * is not VISIBLE hides its whole subtree.
     */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root.getVisibility() != View.VISIBLE) return "";
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out.toString();
    }

    /** Each test is a new start of the app: the screen a previous test left in Activity_B2C's static is forgotten. */
    public static void freshProcess() {
        try {
            // A renamed field or a changed type fails the test with AssertionError.
            java.lang.reflect.Field current = Activity_B2C.class.getDeclaredField("mCurrentFragment");
            current.setAccessible(true);
            current.setInt(null, -1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the login screen and points its settings at the local server, over http. */
    public static Activity_Avatar_Login openLogin(LocalServer server) {
        // Granted up front so no permission request interrupts the screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_Avatar_Login login = Robolectric.buildActivity(Activity_Avatar_Login.class).setup().visible().get();
        find(login.getWindow().getDecorView(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_SETTINGS).performClick();
        // The latest dialog is the settings one the click just opened.
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.serverAddress)).setText("127.0.0.1:" + server.port());
        ((CheckBox) settings.findViewById(R.id.checkSecure)).setChecked(false);
        clickLabel(settings.getWindow().getDecorView(), "Back");
        return login;
    }

    /** Types the claim and PIN and taps Login. */
    public static void typeAndLogin(Activity_Avatar_Login login, String claim, String pin) {
        ((EditText) login.findViewById(R.id.etxReference)).setText(claim);
        ((EditText) login.findViewById(R.id.etxClaimPin)).setText(pin);
        clickLabel(login.getWindow().getDecorView(), "Login");
    }

    /** Logs in through the login screen, accepts the terms (asked on a new claim) and opens the main screen it starts. */
    public static Activity_B2C login(LocalServer server) {
        freshProcess();
        Activity_Avatar_Login login = openLogin(server);
        typeAndLogin(login, CLAIM, PIN);
        // This reads as: an activity started, or the terms dialog's Yes view exists and the dialog
        // is showing.
        idleUntil("the terms or the main screen", () -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogYes) != null && ShadowDialog.getLatestDialog().isShowing());
        // The terms are accepted only if no screen has started yet.
        if (shadowOf(login).peekNextStartedActivity() == null) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogYes).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Activity_B2C.class.getName(), next.getComponent().getClassName());
        Activity_B2C main = Robolectric.buildActivity(Activity_B2C.class, next).setup().visible().get();
        // Runs what the main screen posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Takes a photo or records a video with CaptureActivity, started as the media browser starts it; the camera's
     *  bytes, which Robolectric leaves empty, are written into the media file it made, which is returned. */
    public static File capture(String claimRef, int elementId, Capture.CaptureMode mode, byte[] bytes) throws Exception {
        // The mode is passed by ordinal, so the order of Capture.CaptureMode must match what
        // CaptureActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("com.lanlara.CAPTURE_MODE", mode.ordinal())
                .putExtra("com.lanlara.ELEMENTID", elementId).putExtra("com.lanlara.CLAIMREF", claimRef);
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        View shutter = capture.findViewById(R.id.captureButton);
        shutter.performClick();
        // A video needs a second press to stop recording.
        if (mode == Capture.CaptureMode.MOVIE_FILE) shutter.performClick();
        assertTrue(capture.isFinishing());
        File file = lastMedia(elementId);
        // The given bytes replace the empty file's content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The file of the element's newest media row. */
    public static File lastMedia(int elementId) {
        Db_Connector db = new Db_Connector(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.getMediaForElement(elementId);
        // The newest row is taken to be the last in the cursor's order.
        c.moveToLast();
        File file = new File(c.getString(c.getColumnIndex("media_filename")));
        c.close();
        db.close();
        return file;
    }
}
