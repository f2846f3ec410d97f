package com.lanlara.b2c.Capture.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanlara.b2c.TestSupport;
import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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

    @Test
    public void uploadsACapturedPhoto() throws Exception {
        SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("inet_server_addr", server.address()).putString("inet_user", "clm100587")
                .putString("inet_password", "sdk-7305-pass").apply();
        byte[] jpeg = new byte[2 * VRAFUploader.DEFAULT_CHUNK_SIZE]; // an exact multiple of the chunk size
        new Random(7).nextBytes(jpeg);
        File photo = TestSupport.capture("CLM-100587", -1, Capture.CaptureMode.STILL_PHOTO, jpeg);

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
