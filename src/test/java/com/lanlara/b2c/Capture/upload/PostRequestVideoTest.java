package com.lanlara.b2c.Capture.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRequestVideoTest.JpegCamera.class)
public class PostRequestVideoTest {

    /** The camera hands over these bytes as its JPEG, where Robolectric's gives none. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] sJpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(sJpeg, null);
        }
    }

    private final LocalServer server = LocalServer.start(0);

    public PostRequestVideoTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Takes a photo with CaptureActivity for the claim; returns its media file. */
    static File capturePhoto(String claimRef, int elementId, byte[] jpeg) throws Exception {
        JpegCamera.sJpeg = jpeg;
        Intent intent = new Intent().putExtra("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.STILL_PHOTO.ordinal())
                .putExtra("com.lanlara.ELEMENTID", elementId).putExtra("com.lanlara.CLAIMREF", claimRef);
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        capture.findViewById(R.id.captureButton).performClick();
        waitFor(capture::isFinishing);
        Db_Connector db = new Db_Connector(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.getAllMediaForClaim_Upload(claimRef);
        c.moveToLast();
        File file = new File(c.getString(c.getColumnIndex("media_filename")));
        c.close();
        db.close();
        return file;
    }

    @Test
    public void uploadsACapturedPhoto() throws Exception {
        SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("inet_server_addr", server.address()).putString("inet_user", "clm100587")
                .putString("inet_password", "sdk-7305-pass").apply();
        byte[] jpeg = new byte[2 * VRAFUploader.DEFAULT_CHUNK_SIZE]; // an exact multiple of the chunk size
        new Random(7).nextBytes(jpeg);
        File photo = capturePhoto("CLM-100587", -1, jpeg);

        Intent intent = new Intent().putExtra("videofilename", photo.getPath())
                .putExtra("startofvideo", "").putExtra("endofvideo", "").putExtra("lastvideo", "true");
        Activity upload = Robolectric.buildActivity(PostRequestVideo.class, intent).setup().get();
        waitFor(upload::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        LocalServer.Upload received = server.uploads().get(0);
        assertArrayEquals(jpeg, received.file);
        assertEquals("CLM-100587", received.params.get("p6"));
        assertFalse(photo.exists());
    }
}
