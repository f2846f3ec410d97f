/*
 * Drives the logged-in main activity under Robolectric against a local server that is started for
 * each test and stopped after it. Each test begins from the activity that login returns. It then
 * acts on the window or on the database through Db_Connector, and idles the looper until the
 * expected screen, dialog state or row appears. The tests cover the questionnaire sync and its
 * spinner, logout after a refused auth code, help and back across a pause, explicit logout,
 * messages and status rows, the second help screen, and the avatar's licence stop.
 */
package com.lanlara.b2c;

import static com.lanlara.b2c.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlara.b2c.Avatar.Activity_Avatar;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Help.Fragment_Help2;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Activity_B2CTest {
    /**
     * Created before each test and stopped after it; login(server) points the app at it.
     */
    private LocalServer server;
    private Activity_B2C main;

    @Before
    public void startServerAndLogIn() throws Exception {
        server = LocalServer.start(0);
        // Every test starts from this already logged-in main screen.
        main = login(server);
    }

    @After
    public void stopServer() { server.stop(); }

    /**
     * The right-hand toolbar label tells the tests which screen is showing, for example "Help" or
     * "Status".
     */
    private String title() { return ((TextView) main.findViewById(R.id.toolbar_label_right)).getText().toString(); }

    /**
     * The decor view covers the whole window, so text searches also reach fragments and overlays.
     */
    private View screen() { return main.getWindow().getDecorView(); }

    /**
     * Closes the cursor after counting, so the polling lambdas that call this many times leave no
     * cursors open.
     */
    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void mainScreenSyncsTheQuestionnaireAndShowsTheUserAndHome() {
        // Opened before idling, because the lambda below polls the questionnaire table on every
        // pass.
        Db_Connector db = new Db_Connector(main);
        db.open();
        // Taken straight after login and before any idling, while the sync spinner is still the
        // latest dialog.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(texts(spinner.getWindow().getDecorView()).contains("Syncing Questionnaire.."));
        // The spinner is awaited only after exactly one questionnaire row for the claim is stored.
        idleUntil("the questionnaire", () -> count(db.getQuest(CLAIM)) == 1);
        idleUntil("the sync spinner to close", () -> !spinner.isShowing());
        db.close();
        assertEquals("Mr J Smith", ((TextView) main.findViewById(R.id.toolbar_label_left)).getText().toString());
        String home = texts(screen());
        // The whole home text is the failure message, so a missing label shows what the screen
        // held instead.
        for (String label : new String[]{"Your Claim", "Live View", "Live Assist", "Help", "Logout"}) assertTrue(home, home.contains(label));
    }

    @Test
    public void aSyncWithoutAnAuthCodeClosesItsSpinnerAndARefusedOneLogsOut() {
        // The login's own sync must end first, or its spinner could still be the latest dialog
        // when the next activity is checked.
        Dialog first = ShadowDialog.getLatestDialog();
        idleUntil("the first sync", () -> !first.isShowing());
        Db_Connector db = new Db_Connector(main);
        db.open();
        // With the quest and auth tables empty, a newly set-up activity has no auth code to sync
        // with.
        db.clearTable("table_quest");
        db.clearTable("table_auth");
        Robolectric.buildActivity(Activity_B2C.class).setup();
        // A spinner from the new activity would have to be the latest dialog, so this shows that
        // no sync was started.
        assertFalse("nothing to sync without an auth code", ShadowDialog.getLatestDialog().isShowing());

        // An auth row whose code the server refuses; the activity set up next syncs with it and
        // must log itself out.
        ContentValues refused = new ContentValues();
        refused.put("auth_code", "refused");
        refused.put("claim_ref", CLAIM);
        db.insertNewAuth(refused);
        Activity_B2C again = Robolectric.buildActivity(Activity_B2C.class).setup().get();
        // The refusal finishes the activity and leaves no current login row.
        idleUntil("the auto logout", again::isFinishing);
        assertEquals(0, count(db.getCurrentLogin()));
        db.close();
    }

    @Test
    public void helpOpensAndBackReturnsHomeEvenAfterAPause() {
        clickLabel(screen(), "Help");
        idleUntil("help", () -> "Help".equals(title()));
        // Back from help must return home and must not end the session.
        main.onBackPressed();
        idleUntil("home", () -> !"Help".equals(title()));
        clickLabel(screen(), "Help");
        idleUntil("help", () -> "Help".equals(title()));
        // A pause and resume between opening help and pressing back; back must still go home,
        // unlike back on home, which finishes the activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        main.onBackPressed();
        // Checked at once, before any idling, because the logout would finish the activity
        // straight away.
        assertFalse("back on help must not log out", main.isFinishing());
        idleUntil("home", () -> texts(screen()).contains("Your Claim"));
    }

    @Test
    public void logoutAndBackOnHomeEndTheSession() {
        // Logout starts the login activity and clears the stored login with no idling needed.
        clickLabel(screen(), "Logout");
        assertEquals(Activity_Avatar_Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Db_Connector db = new Db_Connector(main);
        db.open();
        assertEquals(0, count(db.getCurrentLogin()));

        // A second login, used to show that back on home also finishes the activity and leaves no
        // login row.
        Activity_B2C again = login(server);
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(0, count(db.getCurrentLogin()));
        db.close();
    }

    @Test
    public void messagesGetAReplyAndStatusRowsToggle() {
        // The messages screen is opened through the activity's fragment callback rather than a
        // menu click.
        main.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_MESSAGES);
        idleUntil("messages", () -> main.findViewById(R.id.etxtMessage) != null);
        ((EditText) main.findViewById(R.id.etxtMessage)).setText("Where is my assessor?");
        clickLabel(screen(), "Send");
        RecyclerView list = main.findViewById(R.id.cardList);
        // Waits for at least three cards, which include the sent message and the reply.
        idleUntil("the reply", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        Db_Connector db = new Db_Connector(main);
        db.open();
        Cursor messages = db.getAllMessages(CLAIM);
        // The newest stored row has message_type 0 and the row before it holds the sent text, so
        // the reply is stored after the user's message.
        assertTrue(messages.moveToLast());
        assertEquals(0, messages.getInt(messages.getColumnIndex("message_type")));
        assertTrue(messages.moveToPrevious());
        assertEquals("Where is my assessor?", messages.getString(messages.getColumnIndex("message_content")));
        messages.close();
        db.close();

        main.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_STATUS);
        idleUntil("status", () -> "Status".equals(title()));
        RecyclerView rows = main.findViewById(R.id.cardList);
        // Five rows for the claim; the child count also makes sure the rows are laid out before
        // one is clicked.
        idleUntil("status rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 5 && rows.getChildCount() > 0);
        View row = rows.getChildAt(0).findViewById(R.id.detailsContainer);
        // The cast assumes a plain colour background; a click on the details container must change
        // that colour.
        int before = ((ColorDrawable) row.getBackground()).getColor();
        row.performClick();
        assertNotEquals(before, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void help2OpensAsAnActivity() {
        // Fragment_Help2 is built directly as an activity, without the main screen.
        Fragment_Help2 help = Robolectric.buildActivity(Fragment_Help2.class).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.txtBottomInfo)).getText().toString().contains("v1.2.43"));
    }

    @Test
    public void avatarStopsAtTheLicenceAndTheAppCarriesOn() throws Exception {
        CountDownLatch engineDone = new CountDownLatch(1);
        // The GL view must be attached before work can be queued on its thread.
        idleUntil("the avatar view", () -> main.mGLSurfaceView.isAttachedToWindow());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Queued on the avatar view's GL thread after the main looper has idled, so it runs after
        // the work queued before it; the ten-second wait bounds a stuck thread.
        main.mGLSurfaceView.runOnGLThread(engineDone::countDown);
        assertTrue(engineDone.await(10, TimeUnit.SECONDS));
        // The licence check leaves the static API instance null, and the Help click that follows
        // shows the app still responds.
        assertNull("the licence check refuses the avatar", Activity_Avatar.mLivingActorAPIInstance);
        clickLabel(screen(), "Help");
        idleUntil("help", () -> "Help".equals(title()));
    }
}
