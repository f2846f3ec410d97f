/*
 * Submits the claim's questionnaire end to end against the local server. After login, each test
 * prepares media with TestSupport.capture or the signature pad and marks every required element as
 * answered in the database. It then opens the submission screen from the Submit logo, holds its
 * button, and builds the uploader activity from the intent that the main activity started. Results
 * are read from the uploader's headline and toasts, from the server's stored files, uploads and
 * saved questionnaires, and from the database. Network faults and stalls come from a replacement
 * default ProxySelector that looks at request paths and is put back in finally.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import static com.lanlara.b2c.TestSupport.CLAIM;
import static com.lanlara.b2c.TestSupport.clickLabel;
import static com.lanlara.b2c.TestSupport.labelled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.upload.VRAFUploader;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.TestSupport;
import com.lanlara.b2c.Widgets.Signature.SignatureView;
import com.lanlara.b2c.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Submitting the claim from the questionnaire, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Activity_B2C b2c;

    @Before
    public void logIn() throws Exception {
        server = LocalServer.start(0);
        b2c = TestSupport.login(server);
        // frames run only as the clock moves, so the flashing buttons can't hold the looper for ever
        ShadowChoreographer.setPaused(true);
        // Ready once the claim's questionnaire is stored and the sync spinner has closed.
        waitFor(() -> count(db -> db.getQuest(CLAIM)) == 1 && !ShadowDialog.getLatestDialog().isShowing());
    }

    @After
    public void stopServer() {
        // The paused flag is static, so it is cleared before the next test runs.
        ShadowChoreographer.setPaused(false);
        server.stop();
    }

    static void waitFor(BooleanSupplier done) {
        TestSupport.idleUntil("the submission", done);
    }

    static void idle() {
        TestSupport.frame();
    }

    /**
     * Lets count open and close its own connector around any query that returns a cursor.
     */
    interface Query {
        Cursor run(Db_Connector db);
    }

    /**
     * Uses a new connector each time, so it can run inside polling lambdas.
     */
    private int count(Query query) {
        Db_Connector db = new Db_Connector(app);
        db.open();
        Cursor c = query.run(db);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** The first view under root that matches. */
    static View find(View root, Predicate<View> match) {
        // The root is tested before its children, depth first, so the first match in layout order
        // wins; the result is null when nothing matches.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** The questionnaire's elements by name, with their ids. */
    private Map<String, Integer> elements() {
        // If two sections hold elements with the same name, the later section's id replaces the
        // earlier one.
        Map<String, Integer> ids = new HashMap<>();
        Db_Connector db = new Db_Connector(app);
        db.open();
        Cursor sections = db.getAllQuest_Sections(CLAIM);
        while (sections.moveToNext()) {
            // Elements are fetched by the section's integer _id.
            Cursor el = db.getQuest_ElementsForSection(sections.getInt(sections.getColumnIndex("_id")), CLAIM);
            while (el.moveToNext()) ids.put(el.getString(el.getColumnIndex("element")), el.getInt(el.getColumnIndex("_id")));
            el.close();
        }
        sections.close();
        db.close();
        return ids;
    }

    /** Takes a photo or records a video for the element with CaptureActivity, as its media browser starts it, the camera giving these bytes. */
    private File capture(int elementId, Capture.CaptureMode mode, byte[] bytes) throws Exception {
        return TestSupport.capture(CLAIM, elementId, mode, bytes);
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        // Seeded by the length, so equal lengths give the same bytes on every run.
        new Random(length).nextBytes(b);
        return b;
    }

    /** Signs "Your signature" on the questionnaire's pad and saves it, then goes back home: the signature's file. */
    private File sign(int elementId) {
        View root = b2c.getWindow().getDecorView();
        clickLabel(root, "Your Claim");
        idle();
        // The signature element is on the Damaged items tab, which is found by its tab text.
        find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Damaged items\n")).performClick();
        find(root, v -> v instanceof SignatureView).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View pad = find(dialog, v -> v instanceof SignatureView);
        // A down at (10,10) and an up at (90,20) draw one stroke, so the pad has something to
        // save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        find(dialog, v -> v instanceof Button && "Save".equals(((Button) v).getText().toString())).performClick();
        b2c.onBackPressed();
        idle();
        return TestSupport.lastMedia(elementId);
    }

    /** Answers every required element left empty, as the questionnaire saves them. */
    private void answerRequired() {
        Db_Connector db = new Db_Connector(app);
        db.open();
        Cursor open = db.getQuest_ElementsRequiredForClaim(CLAIM);
        while (open.moveToNext()) {
            ContentValues answer = new ContentValues();
            // Only empty values get the placeholder; existing answers are kept, but every required
            // element gets status 2.
            if (TextUtils.isEmpty(open.getString(open.getColumnIndex("element_values")))) answer.put("element_values", "Burst pipe");
            answer.put("element_status", 2);
            db.updateQuest_Element(answer, open.getInt(open.getColumnIndex("_id")));
        }
        open.close();
        db.close();
    }

    /** From home to the questionnaire, then its Submit logo: the submission screen; then hold to submit. */
    private Activity submit() {
        clickLabel(b2c.getWindow().getDecorView(), "Your Claim");
        idle();
        clickLabel(b2c.getWindow().getDecorView(), "Submit");
        idle();
        return hold();
    }

    /** Holds the submission screen's button: the uploader that starts. */
    private Activity hold() {
        // The long press must be handled, and the intent it started is replayed by hand, because
        // Robolectric records started activities but does not run them.
        assertTrue(labelled(b2c.getWindow().getDecorView(), "Submit\n(Hold)").performLongClick());
        return Robolectric.buildActivity(Activity_Quest_Uploader.class, shadowOf(b2c).getNextStartedActivity()).setup().get();
    }

    private static String headline(Activity uploader) {
        return ((TextView) uploader.findViewById(R.id.busyText)).getText().toString();
    }

    @Test
    public void signedQuestionnaireWithAPhotoAndAVideoIsSubmittedThenReadOnly() throws Exception {
        Map<String, Integer> ids = elements();
        // The video is exactly three chunks long.
        byte[] jpeg = bytes(150000), mp4 = bytes(3 * VRAFUploader.DEFAULT_CHUNK_SIZE);
        File photo = capture(ids.get("DamagePhotos"), Capture.CaptureMode.STILL_PHOTO, jpeg);
        Thread.sleep(1000); // media files are named by the second they were taken
        File video = capture(ids.get("DamageVideo"), Capture.CaptureMode.MOVIE_FILE, mp4);
        // The same gap gives the signature a name of its own.
        Thread.sleep(1000);
        File signature = sign(ids.get("Signature"));
        answerRequired();
        // Read before submitting, because the upload deletes the signature file.
        byte[] signed = Files.readAllBytes(signature.toPath());
        // Each GUID, read from the media's yrfxtt metadata, names its file on the server and is
        // its MediaStreamId in the saved questionnaire.
        String photoId = new MetaData(app, MediaItem.changeFilenameExtension(photo.getPath(), "yrfxtt")).getGUID();
        String videoId = new MetaData(app, MediaItem.changeFilenameExtension(video.getPath(), "yrfxtt")).getGUID();
        String signatureId = new MetaData(app, MediaItem.changeFilenameExtension(signature.getPath(), "yrfxtt")).getGUID();

        Activity uploader = submit();
        waitFor(() -> "Submission Complete".equals(headline(uploader)));

        assertArrayEquals(jpeg, server.files().get(photoId + ".jpg"));
        assertArrayEquals(mp4, server.files().get(videoId + ".mp4"));
        assertArrayEquals(signed, server.files().get(signatureId + ".jpg"));
        assertFalse(photo.exists() || video.exists() || signature.exists());
        // The media rows of both elements are removed once they are uploaded.
        assertEquals(0, count(db -> db.getMediaForElement(ids.get("DamagePhotos"))) + count(db -> db.getMediaForElement(ids.get("DamageVideo"))));
        // Maps each element name to its first value object across every section of the first saved
        // questionnaire.
        Map<String, JSONObject> values = new HashMap<>();
        JSONArray sections = server.savedQuestionnaires(CLAIM).get(0).getJSONArray("Sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray elements = sections.getJSONObject(i).getJSONArray("Elements");
            for (int j = 0; j < elements.length(); j++)
                values.put(elements.getJSONObject(j).getString("Element"), elements.getJSONObject(j).getJSONArray("Values").getJSONObject(0));
        }
        // Description holds the placeholder written by answerRequired.
        assertEquals("Burst pipe", values.get("Description").getString("Value"));
        assertEquals(photoId, values.get("DamagePhotos").getJSONArray("MediaItems").getJSONObject(0).getString("MediaStreamId"));
        assertEquals(videoId, values.get("DamageVideo").getJSONArray("MediaItems").getJSONObject(0).getString("MediaStreamId"));
        assertEquals(signatureId, values.get("Signature").getJSONArray("MediaItems").getJSONObject(0).getString("MediaStreamId"));
        assertEquals("Questionnaire Submission Complete.", ShadowToast.getTextOfLatestToast());

        // Close: back on the questionnaire, now read-only
        clickLabel(uploader.getWindow().getDecorView(), "Close");
        idle();
        assertTrue(uploader.isFinishing());
        View root = b2c.getWindow().getDecorView();
        // The questionnaire now shows Submission Complete, and its first text field is disabled.
        assertTrue(find(root, v -> v instanceof TextView && "Submission\nComplete".equals(((TextView) v).getText().toString())) != null);
        assertFalse(find(root, v -> v instanceof EditText).isEnabled());
    }

    @Test
    public void aRefusedAuthShowsTheNetworkError() throws Exception {
        File photo = capture(elements().get("DamagePhotos"), Capture.CaptureMode.STILL_PHOTO, bytes(1000));
        answerRequired();
        server.claim(CLAIM).put("Pin", "0000"); // the claim's PIN changed on the server since the login
        Activity uploader = submit();
        waitFor(() -> "Network Error".equals(headline(uploader)));
        assertEquals("Network Error. Please check connection.", ShadowToast.getTextOfLatestToast());
        // The refusal stops the submission before any questionnaire is saved.
        assertTrue(server.savedQuestionnaires(CLAIM).isEmpty());
        // Deletes the capture's three files by extension, since the failed submission leaves them
        // in place.
        for (String ext : new String[]{"yrfcip", "yrfxtt", "yrfcip_th"}) new File(MediaItem.changeFilenameExtension(photo.getPath(), ext)).delete();
    }

    @Test
    public void anUploadWhoseEndIsLostShowsTheMediaError() throws Exception {
        File photo = capture(elements().get("DamagePhotos"), Capture.CaptureMode.STILL_PHOTO, bytes(1000));
        answerRequired();
        ProxySelector network = ProxySelector.getDefault();
        // Throwing from select stops the End2 request before it connects; it is unchecked because
        // select declares no checked exception.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // the connection drops as the upload's end is sent
                if (uri.getPath().endsWith("/End2.ashx")) throw new UncheckedIOException(new IOException("connection lost"));
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            Activity uploader = submit();
            waitFor(() -> "Uploading Media Item Failed".equals(headline(uploader)));
            assertEquals("Failed to upload media. Please check connection.", ShadowToast.getTextOfLatestToast());
            // Failing media stops the submission before the questionnaire is saved.
            assertTrue(server.savedQuestionnaires(CLAIM).isEmpty());
        } finally {
            ProxySelector.setDefault(network);
            for (String ext : new String[]{"yrfcip", "yrfxtt", "yrfcip_th"}) new File(MediaItem.changeFilenameExtension(photo.getPath(), ext)).delete();
        }
    }

    @Test
    public void aStoppedUploadResumesFromItsSavedChunk() throws Exception {
        // Exactly eight chunks, so each finished chunk is 12.5% of the video and three finished
        // chunks show 37.50%.
        byte[] mp4 = bytes(8 * VRAFUploader.DEFAULT_CHUNK_SIZE);
        File video = capture(elements().get("DamageVideo"), Capture.CaptureMode.MOVIE_FILE, mp4);
        String meta = MediaItem.changeFilenameExtension(video.getPath(), "yrfxtt"), videoId = new MetaData(app, meta).getGUID();
        Thread.sleep(1000);
        byte[] jpeg = bytes(1000);
        capture(elements().get("DamagePhotos"), Capture.CaptureMode.STILL_PHOTO, jpeg);
        answerRequired();
        // the network holds every chunk until let through; it counts those it is asked to carry
        Set<Long> held = ConcurrentHashMap.newKeySet(), let = ConcurrentHashMap.newKeySet();
        AtomicBoolean open = new AtomicBoolean();
        // Counts Middle2 requests, so the resumed run's chunk count can be checked.
        AtomicInteger carried = new AtomicInteger();
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Each Middle2 request waits in select, keeping its upload thread busy until it is
                // released; an interrupt ends the wait and keeps the thread's interrupt flag set.
                if (uri.getPath().endsWith("/Middle2.ashx")) {
                    carried.incrementAndGet();
                    long thread = Thread.currentThread().getId();
                    held.add(thread);
                    try {
                        while (!open.get() && !let.contains(thread)) Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            Activity uploader = submit();
            // Waits until as many chunk requests are waiting as the uploader runs at once.
            waitFor(() -> held.size() >= VRAFUploader.MAX_CONCURRENT_CHUNKS);
            Thread.sleep(200);
            // chunks 0 to 2 get through (their threads were made first), then the network stalls
            held.stream().sorted().limit(3).forEach(let::add);
            // Three of eight chunks finished gives 37.50%.
            waitFor(() -> ((TextView) uploader.findViewById(R.id.busyCurrentProgressText)).getText().toString().endsWith("37.50%"));
            clickLabel(uploader.getWindow().getDecorView(), "Stop");
            assertEquals("Stopped By User", headline(uploader));
            assertEquals("Upload cancelled.", ShadowToast.getTextOfLatestToast());
            // Chunks 0 to 2 are finished, so the metadata records 2 as the last complete chunk.
            assertEquals(2, new MetaData(app, meta).getLastCompleteChunk());

            clickLabel(uploader.getWindow().getDecorView(), "Close");
            // The counter is reset and the network opened before the button is held again, so
            // carried counts only the resumed run.
            carried.set(0);
            open.set(true);
            // The submission screen's button is held again without going back through home.
            Activity again = hold();
            waitFor(() -> "Submission Complete".equals(headline(again)));
            assertEquals(5 + 1, carried.get()); // the video's chunks 3 to 7, then the photo
            // The server holds two uploads, and the video arrives whole even though it was stopped
            // part way.
            assertEquals(2, server.uploads().size());
            assertArrayEquals(mp4, server.files().get(videoId + ".mp4"));
        } finally {
            // Opened again here so that any waiting thread can leave select even if an assertion
            // failed.
            open.set(true);
            ProxySelector.setDefault(network);
        }
    }
}
