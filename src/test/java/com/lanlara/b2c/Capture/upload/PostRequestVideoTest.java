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
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void backOnTheProgressStopsTheUpload() throws Exception {
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit().putString("inet_server_addr", server.address())
                .putString("inet_user", "clm100587").putString("inet_password", "sdk-7305-pass").apply();
        File photo = TestSupport.capture("CLM-100587", -1, Capture.CaptureMode.STILL_PHOTO, new byte[50 * VRAFUploader.DEFAULT_CHUNK_SIZE]);

        Activity upload = Robolectric.buildActivity(PostRequestVideo.class, new Intent().putExtra("videofilename", photo.getPath())).setup().get();
        ShadowDialog.getLatestDialog().onBackPressed();
        TestSupport.frame();

        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
        for (String ext : new String[]{"yrfcip", "yrfxtt", "yrfcip_th"}) new File(MediaItem.changeFilenameExtension(photo.getPath(), ext)).delete();
    }

    @Test
    public void uploadsWhenTheUserAndPasswordHoldFormCharacters() throws Exception {
        server.claim("CLM-100587").getJSONObject("ServiceData").put("SdkUser", "clm&100587 b").put("SdkPass", "sdk+7305=pass%");
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit().putString("inet_server_addr", server.address())
                .putString("inet_user", "clm&100587 b").putString("inet_password", "sdk+7305=pass%").apply();
        File photo = TestSupport.capture("CLM-100587", -1, Capture.CaptureMode.STILL_PHOTO, new byte[1000]);

        Activity upload = Robolectric.buildActivity(PostRequestVideo.class, new Intent().putExtra("videofilename", photo.getPath())).setup().get();
        waitFor(upload::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals("clm&100587 b", server.uploads().get(0).params.get("p2")); // the author
    }
}
