/*
 * Drives media capture for a questionnaire element from end to end. otherMediaIcon stores a
 * downloaded questionnaire and finds the element's media icon, the icon opens
 * Activity_MediaBrowser, and capture plays each CaptureActivity round. The test then checks
 * database rows, files, metadata, browser cards, the media library, the viewer and removal.
 * Another test holds thumbnail loads back to check that a card reused while scrolling shows only
 * its own photo. Two further tests cover the help flow when GPS is off and the preview of an
 * encrypted photo. Each capture's path goes into captured, so removeFiles deletes its files
 * afterwards.
 */
package com.lanlara.b2c.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlara.b2c.TestSupport;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationSettingsHelpActivity;
import com.lanlara.b2c.Capture.MediaLibrary.LibraryActivity;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.SecurePhotoPreviewer.TouchImageView;
import com.lanlara.b2c.Capture.SecurePhotoPreviewer.TouchImageViewActivity;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.secure.Encryption;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Processor;
import com.lanlara.b2c.Fragments.Quest.Quest.Fragment_Quest;
import com.lanlara.b2c.Login.DataManager.Login_Processor;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.server.LocalServer;
import com.lanlara.b2c.server.ServerCalls;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureTest {

    /**
     * Claim used for the login, the questionnaire download and the claim_ref checks on media rows.
     */
    private static final String CLAIM = "CLM-100234";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed so the tests can switch GPS on or off and feed position fixes during capture.
     */
    private final LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    /** The media library is the literal /sdcard/B2C/Media, shared with other runs: only this test's captures are removed. */
    private final List<String> captured = new ArrayList<>();
    /**
     * Activity holding the questionnaire fragment. otherMediaIcon sets it, and the tests read from
     * it the intent that the media icon starts.
     */
    private Activity host;

    @Before
    public void grant() {
        // Grants the location, camera and audio permissions and turns GPS on before each test; the
        // GPS-off test turns it off again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void removeFiles() {
        // For each captured path, deletes the file under each of these five extensions, derived
        // with changeFilenameExtension. A missing file only makes delete return false.
        for (String file : captured)
            for (String ext : new String[]{"yrfcip", "yrfdiv", "yrfxtt", "yrfcip_th", "yrfdiv_th"})
                new File(MediaItem.changeFilenameExtension(file, ext)).delete();
    }

    private static void idleUntil(BooleanSupplier done) {
        // Names the wait, so a timeout points at the media screens.
        TestSupport.idleUntil("the media screens", done);
    }

    private static Location fix(double lat, double lon) {
        // A fix at 51.5, -0.12 with accuracy 4 makes the capture screen show "GPS: ± 4.0" and the
        // metadata position start with "51.5,-0.12,4.0;".
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(4f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Presses a capture button of the browser, then takes the photo or records the video as a user would. */
    private void capture(ActivityController<Activity_MediaBrowser> browser, View button, TextView label, String expected) throws Exception {
        button.performClick();
        // The browser's capture request is taken from the started intents and used to build the
        // CaptureActivity here.
        Intent intent = shadowOf(browser.get()).getNextStartedActivity();
        // Paused while the capture screen runs, and resumed only after that screen has been
        // destroyed.
        browser.pause();
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        SurfaceView preview = capture.get().findViewById(R.id.capturePreview);
        // A 640x480 surface change gives the preview its size. The idle that follows lets the
        // screen react before a location is simulated.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
        idleUntil(() -> true);
        shadowOf(locations).simulateLocation(fix(51.5, -0.12));
        // The shutter is pressed only after the GPS label shows accuracy 4.0, meaning the fix has
        // been received.
        idleUntil(() -> ((TextView) capture.get().findViewById(R.id.captureGps)).getText().toString().startsWith("GPS: \u00B1 4.0"));
        assertTrue(((TextView) capture.get().findViewById(R.id.captureTopLabel)).getText().toString().startsWith("Claim:"));

        Button shutter = capture.get().findViewById(R.id.captureButton);
        shutter.performClick();
        // In mode 1 the first press turns the shutter into Stop and a second press ends the
        // recording; in mode 0 one press is enough.
        if (intent.getIntExtra("com.lanlara.CAPTURE_MODE", 0) == 1) {
            assertEquals("Stop", shutter.getText().toString());
            shutter.performClick();
        }
        assertTrue(capture.get().isFinishing());
        capture.pause().stop().destroy();
        if (intent.getIntExtra("com.lanlara.CAPTURE_MODE", 0) == 0) {
            // the JPEG bytes a device camera gives, which Robolectric's camera leaves empty
            try (FileOutputStream out = new FileOutputStream(TestSupport.lastMedia(intent.getIntExtra("com.lanlara.ELEMENTID", -1)))) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        browser.resume();
        // expected is the label text after this capture, such as "2 Media Items" after the second
        // one.
        idleUntil(() -> expected.equals(label.getText().toString()));
    }

    /** The media icons shown under the questionnaire's elements. */
    private static void mediaIcons(View v, List<ImageView> found) {
        // Icons are matched by the resource their drawable came from, icon_mediaoptions, walking
        // every child of each ViewGroup.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.icon_mediaoptions) found.add((ImageView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) mediaIcons(((ViewGroup) v).getChildAt(i), found);
    }

    /** Logs the claim in and fetches its questionnaire, shows it in a host activity, opens "Damaged items": the media icon of
     *  its element that takes photos and videos. */
    private ImageView otherMediaIcon() throws Exception {
        // The server is needed only for the two downloads, and it is stopped in finally even if an
        // assertion fails.
        LocalServer server = LocalServer.start(0);
        try {
            JSONObject login = ServerCalls.login(server, CLAIM, "4821");
            assertTrue(Login_Processor.parseForResult(login, app, CLAIM));
            assertTrue(Quest_Processor.parseForResult(ServerCalls.questionnaire(server, CLAIM,
                    login.getJSONObject("ServiceResult").getString("AuthCode")), app, CLAIM));
        } finally {
            server.stop();
        }
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback is a proxy that does nothing and returns null for each call.
        Fragment_Quest quest = Fragment_Quest.createFragment((Fragment_CallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Fragment_CallBack.class}, (proxy, method, args) -> null), new ThemePack(0xFF00587C, 0, 1f), CLAIM);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, quest).commitNow();

        // the "Damaged items" section, and its element that takes photos and videos
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) quest.getView()).getChildAt(0)).getChildAt(0);
        // The tab row is the first child of the fragment view's first child; the tab at index 2 is
        // clicked.
        tabs.getChildAt(2).performClick();
        List<ImageView> icons = new ArrayList<>();
        mediaIcons(quest.getView(), icons);
        ImageView icon = null;
        Db_Connector db = new Db_Connector(app);
        db.open();
        // Each icon's tag is its element _id. The icon whose element is named OtherMedia is kept,
        // and null is returned if none matches.
        for (ImageView i : icons) {
            Cursor element = db.getQuest_Element((Integer) i.getTag());
            if (element.moveToFirst() && "OtherMedia".equals(element.getString(element.getColumnIndex("element")))) icon = i;
            element.close();
        }
        db.close();
        return icon;
    }

    @Test
    public void photoAndVideoFromAQuestionnaireElementAreCapturedViewedListedAndRemoved() throws Exception {
        ImageView icon = otherMediaIcon();
        // The label beside the icon shows the media count, "No Media" before any capture.
        TextView label = (TextView) ((ViewGroup) icon.getParent()).getChildAt(1);
        assertEquals("No Media", label.getText().toString());

        icon.performClick();
        ActivityController<Activity_MediaBrowser> browser =
                Robolectric.buildActivity(Activity_MediaBrowser.class, shadowOf(host).getNextStartedActivity()).setup();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) browser.get().findViewById(R.id.btnLayout)).getChildAt(0);
        // Two capture buttons are expected, and each is used once, one second apart.
        assertEquals(2, buttons.getChildCount());
        capture(browser, buttons.getChildAt(0), label, "1 Media Item");
        Thread.sleep(1100); // captures are named by the second, as a user takes them
        capture(browser, buttons.getChildAt(1), label, "2 Media Items");

        // both rows, their files and metadata, ready for upload
        Db_Connector db = new Db_Connector(app);
        db.open();
        // Rows are looked up by the icon's tag, which is the element _id.
        Cursor rows = db.getMediaForElement((Integer) icon.getTag());
        assertEquals(2, rows.getCount());
        String photo = null;
        while (rows.moveToNext()) {
            String file = rows.getString(rows.getColumnIndex("media_filename"));
            // Recorded for removeFiles before the assertions, so the files are deleted even if one
            // assertion fails.
            captured.add(file);
            assertTrue(file, new File(file).exists());
            // Each row must start with media_uploadstate 0 and carry the claim. Its metadata file,
            // beside the media under MetaData.FILE_EXTENSION, must hold the row's upload id and
            // the simulated fix.
            assertEquals(0, rows.getInt(rows.getColumnIndex("media_uploadstate")));
            assertEquals(CLAIM, rows.getString(rows.getColumnIndex("claim_ref")));
            MetaData md = new MetaData(app, MediaItem.changeFilenameExtension(file, MetaData.FILE_EXTENSION));
            assertEquals(rows.getString(rows.getColumnIndex("media_upload_id")), md.getGUID());
            assertTrue(md.getPositionData(), md.getPositionData().startsWith("51.5,-0.12,4.0;"));
            // media_type 0 marks the photo; the other row must be titled Video.
            if (rows.getInt(rows.getColumnIndex("media_type")) == 0) photo = file;
            else assertEquals("Video", rows.getString(rows.getColumnIndex("media_title")));
        }
        rows.close();
        db.close();
        assertNotNull(photo);

        RecyclerView cards = browser.get().findViewById(R.id.mediaListRecycler);
        // Polled, because the list fills with cards after the browser resumes.
        idleUntil(() -> cards.getChildCount() == 2);
        View photoCard = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if ("Photo".equals(((TextView) card.findViewById(R.id.txtTitle)).getText().toString())) photoCard = card;
        }
        // the photo's thumbnail shows once its fade is over
        ImageView thumbnail = photoCard.findViewById(R.id.cardImage);
        idleUntil(() -> thumbnail.getDrawable() != null);
        // Running 600 ms of main-looper time after the drawable arrives lets the fade end, after
        // which view alpha and image alpha must both be full.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, thumbnail.getAlpha(), 0f);
        assertEquals(255, thumbnail.getImageAlpha());

        // the library lists both captures with their case number
        ListView library = Robolectric.buildActivity(LibraryActivity.class).setup().get().findViewById(R.id.libraryList);
        int listed = 0;
        // The library is shared with other runs, so only entries whose file is in captured are
        // counted. Each of them must show CLAIM as its case.
        for (int i = 0; i < library.getAdapter().getCount(); i++) {
            MediaItem item = (MediaItem) library.getAdapter().getItem(i);
            if (captured.contains(item.getFileName())) {
                listed++;
                View row = library.getAdapter().getView(i, null, library);
                assertEquals(CLAIM, ((TextView) row.findViewById(R.id.libraryCase)).getText().toString());
            }
        }
        assertEquals(2, listed);

        // view the photo
        photoCard.findViewById(R.id.cardImage).performClick();
        browser.pause();
        ActivityController<Activity_MediaViewer> viewer =
                Robolectric.buildActivity(Activity_MediaViewer.class, shadowOf(browser.get()).getNextStartedActivity()).setup();
        ImageView shown = viewer.get().findViewById(R.id.mediaPhoto);
        // Width 64 is that of the JPEG written in capture, so the viewer decoded that file.
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        viewer.get().onBackPressed();
        viewer.pause().stop().destroy();
        browser.resume();

        // hold REMOVE on the photo's card
        ViewGroup remove = photoCard.findViewById(R.id.frame_btnRemove);
        // performLongClick returns true when a long-click handler took it. Removal must drop the
        // label and the list to one item and delete the photo's file.
        assertTrue(remove.getChildAt(0).performLongClick());
        idleUntil(() -> "1 Media Item".equals(label.getText().toString()) && cards.getChildCount() == 1);
        assertTrue(!new File(photo).exists());
    }

    @Test
    public void aThumbnailThatLoadsLateStaysOffTheCardNowShowingAnotherPhoto() throws Exception {
        ImageView icon = otherMediaIcon();
        TextView label = (TextView) ((ViewGroup) icon.getParent()).getChildAt(1);
        icon.performClick();
        ActivityController<Activity_MediaBrowser> browser =
                Robolectric.buildActivity(Activity_MediaBrowser.class, shadowOf(host).getNextStartedActivity()).setup();
        View photoButton = ((ViewGroup) ((ViewGroup) browser.get().findViewById(R.id.btnLayout)).getChildAt(0)).getChildAt(0);
        // the cards' thumbnails load slowly: held until let through
        List<Runnable> thumbnails = new ArrayList<>();
        // Each task is checked when it is submitted. One submitted from within onBindViewHolder,
        // as found on the current stack, is held in thumbnails, and any other task runs at once.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (Arrays.stream(new Throwable().getStackTrace()).anyMatch(f -> f.getMethodName().equals("onBindViewHolder")))
                thumbnails.add(task);
            else task.run();
        });
        try {
            for (int n = 1; n <= 5; n++) {
                capture(browser, photoButton, label, n + (n == 1 ? " Media Item" : " Media Items"));
                // This test reads no rows, so each new file's path is taken from lastMedia for the
                // element.
                captured.add(TestSupport.lastMedia((Integer) icon.getTag()).getPath());
                Thread.sleep(1100);
            }
            // a quick scroll to the last photo and back, before any thumbnail came: the cards are reused for other photos
            RecyclerView cards = browser.get().findViewById(R.id.mediaListRecycler);
            // Twenty steps down, then twenty back up, each a third of the list height with a frame
            // after it, so the cards are bound again to other photos while their loads are held.
            // For example, a 900-pixel list scrolls in 300-pixel steps.
            for (int k = 0; k < 40; k++) {
                cards.scrollBy(0, (k < 20 ? 1 : -1) * cards.getHeight() / 3);
                TestSupport.frame();
            }
            for (int i = thumbnails.size() - 1; i >= 0; i--) thumbnails.get(i).run(); // the earliest come last
            TestSupport.frame();
            Db_Connector db = new Db_Connector(app);
            db.open();
            // Each visible card's tag names its media row. The bitmap description from
            // Robolectric's shadow must contain that row's file name, so a thumbnail loaded for
            // another photo fails the check.
            for (int i = 0; i < cards.getChildCount(); i++) {
                ImageView thumbnail = cards.getChildAt(i).findViewById(R.id.cardImage);
                Cursor row = db.getMediaItem((Integer) thumbnail.getTag());
                row.moveToFirst();
                String photo = new File(row.getString(row.getColumnIndex("media_filename"))).getName();
                row.close();
                String shown = shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getDescription();
                assertTrue(photo + " shows " + shown, shown.contains(photo));
            }
            db.close();
        } finally {
            // Restores the default executor, so later tests run their tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void captureWithGpsOffGuidesTheUserToTheLocationSettings() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Intent start = new Intent(app, CaptureActivity.class).putExtra("com.lanlara.CAPTURE_MODE", 0);
        // With GPS off, the capture screen is expected to start LocationSettingsHelpActivity.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();

        LocationSettingsHelpActivity help = Robolectric.buildActivity(LocationSettingsHelpActivity.class,
                shadowOf(capture).getNextStartedActivity()).setup().get();
        Button next = help.findViewById(R.id.help_button);
        assertEquals("Next", next.getText().toString());
        // The first Next shows the instruction. The second finishes the help screen and opens the
        // system location settings.
        next.performClick();
        assertEquals("Select High accuracy to use GPS", ((TextView) help.findViewById(R.id.help_text_view)).getText().toString());
        next.performClick();
        assertTrue(help.isFinishing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
    }

    @Test
    public void securePreviewShowsAnEncryptedPhoto() throws Exception {
        // The key comes from a password before encrypting. The encrypted file's path reaches the
        // preview through SecurePreferences under photoPreview.
        Encryption.generateKey("preview-password");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File file = new File(app.getFilesDir(), "secure.yrfcip");
        Encryption.encryptAndSaveBytes(jpeg.toByteArray(), file.getPath());
        new SecurePreferences(app).edit().putString("photoPreview", file.getPath()).apply();

        TouchImageViewActivity preview = Robolectric.buildActivity(TouchImageViewActivity.class).setup().get();
        TouchImageView img = preview.findViewById(R.id.img);
        // Width 40 is that of the encrypted JPEG, so the preview decrypted and decoded that file.
        assertEquals(40, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    }
}
