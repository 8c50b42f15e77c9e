package com.evdano.evdano.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdano.evdano.AppTestBase;
import com.evdano.evdano.R;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.reminder.TodoNoticeStore;
import com.evdano.evdano.util.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class NoticesTest extends AppTestBase {

    private final EvdanoClient c = EvdanoClient.getInstance();

    /** Waits until the screen's request (load, read, delete) is over. */
    private static void settle(Activity a) {
        // Reads the screen's private busy field by reflection; its requests must finish before
        // rows are inspected or tapped.
        await(() -> !ReflectionHelpers.<Boolean>getField(a, "busy"));
    }

    private ListView open() {
        NoticesActivity screen = start(NoticesActivity.class);
        settle(screen);
        return screen.findViewById(R.id.lvNotices);
    }

    private static String head(ListView l, int i) {
        // The first line of a row's content text identifies that row.
        return ((TextView) row(l, i).findViewById(R.id.tvNoticeContent)).getText().toString().split("\n")[0];
    }

    private static int find(ListView l, String head) {
        // Returns -1 when no row has that head, which tests use to check that a row is absent.
        for (int i = 0; i < l.getAdapter().getCount(); i++) if (head(l, i).equals(head)) return i;
        return -1;
    }

    private static boolean unread(ListView l, int i) {
        View r = row(l, i);
        boolean dot = r.findViewById(R.id.dotUnread).getVisibility() == View.VISIBLE;
        TextView title = r.findViewById(R.id.tvNoticeTitle);
        Typeface tf = title.getTypeface();
        // The dot and the bold title must always agree, so every unread check also checks the
        // title style.
        assertEquals(dot, tf != null && tf.getStyle() == Typeface.BOLD);
        return dot;
    }

    private static String badge(ListView l, int i) {
        TextView b = row(l, i).findViewById(R.id.tvNoticeBadge);
        // A hidden badge reads as "", distinct from any visible text.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work queued by the confirm button runs before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mergedNewestFirstAndOpeningMarksEachKindRead() throws Exception {
        signIn("alice", "alice123");
        // Triggered times far in the past and future, plus an empty one, pin the sort: the 9999
        // item comes first and the untimed one last.
        c.todoNoticeAdd(2, "old", "2030-01-01 09:00:00", "1999-01-01 00:00:00");
        c.todoNoticeAdd(2, "new", "2030-01-02 09:00:00", "9999-01-01 00:00:00");
        c.todoNoticeAdd(2, "untimed", "2030-01-03 09:00:00", "");
        TodoNoticeStore.add(context, 2, "local", "2030-01-04 09:00:00");
        ListView l = open();
        String order = "";
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            order += head(l, i) + "|";
            assertTrue(unread(l, i));
        }
        assertEquals("new|local|笔记和待办都在这里。|old|untimed|", order);
        // A regular user sees no target badge on the welcome notice.
        assertEquals("", badge(l, 2));

        row(l, 2).performClick();
        assertEquals("欢迎使用 Evdano", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        await(() -> !unread(l, 2));
        // Opening a server notice marks it read on the server, not just in the list.
        assertTrue(c.noticeList().get(0).isRead);
        row(l, 1).performClick();
        assertFalse(unread(l, 1));
        assertEquals(0, TodoNoticeStore.unreadCount(context));
        // Waits for the previous request to end so the next tap starts from an idle screen.
        settle((Activity) l.getContext());
        row(l, 0).performClick();
        await(() -> !unread(l, 0));
        int serverUnread = 0;
        for (Models.TodoNoticeItem t : c.todoNoticeList()) if (!t.read) serverUnread++;
        assertEquals(2, serverUnread);
    }

    @Test
    public void readingAServerTodoNoticeMarksItsUnsyncedLocalCopyRead() throws Exception {
        signIn("alice", "alice123");
        c.todoNoticeAdd(2, "srv", "2030-01-01 09:00:00", "2026-06-01 00:00:00");
        TodoNoticeStore.add(context, 2, "dup", "2030-01-01 09:00:00");
        ListView l = open();
        row(l, find(l, "srv")).performClick();
        await(() -> TodoNoticeStore.unreadCount(context) == 0);
    }

    @Test
    public void readAllMarksEveryKind() throws Exception {
        signIn("alice", "alice123");
        c.todoNoticeAdd(2, "srv", "2030-01-01 09:00:00", "2026-06-01 00:00:00");
        TodoNoticeStore.add(context, 2, "local", "2030-01-02 09:00:00");
        ListView l = open();
        ((Activity) l.getContext()).findViewById(R.id.tvReadAll).performClick();
        await(() -> "已全部标为已读".equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 0; i < 3; i++) assertFalse(unread(l, i));
        assertTrue(c.noticeList().get(0).isRead);
        assertTrue(c.todoNoticeList().get(0).read);
        assertEquals(0, TodoNoticeStore.unreadCount(context));
    }

    @Test
    public void todoNoticesDeletableByAnyoneServerNoticesByTheAdminOnly() throws Exception {
        signIn("alice", "alice123");
        c.todoNoticeAdd(2, "srv", "2030-01-01 09:00:00", "2026-06-01 00:00:00");
        TodoNoticeStore.add(context, 2, "local", "2030-01-02 09:00:00");
        ListView l = open();
        row(l, find(l, "笔记和待办都在这里。")).performLongClick();
        // A non-admin long-press on a server notice opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        row(l, find(l, "local")).performLongClick();
        confirm();
        // Deleting a local notice removes the row at once and empties the store; the server one
        // disappears only after its request ends.
        assertEquals(-1, find(l, "local"));
        assertTrue(TodoNoticeStore.getAll(context).isEmpty());
        row(l, find(l, "srv")).performLongClick();
        confirm();
        await(() -> find(l, "srv") == -1);
        assertTrue(c.todoNoticeList().isEmpty());

        signIn("evdano", "admin123");
        ListView admin = open();
        // The admin sees the target badge on the notice sent to everyone.
        assertEquals("全员", badge(admin, 0));
        row(admin, 0).performLongClick();
        confirm();
        await(() -> admin.getAdapter().getCount() == 0);
        assertTrue(c.noticeList().isEmpty());
        // The empty placeholder appears once the list is empty.
        assertEquals(View.VISIBLE, ((Activity) admin.getContext()).findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void failedLoadShowsItsToast() {
        // With a saved login that the server rejects, loading fails and the toast shows a fixed
        // prefix followed by the server's message.
        Session.saveLogin("stale", "alice", "Alice");
        start(NoticesActivity.class);
        await(() -> "加载通知失败：请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    private PublishNoticeActivity publisher(String title, String content) throws Exception {
        signIn("evdano", "admin123");
        PublishNoticeActivity pub = start(PublishNoticeActivity.class);
        ((EditText) pub.findViewById(R.id.etTitle)).setText(title);
        ((EditText) pub.findViewById(R.id.etContent)).setText(content);
        // Waits until the target picker has its three users; picker row 0 is all users, so index 3
        // is the third user.
        await(() -> ReflectionHelpers.<List<?>>getField(pub, "users").size() == 3);
        return pub;
    }

    private static void pick(Activity pub, int i) {
        pub.findViewById(R.id.tvTarget).performClick();
        // Tapping the target field opens a choice dialog, and clicking an item sets the target
        // text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    private static void publish(Activity pub) {
        pub.findViewById(R.id.btnPublish).performClick();
        await(pub::isFinishing);
        // Publishing finishes the screen and shows the success toast.
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noticeToOneAccountShowsUnreadOnlyThereAndOpeningDropsTheHomeBadge() throws Exception {
        PublishNoticeActivity pub = publisher("停机维护", "今晚十点");
        pick(pub, 3);
        assertEquals("bob", ((TextView) pub.findViewById(R.id.tvTarget)).getText().toString());
        publish(pub);

        signIn("alice", "alice123");
        // A notice sent to one account is hidden from the others.
        assertEquals(-1, find(open(), "今晚十点"));
        signIn("bob", "bob123");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        TextView homeBadge = home.get().findViewById(R.id.tvNoticeBadge);
        // Bob's badge counts the welcome notice and the new one.
        await(() -> "2".equals(homeBadge.getText().toString()));
        // Home is paused so that the later resume recounts the badge.
        home.pause();
        ListView l = open();
        int i = find(l, "今晚十点");
        assertTrue(unread(l, i));
        assertEquals("指定用户", badge(l, i));
        row(l, i).performClick();
        await(() -> !unread(l, i));
        ((Activity) l.getContext()).finish();
        home.resume();
        await(() -> "1".equals(homeBadge.getText().toString()));
    }

    @Test
    public void publishNeedsTitleAndContentAndRowZeroSendsToAll() throws Exception {
        PublishNoticeActivity pub = publisher(" ", "");
        // The title is checked first, and a title of only spaces counts as empty.
        pub.findViewById(R.id.btnPublish).performClick();
        assertEquals("请输入通知标题", ShadowToast.getTextOfLatestToast());
        ((EditText) pub.findViewById(R.id.etTitle)).setText("新版本");
        pub.findViewById(R.id.btnPublish).performClick();
        assertEquals("请输入通知内容", ShadowToast.getTextOfLatestToast());
        ((EditText) pub.findViewById(R.id.etContent)).setText("已上线");
        // Picking a user and then row 0 resets the target to all users.
        pick(pub, 2);
        pick(pub, 0);
        assertEquals("全部用户", ((TextView) pub.findViewById(R.id.tvTarget)).getText().toString());
        publish(pub);
        // Both regular accounts see the notice sent to everyone.
        for (String[] who : new String[][] {{"alice", "alice123"}, {"bob", "bob123"}}) {
            signIn(who[0], who[1]);
            assertTrue(find(open(), "已上线") >= 0);
        }
    }
}
