package com.evdano.evdano.net;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 若干业务模型类。
 *
 * 服务端字段名采用 {@code snake_case}（例如 {@code created_at}），
 * 解析时优先读取 snake_case，找不到时兼容 {@code camelCase}。
 */
public final class Models {

    private Models() {
    }

    public static final class UserProfile {
        public String username = "";
        public String nickname = "";
        public String email = "";
        public String phone = "";
        public String avatar = "";
        public long wordCount = 0;
        public String registeredAt = "";

        /**
         * word_count is read under its snake_case name only, so a camelCase wordCount key leaves
         * 0. registered_at falls back to registeredAt.
         */
        public static UserProfile fromJson(JSONObject obj) {
            UserProfile p = new UserProfile();
            if (obj == null) return p;
            p.username = optString(obj, "username");
            p.nickname = optString(obj, "nickname");
            p.email = optString(obj, "email");
            p.phone = optString(obj, "phone");
            p.avatar = optString(obj, "avatar");
            p.wordCount = obj.optLong("word_count", 0L);
            p.registeredAt = optString(obj, "registered_at", "registeredAt");
            return p;
        }
    }

    public static final class NoteItem {
        public long id;
        public String title = "";
        public String content = "";
        public String createdAt = "";
        public String updatedAt = "";

        public static NoteItem fromJson(JSONObject obj) {
            NoteItem n = new NoteItem();
            if (obj == null) return n;
            // A missing id becomes 0, the same value as a field that was never set.
            n.id = obj.optLong("id", 0L);
            n.title = optString(obj, "title");
            n.content = optString(obj, "content");
            n.createdAt = optString(obj, "created_at", "createdAt");
            n.updatedAt = optString(obj, "updated_at", "updatedAt");
            return n;
        }
    }

    public static final class TodoItem {
        public long id;
        public String text = "";
        public boolean done;
        public String createdAt = "";
        public String remindAt = "";
        public String repeat = "";
        public String updatedAt = "";
        public String progress = "";
        public String completedAt = "";

        /**
         * remind_at, repeat and progress have no camelCase fallback. done defaults to false when
         * it is absent.
         */
        public static TodoItem fromJson(JSONObject obj) {
            TodoItem t = new TodoItem();
            if (obj == null) return t;
            t.id = obj.optLong("id", 0L);
            t.text = optString(obj, "text");
            t.done = obj.optBoolean("done", false);
            t.createdAt = optString(obj, "created_at", "createdAt");
            t.remindAt = optString(obj, "remind_at");
            t.repeat = optString(obj, "repeat");
            t.updatedAt = optString(obj, "updated_at", "updatedAt");
            t.progress = optString(obj, "progress");
            t.completedAt = optString(obj, "completed_at", "completedAt");
            return t;
        }
    }

    public static final class TodoNoticeItem {
        public long id;
        public long todoId;
        public String text = "";
        public String remindAt = "";
        public String triggeredAt = "";
        public boolean read;

        public static TodoNoticeItem fromJson(JSONObject obj) {
            TodoNoticeItem n = new TodoNoticeItem();
            if (obj == null) return n;
            n.id = obj.optLong("id", 0L);
            n.todoId = obj.optLong("todo_id", 0L);
            n.text = optString(obj, "text");
            n.remindAt = optString(obj, "remind_at");
            n.triggeredAt = optString(obj, "triggered_at");
            // read_flag is read as a number: 0 or a missing key gives false, while 1 or any other
            // nonzero value gives true.
            n.read = obj.optInt("read_flag", 0) != 0;
            return n;
        }
    }

    /**
     * Carries title, content and done side by side with deletedAt. Any of them missing from the
     * JSON keeps its default.
     */
    public static final class RecycleItem {
        public String kind = "";
        public long id;
        public String title = "";
        public String content = "";
        public boolean done;
        public String createdAt = "";
        public String updatedAt = "";
        public String deletedAt = "";

        public static RecycleItem fromJson(JSONObject obj) {
            RecycleItem r = new RecycleItem();
            if (obj == null) return r;
            r.kind = optString(obj, "kind");
            r.id = obj.optLong("id", 0L);
            r.title = optString(obj, "title");
            r.content = optString(obj, "content");
            r.done = obj.optBoolean("done", false);
            r.createdAt = optString(obj, "created_at", "createdAt");
            r.updatedAt = optString(obj, "updated_at", "updatedAt");
            r.deletedAt = optString(obj, "deleted_at", "deletedAt");
            return r;
        }
    }

    public static final class SyncData {
        public UserProfile user = new UserProfile();
        public List<NoteItem> notes = new ArrayList<>();
        public List<TodoItem> todos = new ArrayList<>();

