/*
 * Keeps profile statistics in private preferences: a cached registration time, a first-use
 * timestamp and a running word count. getUseDays counts calendar days from the registration date
 * when that date parses. Otherwise it counts from a first-use time, which the first fallback call
 * records. addWordCount adjusts the stored total and keeps it from going below zero.
 */
package com.evdano.evdano.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evdano.evdano.EvdanoApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ProfilePrefs {

    private ProfilePrefs() {}

    private static final String PREFS = "evdano_profile_stats";
    private static final String KEY_REGISTERED_AT = "registered_at";
    private static final String KEY_FIRST_DAY = "first_day_millis";
    private static final String KEY_WORD_COUNT = "word_count";

    private static SharedPreferences prefs() {
        return EvdanoApp.getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ========== 使用天数（优先 registered_at） ==========

    /**
     * 计算使用天数：
     * registered_at 只保留年月日，当天记 1 天。
     * 优先从 registered_at 计算，格式为 yyyy-MM-dd 或以其开头的时间字符串。
     */
    public static int getUseDays() {
        String registeredAt = getRegisteredAt();
        if (!TextUtils.isEmpty(registeredAt)) {
            int days = computeDaysFrom(registeredAt);
            // computeDaysFrom returns -1 when the date does not parse and at least 1 otherwise, so
            // this check only rejects parse failures.
            if (days > 0) return days;
        }
        // 降级：从首次记录的时间起算
        return fallbackDays();
    }

    /** 首次记录时间到现在的天数（含当天，至少 1 天） */
    private static int fallbackDays() {
        long now = System.currentTimeMillis();
        long first = prefs().getLong(KEY_FIRST_DAY, 0L);
        if (first == 0L) {
            // Only the first fallback call stores the current time, and every later call counts
            // from that stored value.
            prefs().edit().putLong(KEY_FIRST_DAY, now).apply();
            return 1;
        }
        long diff = now - first;
        // A clock moved backwards would make diff negative, and clamping keeps the result at 1.
        // For example, 36 hours after the first call gives 1 whole day, so the method returns 2.
        if (diff < 0) diff = 0;
        // 当天即 Day 1
        return (int) (diff / (24L * 60 * 60 * 1000)) + 1;
    }

    private static int computeDaysFrom(String registeredAt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        try {
            // Parses only the first ten characters, the yyyy-MM-dd part of a longer timestamp. A
            // string shorter than ten characters makes substring throw, and the catch then retries
            // with the whole trimmed string.
            cal.setTime(sdf.parse(registeredAt.trim().substring(0, 10)));
        } catch (Exception e) {
            try { cal.setTime(sdf.parse(registeredAt.trim())); }
            catch (ParseException ignored) { return -1; }
        }
        // Both calendars are moved to local midnight so that only the dates differ, not the times
        // of day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long diff = today.getTimeInMillis() - cal.getTimeInMillis();
        // A registration date later than today counts as day 1.
        if (diff < 0) return 1;
        // Rounded, since a day across a clock change is 23 or 25 hours long.
        return (int) Math.round(diff / (24.0 * 60 * 60 * 1000)) + 1;
    }

    // ========== 注册时间缓存 ==========

    public static void saveRegisteredAt(String iso) {
        // Null is ignored, but any other string replaces the cached value. An empty string makes
        // getUseDays use the fallback count.
        if (iso == null) return;
        prefs().edit().putString(KEY_REGISTERED_AT, iso).apply();
    }

    public static String getRegisteredAt() {
        return prefs().getString(KEY_REGISTERED_AT, "");
    }

    // ========== 本地累计使用字数 ==========

    public static void addWordCount(int delta) {
        if (delta == 0) return;
        long cur = getWordCount();
        // cur is a long, so a large delta cannot overflow int. A result below zero is clamped to 0.
        long next = cur + delta;
        // For example, a stored 10 with delta -15 gives -5, which is saved as 0.
        if (next < 0) next = 0;
        prefs().edit().putLong(KEY_WORD_COUNT, next).apply();
    }

    public static long getWordCount() {
        return prefs().getLong(KEY_WORD_COUNT, 0L);
    }
}
