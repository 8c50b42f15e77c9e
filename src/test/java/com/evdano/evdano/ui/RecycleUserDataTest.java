package com.evdano.evdano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdano.evdano.AppTestBase;
import com.evdano.evdano.R;
import com.evdano.evdano.util.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecycleUserDataTest extends AppTestBase {

    private static void touch(View v, int action, float x) {
        // Down time and event time are the same uptime, and y stays at 50, so only x changes
        // between events.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50, 0));
    }

    private static void press(int button) {
        // Acts on the latest dialog, so each press applies to whatever dialog the previous step
        // opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private UserDataViewActivity view(String username) {
        UserDataViewActivity v = start(UserDataViewActivity.class,
                new Intent(context, UserDataViewActivity.class).putExtra("username", username));
        // The notes title gets its count in parentheses only once loading ends, whether it
        // succeeded or failed.
        await(() -> text(v.findViewById(R.id.tvUdvNotesTitle)).contains("（"));
        return v;
    }

    @Test
    public void restoredTodoIsBackHomeAndPurgedNoteStaysGone() throws Exception {
        signIn("alice", "alice123");
        RecycleActivity bin = start(RecycleActivity.class);
        ListView list = bin.findViewById(R.id.lvRecycle);
        await(() -> list.getChildCount() == 2);
        assertEquals("待办\n2026-01-08 10:00:00\n已删除的待办\n未完成\n"
                + "笔记\n2026-01-07 09:00:00\n旧草稿\n这条笔记已删除\n", rows(list));

        View note = list.getChildAt(1);
        // Moving x from 300 to 150 is a leftward drag of 150 pixels, which opens the row's purge
        // button.
        touch(note.findViewById(R.id.rowRoot), MotionEvent.ACTION_DOWN, 300);
        touch(note.findViewById(R.id.rowRoot), MotionEvent.ACTION_MOVE, 200);
        touch(note.findViewById(R.id.rowRoot), MotionEvent.ACTION_MOVE, 150);
        touch(note.findViewById(R.id.rowRoot), MotionEvent.ACTION_UP, 150);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, note.findViewById(R.id.btnPurge).getVisibility());
        // The release after a drag must not open the item dialog.
        assertNull("a swipe is not a tap", ShadowAlertDialog.getLatestAlertDialog());

        list.performItemClick(row(list, 0), 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> "已恢复".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("旧草稿", text(row(list, 0).findViewById(R.id.tvTitle)).trim());

        list.performItemClick(row(list, 0), 0, 0);
        // The neutral button opens a second dialog whose positive button confirms the purge.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> bin.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());

        // A fresh bin screen is also empty, so the purge reached the server.
        View empty = start(RecycleActivity.class).findViewById(R.id.tvEmpty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        ListView todos = start(HomeActivity.class).findViewById(R.id.lvTodos);
        await(() -> rows(todos).contains("○ 已删除的待办"));
    }

    @Test
    public void failedBinLoadToastsWithoutTheEmptyLine() {
        Session.saveLogin("expired", "alice", "Alice");
        RecycleActivity bin = start(RecycleActivity.class);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("加载回收站失败：请先登录", ShadowToast.getTextOfLatestToast());
        // A failed load must not claim that the bin is empty.
        assertEquals(View.GONE, bin.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void adminSeesAnotherAccountsProfileNotesAndTodos() throws Exception {
        signIn("evdano", "admin123");
        UserDataViewActivity v = view("alice");
        // The profile block shows the display name, then the labelled username, email, phone and
        // registration time.
        assertEquals("Alice\n用户名：alice\n邮箱：alice@example.com\n手机号：13800000001\n"
                + "注册时间：2026-01-02 10:00:00\n", text(v.findViewById(R.id.llUdvUser)));
        assertEquals("笔记（2）\n", text(v.findViewById(R.id.tvUdvNotesTitle)));
        assertEquals("购物清单\n牛奶、面包、鸡蛋\n更新于 2026-01-05 08:35:00\n"
                + "Reading\nFinish chapter 3.\n更新于 2026-01-06 20:00:00\n", text(v.findViewById(R.id.llUdvNotes)));
        assertEquals("待办（2）\n", text(v.findViewById(R.id.tvUdvTodosTitle)));
        assertEquals("✔ 交水电费（已完成 2026-01-06 18:00:00）\n更新于 2026-01-06 18:00:00\n"
                + "○ Dentist appointment\n提醒：2030-01-01 09:00:00\n更新于 2026-01-05 09:10:00\n",
                text(v.findViewById(R.id.llUdvTodos)));
    }

    @Test
    public void userDataShowsEmptyListsAndFailedLoads() throws Exception {
        signIn("evdano", "admin123");
        UserDataViewActivity bob = view("bob");
        // Bob's block has no phone line, so a field without a value is left out.
        assertEquals("bob\n用户名：bob\n邮箱：bob@example.com\n注册时间：2026-01-03 11:00:00\n",
                text(bob.findViewById(R.id.llUdvUser)));
        assertEquals("暂无\n", text(bob.findViewById(R.id.llUdvNotes)));
        assertEquals("暂无\n", text(bob.findViewById(R.id.llUdvTodos)));

        // An unknown user and a non-admin caller both fail with the server's message.
        assertFailed(view("nobody"), "nobody", "加载失败：用户不存在\n");
        signIn("alice", "alice123");
        assertFailed(view("bob"), "bob", "加载失败：仅管理员可操作\n");
    }

    private static void assertFailed(UserDataViewActivity v, String user, String line) {
        // On failure the user block shows only the username followed by an empty line.
        assertEquals(user + "\n\n", text(v.findViewById(R.id.llUdvUser)));
        assertEquals("笔记（0）\n", text(v.findViewById(R.id.tvUdvNotesTitle)));
        assertEquals("待办（0）\n", text(v.findViewById(R.id.tvUdvTodosTitle)));
        TextView red = (TextView) ((ViewGroup) v.findViewById(R.id.llUdvNotes)).getChildAt(0);
        assertEquals(line, text(red));
        // The error line uses the app's red color.
        assertEquals(v.getColor(R.color.red), red.getCurrentTextColor());
    }
}
