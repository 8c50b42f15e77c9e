package com.evdano.evdano.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdano.evdano.AppTestBase;
import com.evdano.evdano.net.Models.TodoItem;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TodoWidgetStoreTest extends AppTestBase {

    private static TodoItem todo(long id, boolean done, String remindAt) {
        TodoItem t = new TodoItem();
        t.id = id;
        // Item 3 gets a null text, so the test can check that loading turns it into an empty
        // string.
        t.text = id == 3 ? null : "t" + id;
        t.done = done;
        t.remindAt = remindAt;
        return t;
    }

    /** The remind time minutes from now, as the app writes it. */
    private static String label(long minutes) {
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() + minutes * 60000L));
        return TodoWidgetStore.remindLabel(todo(1, false, at));
    }

    @Test
    public void savedTodosLoadPendingFirst() {
        // Item 1 is done, so after loading, the pending items 2 and 3 come first in their saved
        // order and 1 comes last. pendingCount counts only those two.
        TodoWidgetStore.saveTodos(context, Arrays.asList(
                todo(1, true, ""), todo(2, false, "2030-01-01 09:00:00"), todo(3, false, null)));
        List<TodoItem> got = TodoWidgetStore.loadTodos(context);
        assertEquals(3, got.size());
        assertEquals(2, got.get(0).id);
        assertEquals("2030-01-01 09:00:00", got.get(0).remindAt);
        assertEquals("", got.get(1).text);
        assertEquals(1, got.get(2).id);
        assertTrue(got.get(2).done);
        assertEquals(2, TodoWidgetStore.pendingCount(context));

        // Saving null leaves an empty list and a zero count.
        TodoWidgetStore.saveTodos(context, null);
        assertTrue(TodoWidgetStore.loadTodos(context).isEmpty());
        assertEquals(0, TodoWidgetStore.pendingCount(context));
    }

    @Test
    public void remindLabelCountsDownHoursThenDaysOrOverdue() {
        // The extra 30 minutes keep each case away from a boundary. 5h30 reads as 5 hours and
        // 24h30 as 1 day, so partial units are dropped. Overdue times work the same way: 5 days
        // plus 2 hours reads as 5 days.
        assertEquals("倒计5小时", label(5 * 60 + 30));
        assertEquals("倒计1日", label(24 * 60 + 30));
        assertEquals("超时2小时", label(-(2 * 60 + 30)));
        assertEquals("超时5日", label(-(5 * 24 * 60 + 120)));
        // An empty or non-date remind time gives no label, and a done item reads 完成 whatever its
        // time.
        assertEquals("", TodoWidgetStore.remindLabel(todo(1, false, "")));
        assertEquals("", TodoWidgetStore.remindLabel(todo(1, false, "明天上午")));
        assertEquals("完成", TodoWidgetStore.remindLabel(todo(1, true, "2030-01-01 09:00:00")));
    }
}
