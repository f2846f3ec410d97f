/*
 * Keeps at most one busy spinner in a static field. Showing a spinner first dismisses any current
 * one, and cancelBusySpinner clears the field. Both the spinner and toasts use one text helper:
 * light theme text at the normal font size, on the dark theme colour.
 */
package com.lanlara.b2c.Widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Theme.ThemePack;

/** The app's themed popups: one busy spinner at a time, and toasts. */
public class StaticPopups {

    /**
     * Static, so any screen can cancel a spinner that another screen showed. The dialog holds its
     * Activity until it is cancelled.
     */
    private static Dialog mBusySpinner;

    /** Shows a modal spinner with the message, in place of any spinner already shown. */
    public static void showBusySpinner(String message, boolean cancelable, Activity activity, ThemePack theme) {
        // Replaces any spinner still showing, keeping the one-at-a-time rule.
        cancelBusySpinner();
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(theme.mThemeColourDark);
        layout.setPadding(theme.mElementMargin, theme.mElementMargin, theme.mElementMargin, theme.mElementMargin);
        layout.addView(new ProgressBar(activity));
        layout.addView(themedText(message, activity, theme));
        mBusySpinner = new Dialog(activity);
        mBusySpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background hides the default dialog frame, so only the dark layout
        // shows.
        mBusySpinner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mBusySpinner.setContentView(layout);
        // When cancelable, the back key can dismiss the spinner, but mBusySpinner still holds the
        // dialog until cancelBusySpinner runs.
        mBusySpinner.setCancelable(cancelable);
        mBusySpinner.show();
    }

    /** Dismisses the spinner, if one is shown. */
    public static void cancelBusySpinner() {
        if (mBusySpinner != null) {
            try {
                // dismiss can throw once the owning window is gone; the field is cleared either
                // way.
                mBusySpinner.dismiss();
            } catch (RuntimeException e) {
                // its activity is already gone
            }
            mBusySpinner = null;
        }
    }

    public static void showToastMessage(String message, Context context, ThemePack theme, int toastLength) {
        Toast toast = Toast.makeText(context, message, toastLength);
        TextView text = themedText(message, context, theme);
        text.setBackgroundColor(theme.mThemeColourDark);
        // setView replaces the toast's default look with the themed text.
        toast.setView(text);
        toast.show();
    }

    private static TextView themedText(String message, Context context, ThemePack theme) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTypeface(theme.mTypeFace);
        text.setTextColor(theme.mTextColourLight);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.mFontSizeNormal);
        // Horizontal insets use the margin and vertical ones the smaller padding; at scale 1.0
        // that is 12 px by 8 px.
        text.setPadding(theme.mElementMargin, theme.mElementPadding, theme.mElementMargin, theme.mElementPadding);
        return text;
    }
}
