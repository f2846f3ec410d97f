package com.lanlara.b2c.Login;

import java.io.UnsupportedEncodingException;

/** The outcome of a Login_Connector.login call. */
public interface Login_Callback {

    /** A full login succeeded; its details are stored in the database. */
    void loginSuccess(String authString);

    /** A login for a fresh auth code succeeded (LOGIN_FOR_AUTH). */
    void loginForAuthSuccess(String authString) throws UnsupportedEncodingException;

    /**
     * The login was refused; kept apart from noConnection so the two can be reported differently.
     */
    void loginFail();

    /**
     * The request could not be made at all; no login result exists.
     */
    void noConnection();
}