        public static SyncData fromJson(JSONObject obj) {
            SyncData d = new SyncData();
            if (obj == null) return d;
            // optJSONObject gives null when user is missing or not an object, and
            // UserProfile.fromJson then returns an empty profile, so d.user is never null.
            d.user = UserProfile.fromJson(obj.optJSONObject("user"));
            JSONArray notes = obj.optJSONArray("notes");
            if (notes != null) {
                for (int i = 0; i < notes.length(); i++) {
                    // Array elements that are not JSON objects are skipped, not added as empty
                    // notes. The list can then be shorter than the array but keeps its order.
                    JSONObject o = notes.optJSONObject(i);
                    if (o != null) d.notes.add(NoteItem.fromJson(o));
                }
            }
            JSONArray todos = obj.optJSONArray("todos");
            if (todos != null) {
                for (int i = 0; i < todos.length(); i++) {
                    JSONObject o = todos.optJSONObject(i);
                    if (o != null) d.todos.add(TodoItem.fromJson(o));
                }
            }
            return d;
        }
    }

    /**
     * updateSha256 holds whatever hash text the server sends; nothing here checks it against a
     * download.
     */
    public static final class VersionInfo {
        public String latestVersion = "";
        public String updateUrl = "";
        public String updateSha256 = "";

        public static VersionInfo fromJson(JSONObject obj) {
            VersionInfo v = new VersionInfo();
            if (obj == null) return v;
            v.latestVersion = optString(obj, "latest_version", "latestVersion");
            v.updateUrl = optString(obj, "update_url", "updateUrl");
            // Three keys are tried in order. Because the three-key helper tests for an empty
            // result, a missing sha256 and a missing update_sha256 with updateSha256 set to "ab"
            // still give "ab".
            v.updateSha256 = optString(obj, "sha256", "update_sha256", "updateSha256");
            return v;
        }
    }

    public static final class NoticeItem {
        public long id;
        public long publisherId;
        public long targetUserId;
        public String title = "";
        public String content = "";
        public String createdAt = "";
        public boolean isRead;
        public int source;
        public long localRefId;
        public long todoId;
        public String remindAt = "";

        /**
         * source, localRefId, todoId and remindAt are not read here and keep their defaults of 0, 0,
         * 0 and "".
         */
        public static NoticeItem fromJson(JSONObject obj) {
            NoticeItem n = new NoticeItem();
            if (obj == null) return n;
            n.id = obj.optLong("id", 0L);
            n.publisherId = obj.optLong("publisher_id", 0L);
            // A JSON null and a missing target_user_id both give 0.
            n.targetUserId = obj.isNull("target_user_id") ? 0L : obj.optLong("target_user_id", 0L);
            n.title = optString(obj, "title");
            n.content = optString(obj, "content");
            n.createdAt = optString(obj, "created_at", "createdAt");
            n.isRead = obj.optBoolean("is_read", false);
            return n;
        }
    }

    public static final class MessageItem {
        public long id;
        public String username = "";
        public String contactName = "";
        public String contact = "";
        public String content = "";
        public String status = "";
        public String reply = "";
        public String createdAt = "";

        /**
         * Only contact_name and created_at have camelCase fallbacks; the other keys are read
         * exactly as named.
         */
        public static MessageItem fromJson(JSONObject obj) {
            MessageItem m = new MessageItem();
            if (obj == null) return m;
            m.id = obj.optLong("id", 0L);
            m.username = optString(obj, "username");
            m.contactName = optString(obj, "contact_name", "contactName");
            m.contact = optString(obj, "contact");
            m.content = optString(obj, "content");
            m.status = optString(obj, "status");
            m.reply = optString(obj, "reply");
            m.createdAt = optString(obj, "created_at", "createdAt");
            return m;
        }
    }

    public static final class AccountItem {
        public long id;
        public String username = "";
        public String nickname = "";
        public String email = "";
        public String phone = "";
        public String createdAt = "";

        /**
         * Anything missing or null becomes id 0 or an empty string, as in the other models.
         */
        public static AccountItem fromJson(JSONObject obj) {
            AccountItem a = new AccountItem();
            if (obj == null) return a;
            a.id = obj.optLong("id", 0L);
            a.username = optString(obj, "username");
            a.nickname = optString(obj, "nickname");
            a.email = optString(obj, "email");
            a.phone = optString(obj, "phone");
            a.createdAt = optString(obj, "created_at", "createdAt");
            return a;
        }
    }

    // ===================================================================
    // 工具方法
    // ===================================================================

    /** 读取字符串字段：null 视为空字符串。 */
    private static String optString(JSONObject obj, String key) {
        // isNull is true both for a missing key and for a JSON null. Either case returns an empty
        // string here, where optString alone would return the text "null" for a JSON null.
        if (obj.isNull(key)) return "";
        return obj.optString(key, "");
    }

    /**
     * The first key wins whenever it is present and not null, even if its value is empty.
     * {"created_at":"","createdAt":"x"} gives "", not "x". Only a missing or null first key lets
     * altKey be read.
     */
    private static String optString(JSONObject obj, String key, String altKey) {
        if (obj.isNull(key)) {
            if (obj.isNull(altKey)) return "";
            return obj.optString(altKey, "");
        }
        return obj.optString(key, "");
    }

    /**
     * Unlike the two-key form, this one checks the result for emptiness, so an empty string from
     * key or altKey also moves on to altKey2.
     */
    private static String optString(JSONObject obj, String key, String altKey, String altKey2) {
        String v = optString(obj, key, altKey);
        if (!v.isEmpty()) return v;
        return optString(obj, altKey2);
    }
}
