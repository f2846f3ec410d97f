/*
 * The contract a host implements so its fragments can report back to it. Fragments send EVENT
 * values: theme changes, requests to switch fragments or go back, changes to the logo button's
 * command, launches and log-out. Other methods ask the host to run an avatar animation or sequence
 * and report presses of the submit button. Fragment_Help only ever sends SWITCH_FRAGMENT_HELP_BACK
 * through it.
 */
package com.lanlara.b2c.Fragments;

import android.graphics.Rect;

import com.lanlara.b2c.Avatar.AvatarHelper;

public interface Fragment_CallBack {

    public enum EVENT{

        THEME_CHANGED,

        SWITCH_FRAGMENT_HOME,
        SWITCH_FRAGMENT_HOME_INITIALISE_UPLOAD,
        SWITCH_FRAGMENT_QUESTIONNAIRE,
        SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION,
        SWITCH_FRAGMENT_MESSAGES,
        SWITCH_FRAGMENT_STATUS,
        SWITCH_FRAGMENT_HELP,
        SWITCH_FRAGMENT_HELP_BACK,

        LOGO_BUTTON_SET_COMMAND_SUBMIT,
        LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE,
        LOGO_BUTTON_SET_COMMAND_SUBMIT_CONFIRM,
        LOGO_BUTTON_SET_COMMAND_BACK,
        LOGO_BUTTON_SET_COMMAND_DEFAULT,

        LAUNCH_LIVE_ASSIST,
        LAUNCH_VIRTUAL_VISIT,

        LOG_OUT,
    }

    public void processNewEvent(EVENT anEvent);

    /**
     * This overload passes a screen rectangle along with the event, for handlers that need a
     * position or bounds.
     */
    public void processNewEvent(EVENT anEvent, Rect theRect);

    public void RunAnimation(AvatarHelper.AVATAR_ANIMS anim);

    public void Avatar_PlaySequence(String guid, boolean forceEarlyStop);

    public void Avatar_PlaySequenceData(String key, String data);

    public void submitButtonPressedCallBack();
}
