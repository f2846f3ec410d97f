package com.lanlara.b2c.Fragments;

/** Events the host activity forwards to the fragment on show. */
public interface Fragment_ForwardComms {

    enum EVENT { LOGO_BUTTON_PRESSED, WOMAN_BUTTON_PRESSED }

    /**
     * On LOGO_BUTTON_PRESSED, Fragment_Quest saves its section before switching to submission.
     */
    void processNewEvent(EVENT event);
}
