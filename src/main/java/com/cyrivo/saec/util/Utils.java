/*
 * Static helpers: checking whether the GPS provider is enabled and whether a network is connected,
 * formatting a span of milliseconds as a clock string, and averaging a list while ignoring zeros.
 */
package com.cyrivo.saec.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

public class Utils
{
    public static boolean isGPSOnline(Context ctx) {
        LocationManager lManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        return lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so the null test
        // comes first; true needs a CONNECTED state or detailed state and isConnected to agree.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && (netInfo.getState().equals(NetworkInfo.State.CONNECTED) || (netInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)))) {
            return netInfo.isConnected();
        }
        return false;
    }

    public static String formatDuration(final long timeDiff) {
        // The pattern built is %02d; hours are not wrapped at 24, so 90061000 ms gives 25:01:01,
        // and leftover milliseconds are dropped.
        String myFormatString = String.format("%%0%dd", 2);

        long elapsedTime = timeDiff / 1000;
        String seconds = String.format(myFormatString, elapsedTime % 60);
        String minutes = String.format(myFormatString, (elapsedTime % 3600) / 60);
        String hours = String.format(myFormatString, elapsedTime / 3600);

        return hours + ":" + minutes + ":" + seconds;
    }

    public static double getAverage(List<Double> doubleList)
    {
        double toReturn = 0;
        int size = 0;
        // Zeros count toward neither sum nor size, so [2.0, 0.0, 3.0] averages 2.5; an empty or
        // all-zero list gives 0.
        for (double d : doubleList) {
            if (d != 0) {
                toReturn += d;
                size++;
            }
        }

        if (size > 0)
            toReturn = toReturn / size;
        else
            toReturn = 0;

        return Math.round(toReturn * 100.0) / 100.0;
    }
}
