// Stand-in for the Splunk MINT crash-reporting SDK (a hosted service, not to be had here): no-op.
package com.splunk.mint;

import android.content.Context;

public final class Mint {
    private Mint() {}

    public static void initAndStartSession(Context context, String apiKey) {}

    public static void leaveBreadcrumb(String crumb) {}
}
