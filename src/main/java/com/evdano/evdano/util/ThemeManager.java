/*
 * Defines the app's colour themes as an array of immutable Theme records and remembers the chosen
 * one by key in private preferences. Every lookup passes the key through normalizeKey, which turns
 * null into the default key and maps five older keys to current ones. getThemeByKey then returns
 * the matching entry, or the first array entry when nothing matches. The colour getters read the
 * stored choice on each call, so a change made through setThemeKey shows on the next read.
 * lighten, darken and onPrimary derive related colours from packed ARGB ints.
 */
package com.evdano.evdano.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.evdano.evdano.EvdanoApp;
import com.evdano.evdano.R;

/**
 * Evdano 主题系统。
 * 每套主题包含主色、底部栏配色与装饰插画资源 id。
 */
public final class ThemeManager {

    private ThemeManager() {}

    /**
     * Name of the preferences file and the key that holds the chosen theme key.
     */
    private static final String PREFS = "evdano_theme";
    private static final String KEY_THEME = "theme_key";

    // 主题 key
    public static final String KEY_EVDANO = "evdano";        // 默认主题
    /**
     * The string values, not the constant names, are what reach preferences. Renaming a value
     * orphans any saved choice, which then resolves to the default theme.
     */
    public static final String KEY_ORANGE = "golden_sun";  // 金葵灵栗，橙色系
    public static final String KEY_PURPLE = "cat";         // 薰衣灵猫，紫色系
    public static final String KEY_GREEN  = "frog";        // 青荷蛙鸣，绿色系
    public static final String KEY_NIGHT  = "night";       // 夜空星月
    public static final String KEY_WHITE  = "rabbit";      // 铃兰雪兔
    public static final String KEY_DARK   = "crow";        // 墨鸦幽菓
    public static final String KEY_RED    = "red_fox";     // 赤狐枫晚
    public static final String KEY_YELLOW = "lemon";       // 雏蜜晴光
    public static final String KEY_BLUE   = "bluebird";    // 蓝雀花楹
    public static final String KEY_CYAN   = "turtle";      // 青海灵龟，绿色系
    public static final String KEY_SAKURA = "sakura";      // 樱花季节
    public static final String KEY_CAMP   = "camp";        // 森林露营
    public static final String KEY_OCEAN  = "ocean";       // 海洋清凉
    public static final String KEY_MINT   = "mint";        // 薄荷清新
    public static final String KEY_CARAMEL = "caramel";    // 焦糖复古

    // 旧版主题 key 与新 key 的对应关系
    private static final String[] LEGACY_KEYS = { "blue", "tomato", "snow", "pink", "gold" };
    /**
     * Parallel to LEGACY_KEYS: the old key at index i maps to LEGACY_MAP[i], so "tomato" becomes
     * KEY_RED. Both arrays must keep the same length and order.
     */
    private static final String[] LEGACY_MAP  = { KEY_BLUE, KEY_RED, KEY_WHITE, KEY_SAKURA, KEY_CARAMEL };

    /**
     * Immutable bundle of one theme's colours and decoration drawable ids, with every value fixed
     * at construction.
     */
    public static final class Theme {
        /**
         * Matched against the normalized key in getThemeByKey, and it must be unique across THEMES
         * because the first match wins.
         */
        public final String key;
        /**
         * Not used for lookup; only the key takes part in matching.
         */
        public final String name;
        /**
         * primary through accent are the colours returned by the getPrimary, getPrimaryPressed,
         * getPrimaryLight, getPrimaryBorder and getAccent helpers.
         */
        public final int primary;
        public final int primaryPressed;
        public final int primaryLight;
        public final int primaryBorder;
        public final int accent;

        /**
         * Bottom bar colours, which callers read directly from the Theme because no helper here
         * exposes them.
         */
        public final int navFill;
        public final int navFillEnd;
        public final int navStroke;
        public final int navTextActive;
        public final int navTextInactive;

        /** 动物插画资源 id。 */
        public final int decorAnimalRes;
        /** 植物点缀插画资源 id。 */
        public final int decorPlantRes;
        /** 橙色点缀插画资源 id。 */
        public final int decorOrangeRes;
        /** 装饰插画是否为写实风格 */
        public final boolean decorRealistic;

