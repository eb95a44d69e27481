package devliving.online.securedpreferencestore;

import android.content.SharedPreferences;

import java.security.KeyStore;
import java.util.List;

/**
 * Stand-in for the secured preference store's recovery handler: called when the key store or a
 * stored value cannot be read. The default clears the store and reports it recovered.
 */
public class DefaultRecoveryHandler {

    /**
     * @param e the failure
     * @param keyStore the key store, null when it could not be loaded
     * @param badKeys the preference keys that could not be read
     * @param prefs the preferences file holding the encrypted values
     * @return true when the store may go on
     */
    protected boolean recover(Exception e, KeyStore keyStore, List<String> badKeys, SharedPreferences prefs) {
        // Only the stored values are cleared here; the library's handler also deletes the key
        // store entries.
        prefs.edit().clear().commit();
        return true;
    }
}
