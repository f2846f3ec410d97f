/*
 * UI tests of the login screen, run against a LocalServer that is started before each test and
 * stopped after it. They cover the launcher redirect, the settings dialog, and login outcomes,
 * checked through started activities, dialogs, toasts, SecurePreferences and the login table.
 * login, openLogin, typeAndLogin, idleUntil, find, clickLabel, CLAIM and PIN come from
 * TestSupport.
 */
package com.lanlara.b2c.Login;

import static com.lanlara.b2c.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class Activity_Avatar_LoginTest {
    private LocalServer server;

    @Before
    public void startServer() throws Exception { server = LocalServer.start(0); }

    @After
    public void stopServer() { server.stop(); }

    /**
     * Counts the rows in the current-login table. A new connector is opened and closed on each
     * call, so the count shows what the activities wrote by then.
     */
    private int logins() {
        Db_Connector db = new Db_Connector(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.getCurrentLogin();
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    @Test
    public void launcherSendsALoggedOutUserToLogin() {
        // With nothing logged in, the launcher must start Activity_Avatar_Login and finish itself.
        Activity_B2C main = Robolectric.buildActivity(Activity_B2C.class).setup().get();
        assertEquals(Activity_Avatar_Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsDialogEditsAddressSecureAndSendsLogs() throws Exception {
        Activity_Avatar_Login login = Robolectric.buildActivity(Activity_Avatar_Login.class).setup().visible().get();
        // Opens the settings dialog through the settings command of the menu buttons.
        find(login.getWindow().getDecorView(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_SETTINGS).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertEquals(login.getString(R.string.default_server_address), ((EditText) settings.findViewById(R.id.serverAddress)).getText().toString());
        TextView protocol = settings.findViewById(R.id.serverProtocol);
        // The protocol label reads https while checkSecure is checked, and unchecking the box must
        // switch it to http.
        assertEquals("https", protocol.getText().toString());
        ((CheckBox) settings.findViewById(R.id.checkSecure)).setChecked(false);
        assertEquals("http", protocol.getText().toString());

        // Gives the send-logs button a file named b2clog.txt in the external files directory.
        try (FileWriter log = new FileWriter(new File(login.getExternalFilesDir(null), "b2clog.txt"))) { log.write("line"); }
        settings.findViewById(R.id.sendLogsButton).performClick();
        // The click is expected to start a chooser that wraps an ACTION_SEND intent, and to
        // dismiss the dialog.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertFalse(settings.isShowing());
    }

    @Test
    public void loginAcceptsTermsAndStoresTheSession() {
        Activity_B2C main = login(server);
        // The main activity reached after login must stay open. One login row, plus the server
        // address, claim and PIN in SecurePreferences, show that the session was stored.
        assertFalse(main.isFinishing());
        assertEquals(1, logins());
        SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
        assertEquals(server.address(), prefs.getString("inet_server_addr", null));
        assertEquals(CLAIM, prefs.getString("store_claim_ref", null));
        assertEquals(PIN, prefs.getString("inet_pincode", null));
    }

    @Test
    public void declinedTermsStayOnLogin() {
        Activity_Avatar_Login login = openLogin(server);
        typeAndLogin(login, CLAIM, PIN);
        // Waits until the latest dialog is the terms dialog, recognised by its No button.
        idleUntil("the terms", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogNo) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogNo).performClick();
        // Declining must close the dialog, start no activity and store no login.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, logins());
    }

    @Test
    public void wrongPinOrNoServerLeaveTheScreenUsable() {
        Activity_Avatar_Login login = openLogin(server);
        // A PIN other than PIN is refused; the wait ends when the attempt's dialog closes.
        typeAndLogin(login, CLAIM, "0000");
        idleUntil("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        // With the server stopped, the next attempt fails on the connection rather than on the
        // PIN.
        server.stop();
        typeAndLogin(login, CLAIM, PIN);
        idleUntil("no connection", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, logins());
        // After both failures, pressing Login must still start a new attempt, which shows as a
        // newly shown dialog.
        clickLabel(login.getWindow().getDecorView(), "Login");
        assertTrue("a new attempt starts", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyServerAddressIsToasted() {
        Activity_Avatar_Login login = Robolectric.buildActivity(Activity_Avatar_Login.class).setup().get();
        find(login.getWindow().getDecorView(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_SETTINGS).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.serverAddress)).setText("");
        typeAndLogin(login, CLAIM, PIN);
        assertEquals("Please enter server address.", ShadowToast.getTextOfLatestToast());
    }
}
