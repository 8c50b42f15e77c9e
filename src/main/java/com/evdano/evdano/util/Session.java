/*
 * Stores the login token, username and nickname in encrypted preferences that are created lazily
 * on first access. prefs builds an AES256_GCM master key and the encrypted preferences once, under
 * a class lock. If that throws, it opens a plain private preferences file with the same name
 * instead. In the same locked step it moves any session held in the older plaintext file across
 * and then empties that file. Reads return an empty string for missing values, and a non-empty
 * token counts as logged in.
 */
package com.evdano.evdano.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.evdano.evdano.EvdanoApp;

/**
 * 登录会话的本地持久化 —— 使用 EncryptedSharedPreferences 存储，
 * 键以 AES-256-SIV、值以 AES-256-GCM 加密；加密存储不可用时降级为私有明文存储。
 */
public final class Session {

    private Session() {}
    private static final String TAG = "EvdanoSession";

    private static final String PREFS = "evdano_session_encrypted";
    private static final String LEGACY_PREFS = "evdano_session";  // 旧版明文，用于一次性迁移
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";

    /**
     * volatile so that the double-checked lock in prefs publishes a fully created instance to
     * other threads.
     */
    private static volatile SharedPreferences _prefs;
    /**
     * Set once per process, so migration runs at most once, even when it fails.
     */
    private static volatile boolean _migrated;

    private static SharedPreferences prefs() {
        if (_prefs == null) {
            // 双重检查锁定确保加密存储只创建一次
            synchronized (Session.class) {
                if (_prefs == null) {
                    Context ctx = EvdanoApp.getContext();
                    try {
                        MasterKey masterKey = new MasterKey.Builder(ctx)
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build();
                        _prefs = EncryptedSharedPreferences.create(
                                ctx,
                                PREFS,
                                masterKey,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    } catch (Throwable t) {
                        // 若加密存储初始化失败，降级为普通存储而非崩溃
                        Log.w(TAG, "加密会话存储初始化失败，降级为私有明文存储", t);
                        // Values written after this fallback are stored unencrypted in the private
                        // file.
                        _prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    }
                    // 首次访问触发一次性迁移：将旧版明文中的会话数据搬入加密存储
                    migrateLegacyIfNeeded(ctx);
                }
            }
        }
        return _prefs;
    }

    /**
     * 将旧版明文 SharedPreferences 中的 token / username / nickname 迁移到加密存储，
     * 完成后清除旧版文件以防明文残留。已迁移或无旧数据时为空操作。
     */
    private static void migrateLegacyIfNeeded(Context ctx) {
        if (_migrated) return;
        // Marked before the work starts, so a failure below is not retried on later calls.
        _migrated = true;
        try {
            SharedPreferences legacy = ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
            // Without a legacy token there is nothing to move, and the legacy file is left as it
            // is.
            if (!legacy.contains(KEY_TOKEN)) return;
            // A token already in the new store takes precedence: the legacy values are discarded
            // without being copied, and the legacy file is still cleared.
            if (!_prefs.contains(KEY_TOKEN)) {
                // A username or nickname missing from the legacy file migrates as an empty string.
                String token = legacy.getString(KEY_TOKEN, "");
                String username = legacy.getString(KEY_USERNAME, "");
                String nickname = legacy.getString(KEY_NICKNAME, "");
                _prefs.edit()
                        .putString(KEY_TOKEN, token)
                        .putString(KEY_USERNAME, username)
                        .putString(KEY_NICKNAME, nickname)
                        .apply();
            }
            // 清空旧版文件，避免 Token 以明文形式残留
            legacy.edit().clear().apply();
        } catch (Exception e) {
            Log.w(TAG, "迁移旧会话失败，用户需重新登录一次", e);
        }
    }

    public static void saveLogin(String token, String username, String nickname) {
        // Null arguments are stored as empty strings, so saving a null token leaves isLoggedIn
        // returning false.
        prefs().edit()
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_USERNAME, username == null ? "" : username)
                .putString(KEY_NICKNAME, nickname == null ? "" : nickname)
                .apply();
    }

    public static String getToken() { return prefs().getString(KEY_TOKEN, ""); }

    public static String getUsername() { return prefs().getString(KEY_USERNAME, ""); }

    public static String getNickname() { return prefs().getString(KEY_NICKNAME, ""); }

    public static boolean isLoggedIn() { return !getToken().isEmpty(); }

    /**
     * Removes all three keys, and with the token gone isLoggedIn returns false.
     */
    public static void clear() { prefs().edit().clear().apply(); }
}
