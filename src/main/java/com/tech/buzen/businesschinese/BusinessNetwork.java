/*
 * Reports whether the device has an active network, and returns false when the connectivity
 * service is unavailable or no network is active; it does not test whether that network reaches
 * the internet.
 */
package com.tech.buzen.businesschinese;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BusinessNetwork {
    public static boolean isNetworkAvailable(Context cxt) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager==null)return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
}
