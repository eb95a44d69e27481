/*
 * Stores and reads the server url, username and password under fixed keys in the shared
 * SecuredPreferenceStore instance. The getters return null for a key that has not been saved.
 * hasCredentials reports true only when all three read back non-null, so an empty value saved
 * through saveCredentials counts as missing.
 */
package com.valsavan.nokia.androidappsinstallationapp.util;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

public final class ServerCredentials  {

    private static final String URL = "url";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";


    public static String getUrl() {
        // Each getter reads the store on every call; nothing is cached in this class.
        return SecuredPreferenceStore.getSharedInstance().getString(URL, null);
    }

    public static String getUsername() {

        return SecuredPreferenceStore.getSharedInstance().getString(USERNAME, null);
    }

    public static String getPassword() {

        return SecuredPreferenceStore.getSharedInstance().getString(PASSWORD, null);
    }

    /**
     * Saves the server credentials; empty values are stored as null.
     *
     * @param url  server url
     * @param username  username
     * @param password  password
     */
    public static void saveCredentials(String url, String username, String password) {
        SecuredPreferenceStore.SecuredEditor editor = SecuredPreferenceStore.getSharedInstance().edit();
        editor.putString(URL, ((url != null) && (url.length() > 0)) ? url : null);
        editor.putString(USERNAME, ((username != null) && (username.length() > 0)) ? username : null);
        editor.putString(PASSWORD, ((password != null) && (password.length() > 0)) ? password : null);
        // All three values are written together in one editor, so a save replaces the whole set.
        editor.apply();
    }

    /**
     * Checks each value in turn and stops at the first null. For example, a saved url and username
     * with an empty password gives false.
     */
    public static boolean hasCredentials() {
        if (getUrl() == null) {
            return false;
        }
        if (getPassword() == null) {
            return false;
        }
        if (getUsername() == null) {
            return false;
        }
        return true;
    }
}
