package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import org.json.JSONException;

/** The outcome of downloading a questionnaire (Quest_Connector.getInitialQuestionnaire). */
public interface Quest_Callback_Interface {

    /** The questionnaire and its section files are stored. */
    void questionAvailable(String guid) throws JSONException;

    /**
     * The failing outcome, carrying its message.
     */
    void error(String errorMessage);
}
