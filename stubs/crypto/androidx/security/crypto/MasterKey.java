/*
 * Stand-in for androidx.security.crypto.MasterKey (the AAR is not served by the registries here).
 * The real class names a key in the device's Android Keystore; this plain stand-in only carries the
 * alias and scheme that EncryptedSharedPreferences uses to name its keysets. There is no keystore.
 */
package androidx.security.crypto;

import android.content.Context;

public final class MasterKey {

    public enum KeyScheme { AES256_GCM }

    final String alias;

    private MasterKey(String alias) {
        this.alias = alias;
    }

    public static final class Builder {
        private final Context context;
        private KeyScheme scheme;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setKeyScheme(KeyScheme scheme) {
            this.scheme = scheme;
            return this;
        }

        public MasterKey build() {
            if (context == null || scheme == null) throw new IllegalStateException("context and key scheme are required");
            return new MasterKey("evdano_master_key");
        }
    }
}
