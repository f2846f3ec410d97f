package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

/** An on-screen log for debugging: each message is logged and added as a line of the view. */
public class Debug_ViewLogger extends TextView {

    public Debug_ViewLogger(Context context) {
        super(context);
    }

    public void log(String message) {
        Log.d("Debug_ViewLogger", message);
        // Each message ends its own line; this class never trims the text.
        append(message + "\n");
    }
}
