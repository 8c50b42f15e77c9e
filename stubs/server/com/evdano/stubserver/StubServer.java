/*
 * Evdano stub API server: a stand-in for the real Evdano API server, for development and tests.
 * Plain JDK HTTP + JSON (no libraries) implementing the stub API contract: every call is
 * POST /api/{name} with a JSON object body, answered with {"code","msg","data"}.
 * State lives in memory only: it is loaded from a JSON data file at start and never written back.
 *
 * Start: java stubs/server/com/evdano/stubserver/StubServer.java <port> <data.json>
 * Tests start it in-process with StubServer.start(port, dataPath) (port 0 = any free port).
 */
package com.evdano.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final List<String> STATUSES = List.of("待处理", "处理中", "已处理");
    private static final Set<String> OPEN_CALLS = Set.of("login", "register", "reset_code", "reset_password");
    private static final Comparator<Row> BY_ID = Comparator.comparingLong(r -> r.num("id"));

    /** Stored fields of each table; rows owned by an account carry its "username". */
    private static final Map<String, String[]> TABLES = Map.of(
            "accounts", new String[] {"id", "username", "password", "nickname", "email", "phone", "avatar", "registered_at"},
            "notes", new String[] {"id", "username", "title", "content", "created_at", "updated_at", "deleted_at"},
            "todos", new String[] {"id", "username", "text", "done", "remind_at", "repeat", "progress",
                    "created_at", "updated_at", "completed_at", "deleted_at"},
            "notices", new String[] {"id", "publisher_id", "target_user_id", "title", "content", "created_at"},
            "messages", new String[] {"id", "username", "contact_name", "contact", "content", "status", "reply", "created_at"},
            "todo_notices", new String[] {"id", "username", "todo_id", "text", "remind_at", "triggered_at", "read_flag"});

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Row>> db = new HashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();          // token -> account id
    private final Map<Long, Set<Long>> readNotices = new HashMap<>();  // account id -> ids of notices read
    private final Map<Long, String> resetCodes = new HashMap<>();      // account id -> reset code
    private final Map<String, Call> calls = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    private interface Call {
        Object run(Row body, Row me);
    }

    private StubServer(int port, String dataPath) throws IOException {
        load(dataPath);
        calls.put("login", (b, me) -> login(b));
        calls.put("register", (b, me) -> register(b));
        calls.put("reset_code", (b, me) -> resetCode(b));
        calls.put("reset_password", (b, me) -> resetPassword(b));
        calls.put("profile", (b, me) -> profile(me));
        calls.put("todo_list", (b, me) -> live("todos", me).stream().map(StubServer::todoView).toList());
        calls.put("notice_list", this::noticeList);
        calls.put("notice_read", this::noticeRead);
        calls.put("notice_read_all", this::noticeReadAll);
        calls.put("notice_delete", this::noticeDelete);
        calls.put("notice_publish", this::noticePublish);
        calls.put("todo_notice_list", this::todoNoticeList);
        calls.put("todo_notice_add", this::todoNoticeAdd);
        calls.put("todo_notice_read", this::todoNoticeRead);
        calls.put("todo_notice_read_all", this::todoNoticeReadAll);
        calls.put("todo_notice_delete", this::todoNoticeDelete);
        calls.put("message_add", this::messageAdd);
        calls.put("message_my_list", (b, me) -> messages(me));
        calls.put("message_list", (b, me) -> messages(null));
        calls.put("message_update_status", this::messageUpdateStatus);
        calls.put("account_list", this::accountList);
        calls.put("account_view_data", this::accountViewData);
        calls.put("recycle_list", this::recycleList);
        calls.put("recycle_restore", (b, me) -> recycle(b, me, false));
        calls.put("recycle_purge", (b, me) -> recycle(b, me, true));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
    }

    /** Loads the data file and starts serving on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port, String dataPath) throws IOException {
        StubServer server = new StubServer(port, dataPath);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of the log lines so far (requests and "mail to ..." lines). */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/com/evdano/stubserver/StubServer.java <port> <data.json>");
            System.exit(2);
        }
        try {
            StubServer server = start(Integer.parseInt(args[0]), args[1]);
            System.out.println("Evdano stub server at http://127.0.0.1:" + server.getPort() + "/api/");
        } catch (IOException | RuntimeException e) {
            System.err.println("cannot start: " + e);
            System.exit(1);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/api/") ? path.substring(5) : "";
        int status = 200;
        Row reply = Row.of("code", 0, "msg", "ok");
        try (ex) {
            byte[] in = ex.getRequestBody().readAllBytes();
            try {
                Call call = "POST".equals(ex.getRequestMethod()) ? calls.get(name) : null;
                check(call != null, 404, "未知接口");
                Row body = parseBody(new String(in, StandardCharsets.UTF_8));
                synchronized (this) {
                    Row me = OPEN_CALLS.contains(name) ? null : caller(ex);
                    reply.put("data", call.run(body, me));
                }
            } catch (ApiError e) {
                status = e.code;
                reply = Row.of("code", e.code, "msg", e.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                reply = Row.of("code", 500, "msg", "服务器内部错误");
                addLog("error in " + name + ": " + e);
            }
            addLog(ex.getRequestMethod() + " " + path + " -> " + status);
            byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        }
    }

    private static Row parseBody(String text) {
        if (text.isBlank()) {
            return new Row();
        }
        try {
            if (Json.parse(text) instanceof Row body) {
                return body;
            }
        } catch (IllegalArgumentException e) {
            // falls through to the 400 below
        }
        throw new ApiError(400, "请求格式错误");
    }

    private Row caller(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        Long id = tokens.get(token);
        Row account = id == null ? null : find("accounts", id);
        check(account != null, 401, "请先登录");
        return account;
    }

    private synchronized void addLog(String line) {
        log.add(line);
        System.out.println(line);
    }

    // ---- accounts ----

    private Row login(Row b) {
        String username = need(b, "username");
        String password = need(b, "password");
        Row account = account(username);
        check(account != null && account.str("password").equals(password), 401, "用户名或密码错误");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, account.num("id"));
        return Row.of("token", token, "user", profile(account));
    }

    private Row register(Row b) {
        String username = need(b, "username");
        String email = need(b, "email");
        String password = need(b, "password");
        check(account(username) == null, 409, "用户名已存在");
        long id = insert("accounts", Row.of("username", username, "email", email, "password", password,
                "registered_at", now()));
        return Row.of("id", id);
    }

    private Row resetCode(Row b) {
        Row account = byEmail(need(b, "email"));
        check(account != null, 404, "该邮箱未注册");
        String code = String.format("%06d", random.nextInt(1_000_000));
        resetCodes.put(account.num("id"), code);
        addLog("mail to " + account.str("email") + ": 验证码 " + code);
        return new Row();
    }

    private Row resetPassword(Row b) {
        String email = need(b, "email");
        String password = need(b, "password");
        Row account = byEmail(email);
        String code = account == null ? null : resetCodes.get(account.num("id"));
        check(code != null && code.equals(b.str("code").trim()), 400, "验证码错误");
        long id = account.num("id");
        account.put("password", password);
        resetCodes.remove(id);
        tokens.values().removeIf(t -> t == id);
        return new Row();
    }

    private Row profile(Row account) {
        long words = 0;
        for (Row note : live("notes", account)) {
            String content = note.str("content");
            words += content.codePointCount(0, content.length());
        }
        return account.pick("id", "username", "nickname", "email", "phone", "avatar")
                .with("word_count", words).with("registered_at", account.get("registered_at"));
    }

    private List<Row> accountList(Row b, Row me) {
        requireAdmin(me);
        return rows("accounts").stream().sorted(BY_ID)
                .map(a -> a.pick("id", "username", "nickname", "email", "phone").with("created_at", a.get("registered_at")))
                .toList();
    }

    private Row accountViewData(Row b, Row me) {
        requireAdmin(me);
        Row account = account(need(b, "username"));
        check(account != null, 404, "用户不存在");
        return Row.of("user", profile(account),
                "notes", live("notes", account).stream().map(StubServer::noteView).toList(),
                "todos", live("todos", account).stream().map(StubServer::todoView).toList());
    }

    // ---- notices ----

    private List<Row> visibleNotices(Row me) {
        boolean admin = isAdmin(me);
        long id = me.num("id");
        return rows("notices").stream()
                .filter(n -> admin || n.num("target_user_id") == 0 || n.num("target_user_id") == id)
                .sorted(BY_ID.reversed()).toList();
    }

    private Set<Long> readSet(Row me) {
        return readNotices.computeIfAbsent(me.num("id"), k -> new HashSet<>());
    }

    private List<Row> noticeList(Row b, Row me) {
        Set<Long> read = readSet(me);
        return visibleNotices(me).stream()
                .map(n -> n.pick("id", "publisher_id", "target_user_id", "title", "content", "created_at")
                        .with("is_read", read.contains(n.num("id"))))
                .toList();
    }

    private Row noticeRead(Row b, Row me) {
        long id = needNum(b, "id");
        check(visibleNotices(me).stream().anyMatch(n -> n.num("id") == id), 404, "通知不存在");
        readSet(me).add(id);
        return new Row();
    }

    private Row noticeReadAll(Row b, Row me) {
        visibleNotices(me).forEach(n -> readSet(me).add(n.num("id")));
        return new Row();
    }

    private Row noticeDelete(Row b, Row me) {
        requireAdmin(me);
        long id = needNum(b, "id");
        boolean removed = rows("notices").removeIf(n -> n.num("id") == id);
        check(removed, 404, "通知不存在");
        readNotices.values().forEach(read -> read.remove(id));
        return new Row();
    }

    private Row noticePublish(Row b, Row me) {
        requireAdmin(me);
        String title = need(b, "title");
        String content = need(b, "content");
        long target = b.get("target_user_id") == null ? 0 : needNum(b, "target_user_id");
        check(target == 0 || find("accounts", target) != null, 404, "用户不存在");
        long id = insert("notices", Row.of("publisher_id", me.num("id"), "target_user_id", target,
                "title", title, "content", content, "created_at", now()));
        return Row.of("id", id);
    }

    // ---- todo notices ----

    private List<Row> todoNoticeList(Row b, Row me) {
        return owned("todo_notices", me).stream().sorted(BY_ID.reversed())
                .map(n -> n.pick("id", "todo_id", "text", "remind_at", "triggered_at", "read_flag"))
                .toList();
    }

    private Row todoNoticeAdd(Row b, Row me) {
        long todoId = needNum(b, "todo_id");
        String remindAt = b.str("remind_at");
        for (Row n : owned("todo_notices", me)) {
            if (n.num("todo_id") == todoId && n.str("remind_at").equals(remindAt)) {
                return Row.of("id", n.num("id"));
            }
        }
        long id = insert("todo_notices", Row.of("username", me.str("username"), "todo_id", todoId,
                "text", b.str("text"), "remind_at", remindAt, "triggered_at", b.str("triggered_at"), "read_flag", 0));
        return Row.of("id", id);
    }

    private Row ownTodoNotice(Row b, Row me) {
        long id = needNum(b, "id");
        return owned("todo_notices", me).stream().filter(n -> n.num("id") == id).findFirst()
                .orElseThrow(() -> new ApiError(404, "提醒不存在"));
    }

    private Row todoNoticeRead(Row b, Row me) {
        ownTodoNotice(b, me).put("read_flag", 1L);
        return new Row();
    }

    private Row todoNoticeReadAll(Row b, Row me) {
        owned("todo_notices", me).forEach(n -> n.put("read_flag", 1L));
        return new Row();
    }

    private Row todoNoticeDelete(Row b, Row me) {
        Row notice = ownTodoNotice(b, me);
        rows("todo_notices").removeIf(n -> n == notice);
        return new Row();
    }

    // ---- messages ----

    private Row messageAdd(Row b, Row me) {
        String contactName = need(b, "contact_name");
        String contact = need(b, "contact");
        String content = need(b, "content");
        long id = insert("messages", Row.of("username", me.str("username"), "contact_name", contactName,
                "contact", contact, "content", content, "status", STATUSES.get(0), "reply", "", "created_at", now()));
        return Row.of("id", id);
    }

    /** The sender's messages, or every message when sender is null; newest first. */
    private List<Row> messages(Row sender) {
        List<Row> list = sender == null ? rows("messages") : owned("messages", sender);
        return list.stream().sorted(BY_ID.reversed()).map(m -> m.pick(TABLES.get("messages"))).toList();
    }

    private Row messageUpdateStatus(Row b, Row me) {
        requireAdmin(me);
        long id = needNum(b, "id");
        String status = b.str("status");
        check(STATUSES.contains(status), 400, "状态无效");
        Row message = find("messages", id);
        check(message != null, 404, "留言不存在");
        message.put("status", status);
        if (b.containsKey("reply")) {
            message.put("reply", b.str("reply"));
        }
        return new Row();
    }

    // ---- recycle bin ----

    private List<Row> deleted(String table, Row me) {
        return owned(table, me).stream().filter(r -> !r.str("deleted_at").isEmpty()).toList();
    }

    private List<Row> recycleList(Row b, Row me) {
        List<Row> items = new ArrayList<>();
        for (Row n : deleted("notes", me)) {
            items.add(Row.of("kind", "note", "id", n.num("id"), "title", n.str("title"), "content", n.str("content"),
                    "done", false, "created_at", n.str("created_at"), "updated_at", n.str("updated_at"),
                    "deleted_at", n.str("deleted_at")));
        }
        for (Row t : deleted("todos", me)) {
            items.add(Row.of("kind", "todo", "id", t.num("id"), "title", t.str("text"), "content", "",
                    "done", t.get("done"), "created_at", t.str("created_at"), "updated_at", t.str("updated_at"),
                    "deleted_at", t.str("deleted_at")));
        }
        items.sort(Comparator.comparing((Row r) -> r.str("deleted_at")).thenComparing(BY_ID).reversed());
        return items;
    }

    private Row recycle(Row b, Row me, boolean purge) {
        String kind = need(b, "kind");
        long id = needNum(b, "id");
        String table = kind.equals("note") ? "notes" : kind.equals("todo") ? "todos" : null;
        Row item = table == null ? null
                : deleted(table, me).stream().filter(r -> r.num("id") == id).findFirst().orElse(null);
        check(item != null, 404, "记录不存在");
        if (purge) {
            rows(table).removeIf(r -> r == item);
        } else {
            item.put("deleted_at", "");
        }
        return new Row();
    }

    // ---- tables ----

    private static Row noteView(Row n) {
        return n.pick("id", "title", "content", "created_at", "updated_at");
    }

    private static Row todoView(Row t) {
        return t.pick("id", "text", "done", "remind_at", "repeat", "progress", "created_at", "updated_at", "completed_at");
    }

    private void load(String dataPath) throws IOException {
        Object root;
        try {
            root = Json.parse(Files.readString(Path.of(dataPath), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException(dataPath + ": " + e.getMessage(), e);
        }
        if (!(root instanceof Row data)) {
            throw new IOException(dataPath + ": not a JSON object");
        }
        for (String table : TABLES.keySet()) {
            List<Row> list = new ArrayList<>();
            if (data.get(table) instanceof List<?> items) {
                for (Object item : items) {
                    if (item instanceof Row src) {
                        Row row = normalize(table, src);
                        list.add(row);
                        lastIds.merge(table, row.num("id"), Math::max);
                    }
                }
            }
            db.put(table, list);
        }
        rows("messages").stream().filter(m -> m.str("status").isEmpty()).forEach(m -> m.put("status", STATUSES.get(0)));
    }

    /** Copies a table's fields from src; missing fields default to "" / false / 0. */
    private static Row normalize(String table, Row src) {
        Row row = new Row();
        for (String field : TABLES.get(table)) {
            Object v = src.get(field);
            if (field.equals("done")) {
                row.put(field, Boolean.TRUE.equals(v));
            } else if (field.equals("id") || field.endsWith("_id") || field.equals("read_flag")) {
                row.put(field, v instanceof Number n ? n.longValue() : 0L);
            } else {
                row.put(field, v == null ? "" : String.valueOf(v));
            }
        }
        return row;
    }

    private long insert(String table, Row values) {
        long id = lastIds.merge(table, 1L, Long::sum);
        values.put("id", id);
        rows(table).add(normalize(table, values));
        return id;
    }

    private List<Row> rows(String table) {
        return db.get(table);
    }

    private Row find(String table, long id) {
        return rows(table).stream().filter(r -> r.num("id") == id).findFirst().orElse(null);
    }

    private List<Row> owned(String table, Row account) {
        return rows(table).stream().filter(r -> r.str("username").equalsIgnoreCase(account.str("username"))).toList();
    }

    private List<Row> live(String table, Row account) {
        return owned(table, account).stream().filter(r -> r.str("deleted_at").isEmpty()).sorted(BY_ID).toList();
    }

    private Row account(String username) {
        return rows("accounts").stream().filter(a -> a.str("username").equalsIgnoreCase(username.trim()))
                .findFirst().orElse(null);
    }

    private Row byEmail(String email) {
        return rows("accounts").stream().filter(a -> a.str("email").equalsIgnoreCase(email.trim()))
                .min(BY_ID).orElse(null);
    }

    private static boolean isAdmin(Row account) {
        return account.str("username").equalsIgnoreCase("evdano");
    }

    private static void requireAdmin(Row account) {
        check(isAdmin(account), 403, "仅管理员可操作");
    }

    private static void check(boolean ok, int code, String msg) {
        if (!ok) {
            throw new ApiError(code, msg);
        }
    }

    private static String need(Row b, String field) {
        String value = b.str(field);
        check(!value.isBlank(), 400, field + "不能为空");
        return value;
    }

    private static long needNum(Row b, String field) {
        Object v = b.get(field);
        if (v instanceof Number n) {
            return n.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, field + "不能为空");
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    // ---- helpers ----

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A JSON object: table rows, request bodies and response objects. */
    private static final class Row extends LinkedHashMap<String, Object> {
        static Row of(Object... keysAndValues) {
            Row row = new Row();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                row.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return row;
        }

        String str(String key) {
            Object v = get(key);
            return v == null ? "" : String.valueOf(v);
        }

        long num(String key) {
            return get(key) instanceof Number n ? n.longValue() : 0;
        }

        Row pick(String... keys) {
            Row row = new Row();
            for (String key : keys) {
                row.put(key, get(key));
            }
            return row;
        }

        Row with(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    /** Minimal JSON: objects (as Row), arrays (List), strings, Long/Double, booleans, null. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.skipSpace();
            p.require(p.i == p.s.length());
            return value;
        }

        private Object value() {
            if (eat('{')) {
                Row row = new Row();
                if (!eat('}')) {
                    do {
                        expect('"');
                        String key = string();
                        expect(':');
                        row.put(key, value());
                    } while (eat(','));
                    expect('}');
                }
                return row;
            }
            if (eat('[')) {
                List<Object> list = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        list.add(value());
                    } while (eat(','));
                    expect(']');
                }
                return list;
            }
            if (eat('"')) {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            return number();
        }

        /** The rest of a string whose opening quote was just read. */
        private String string() {
            StringBuilder b = new StringBuilder();
            while (true) {
                require(i < s.length());
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                } else if (c != '\\') {
                    b.append(c);
                } else if (i < s.length() && s.charAt(i) == 'u') {
                    require(i + 5 <= s.length());
                    b.append((char) HexFormat.fromHexDigits(s, i + 1, i + 5));
                    i += 5;
                } else {
                    int k = i < s.length() ? "\"\\/bfnrt".indexOf(s.charAt(i++)) : -1;
                    require(k >= 0);
                    b.append("\"\\/\b\f\n\r\t".charAt(k));
                }
            }
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "0123456789+-.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String t = s.substring(start, i);
            try {
                return t.matches("-?\\d{1,18}") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private void skipSpace() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
        }

        /** Skips white space, then reads c if it is next. */
        private boolean eat(char c) {
            skipSpace();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            require(eat(c));
        }

        private void require(boolean ok) {
            if (!ok) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at offset " + i);
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(value, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map<?, ?> map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection<?> list) {
                b.append('[');
                String sep = "";
                for (Object item : list) {
                    b.append(sep);
                    write(item, b);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(v.toString(), b);
            }
        }

        private static void quote(String text, StringBuilder b) {
            b.append('"');
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            b.append('"');
        }
    }
}
