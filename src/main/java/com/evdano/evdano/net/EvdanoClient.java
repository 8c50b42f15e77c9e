/*
 * Wraps each server endpoint as a method on one shared instance. Every method goes through call,
 * which builds a JSON body from alternating name/value arguments, posts it to {server}/api/{name},
 * checks the reply's code and returns its data part. List endpoints pass that data to list
 * together with a parser from Models. The token is shared state: login or setToken stores it, and
 * call adds it as a Bearer header to each later request, so one of them must run before calls that
 * need a signed-in user.
 */
package com.evdano.evdano.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evdano 服务端 API 客户端（单例）。
 *
 * 每个接口都是 POST {server}/api/{name}，请求与响应均为 JSON；响应为
 * {"code":0,"msg":"ok","data":…}，失败时 code 非 0，msg 为服务端消息，抛出 {@link EvdanoException}。
 * 服务器地址取系统属性 evdano.server，未设置时为 http://localhost:8080。
 */
public final class EvdanoClient {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final EvdanoClient INSTANCE = new EvdanoClient();

    /** 最近一次登录的用户资料；登录前为空资料，不为 null。 */
    public volatile Models.UserProfile currentUser = new Models.UserProfile();
    /**
     * An empty token means no Authorization header is sent; volatile, so a token set on the UI
     * thread is visible to the worker threads that make the calls.
     */
    private volatile String token = "";

    private EvdanoClient() {}

    public static EvdanoClient getInstance() {
        return INSTANCE;
    }

    /**
     * Null is stored as empty, so the isEmpty check in call never meets null.
     */
    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    // ========== 账号 ==========

    /** 登录成功返回 token，并把用户资料写入 currentUser。 */
    public String login(String username, String password) throws EvdanoException {
        // A missing token gives an empty string, and a missing user object reaches fromJson as
        // null; the token is replaced before currentUser.
        JSONObject data = (JSONObject) call("login", "username", username, "password", password);
        token = data.optString("token", "");
        currentUser = Models.UserProfile.fromJson(data.optJSONObject("user"));
        return token;
    }

    public void register(String username, String email, String password) throws EvdanoException {
        call("register", "username", username, "email", email, "password", password);
    }

    public void resetCode(String email) throws EvdanoException {
        call("reset_code", "email", email);
    }

    public void resetPassword(String email, String code, String password) throws EvdanoException {
        call("reset_password", "email", email, "code", code, "password", password);
    }

    public Models.UserProfile profileGet() throws EvdanoException {
        return Models.UserProfile.fromJson((JSONObject) call("profile"));
    }

    public List<Models.TodoItem> todoList() throws EvdanoException {
        return list(call("todo_list"), Models.TodoItem::fromJson);
    }

    // ========== 通知 ==========

    public List<Models.NoticeItem> noticeList() throws EvdanoException {
        return list(call("notice_list"), Models.NoticeItem::fromJson);
    }

    public void noticeRead(long id) throws EvdanoException {
        call("notice_read", "id", id);
    }

    public void noticeReadAll() throws EvdanoException {
        call("notice_read_all");
    }

    public void noticeDelete(long id) throws EvdanoException {
        call("notice_delete", "id", id);
    }

    /** targetUserId 为 0 时发给全员。 */
    public void noticePublish(String title, String content, long targetUserId) throws EvdanoException {
        call("notice_publish", "title", title, "content", content, "target_user_id", targetUserId);
    }

    public List<Models.TodoNoticeItem> todoNoticeList() throws EvdanoException {
        return list(call("todo_notice_list"), Models.TodoNoticeItem::fromJson);
    }

    /** 返回服务端通知 id。 */
    public long todoNoticeAdd(long todoId, String text, String remindAt, String triggeredAt) throws EvdanoException {
        // A null remindAt or triggeredAt given to JSONObject.put removes that key, so the field is
        // left out of the request body.
        JSONObject data = (JSONObject) call("todo_notice_add", "todo_id", todoId, "text", text,
                "remind_at", remindAt, "triggered_at", triggeredAt);
        // Returns 0 when the reply has no numeric id.
        return data.optLong("id", 0L);
    }

    public void todoNoticeRead(long id) throws EvdanoException {
        call("todo_notice_read", "id", id);
    }

    public void todoNoticeReadAll() throws EvdanoException {
        call("todo_notice_read_all");
    }

