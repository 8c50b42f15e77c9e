package com.evdano.evdano.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.evdano.evdano.AppTestBase;
import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

public class TodoWidgetTest extends AppTestBase {

    /**
     * Only text and remind time are set, so id stays 0 and done stays false.
     */
    private static Models.TodoItem todo(String text, String remindAt) {
        Models.TodoItem t = new Models.TodoItem();
        t.text = text;
        t.remindAt = remindAt;
        return t;
    }

    @Test
    public void afterHomeSavedTodosTheWidgetShowsPendingCountAndOpensTheTodosPage() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(TodoWidgetProvider.class, R.layout.widget_todo);
        // Before any to-dos are saved, the badge is hidden.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.tvWidgetBadge).getVisibility());

        signIn("alice", "alice123");
        start(HomeActivity.class);
        // The badge is awaited because it only changes after HomeActivity has loaded the to-dos.
        // alice has one pending item, hence "1 项未完成".
        await(() -> widgets.getViewFor(id).findViewById(R.id.tvWidgetBadge).getVisibility() == View.VISIBLE);
        assertEquals("1 项未完成", ((TextView) widgets.getViewFor(id).findViewById(R.id.tvWidgetBadge)).getText());

        // The header launches HomeActivity on target_page 1 with CLEAR_TOP and SINGLE_TOP, so an
        // existing Home instance is brought forward rather than stacked.
        widgets.getViewFor(id).findViewById(R.id.widgetHeader).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("target_page", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
    }

    @Test
    public void rowsShowCountdownOrDoneStrikeThroughAndResetWhenReused() throws Exception {
        signIn("alice", "alice123");
        start(HomeActivity.class);
        // Waits until both of alice's to-dos are in the store. onCreate and onDataSetChanged are
        // then called before getCount and getViewAt, in the order a widget host uses.
        await(() -> TodoWidgetStore.loadTodos(context).size() == 2);
        RemoteViewsFactory rows = Robolectric.setupService(TodoWidgetService.class).onGetViewFactory(new Intent());
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        // The appointment lies in the future, so it shows a day countdown. Its number varies,
        // hence the regex.
        assertTrue(text(rows.getViewAt(0).apply(context, new FrameLayout(context)))
                .matches("Dentist appointment\n倒计\\d+日\n"));
        // applying the done row runs setInt(title, "setPaintFlags", 17), allowed since setPaintFlags is remotable
        View row = rows.getViewAt(1).apply(context, new FrameLayout(context));
        TextView title = row.findViewById(R.id.tvWidgetItemTitle);
        assertEquals("交水电费\n完成\n", text(row));
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // The store is replaced with an overdue item and an item without a time, and these are
        // reapplied onto the done row's view to prove that the previous row's styling is undone.
        TodoWidgetStore.saveTodos(context, Arrays.asList(todo("Old", "2020-01-01 09:00:00"), todo("Plain", "")));
        rows.onDataSetChanged();
        rows.getViewAt(0).reapply(context, row);
        assertTrue(text(row).matches("Old\n超时\\d+日\n"));
        // Overdue labels are drawn in red, 0xFFE53935.
        assertEquals(0xFFE53935, ((TextView) row.findViewById(R.id.tvWidgetItemRemind)).getCurrentTextColor());
        // strike-through dropped, anti-aliasing kept
        assertEquals(Paint.ANTI_ALIAS_FLAG, title.getPaintFlags() & (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
        // A row without a remind time shows only its title, so the remind text from the previous
        // row no longer shows.
        rows.getViewAt(1).reapply(context, row);
        assertEquals("Plain\n", text(row));
    }
}
