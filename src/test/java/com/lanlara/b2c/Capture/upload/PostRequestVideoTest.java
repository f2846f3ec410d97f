package com.lanlara.b2c.Capture.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lanlara.b2c.TestSupport;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PostRequestVideoTest {

    private final LocalServer server = LocalServer.start(0);

    public PostRequestVideoTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) {
        TestSupport.idleUntil("the upload", done);
    }

    /** Takes a photo with CaptureActivity for the claim, the camera giving these bytes; returns its media file. */
    static File capturePhoto(String claimRef, byte[] jpeg) throws Exception {
        Intent intent = new Intent().putExtra("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.STILL_PHOTO.ordinal())
                .putExtra("com.lanlara.CLAIMREF", claimRef);
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        capture.findViewById(R.id.captureButton).performClick();
        assertTrue(capture.isFinishing());
        Db_Connector db = new Db_Connector(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.getAllMediaForClaim_Upload(claimRef);
        c.moveToLast();
        File file = new File(c.getString(c.getColumnIndex("media_filename")));
        c.close();
        db.close();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        return file;
    }

    @Test
    public void uploadsACapturedPhoto() throws Exception {
        SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("inet_server_addr", server.address()).putString("inet_user", "clm100587")
                .putString("inet_password", "sdk-7305-pass").apply();
        byte[] jpeg = new byte[2 * VRAFUploader.DEFAULT_CHUNK_SIZE]; // an exact multiple of the chunk size
        new Random(7).nextBytes(jpeg);
        File photo = capturePhoto("CLM-100587", jpeg);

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