    public void todoNoticeDelete(long id) throws EvdanoException {
        call("todo_notice_delete", "id", id);
    }

    // ========== 留言 / 反馈 ==========

    public void messageAdd(String contactName, String contact, String content) throws EvdanoException {
        call("message_add", "contact_name", contactName, "contact", contact, "content", content);
    }

    public List<Models.MessageItem> messageMyList() throws EvdanoException {
        return list(call("message_my_list"), Models.MessageItem::fromJson);
    }

    public List<Models.MessageItem> messageList() throws EvdanoException {
        return list(call("message_list"), Models.MessageItem::fromJson);
    }

    public void messageUpdateStatus(long id, String status, String reply) throws EvdanoException {
        call("message_update_status", "id", id, "status", status, "reply", reply);
    }

    // ========== 管理员 ==========

    public List<Models.AccountItem> accountList() throws EvdanoException {
        return list(call("account_list"), Models.AccountItem::fromJson);
    }

    /**
     * call turns a missing or null data into an empty object, so this cast still gets an object in
     * that case.
     */
    public Models.SyncData accountViewData(String username) throws EvdanoException {
        return Models.SyncData.fromJson((JSONObject) call("account_view_data", "username", username));
    }

    // ========== 回收站 ==========

    public List<Models.RecycleItem> recycleList() throws EvdanoException {
        return list(call("recycle_list"), Models.RecycleItem::fromJson);
    }

    public void recycleRestore(String kind, long id) throws EvdanoException {
        call("recycle_restore", "kind", kind, "id", id);
    }

    public void recyclePurge(String kind, long id) throws EvdanoException {
        call("recycle_purge", "kind", kind, "id", id);
    }

    // ========== 请求 ==========

    /** data 为 JSONArray 时逐个解析其中的对象，跳过非对象元素。 */
    private static <T> List<T> list(Object data, Function<JSONObject, T> parse) {
        List<T> list = new ArrayList<>();
        // Anything other than an array, including the empty object call returns for missing data,
        // gives an empty list.
        JSONArray arr = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) list.add(parse.apply(o));
        }
        return list;
    }

    /**
     * 发送 POST 请求，fields 为键值交替的请求字段；返回响应的 data（JSONObject 或 JSONArray）。
     * 网络失败、非 JSON 响应或 code 非 0 时抛出 EvdanoException。
     */
    private Object call(String name, Object... fields) throws EvdanoException {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            // Reads arguments two at a time; an odd trailing key with no value is dropped, and a
            // null value leaves its key out.
            for (int i = 0; i + 1 < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
            // The property is read on every request, so a new evdano.server value takes effect on
            // the next call.
            String server = System.getProperty("evdano.server", "http://localhost:8080");
            conn = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + "/api/" + name).openConnection();
            // Allows 10 s to connect and 15 s between reads; a timeout is an IOException and so
            // ends up as code -1.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, because
            // getInputStream throws on such replies; this way the server's JSON msg can still be
            // shown.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            JSONObject resp = new JSONObject(read(in));
            // If the body has no code field, the HTTP status is used instead. A 500 reply with
            // body {} becomes code 500 with message 请求失败（500）. A 200 reply without code becomes
            // 200, which is not 0, so it also throws.
            int code = resp.optInt("code", status);
            if (code != 0) throw new EvdanoException(resp.optString("msg", "请求失败（" + status + "）"), code);
            Object data = resp.opt("data");
            // Missing data and JSON null both become an empty object, so callers that cast to
            // JSONObject never receive null.
            return data == null || data == JSONObject.NULL ? new JSONObject() : data;
        } catch (IOException e) {
            // -1 is used for local failures: network errors here, and a body that is not JSON
            // below.
            throw new EvdanoException("网络异常：" + e.getMessage(), -1, e);
        } catch (JSONException e) {
            throw new EvdanoException("服务器响应格式错误", -1, e);
        } finally {
            // Runs on success and on every exception path, after the body has been read.
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream, such as getErrorStream with no body, reads as an empty string; parsing
        // that then fails and becomes the format error.
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) buf.write(b, 0, n);
            // Decodes only after all bytes are collected, so a multi-byte UTF-8 character split
            // across two chunks is not broken.
            return buf.toString("UTF-8");
        }
    }
}
