/*
 * Receives broadcasts and, on each one, checks the active network through ConnectivityManager,
 * then calls connected or connectionLost on a listener. The listener is held statically, so
 * instances made with the no-argument constructor still report to the last listener registered.
 * pause and resume turn the receiver component off or on through PackageManager.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection_Watcher extends BroadcastReceiver
{

    /**
     * Shared by all instances. Each callback constructor call replaces it, and nothing here clears
     * it.
     */
    private static Connection_Change_Listener mCallBack;

    public Connection_Watcher()
    {
        super();
    }

    public Connection_Watcher(Connection_Change_Listener callback)
    {
        mCallBack = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent's action is not inspected, so any broadcast delivered here triggers a fresh
        // check.
        if(haveNetworkConnection(context))
        {
            if(mCallBack != null)
            {
                mCallBack.connected();
            }
        }
        else
        {
            if(mCallBack != null)
            {
                mCallBack.connectionLost();
            }
        }
    }

    private boolean haveNetworkConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network or a network that is not connected both count as lost.
        if(activeNetwork != null && activeNetwork.isConnected() != false)
        {
           return true;
        }else return false;
    }


    public interface Connection_Change_Listener
    {
        void connected();

        void connectionLost();
    }

    public void pause(Context context)
    {
        PackageManager pm = context.getPackageManager();
        ComponentName connectionWatcherName = new ComponentName(context.getApplicationContext(), Connection_Watcher.class);
        // Disabling the component stops the system delivering its broadcasts, and DONT_KILL_APP
        // keeps the process running.
        pm.setComponentEnabledSetting(connectionWatcherName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public void resume(Context context)
    {
        PackageManager pm = context.getPackageManager();
        ComponentName connectionWatcherName = new ComponentName(context.getApplicationContext(), Connection_Watcher.class);
        pm.setComponentEnabledSetting(connectionWatcherName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

}
