package com.garvevik.caralarm;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    /**
     * True when the system reports a connected network. The application of the running process
     * gives the connectivity service, since callers pass no context.
     */
    public static boolean isNetworkAvailable()
    {
        try
        {
            Application app = (Application)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return null != info && info.isConnected();
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
