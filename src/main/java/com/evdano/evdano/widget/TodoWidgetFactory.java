package com.evdano.evdano.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * TodoWidgetFactory — ListView 数据提供者（运行在 RemoteViewsService 内）。
 *
 * 数据来源：TodoWidgetStore 缓存。本类自身不发网络请求。
 *
 * 单条 item 视觉：标题 + （对未完成）倒计时 / （已完成）删除线
 */
public class TodoWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * ARGB colors: green for a countdown still running, red for an overdue one, gray for done
     * rows, and the dark tone for pending titles.
     */
    private static final int COLOR_GREEN = 0xFF43A047;
    private static final int COLOR_RED = 0xFFE53935;
    private static final int COLOR_GRAY = 0xFF94A6BE;
    private static final int COLOR_BLACK = 0xFF203A5C;

    private final Context mContext;
    /**
     * Snapshot of the cached list, replaced whole on each reload; pending items come first because
     * loadTodos sorts them that way.
     */
    private final List<Models.TodoItem> mTodos = new ArrayList<>();

    public TodoWidgetFactory(Context context, Intent intent) {
        mContext = context;
    }

    @Override public void onCreate() {
    }

    @Override public void onDataSetChanged() {
        // Cleared before refilling so a reload never appends to the rows of the previous snapshot;
        // an empty or unreadable cache leaves the list empty.
        mTodos.clear();
        // 数据源从本地缓存读（TodoWidgetStore）
        mTodos.addAll(TodoWidgetStore.loadTodos(mContext));
    }

    @Override public void onDestroy() {
        mTodos.clear();
    }

    @Override
    public int getCount() {
        return mTodos.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        try {
            Models.TodoItem todo = mTodos.get(position);
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_todo_item);

            // A blank or null title still renders a placeholder so the row is not empty.
            String text = TextUtils.isEmpty(todo.text) ? "（空待办）" : todo.text;
            rv.setTextViewText(R.id.tvWidgetItemTitle, text);

            if (todo.done) {
                // 完成态：删除线 + 灰色
                rv.setTextViewText(R.id.tvWidgetItemRemind, "完成");
                rv.setTextColor(R.id.tvWidgetItemRemind, COLOR_GRAY);
                rv.setTextColor(R.id.tvWidgetItemTitle, COLOR_GRAY);
                // Both flags are set together, because passing only the strike-through flag would
                // also turn anti-aliasing off for this title.
                rv.setInt(R.id.tvWidgetItemTitle, "setPaintFlags", STRIKE_THRU_FLAGS);
                rv.setViewVisibility(R.id.tvWidgetItemRemind, View.VISIBLE);
            } else {
                // 未完成：正常黑字 + 右侧倒计时（绿/红）
                rv.setTextColor(R.id.tvWidgetItemTitle, COLOR_BLACK);
                // Rows are reused, so a pending row must drop any strike-through left by a done
                // row; anti-aliasing stays on.
                rv.setInt(R.id.tvWidgetItemTitle, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);

                String remindLabel = TodoWidgetStore.remindLabel(todo);
                if (TextUtils.isEmpty(remindLabel)) {
                    rv.setViewVisibility(R.id.tvWidgetItemRemind, View.GONE);
                } else {
                    // Overdue is read back from the label's prefix: a reminder five hours past
                    // gives 超时5小时 and turns red, while one thirty hours ahead gives 倒计1日 and stays
                    // green.
                    boolean isOverdue = remindLabel.startsWith("超时");
                    rv.setTextViewText(R.id.tvWidgetItemRemind, remindLabel);
                    rv.setTextColor(R.id.tvWidgetItemRemind, isOverdue ? COLOR_RED : COLOR_GREEN);
                    rv.setViewVisibility(R.id.tvWidgetItemRemind, View.VISIBLE);
                }
            }

            // 单条点击响应：fillInIntent 与列表的 PendingIntent 模板合并，跳到待办页
            Intent fillIn = new Intent();
            fillIn.putExtra(TodoWidgetProvider.EXTRA_TARGET_PAGE, TodoWidgetProvider.PAGE_TODOS);
            rv.setOnClickFillInIntent(R.id.widgetTodoItemRoot, fillIn);

            return rv;
        } catch (Throwable e) {
            // 单项渲染异常兜底
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_todo_item);
            // Any failure while building a row, such as a position beyond the list after a reload,
            // yields a row with only an error title instead of breaking the whole list.
            rv.setTextViewText(R.id.tvWidgetItemTitle, "（渲染失败）");
            return rv;
        }
    }

    @Override public RemoteViews getLoadingView() {
        // 返回 null 让系统用默认加载指示
        return null;
    }

    @Override public int getViewTypeCount() {
        return 1;
    }

    @Override public long getItemId(int position) {
        // Entries saved without an id load as 0; they take a negative id by position instead, so
        // the stable ids do not repeat.
        long id = mTodos.get(position).id;
        // Example: an item saved without an id at position 3 gets -4, which cannot equal any
        // positive saved id.
        return id != 0 ? id : -1 - position;
    }

    @Override public boolean hasStableIds() {
        return true;
    }

    private static final int STRIKE_THRU_FLAGS = Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG;
}
