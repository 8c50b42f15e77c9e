/*
 * Keeps the application Context in a static field set in onCreate, so static helpers can reach it;
 * it is null before onCreate runs.
 */
package com.evdano.evdano;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口：保存应用级 Context，供 Session、ThemeManager 等工具类使用。
 */
public class EvdanoApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
