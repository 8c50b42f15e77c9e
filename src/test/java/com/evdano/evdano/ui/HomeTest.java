package com.evdano.evdano.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdano.evdano.AppTestBase;
import com.evdano.evdano.R;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.reminder.TodoNoticeStore;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.widget.TodoWidgetStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestBase {

    /**
     * Builds the activity through a controller so tests can drive pause, resume and newIntent
     * themselves.
     */
    private ActivityController<HomeActivity> home() {
        return Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup();
    }

    private static boolean shown(HomeActivity home, int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void widgetIntentOpensTheTodosPageWithTheServersTodosAndSavesThemForTheWidget() throws Exception {
        signIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class, new Intent(context, HomeActivity.class).putExtra("target_page", 1)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        ListView list = home.findViewById(R.id.lvTodos);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("✔ 交水电费\n○ Dentist appointment\n提醒：2030-01-01 09:00:00\n", rows(list));
        assertTrue((((TextView) row(list, 0)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(shown(home, R.id.pageTodos) && !shown(home, R.id.pageProfile) && !shown(home, R.id.tvTodosEmpty));
        assertSame(home, HomeActivity.getInstance());
        assertEquals("Dentist appointment", TodoWidgetStore.loadTodos(context).get(0).text);
        assertEquals("交水电费", TodoWidgetStore.loadTodos(context).get(1).text);
    }

    @Test
    public void noticeBadgeCountsServerNoticesServerTodoNoticesAndLocalOnesOnResume() throws Exception {
        signIn("alice", "alice123");
        ActivityController<HomeActivity> c = home();
        TextView badge = c.get().findViewById(R.id.tvNoticeBadge);
        // At the start there is one unread server notice.
        await(() -> badge.getText().toString().equals("1") && badge.isShown());

        TodoNoticeStore.add(context, 2, "Dentist appointment", "2030-01-01 09:00:00");
        EvdanoClient.getInstance().todoNoticeAdd(2, "Dentist appointment", "2030-01-01 09:00:00", "2030-01-01 09:00:00");
        c.pause().resume();
        await(() -> badge.getText().toString().equals("3"));

        // All three kinds must be marked read before the badge hides; at zero it is GONE rather
        // than showing 0.
        EvdanoClient.getInstance().noticeReadAll();
        EvdanoClient.getInstance().todoNoticeReadAll();
        TodoNoticeStore.markAllRead(context);
        c.pause().resume();
        await(() -> badge.getVisibility() == View.GONE);

        c.get().findViewById(R.id.btnNotice).performClick();
        assertEquals(NoticesActivity.class.getName(), name(awaitStarted(c.get())));
    }

    @Test
    public void newIntentWithTargetPageSwitchesBackToTodos() throws Exception {
        signIn("alice", "alice123");
        ActivityController<HomeActivity> c = home();
        c.get().findViewById(R.id.tabSettings).performClick();
        // An intent without target_page leaves the settings page showing.
        c.newIntent(new Intent(context, HomeActivity.class));
        assertTrue(shown(c.get(), R.id.pageProfile));
        c.newIntent(new Intent(context, HomeActivity.class).putExtra("target_page", 1));
        assertTrue(shown(c.get(), R.id.pageTodos) && !shown(c.get(), R.id.pageProfile));
        // Destroying the activity clears the static instance.
        c.pause().stop().destroy();
        assertNull(HomeActivity.getInstance());
    }

    @Test
    public void settingsRowsOpenTheirScreensAndAdminRowsAreOnlyForEvdano() throws Exception {
        signIn("alice", "alice123");
        HomeActivity alice = start(HomeActivity.class);
        alice.findViewById(R.id.tabSettings).performClick();
        // Rows for a regular user, read as text in layout order.
        assertEquals("通知\n意见反馈\n留言\n留言板\n回收站\n退出登录\n", text(alice.findViewById(R.id.pageProfile)));

        signIn("evdano", "admin123");
        HomeActivity admin = start(HomeActivity.class);
        admin.findViewById(R.id.tabSettings).performClick();
        LinearLayout page = admin.findViewById(R.id.pageProfile);
        assertEquals("通知\n意见反馈\n留言\n留言板\n回收站\n处理反馈\n发布通知\n查看用户数据\n退出登录\n", text(page));
        // The first seven children map in order to these screens; child 7 opens a user picker
        // first.
        Class<?>[] screens = {NoticesActivity.class, FeedbackActivity.class, MessageEditActivity.class,
                MessageListActivity.class, RecycleActivity.class, AdminFeedbackActivity.class, PublishNoticeActivity.class};
        for (int i = 0; i < screens.length; i++) {
            page.getChildAt(i).performClick();
            assertEquals(screens[i].getName(), name(awaitStarted(admin)));
        }
        page.getChildAt(7).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Picker item 1 is alice, who is passed to UserDataViewActivity as the username extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent view = awaitStarted(admin);
        assertEquals(UserDataViewActivity.class.getName(), name(view));
        assertEquals("alice", view.getStringExtra("username"));
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToSignIn() throws Exception {
        signIn("alice", "alice123");
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.btnLogout).performClick();
        assertEquals(MainActivity.class.getName(), name(awaitStarted(home)));
        // Logout clears the saved session and finishes the home screen.
        assertFalse(Session.isLoggedIn());
        assertTrue(home.isFinishing());
    }
}
