/*
 * Checks that Connection_Watcher passes network changes to its listener and that pause and resume
 * switch its receiver component off and on. The test first sets the active network to disconnected
 * and then to connected under Robolectric's ConnectivityManager, sending a broadcast after each
 * change. It then checks the listener's recorded order and reads the component's enabled setting
 * after pause and after resume.
 */
package com.lanlara.b2c.SDK.Util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Connection_WatcherTest {
    @Test
    public void reportsConnectivityChangesAndPausesItself() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        // The watcher is not kept in a variable, so the first assertion shows only that its
        // listener is called when the broadcasts arrive.
        new Connection_Watcher(new Connection_Watcher.Connection_Change_Listener() {
            public void connected() { heard.add("connected"); }
            public void connectionLost() { heard.add("lost"); }
        });
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // setPackage limits the broadcast to this app's package, so only its own receivers get it.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(context.getPackageName());

        // The network goes down first, so the expected order is "lost" and then "connected", not
        // the other way round.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(change);
        // Running the main looper here delivers the first broadcast while the network is still
        // disconnected; without it the receiver could read the connected state set on the next
        // line.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("lost", "connected"), heard);

        // The component is the watcher's receiver class, and pause and resume are called on new
        // instances. The assertions therefore read the package manager's enabled setting, not any
        // state held in one object.
        ComponentName component = new ComponentName(context, Connection_Watcher.class);
        new Connection_Watcher().pause(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(component));
        new Connection_Watcher().resume(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(component));
    }
}
