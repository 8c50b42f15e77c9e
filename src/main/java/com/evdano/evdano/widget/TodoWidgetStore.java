/*
 * Holds the to-do snapshot the widget shows as one JSON array string in private SharedPreferences.
 * saveTodos writes the full list, and loadTodos rebuilds the items with pending ones first.
 * pendingCount and remindLabel derive the badge count and the per-row countdown. Each read parses
 * the stored string again, and missing or broken data yields an empty list or an empty label
 * rather than an exception.
 */
package com.evdano.evdano.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evdano.evdano.net.Models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TodoWidgetStore — Widget 数据中转缓存。
 *
 * app 写入待办列表到 SharedPreferences，widget 从这里读数据展示。
 *
 * 数据结构：JSON 字符串存一份完整 todos 列表，remindLabel 用 remindAt 字符串算倒计时。
 */
public final class TodoWidgetStore {

    private static final String PREFS_NAME = "todo_widget";
    private static final String KEY_TODOS_JSON = "todos_json";

    private TodoWidgetStore() {}

    /** 写入完整待办列表 */
    public static void saveTodos(Context context, List<Models.TodoItem> todos) {
        JSONArray arr = new JSONArray();
        if (todos != null) {
            for (Models.TodoItem t : todos) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("id", t.id);
                    // Null text and reminder are stored as empty strings, so loadTodos reads them
                    // back as empty and never as null.
                    o.put("text", t.text == null ? "" : t.text);
                    o.put("done", t.done);
                    o.put("remind_at", t.remindAt == null ? "" : t.remindAt);
                    arr.put(o);
                } catch (Exception ignored) {
                }
            }
        }
        // Each save overwrites the whole array; a null list stores an empty array.
        prefs(context).edit().putString(KEY_TODOS_JSON, arr.toString()).apply();
    }

    /** 读取当前快照（最坏情况返回空列表而非 null） */
    public static List<Models.TodoItem> loadTodos(Context context) {
        List<Models.TodoItem> list = new ArrayList<>();
        String json = prefs(context).getString(KEY_TODOS_JSON, "");
        if (TextUtils.isEmpty(json)) return list;
        try {
            // An unparsable string throws here and the catch leaves the list empty.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped; missing fields fall back to id 0,
                // empty text, not done and no reminder.
                if (o == null) continue;
                Models.TodoItem t = new Models.TodoItem();
                t.id = o.optLong("id", 0);
                t.text = o.optString("text", "");
                t.done = o.optBoolean("done", false);
                t.remindAt = o.optString("remind_at", "");
                list.add(t);
            }
        } catch (Exception ignored) {
        }
        // 排序：未完成在前
        Collections.sort(list, new Comparator<Models.TodoItem>() {
            @Override public int compare(Models.TodoItem a, Models.TodoItem b) {
                // Collections.sort is stable, so pending items keep their saved order ahead of
                // done ones: [done A, pending B, done C] becomes [B, A, C].
                if (a.done == b.done) return 0;
                return a.done ? 1 : -1;
            }
        });
        return list;
    }

    /** 统计未完成条数（用于 widget 顶部 badge） */
    public static int pendingCount(Context context) {
        int c = 0;
        for (Models.TodoItem t : loadTodos(context)) {
            if (!t.done) c++;
        }
        return c;
    }

    /**
     * 倒计时文本计算。
     * 输出示例："倒计23小时" / "超时5日"
     */
    public static String remindLabel(Models.TodoItem todo) {
        // Done items always get the done label, but the factory only calls this for pending ones.
        if (todo == null || todo.done) return "完成";
        if (TextUtils.isEmpty(todo.remindAt)) return "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // A string that does not match the pattern throws, and the catch turns that into an
            // empty label, which hides the countdown.
            Date remind = sdf.parse(todo.remindAt);
            if (remind == null) return "";
            long diffMs = remind.getTime() - System.currentTimeMillis();
            boolean over = diffMs < 0;
            long absMs = Math.abs(diffMs);
            // Integer division truncates: 23 h 59 min ahead gives 倒计23小时, and exactly 24 h
            // switches to days, so 47 h overdue reads 超时1日.
            long hours = absMs / DateUtils.HOUR_IN_MILLIS;
            String body;
            if (hours < 24) {
                body = (over ? "超时" + hours : "倒计" + hours) + "小时";
            } else {
                long days = absMs / DateUtils.DAY_IN_MILLIS;
                body = (over ? "超时" + days : "倒计" + days) + "日";
            }
            return body;
        } catch (Exception e) {
            return "";
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
