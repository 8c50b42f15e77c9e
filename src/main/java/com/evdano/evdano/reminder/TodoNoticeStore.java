package com.evdano.evdano.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TodoNoticeStore {
    private static final String PREFS_TODO_NOTICE = "todo_notice_store";
    private static final String KEY_ITEMS = "items";

    /**
     * Detached snapshot of one stored item; changing its fields does not touch storage. id is the
     * local id from add, serverId stays 0 until synced, and triggeredAt is in epoch milliseconds.
     */
    public static final class Entry {
        public long id;
        public long serverId;
        public long todoId;
        public String text = "";
        public String remindAt = "";
        public long triggeredAt;
        public boolean read;

        Entry() {}
    }

    private TodoNoticeStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_TODO_NOTICE, Context.MODE_PRIVATE);
    }

    /**
     * An empty or unparsable stored string yields an empty array. A corrupted value is treated as
     * holding no entries and is replaced on the next save.
     */
    private static synchronized JSONArray items(Context context) {
        String raw = prefs(context).getString(KEY_ITEMS, "");
        if (TextUtils.isEmpty(raw)) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Exception ex) {
            return new JSONArray();
        }
    }

    private static synchronized void save(Context context, JSONArray array) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next items call already sees the new array.
        prefs(context).edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    /** 新增触发通知；同一 todo + remindAt 已存在时不重复插入。 */
    public static synchronized long add(Context context, long todoId, String text, String remindAt) {
        try {
            JSONArray arr = items(context);
            String safeRemind = remindAt == null ? "" : remindAt;
            // The duplicate check covers every stored entry, synced or read. Firing the same
            // reminder again returns the old id and leaves its read flag as it was. A null
            // remindAt matches a stored empty one.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (o.optLong("todoId", 0L) == todoId
                        && TextUtils.equals(o.optString("remindAt", ""), safeRemind)) {
                    return o.optLong("id", 0L);
                }
            }
            long maxId = 0L;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) maxId = Math.max(maxId, o.optLong("id", 0L));
            }
            JSONObject item = new JSONObject();
            // Taking the larger of the clock and maxId + 1 keeps ids unique and rising even when
            // two adds fall in the same millisecond or the clock goes back. With maxId 1000 and a
            // clock reading of 900, the new id is 1001.
            long id = Math.max(System.currentTimeMillis(), maxId + 1L);
            item.put("id", id);
            item.put("serverId", 0L);
            item.put("todoId", todoId);
            item.put("text", text == null ? "" : text);
            item.put("remindAt", safeRemind);
            item.put("triggeredAt", System.currentTimeMillis());
            item.put("read", false);
            arr.put(item);
            save(context, arr);
            return id;
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "add error", t);
            return 0L;
        }
    }

    public static synchronized List<Entry> getAll(Context context) {
        List<Entry> list = new ArrayList<>();
        JSONArray arr = items(context);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Entry e = new Entry();
            e.id = o.optLong("id", 0L);
            e.serverId = o.optLong("serverId", 0L);
            e.todoId = o.optLong("todoId", 0L);
            e.text = o.optString("text", "");
            e.remindAt = o.optString("remindAt", "");
            e.triggeredAt = o.optLong("triggeredAt", 0L);
            e.read = o.optBoolean("read", false);
            list.add(e);
        }
        // Sorts by newest triggeredAt first. List.sort is stable, so entries with equal times keep
        // their stored order.
        list.sort(new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(b.triggeredAt, a.triggeredAt);
            }
        });
        return list;
    }

    public static synchronized List<Entry> getUnsynced(Context context) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : getAll(context)) {
            // A serverId of 0 or below marks an entry the server has not acknowledged. The
            // newest-first order from getAll carries over.
            if (e.serverId <= 0) list.add(e);
        }
        return list;
    }

    public static synchronized Entry findByTodoRemind(Context context, long todoId, String remindAt) {
        String safe = remindAt == null ? "" : remindAt;
        for (Entry e : getAll(context)) {
            // Unlike the mark and remove variants, this also matches entries that are already
            // synced, and it returns the newest match.
            if (e.todoId == todoId && TextUtils.equals(e.remindAt, safe)) return e;
        }
        return null;
    }

    public static synchronized void markServerId(Context context, long localId, long serverId) {
        try {
            JSONArray arr = items(context);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // The second test skips the write when the same serverId is already stored, so
                // repeated calls do not rewrite preferences.
                if (o.optLong("id", 0L) == localId && o.optLong("serverId", 0L) != serverId) {
                    o.put("serverId", serverId);
                    changed = true;
                }
            }
            if (changed) save(context, arr);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "markServerId error", t);
        }
    }

    /** 仅统计尚未同步为服务器通知的本地 todo 触发。 */
    public static synchronized int unreadCount(Context context) {
        int n = 0;
        JSONArray arr = items(context);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            if (o.optLong("serverId", 0L) <= 0 && !o.optBoolean("read", false)) n++;
        }
        return n;
    }

    /**
     * Matches by local id only, so a synced entry can be marked read here as well.
     */
    public static synchronized void markRead(Context context, long id) {
        try {
            JSONArray arr = items(context);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (o.optLong("id", 0L) == id && !o.optBoolean("read", false)) {
                    o.put("read", true);
                    changed = true;
                }
            }
            if (changed) save(context, arr);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "markRead error", t);
        }
    }

    public static synchronized void markReadByTodoRemind(Context context, long todoId, String remindAt) {
        String safe = remindAt == null ? "" : remindAt;
        try {
            JSONArray arr = items(context);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // Entries that are already synced are left alone by this method.
                if (o.optLong("serverId", 0L) > 0) continue;
                if (o.optLong("todoId", 0L) == todoId
                        && TextUtils.equals(o.optString("remindAt", ""), safe)
                        && !o.optBoolean("read", false)) {
                    o.put("read", true);
                    changed = true;
                }
            }
            if (changed) save(context, arr);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "markReadByTodoRemind error", t);
        }
    }

    /**
     * Unlike unreadCount, this also flags synced entries as read.
     */
    public static synchronized void markAllRead(Context context) {
        try {
            JSONArray arr = items(context);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (!o.optBoolean("read", false)) {
                    o.put("read", true);
                    changed = true;
                }
            }
            if (changed) save(context, arr);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "markAllRead error", t);
        }
    }

    public static synchronized void remove(Context context, long id) {
        try {
            JSONArray arr = items(context);
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && o.optLong("id", 0L) == id) continue;
                out.put(o);
            }
            // A shorter output array means something matched, and save runs only then.
            if (out.length() != arr.length()) save(context, out);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "remove error", t);
        }
    }

    public static synchronized void removeByTodoRemind(Context context, long todoId, String remindAt) {
        String safe = remindAt == null ? "" : remindAt;
        try {
            JSONArray arr = items(context);
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null
                        && o.optLong("serverId", 0L) <= 0
                        && o.optLong("todoId", 0L) == todoId
                        && TextUtils.equals(o.optString("remindAt", ""), safe)) {
                    continue;
                }
                out.put(o);
            }
            if (out.length() != arr.length()) save(context, out);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "removeByTodoRemind error", t);
        }
    }

    /** 登录后尝试把本地 todo 触发记录同步到服务器；成功后写入 serverId。 */
    public static void syncEntryToServer(Context context, long localId) {
        // Returns at once for an id of 0 or below, which includes the 0 that add returns on
        // failure, or when no session is logged in.
        if (localId <= 0 || !Session.isLoggedIn()) return;
        // Each call starts a new thread, which keeps the network request off the caller's thread.
        // The entry is re-read inside that thread, so a serverId stored since the call was made
        // stops a second upload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Entry entry = findById(context, localId);
                    if (entry == null || entry.serverId > 0) return;
                    long serverId = EvdanoClient.getInstance()
                            .todoNoticeAdd(entry.todoId, entry.text, entry.remindAt, formatTriggeredAt(entry.triggeredAt));
                    // A returned id of 0 or an EvdanoException leaves the entry unsynced, so
                    // getUnsynced still lists it for a later attempt.
                    if (serverId > 0) markServerId(context, localId, serverId);
                } catch (EvdanoException e) {
                    Log.w("TodoNoticeStore", "syncEntryToServer failed", e);
                } catch (Throwable t) {
                    Log.e("TodoNoticeStore", "syncEntryToServer error", t);
                }
            }
        }).start();
    }

    private static synchronized Entry findById(Context context, long id) {
        for (Entry e : getAll(context)) {
            if (e.id == id) return e;
        }
        return null;
    }

    public static String formatTriggeredAt(long ms) {
        try {
            // Builds a new formatter on each call because SimpleDateFormat instances are not safe
            // to share across the sync threads. The default time zone applies, and the output
            // follows the yyyy-MM-dd HH:mm:ss pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return sdf.format(new Date(ms));
        } catch (Exception e) {
            return "";
        }
    }
}
