package com.evdano.evdano.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evdano.evdano.R;
import com.evdano.evdano.ui.HomeActivity;

/**
 * TodoWidgetProvider — 待办桌面 Widget 广播接收器。
 *
 * 更新触发：
 *   1. onUpdate（由系统管理）
 *   2. ACTION_TODO_DATA_CHANGED（app 内数据变更后广播通知）
 *
 * 点击响应：标题栏、空视图及列表项点击 → PendingIntent 跳转 HomeActivity 待办页
 *
 * 徽标数据：updateWidget 时从 TodoWidgetStore 读取未完成数
 */
public class TodoWidgetProvider extends AppWidgetProvider {

    /** app 内待办数据变更时广播此 action */
    public static final String ACTION_TODO_DATA_CHANGED = "com.evdano.evdano.action.TODO_DATA_CHANGED";

    /** 点击 widget 跳转到 HomeActivity —— 待办 tab（page index） */
    static final String EXTRA_TARGET_PAGE = "target_page";
    /**
     * Page index sent both on the activity intent and on each row's fill-in intent.
     */
    static final int PAGE_TODOS = 1;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Throwable e) {
            Log.e("TodoWidgetProvider", "onUpdate error", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Calling the base class first keeps the standard widget broadcasts routed to
            // onUpdate; the custom action is handled after it.
            super.onReceive(context, intent);
            if (intent != null && ACTION_TODO_DATA_CHANGED.equals(intent.getAction())) {
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                // Covers every instance of this widget on the home screen; with none placed the
                // array is empty and the loop redraws nothing.
                int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TodoWidgetProvider.class));
                for (int id : ids) {
                    updateWidget(context, mgr, id);
                }
                // The list's rows come from the factory, so it must be told to reload them too.
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.widgetTodoList);
            }
        } catch (Throwable e) {
            Log.e("TodoWidgetProvider", "onReceive error", e);
        }
    }

    /**
     * app 内调用：通知桌面 widget 数据有变化。
     */
    public static void notifyDataChanged(Context context) {
        Intent intent = new Intent(ACTION_TODO_DATA_CHANGED);
        // Limiting the broadcast to this package keeps it inside the app, where onReceive picks it
        // up.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void updateWidget(Context context, AppWidgetManager mgr, int appWidgetId) {
        try {
            // 构造 RemoteViews（远端 widget 布局）
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_todo);

            // 1. 徽标：未完成待办数
            int pending = TodoWidgetStore.pendingCount(context);
            views.setTextViewText(R.id.tvWidgetBadge, pending + " 项未完成");
            // With zero pending items the badge is hidden rather than showing 0 项未完成.
            views.setViewVisibility(R.id.tvWidgetBadge, pending > 0 ? View.VISIBLE : View.GONE);

            // 2. ListView 绑定 RemoteViewsService
            Intent svcIntent = new Intent(context, TodoWidgetService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            views.setRemoteAdapter(R.id.widgetTodoList, svcIntent);

            // 3. Empty view（空数据时显示）
            views.setEmptyView(R.id.widgetTodoList, R.id.widgetTodoEmpty);

            // 4. 整体点击 → 跳 HomeActivity 待办页
            Intent jumpIntent = new Intent(context, HomeActivity.class);
            jumpIntent.putExtra(EXTRA_TARGET_PAGE, PAGE_TODOS);
            // If HomeActivity is already in the task, the activities above it are closed and the
            // existing instance receives the intent instead of a new copy being started.
            jumpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The request code and intent are the same on every refresh, so FLAG_UPDATE_CURRENT
            // reuses one PendingIntent and only refreshes its extras.
            PendingIntent pi = PendingIntent.getActivity(context, 20816, jumpIntent, flags);
            views.setOnClickPendingIntent(R.id.widgetHeader, pi);
            views.setOnClickPendingIntent(R.id.widgetTodoEmpty, pi);
            // 列表 item 的 fill-in intent 模板 —— 至少要有一个 PendingIntent，
            // 让远端 RemoteViewsService 子 view 的 fillInIntent 能合并生效
            views.setPendingIntentTemplate(R.id.widgetTodoList, pi);

            mgr.updateAppWidget(appWidgetId, views);
        } catch (Throwable e) {
            Log.e("TodoWidgetProvider", "updateWidget error", e);
        }
    }
}