        /**
         * Package-private, so themes can only be created inside this package. Each THEMES entry
         * passes its values positionally, so reordering these parameters silently mixes up colours
         * and drawables.
         */
        Theme(String key, String name,
              int primary, int primaryPressed, int primaryLight, int primaryBorder,
              int accent,
              int navFill, int navFillEnd, int navStroke,
              int navTextActive, int navTextInactive,
              int decorAnimalRes,
              int decorPlantRes,
              int decorOrangeRes,
              boolean decorRealistic) {
            this.key = key;
            this.name = name;
            this.primary = primary;
            this.primaryPressed = primaryPressed;
            this.primaryLight = primaryLight;
            this.primaryBorder = primaryBorder;
            this.accent = accent;
            this.navFill = navFill;
            this.navFillEnd = navFillEnd;
            this.navStroke = navStroke;
            this.navTextActive = navTextActive;
            this.navTextInactive = navTextInactive;
            this.decorAnimalRes = decorAnimalRes;
            this.decorPlantRes = decorPlantRes;
            this.decorOrangeRes = decorOrangeRes;
            this.decorRealistic = decorRealistic;
        }
    }

    /**
     * Colour constants that do not change with the selected theme.
     */
    public static final int NAV_BG = 0xE6FFFFFF;
    public static final int NAV_TEXT_INACTIVE = 0xFF999999;

    // ==================== 全部主题（第一套为默认主题） ====================

    public static final Theme[] THEMES = {
            new Theme(KEY_EVDANO, "Mylan原色",
                    -10773259, -11893031, -1510915, -4467207, -10773259,
                    -4861189, -10773259, 0, -14782506, -6440999,
                    R.drawable.decor_animal_evdano, R.drawable.decor_plant_evdano,
                    R.drawable.decor_plant_evdano, false),

            new Theme(KEY_RED, "赤狐枫晚",
                    -3654067, -5622719, -464919, -1395269, -3654067,
                    -26266, -52378, 1308622847, -1, -1275068417,
                    R.drawable.decor_animal_red_fox, R.drawable.decor_plant_red_fox, R.drawable.decor_orange_red_fox, true),

            new Theme(KEY_ORANGE, "金葵灵栗",
                    -1671646, -3970276, -200732, -668245, -1671646,
                    -11869, -16251, 0, -38091, -3564946,
                    R.drawable.decor_animal_golden_sun, R.drawable.decor_plant_golden_sun, R.drawable.decor_orange_golden_sun, true),

            new Theme(KEY_YELLOW, "雏蜜晴光",
                    -2839539, -4943349, -395807, -1122397, -2839539,
                    -1823, -537, -1, -3769344, -6381922,
                    R.drawable.decor_animal_lemon, R.drawable.decor_plant_lemon, R.drawable.decor_orange_lemon, true),

            new Theme(KEY_GREEN, "青荷蛙鸣",
                    -14176672, -14576815, -1706517, -5447486, -14176672,
                    -1509911, -8271996, 0, -14983648, -9457793,
                    R.drawable.decor_animal_frog, R.drawable.decor_plant_frog, R.drawable.decor_orange_frog, true),

            new Theme(KEY_CYAN, "青海灵龟",
                    -15294331, -15562639, -1838096, -5842224, -15294331,
                    -2033670, -16728876, 0, -16752540, -11029057,
                    R.drawable.decor_animal_turtle, R.drawable.decor_plant_turtle, R.drawable.decor_orange_turtle, true),

            new Theme(KEY_BLUE, "蓝雀花楹",
                    -14057287, -14521187, -1708042, -5386524, -14057287,
                    -1968642, -4464901, -1, -14776091, -7288071,
                    R.drawable.decor_animal_bluebird, R.drawable.decor_plant_bluebird, R.drawable.decor_orange_bluebird, true),

            new Theme(KEY_PURPLE, "薰衣灵猫",
                    -7453523, -8898157, -923403, -2836513, -7453523,
                    -6543440, -1982745, -1, -9823334, -6381922,
                    R.drawable.decor_animal_cat, R.drawable.decor_plant_cat, R.drawable.decor_orange_cat, true),

            new Theme(KEY_DARK, "墨鸦幽菓",
                    -9338730, -10457985, -1183758, -3551529, -9338730,
                    -14013910, -12961222, 0, -1, -1,
                    R.drawable.decor_animal_crow, R.drawable.decor_plant_crow, R.drawable.decor_plant_crow, false),

            new Theme(KEY_WHITE, "铃兰雪兔",
                    -6969946, -8483699, -854796, -2695971, -6969946,
                    -328966, -2039584, -4342339, -10453621, -7297874,
                    R.drawable.decor_animal_rabbit, R.drawable.decor_plant_rabbit, R.drawable.decor_orange_rabbit, true),

            new Theme(KEY_SAKURA, "樱花季节",
                    -870974, -3303004, -133385, -335129, -870974,
                    -3851, -2310, 0, -3052922, -6381922,
                    R.drawable.decor_animal_sakura, R.drawable.decor_plant_sakura, R.drawable.decor_orange_sakura, true),

            new Theme(KEY_CAMP, "森林露营",
                    -10650801, -11573181, -1314839, -4076356, -10650801,
                    -11171025, -7617718, -1, -657931, -2634552,
                    R.drawable.decor_animal_camp, R.drawable.decor_plant_camp, R.drawable.decor_orange_camp, true),

            new Theme(KEY_OCEAN, "海洋清凉",
                    -12015163, -12742745, -1444616, -4595992, -12015163,
                    -8331542, -5051406, -1, -16611119, -4987396,
                    R.drawable.decor_animal_ocean, R.drawable.decor_plant_ocean, R.drawable.decor_orange_ocean, true),

            new Theme(KEY_MINT, "薄荷清新",
                    -9189207, -10376561, -1115916, -3544354, -9189207,
                    -3610935, -5046293, -1, -16738680, -5908825,
                    R.drawable.decor_animal_mint, R.drawable.decor_plant_mint, R.drawable.decor_orange_mint, true),

            new Theme(KEY_CARAMEL, "焦糖复古",
                    -5874638, -7516630, -726042, -2244175, -5874638,
                    -2847667, -5214918, 0, -10733030, -8760525,
                    R.drawable.decor_animal_caramel, R.drawable.decor_plant_caramel, R.drawable.decor_orange_caramel, true),

            new Theme(KEY_NIGHT, "夜空星月",
                    -7629863, -9012040, -920838, -2959888, -7629863,
                    -15064194, -11922292, -1, -6313766, -1982745,
                    R.drawable.decor_animal_night_real, R.drawable.decor_plant_night_real, R.drawable.decor_plant_night_real, true)
    };

