/*
 * Wraps ConnectivityManager lookups to answer whether the device is online, on Wi-Fi, or has a
 * network of a given type. The boolean checks build on the two lookup methods, and the by-type
 * lookup can fall back to the active network's info.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static NetworkInfo getNetworkInfoByType(Context context, int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi and mobile types are searched, and for them the first network with that type
        // wins; when none matches, or for any other type, the active network's info is returned
        // instead.
        if(type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE){
            for(Network network : connectivityManager.getAllNetworks()){
                if(connectivityManager.getNetworkInfo(network).getType() == type){
                    return connectivityManager.getNetworkInfo(network);
                }

            }
        }
        return connectivityManager.getActiveNetworkInfo();
    }


    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean  isNetworkConnected(Context context){
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() &&
                (info.getType() == ConnectivityManager.TYPE_WIFI
                        || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isWifiConnected(Context context){
        NetworkInfo info = getNetworkInfoByType(context, ConnectivityManager.TYPE_WIFI);
        // The type is checked again because getNetworkInfoByType can fall back to the active
        // network, which may be mobile.
        return info != null && info.isConnected() &&
                (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isActiveNetworkWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() &&
                (info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
