/*
 * Stand-in for androidx.security.crypto.EncryptedSharedPreferences (the AAR is not served by the
 * registries here), with the members the app calls. It really encrypts, through Tink: keys with
 * AES-256-SIV (deterministic, so a key can be found again), string values with AES-256-GCM bound to
 * their encrypted key. The two keysets are kept in a plain prefs file beside the data: that file stands
 * in for the device keystore, which this stand-in does not have.
 */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.TinkJsonProtoKeysetFormat;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.daead.DeterministicAeadConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class EncryptedSharedPreferences implements SharedPreferences {

    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private final SharedPreferences store;
    private final DeterministicAead keyCipher;
    private final Aead valueCipher;
    private final byte[] fileName;

    private EncryptedSharedPreferences(SharedPreferences store, DeterministicAead keyCipher,
                                       Aead valueCipher, String fileName) {
        this.store = store;
        this.keyCipher = keyCipher;
        this.valueCipher = valueCipher;
        this.fileName = fileName.getBytes(StandardCharsets.UTF_8);
    }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
                                           PrefKeyEncryptionScheme keyScheme,
                                           PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException {
        DeterministicAeadConfig.register();
        AeadConfig.register();
        SharedPreferences keysets = context.getSharedPreferences(
                fileName + "_keysets_" + masterKey.alias, Context.MODE_PRIVATE);
        DeterministicAead keyCipher = keyset(keysets, "key_keyset", "AES256_SIV")
                .getPrimitive(DeterministicAead.class);
        Aead valueCipher = keyset(keysets, "value_keyset", "AES256_GCM").getPrimitive(Aead.class);
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE),
                keyCipher, valueCipher, fileName);
    }

    /** Loads the keyset under name, or makes one from the template and keeps it. */
    private static KeysetHandle keyset(SharedPreferences keysets, String name, String template)
            throws GeneralSecurityException {
        String json = keysets.getString(name, null);
        if (json != null) return TinkJsonProtoKeysetFormat.parseKeyset(json, InsecureSecretKeyAccess.get());
        KeysetHandle handle = KeysetHandle.generateNew(KeyTemplates.get(template));
        keysets.edit().putString(name, TinkJsonProtoKeysetFormat.serializeKeyset(handle,
                InsecureSecretKeyAccess.get())).commit();
        return handle;
    }

    private String encryptKey(String key) {
        try {
            return Base64.encodeToString(keyCipher.encryptDeterministically(
                    key.getBytes(StandardCharsets.UTF_8), fileName), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("could not encrypt key " + key, e);
        }
    }

    @Override
    public String getString(String key, String defValue) {
        String encKey = encryptKey(key);
        String raw = store.getString(encKey, null);
        if (raw == null) return defValue;
        try {
            byte[] plain = valueCipher.decrypt(Base64.decode(raw, Base64.NO_WRAP),
                    encKey.getBytes(StandardCharsets.UTF_8));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("could not decrypt value of " + key, e);
        }
    }

    @Override
    public boolean contains(String key) {
        return store.contains(encryptKey(key));
    }

    @Override
    public Editor edit() {
        return new EncryptedEditor();
    }

    private final class EncryptedEditor implements Editor {
        private final Map<String, String> puts = new HashMap<>();
        private boolean clear;

        @Override
        public Editor putString(String key, String value) {
            puts.put(key, value);
            return this;
        }

        @Override
        public Editor clear() {
            clear = true;
            return this;
        }

        private Editor write() {
            Editor out = store.edit();
            if (clear) out.clear();
            for (Map.Entry<String, String> e : puts.entrySet()) {
                String encKey = encryptKey(e.getKey());
                if (e.getValue() == null) {
                    out.remove(encKey);
                    continue;
                }
                try {
                    // The real class encrypts a type tag and length ahead of the value bytes. Here
                    // the bare UTF-8 string is encrypted, so the two stored formats differ.
                    byte[] cipher = valueCipher.encrypt(e.getValue().getBytes(StandardCharsets.UTF_8),
                            encKey.getBytes(StandardCharsets.UTF_8));
                    out.putString(encKey, Base64.encodeToString(cipher, Base64.NO_WRAP));
                } catch (GeneralSecurityException ex) {
                    throw new SecurityException("could not encrypt value of " + e.getKey(), ex);
                }
            }
            return out;
        }

        @Override
        public void apply() {
            write().apply();
        }

        @Override
        public boolean commit() {
            return write().commit();
        }

        // Not called by the app: only string values are kept.
        @Override public Editor putStringSet(String key, Set<String> values) { throw unsupported(); }
        /**
         * The real editor also stores ints, longs, floats, booleans and string sets; here each of
         * these throws.
         */
        @Override public Editor putInt(String key, int value) { throw unsupported(); }
        @Override public Editor putLong(String key, long value) { throw unsupported(); }
        @Override public Editor putFloat(String key, float value) { throw unsupported(); }
        @Override public Editor putBoolean(String key, boolean value) { throw unsupported(); }
        @Override public Editor remove(String key) { return putString(key, null); }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("only string values are kept");
    }

    // Not called by the app: only string values are kept.
    @Override public Map<String, ?> getAll() { throw unsupported(); }
    /**
     * The real class decrypts and returns every supported type, implements getAll and notifies
     * change listeners; here each of these methods throws UnsupportedOperationException.
     */
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { throw unsupported(); }
    @Override public int getInt(String key, int defValue) { throw unsupported(); }
    @Override public long getLong(String key, long defValue) { throw unsupported(); }
    @Override public float getFloat(String key, float defValue) { throw unsupported(); }
    @Override public boolean getBoolean(String key, boolean defValue) { throw unsupported(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { throw unsupported(); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { throw unsupported(); }
}