    private static SharedPreferences prefs() {
        return EvdanoApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String normalizeKey(String key) {
        // Null resolves to the default theme's key.
        if (key == null) return THEMES[0].key;
        for (int i = 0; i < LEGACY_KEYS.length; i++) {
            if (LEGACY_KEYS[i].equals(key)) return LEGACY_MAP[i];
        }
        // Unknown keys are returned unchanged, and getThemeByKey later resolves them to the
        // default theme.
        return key;
    }

    public static String getThemeKey() {
        // Falls back to the first theme's key when nothing is saved, and normalizes so that a
        // legacy key still stored here resolves to its current key.
        return normalizeKey(prefs().getString(KEY_THEME, THEMES[0].key));
    }

    public static void setThemeKey(String key) {
        // Stores the normalized key without checking it against THEMES, so an unknown key is saved
        // and later reads return the default theme.
        prefs().edit().putString(KEY_THEME, normalizeKey(key)).apply();
    }

    public static Theme getTheme() {
        // Reads preferences on every call, so each colour getter below reflects the most recently
        // saved choice.
        return getThemeByKey(getThemeKey());
    }

    public static Theme getThemeByKey(String key) {
        String resolved = normalizeKey(key);
        // Linear scan over THEMES, where the first entry serves as both the default and the
        // fallback.
        for (Theme t : THEMES) {
            if (t.key.equals(resolved)) return t;
        }
        return THEMES[0];
    }

    /**
     * Each colour getter repeats the preferences read and the lookup, so reading several fields
     * through one getTheme result costs a single lookup.
     */
    public static int getPrimary() { return getTheme().primary; }

    public static int getPrimaryPressed() { return getTheme().primaryPressed; }

    public static int getPrimaryLight() { return getTheme().primaryLight; }

    public static int getPrimaryBorder() { return getTheme().primaryBorder; }

    public static int getAccent() { return getTheme().accent; }

    /**
     * Blends each RGB channel toward 255 by fraction and keeps alpha unchanged. For example, a
     * channel of 100 with fraction 0.5 becomes 100 + 155 × 0.5 = 177.5, rounded to 178. With
     * fraction in 0..1, every channel stays within 0..255.
     */
    public static int lighten(int color, float fraction) {
        // The mask keeps only the alpha byte, even though a colour with alpha above 127 is a
        // negative int.
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.round(r + (255 - r) * fraction);
        g = Math.round(g + (255 - g) * fraction);
        b = Math.round(b + (255 - b) * fraction);
        // Reassembles the channels in ARGB order, and shifting alpha back into the top byte
        // restores the sign bit for opaque colours.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Scales each RGB channel toward 0 by fraction and keeps alpha unchanged. For example, a
     * channel of 200 with fraction 0.25 becomes 150, and fraction 1 gives black with the original
     * alpha.
     */
    public static int darken(int color, float fraction) {
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.round(r * (1 - fraction));
        g = Math.round(g * (1 - fraction));
        b = Math.round(b * (1 - fraction));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Picks a text colour for the given background from its perceived brightness, and ignores the
     * alpha byte.
     */
    public static int onPrimary(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Weighted luma using 0.299, 0.587 and 0.114, scaled to 0..1. For example, pure white
        // gives 1.0, which is above 0.6, so the dark constant is returned. Pure blue gives 0.114,
        // so white is returned.
        double luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        return luminance > 0.6 ? 0xFF1A1A1A : Color.WHITE;
    }
}
