/*
 * Drives the video call screens end to end against LocalServer, after logging in through
 * TestSupport. Each test presses a main-screen button, builds the activity from the intent it
 * started, and acts on the screen. It waits for server-side messages with until, which moves the
 * main looper a frame at a time. The Choreographer is paused between setup and teardown, so time
 * and animations move only through those frames. Tests check server.calls() counters, views, the
 * database rows of the claim and the audio state.
 */
package com.lanlara.b2c.SDK.WebRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.TestSupport;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private static final String CLAIM = TestSupport.CLAIM;
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Activity_B2C main;
    /**
     * Kept so a test can drive the call screen's lifecycle itself, as the first test does when it
     * pauses, stops and destroys it.
     */
    private ActivityController<?> callScreen;

    @Before
    public void logIn() throws Exception {
        // Port 0 leaves the port to the server; TestSupport reads it back with server.port() when
        // it fills in the settings.
        server = LocalServer.start(0);
        main = TestSupport.login(server);
        // Without an enabled GPS provider, the fix that locationFix simulates would not be
        // delivered to the app.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // From here frames run only as the clock moves (see until), so the call's endless animations can't hold idle() for ever.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // The paused state is static in ShadowChoreographer, so it is cleared here to keep it from
        // carrying into other tests.
        ShadowChoreographer.setPaused(false);
        server.stop();
    }

    private static void until(String what, BooleanSupplier done) {
        TestSupport.idleUntil(what, done);
    }

    /** Presses a Home button and opens the call screen it starts. */
    private <T extends Activity> T press(SVGButton.MENU_BUTTON_COMMANDS button, Class<T> screen) throws Exception {
        TestSupport.find(main.getWindow().getDecorView(), button).performClick();
        // The click can start the call screen only after work on other threads, so the test waits
        // for an intent to be queued before it takes one.
        until("the call screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the intent the app sent,
        // so extras reach it as in a real start.
        callScreen = Robolectric.buildActivity(screen, intent).setup();
        return screen.cast(callScreen.get());
    }

    private Activity_WebRTC startVirtualVisit() throws Exception {
        return press(SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_VIRTUALVISIT, Activity_WebRTC.class);
    }

    private static View startStopButton(Activity call) {
        // Relies on the start/stop control being the first child of the first child of
        // connectButtonLayout.
        return ((ViewGroup) ((ViewGroup) call.findViewById(R.id.connectButtonLayout)).getChildAt(0)).getChildAt(0);
    }

    private void locationFix() {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(51.5);
        loc.setLongitude(-0.12);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
    }

    /** The bookmark rows of the claim, each checked to have its photo and metadata. */
    private int bookmarkPhotos() {
        Db_Connector db = new Db_Connector(app);
        db.open();
        Cursor media = db.getAllMediaForClaim(CLAIM);
        int n = 0;
        while (media.moveToNext()) {
            // Each media row of the claim must be a bookmark row.
            assertEquals(1, media.getInt(media.getColumnIndex("is_media_bookmark")));
            String file = media.getString(media.getColumnIndex("media_filename"));
            // A row counts only if its file has bytes and a sidecar exists, named as the same file
            // with its extension changed to MetaData.FILE_EXTENSION.
            assertTrue(new File(file).length() > 0 && new File(MediaItem.changeFilenameExtension(file, MetaData.FILE_EXTENSION)).exists());
            n++;
        }
        media.close();
        db.close();
        return n;
    }

    @Test
    public void virtualVisitRecordsTakesBookmarksAndStops() throws Exception {
        Activity_WebRTC call = startVirtualVisit();
        TextView status = call.findViewById(R.id.status_text);
        View flip = TestSupport.find(call.getWindow().getDecorView(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_CAPTURE);
        // This first flip comes before recording starts; the facing is read only after the call is
        // up, where it is "front".
        flip.performClick(); // the preview turns to the front camera
        startStopButton(call).performClick();
        until("recording", () -> status.getVisibility() == View.VISIBLE && "Recording".contentEquals(status.getText()));
        // Starting the recording sends exactly one join to the server.
        assertEquals(1, server.calls().joins.size());
        assertEquals("front", call.mWebRTC_Client.getCameraFacing());
        flip.performClick();
        assertEquals("back", call.mWebRTC_Client.getCameraFacing());
        locationFix();
        // One fix gives exactly one location message to the server.
        until("location report", () -> server.calls().received("location").size() == 1);

        ImageView bookmark = call.findViewById(R.id.bookmarkButton);
        // The button fades in over animation frames. Those frames advance only through until, so
        // the test waits for full alpha before clicking.
        until("the bookmark button's fade", () -> bookmark.getAlpha() >= 1f);
        assertEquals(255, bookmark.getImageAlpha());
        bookmark.performClick();
        until("bookmark", () -> server.calls().received("AddBookmark").size() == 1);

        // Sent from the server side, a tap message at 640,360 makes the app add a bookmark itself,
        // bringing the count to 2.
        server.calls().send(WebRTC_Client.MSG_TAP, "x", 640, "y", 360);
        until("tap bookmark", () -> server.calls().received("AddBookmark").size() == 2);
        // There is one photo row after two bookmarks, so the test expects the tap to store a photo
        // and the button press to store none.
        assertEquals(1, bookmarkPhotos());

        // a long press on the video takes a bookmark photo at the pressed point
        ViewGroup video = call.findViewById(R.id.videoLayout);
        // The last child of videoLayout is the one drawn on top, so it receives the touch.
        View pressed = video.getChildAt(video.getChildCount() - 1);
        // Only ACTION_DOWN is sent, with no ACTION_UP. The long press fires once frames move the
        // clock in the next until.
        pressed.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 200, 0));
        until("long press bookmark", () -> server.calls().received("AddBookmark").size() == 3);
        assertEquals(2, bookmarkPhotos());

        startStopButton(call).performClick();
        until("stop", () -> server.calls().received("stopjanus").size() == 1);
        // Stopping both sends stopjanus and closes the socket; the connection count must fall to
        // 0.
        until("socket closed", () -> server.calls().connected() == 0);

        // leaving the screen puts the phone's audio back as it was
        call.onBackPressed();
        // Destroying the screen, not only pressing back, is what the audio assertions below depend
        // on.
        callScreen.pause().stop().destroy();
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void refusedStartShowsTheErrorUntilClosed() throws Exception {
        // The server's SdkPass is changed after login, so the pass the app holds no longer matches
        // and the start is refused.
        server.claim(CLAIM).getJSONObject("ServiceData").put("SdkPass", "changed-since-login");
        Activity_WebRTC call = startVirtualVisit();
        TextView label = call.findViewById(R.id.busySpinnerLabel);
        View popup = call.findViewById(R.id.busyLayout), close = call.findViewById(R.id.busyFrameConfirmation);
        startStopButton(call).performClick();
        until("error", () -> "Call Failed\nPlease try again.".contentEquals(label.getText()));
        // Moving the clock two more seconds shows that the error popup stays up and does not close
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());

        ((ViewGroup) close).getChildAt(0).performClick();
        until("popup closed", () -> popup.getVisibility() == View.GONE);
        // The refused attempt sent no "start" message.
        assertEquals(0, server.calls().received("start").size());
    }

    @Test
    public void liveAssistShowsTheMainScreenAroundItsVideosTakesOffAPeerWhoLeavesAndClosesOnBack() throws Exception {
        Activity_WebRTC_Mini call = press(SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_LIVEASSIST, Activity_WebRTC_Mini.class);
        // a translucent window without a title: the main screen shows through it
        TypedArray window = call.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowNoTitle});
        // Index 0 is windowIsTranslucent and index 1 is windowNoTitle, in the order they were
        // asked for.
        assertTrue(window.getBoolean(0, false) && window.getBoolean(1, false));
        window.recycle();
        // it keeps to the main screen's orientation, which its video areas were measured in
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, call.getRequestedOrientation());
        // The client is created asynchronously, so the null check keeps the condition from
        // throwing before it exists.
        until("recording", () -> call.mWebRTC_Client != null && call.mWebRTC_Client.recordingStarted() && !call.mBusy);
        assertTrue(TestSupport.texts(call.getWindow().getDecorView()).contains("Recording"));
        // a handler joins, leaves, and another joins
        server.calls().send(WebRTC_Client.MSG_PEER, "id", "1", "display", "Sarah Jones");
        server.calls().send(WebRTC_Client.MSG_LEAVE, "id", "1");
        server.calls().send(WebRTC_Client.MSG_PEER, "id", "2", "display", "Sam Brown");
        ViewGroup video = call.findViewById(R.id.videoLayout);
        // Child 0 is the local video and child 1 holds the remote views. That holder must have
        // exactly one view, tagged with the display name of the peer who stayed.
        until("remote views", () -> video.getChildCount() == 2 && ((ViewGroup) video.getChildAt(1)).getChildCount() == 1
                && ((ViewGroup) video.getChildAt(1)).getChildAt(0).getTag().equals("Sam Brown"));

        // the local and remote videos lie on the main screen's logo and avatar frames, whole
        for (String[] area : new String[][]{{"mLocalArea", "0"}, {"mRemoteArea", "1"}}) {
            Field field = Activity_WebRTC_Mini.class.getDeclaredField(area[0]);
            field.setAccessible(true);
            // get(null) reads a static field.
            Rect frame = (Rect) field.get(null);
            View shown = video.getChildAt(Integer.parseInt(area[1]));
            assertTrue(area[0] + " " + frame, frame.width() > 0 && frame.height() > 0);
            // The child's laid-out bounds must match the recorded frame exactly, and the next
            // check rules out any padding inside it.
            assertEquals(area[0], frame, new Rect(shown.getLeft(), shown.getTop(), shown.getRight(), shown.getBottom()));
            assertEquals(0, shown.getPaddingLeft() + shown.getPaddingTop());
        }

        call.onBackPressed();
        assertTrue(call.isFinishing());
        // Leaving by back also closes the server socket.
        until("socket closed", () -> server.calls().connected() == 0);
    }
}
