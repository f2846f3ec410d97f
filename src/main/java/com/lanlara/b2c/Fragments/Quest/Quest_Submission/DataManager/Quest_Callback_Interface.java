package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

/** The outcome of sending the answers (Quest_Connector.saveQuestionnaire). */
public interface Quest_Callback_Interface {

    /**
     * Not called when the answers are sent; the server's reply arrives through serverResponse
     * instead.
     */
    void questionAvailable(String questionData);

    /**
     * The failure outcome of sending the answers, with a message describing it.
     */
    void error(String message);

    /** The server's reply, as JSON text. */
    void serverResponse(String response);
}
