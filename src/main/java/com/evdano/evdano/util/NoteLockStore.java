/*
 * Records which notes are locked as one set of decimal id strings under a single key in private
 * preferences. setLocked reads the set, copies it, adds or removes the id, and writes the whole
 * set back. isLocked only checks membership, and clear is an unlock. A null context, a negative id
 * or any storage error makes reads return false and writes do nothing.
 */
package com.evdano.evdano.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 便签锁定状态持久化。
 * 采用 SharedPreferences（StringSet）在本地存储被锁定的便签 id。
 */
public final class NoteLockStore {

    private NoteLockStore() {}

    private static final String PREFS_NAME = "evdano_note_lock";
    private static final String KEY_LOCKED_IDS = "locked_note_ids";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 判断指定便签是否被锁定 */
    public static boolean isLocked(Context ctx, long noteId) {
        if (ctx == null || noteId < 0) return false;
        try {
            Set<String> ids = prefs(ctx).getStringSet(KEY_LOCKED_IDS, new HashSet<String>());
            // Ids are compared as strings, so note 42 matches the stored entry "42".
            return ids != null && ids.contains(String.valueOf(noteId));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 锁定/解锁指定便签 */
    public static void setLocked(Context ctx, long noteId, boolean locked) {
        if (ctx == null || noteId < 0) return;
        try {
            SharedPreferences sp = prefs(ctx);
            Set<String> ids;
            try {
                // Copied into a new set because the instance returned by getStringSet must not be
                // modified, and edits made to it in place are not reliably saved.
                ids = new HashSet<>(sp.getStringSet(KEY_LOCKED_IDS, new HashSet<String>()));
            } catch (Throwable ignored) {
                ids = new HashSet<>();
            }
            String key = String.valueOf(noteId);
            if (locked) ids.add(key);
            else ids.remove(key);
            // Unlocking an id that is not in the set still rewrites the unchanged set.
            sp.edit().putStringSet(KEY_LOCKED_IDS, ids).apply();
        } catch (Throwable ignored) {}
    }

    /** 清除指定便签的锁定状态 */
    public static void clear(Context ctx, long noteId) {
        setLocked(ctx, noteId, false);
    }
}
