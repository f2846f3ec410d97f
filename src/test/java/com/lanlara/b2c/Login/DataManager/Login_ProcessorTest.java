/*
 * Feeds login answers from a LocalServer into Login_Processor.parseForResult and reads back the
 * tables it fills for the claim. The PIN "4821" must fill the auth, customer, claim handler and
 * service rows. "0000" must make parseForResult return false and leave the auth and customer
 * tables empty. Each test starts its own server, and stopServer skips the stop when no server was
 * started.
 */
package com.lanlara.b2c.Login.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.server.LocalServer;
import com.lanlara.b2c.server.ServerCalls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Login_ProcessorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private static String column(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void loginAnswerFillsTheClaimTables() throws Exception {
        server = LocalServer.start(0);
        JSONObject answer = ServerCalls.login(server, "CLM-100234", "4821");
        assertTrue(Login_Processor.parseForResult(answer, context, "CLM-100234"));

        Db_Connector db = new Db_Connector(context);
        db.open();
        Cursor auth = db.getAuth("CLM-100234"), customer = db.getCustomer("CLM-100234"),
                handler = db.getClaimHandler("CLM-100234"), service = db.getServiceData("CLM-100234");
        // All four cursors must have a row; && stops at the first empty one, which fails the
        // assertion.
        assertTrue(auth.moveToFirst() && customer.moveToFirst() && handler.moveToFirst() && service.moveToFirst());
        // The stored auth_code must be the AuthCode of the same answer.
        assertEquals(answer.getJSONObject("ServiceResult").getString("AuthCode"), column(auth, "auth_code"));
        assertEquals("Smith", column(customer, "customer_surname"));
        assertEquals("TN24 9AB", column(customer, "customer_address5"));
        assertEquals("Sarah Jones", column(handler, "handler_name"));
        // The service row keeps the address of the server that answered, here the local server's.
        assertEquals(server.address(), column(service, "server"));
        assertEquals("sdk-4821-pass", column(service, "sdk_password"));
        auth.close(); customer.close(); handler.close(); service.close();
        db.close();
    }

    @Test
    public void failedLoginStoresNoAuthCode() throws Exception {
        server = LocalServer.start(0);
        JSONObject answer = ServerCalls.login(server, "CLM-100234", "0000");
        assertFalse(Login_Processor.parseForResult(answer, context, "CLM-100234"));

        Db_Connector db = new Db_Connector(context);
        db.open();
        Cursor auth = db.getAuth("CLM-100234"), customer = db.getCustomer("CLM-100234");
        // Summing both counts asserts in one step that neither table got a row.
        assertEquals(0, auth.getCount() + customer.getCount());
        auth.close(); customer.close();
        db.close();
    }
}
