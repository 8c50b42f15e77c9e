package com.evdano.evdano.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdano.evdano.AppTestBase;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.Models;

import org.junit.Test;

import java.util.List;

public class TodoNoticeStoreTest extends AppTestBase {

    private static final String AT = "2030-01-01 09:00:00";

    @Test
    public void addsOncePerTodoAndRemindAndCountsUnreadUnsyncedOnly() {
        // a synced entry whose id came from a clock that ran ahead
        context.getSharedPreferences("todo_notice_store", 0).edit()
                .putString("items", "[{\"id\":4102444800000,\"serverId\":5,\"todoId\":9}]").commit();
        // The seeded id is 4102444800000, so the new entry gets one more, 4102444800001, instead
        // of a lower clock-based value.
        long a = TodoNoticeStore.add(context, 2, "Dentist", AT);
        assertEquals(4102444800001L, a);
        assertEquals(a, TodoNoticeStore.add(context, 2, "again", AT));
        long b = TodoNoticeStore.add(context, 2, "no time", null);
        assertEquals(b, TodoNoticeStore.add(context, 2, "no time", ""));
        long c = TodoNoticeStore.add(context, 3, "other", AT);
        // Ids strictly increase, so later entries never reuse an earlier id.
        assertTrue(a < b && b < c);
        // Four entries: the seeded one plus a, b and c; only the three without a server id count
        // as unread.
        assertEquals(4, TodoNoticeStore.getAll(context).size());
        assertEquals(3, TodoNoticeStore.unreadCount(context));

        // Giving c a server id takes it out of the unread count even though it was never marked
        // read.
        TodoNoticeStore.markServerId(context, c, 7);
        assertEquals(2, TodoNoticeStore.unreadCount(context));
        TodoNoticeStore.markRead(context, a);
        assertEquals(1, TodoNoticeStore.unreadCount(context));
        assertTrue(TodoNoticeStore.findByTodoRemind(context, 2, AT).read);
        TodoNoticeStore.remove(context, b);
        assertNull(TodoNoticeStore.findByTodoRemind(context, 2, null));
        assertEquals(0, TodoNoticeStore.unreadCount(context));
        assertEquals(3, TodoNoticeStore.getAll(context).size());
    }

    @Test
    public void syncSendsTheEntryToTheServer() throws Exception {
        long id = TodoNoticeStore.add(context, 2, "Dentist appointment", AT);
        signIn("alice", "alice123");
        TodoNoticeStore.syncEntryToServer(context, id);
        // The sync finishes off the calling thread, so the test waits until no unsynced entries
        // remain.
        await(() -> TodoNoticeStore.getUnsynced(context).isEmpty());

        TodoNoticeStore.Entry e = TodoNoticeStore.getAll(context).get(0);
        List<Models.TodoNoticeItem> onServer = EvdanoClient.getInstance().todoNoticeList();
        assertEquals(1, onServer.size());
        Models.TodoNoticeItem n = onServer.get(0);
        assertEquals(e.serverId, n.id);
        assertEquals(2, n.todoId);
        assertEquals("Dentist appointment", n.text);
        assertEquals(AT, n.remindAt);
        // The triggered time is sent in the store's own text format.
        assertEquals(TodoNoticeStore.formatTriggeredAt(e.triggeredAt), n.triggeredAt);
    }
}
