package devliving.online.securedpreferencestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the secured preference store library: string values are kept AES-GCM encrypted in
 * a private preferences file, with the key in a JDK key store file in the app's private files
 * folder (standing in for the platform key store). When the key store or a value cannot be read,
 * the recovery handler is called. Only the members the app calls do work.
 */
public class SecuredPreferenceStore implements SharedPreferences {

    private static final String PREFS_NAME = "secured_prefs";
    private static final String KEY_ALIAS = "secured_prefs_key";
    private static final char[] STORE_PASSWORD = "secured_prefs".toCharArray();

    private static SecuredPreferenceStore instance;

    private final SharedPreferences prefs;
    private final DefaultRecoveryHandler handler;
    private final KeyStore keyStore;
    private final SecretKey key;

    private SecuredPreferenceStore(Context context, DefaultRecoveryHandler handler) throws Exception {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.handler = handler;
        File file = new File(context.getFilesDir(), PREFS_NAME + ".p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        SecretKey secret = null;
        try {
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    store.load(in, STORE_PASSWORD);
                }
                secret = (SecretKey) store.getKey(KEY_ALIAS, STORE_PASSWORD);
            }
            if (secret == null && !prefs.getAll().isEmpty())
                throw new IllegalStateException("Key missing for stored values");
        } catch (Exception ex) {
            if (!handler.recover(ex, store, new ArrayList<>(prefs.getAll().keySet()), prefs))
                throw ex;
            secret = null;
        }
        if (secret == null) {
            // A new key replaces the key store file.
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            secret = generator.generateKey();
            store.load(null, null);
            store.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(secret), new KeyStore.PasswordProtection(STORE_PASSWORD));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, STORE_PASSWORD);
            }
        }
        this.keyStore = store;
        this.key = secret;
    }

    /**
     * Initialises the shared instance.
     */
    public static synchronized void init(Context context, DefaultRecoveryHandler handler) throws Exception {
        instance = new SecuredPreferenceStore(context, handler);
    }

    /**
     * Returns the shared instance, null before initialisation.
     */
    public static synchronized SecuredPreferenceStore getSharedInstance() {
        return instance;
    }

    @Override
    public String getString(String name, String defValue) {
        String stored = prefs.getString(name, null);
        if (stored == null)
            return defValue;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            if (!handler.recover(ex, keyStore, Collections.singletonList(name), prefs))
                throw new IllegalStateException(ex);
            return defValue;
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(sealed, 0, data, iv.length, sealed.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns an editor that encrypts the values it is given.
     */
    @Override
    public SecuredEditor edit() {
        return new SecuredEditor(prefs.edit());
    }

    /**
     * The library reads every preference type, but these throw UnsupportedOperationException here,
     * so only getString and edit work.
     */
    @Override public boolean contains(String name) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }
    @Override public Set<String> getStringSet(String name, Set<String> defValues) { throw new UnsupportedOperationException(); }
    @Override public int getInt(String name, int defValue) { throw new UnsupportedOperationException(); }
    @Override public long getLong(String name, long defValue) { throw new UnsupportedOperationException(); }
    @Override public float getFloat(String name, float defValue) { throw new UnsupportedOperationException(); }
    @Override public boolean getBoolean(String name, boolean defValue) { throw new UnsupportedOperationException(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }

    /**
     * Editor of the secured store: a null string removes the value, any other is encrypted.
     */
    public class SecuredEditor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor editor;

        SecuredEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public SecuredEditor putString(String name, String value) {
            if (value == null)
                editor.remove(name);
            else
                editor.putString(name, encrypt(value));
            return this;
        }

        @Override
        public void apply() {
            editor.apply();
        }

        /**
         * The library's editor supports these, but here they throw, so values are written only
         * through putString and apply.
         */
        @Override public SecuredEditor remove(String name) { throw new UnsupportedOperationException(); }
        @Override public SecuredEditor clear() { throw new UnsupportedOperationException(); }
        @Override public boolean commit() { throw new UnsupportedOperationException(); }
        @Override public SecuredEditor putStringSet(String name, Set<String> values) { throw new UnsupportedOperationException(); }
        @Override public SecuredEditor putInt(String name, int value) { throw new UnsupportedOperationException(); }
        @Override public SecuredEditor putLong(String name, long value) { throw new UnsupportedOperationException(); }
        @Override public SecuredEditor putFloat(String name, float value) { throw new UnsupportedOperationException(); }
        @Override public SecuredEditor putBoolean(String name, boolean value) { throw new UnsupportedOperationException(); }
    }
}
