/*
 * Runs the PostRequestVideo upload activity against a local server. Each test stores the server
 * address and SDK login in SecurePreferences, makes a captured photo with TestSupport.capture,
 * starts the activity with the photo's path in the intent, and checks the result code it finishes
 * with. The tests cover a complete upload, a cancel by back while the login request is held, and a
 * user and password that contain form characters. The hold replaces the JVM-wide default
 * ProxySelector, which is put back in finally.
 */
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
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PostRequestVideoTest {

    /**
     * A field, so each test instance gets its own server; the empty constructor only exists to
     * declare the checked exception that start can throw.
     */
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

    /** The server and SDK login the screen reads from its secure preferences. */
    private void storeLogin(String user, String password) {
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit().putString("inet_server_addr", server.address())
                .putString("inet_user", user).putString("inet_password", password).apply();
    }

    @Test
    public void uploadsACapturedPhoto() throws Exception {
        storeLogin("clm100587", "sdk-7305-pass");
        byte[] jpeg = new byte[2 * VRAFUploader.DEFAULT_CHUNK_SIZE]; // an exact multiple of the chunk size
        // A fixed seed keeps the bytes the same on every run.
        new Random(7).nextBytes(jpeg);
        File photo = TestSupport.capture("CLM-100587", -1, Capture.CaptureMode.STILL_PHOTO, jpeg);

        // This test also passes empty start and end markers and lastvideo "true"; the other tests
        // pass only the file name.
        Intent intent = new Intent().putExtra("videofilename", photo.getPath())
                .putExtra("startofvideo", "").putExtra("endofvideo", "").putExtra("lastvideo", "true");
        Activity upload = Robolectric.buildActivity(PostRequestVideo.class, intent).setup().get();
        waitFor(upload::isFinishing);

        // A complete upload returns RESULT_OK, sends the exact bytes with the case number as p6,
        // and deletes the local photo.
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        LocalServer.Upload received = server.uploads().get(0);
        assertArrayEquals(jpeg, received.file);
        assertEquals("CLM-100587", received.params.get("p6"));
        assertFalse(photo.exists());
    }

    @Test
    public void backOnTheProgressStopsTheUpload() throws Exception {
        storeLogin("clm100587", "sdk-7305-pass");
        File photo = TestSupport.capture("CLM-100587", -1, Capture.CaptureMode.STILL_PHOTO, new byte[1000]);
        // the upload's login is held on the network until the user has pressed back
        CountDownLatch pressed = new CountDownLatch(1);
        // Kept so that finally can restore the JVM-wide default.
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // HttpURLConnection asks the default selector before it connects, so blocking here
                // holds only the login request until back is pressed; every other path goes
                // direct.
                if (uri.getPath().endsWith("/LogIn.ashx")) try { pressed.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            Activity upload = Robolectric.buildActivity(PostRequestVideo.class, new Intent().putExtra("videofilename", photo.getPath())).setup().get();
            // Back is pressed on the progress dialog while the login is still held, so the cancel
            // comes before any reply.
            ShadowDialog.getLatestDialog().onBackPressed();
            // One frame lets the cancel reach the activity before it is checked.
            TestSupport.frame();

            assertTrue(upload.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
        } finally {
            // Releases the held connection thread before the default selector comes back.
            pressed.countDown();
            ProxySelector.setDefault(network);
            // Deletes the capture's photo, metadata and thumbnail files by extension so that later
            // tests start without them.
            for (String ext : new String[]{"yrfcip", "yrfxtt", "yrfcip_th"}) new File(MediaItem.changeFilenameExtension(photo.getPath(), ext)).delete();
        }
    }

    @Test
    public void uploadsWhenTheUserAndPasswordHoldFormCharacters() throws Exception {
        // The server's claim is given the same user and password as the stored login, with
        // ampersand, space, plus, equals and percent, which form encoding must escape for the
        // values to arrive unchanged.
        server.claim("CLM-100587").getJSONObject("ServiceData").put("SdkUser", "clm&100587 b").put("SdkPass", "sdk+7305=pass%");
        storeLogin("clm&100587 b", "sdk+7305=pass%");
        File photo = TestSupport.capture("CLM-100587", -1, Capture.CaptureMode.STILL_PHOTO, new byte[1000]);

        Activity upload = Robolectric.buildActivity(PostRequestVideo.class, new Intent().putExtra("videofilename", photo.getPath())).setup().get();
        waitFor(upload::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals("clm&100587 b", server.uploads().get(0).params.get("p2")); // the author
    }
}
