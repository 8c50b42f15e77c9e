package com.evdano.evdano.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdano.evdano.R;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.reminder.TodoNoticeStore;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.util.ThemeManager;
import com.evdano.evdano.widget.TodoWidgetProvider;
import com.evdano.evdano.widget.TodoWidgetStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：通知按钮（未读角标）、待办页、功能页（反馈、留言、回收站与管理员功能）、退出登录。
 */
public class HomeActivity extends Activity {

    /** 与 TodoWidgetProvider 的 target_page / PAGE_TODOS 一致 */
    private static final String EXTRA_TARGET_PAGE = "target_page";
    private static final int PAGE_TODOS = 1;
    private static final int PAGE_SETTINGS = 2;

    private static HomeActivity instance;

    private TextView tvNoticeBadge, tvTodosEmpty, tabTodos, tabSettings;
    private View pageTodos, pageProfile;
    /**
     * Backing list of the adapter; it is changed only on the UI thread, inside loadTodos.
     */
    private final List<Models.TodoItem> todos = new ArrayList<>();
    private TodoAdapter adapter;

    /** 当前存活的首页实例，没有时为 null。 */
    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session this returns before instance or any view field is set.
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // Sets the token before the requests started in onResume, so they carry the stored
        // session's token even if the client has not logged in during this run.
        EvdanoClient.getInstance().setToken(Session.getToken());
        instance = this;
        setContentView(R.layout.activity_home);

        tvNoticeBadge = findViewById(R.id.tvNoticeBadge);
        tvTodosEmpty = findViewById(R.id.tvTodosEmpty);
        tabTodos = findViewById(R.id.tabTodos);
        tabSettings = findViewById(R.id.tabSettings);
        pageTodos = findViewById(R.id.pageTodos);
        pageProfile = findViewById(R.id.pageProfile);

        TextView tvUserName = findViewById(R.id.tvUserName);
        String nickname = Session.getNickname();
        // Falls back to the username when the nickname is empty.
        tvUserName.setText(TextUtils.isEmpty(nickname) ? Session.getUsername() : nickname);

        adapter = new TodoAdapter();
        ((ListView) findViewById(R.id.lvTodos)).setAdapter(adapter);

        findViewById(R.id.btnNotice).setOnClickListener(v -> open(NoticesActivity.class));
        tabTodos.setOnClickListener(v -> showPage(PAGE_TODOS));
        tabSettings.setOnClickListener(v -> showPage(PAGE_SETTINGS));
        findViewById(R.id.btnLogout).setOnClickListener(v -> logout());
        // Needs pageProfile found first; the rows are inserted at the top of that layout.
        addSettingsRows((LinearLayout) pageProfile);

        showPage(getIntent().getIntExtra(EXTRA_TARGET_PAGE, PAGE_TODOS));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new extras rather than the launch
        // intent.
        setIntent(intent);
        // 桌面 widget 以 CLEAR_TOP | SINGLE_TOP 打开时，首页已存在，在这里切到待办页
        if (intent.getIntExtra(EXTRA_TARGET_PAGE, 0) == PAGE_TODOS) showPage(PAGE_TODOS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // applyThemeColors calls showPage again, so the tab colors follow a theme changed on
        // another screen.
        applyThemeColors();
        loadTodos();
        refreshNoticeBadge();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points at this activity, so destroying an older home screen
        // does not wipe a newer one's reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void showPage(int page) {
        boolean settings = page == PAGE_SETTINGS;
        pageTodos.setVisibility(settings ? View.GONE : View.VISIBLE);
        pageProfile.setVisibility(settings ? View.VISIBLE : View.GONE);
        ThemeManager.Theme t = ThemeManager.getTheme();
        tabTodos.setTextColor(settings ? ThemeManager.NAV_TEXT_INACTIVE : t.primary);
        tabSettings.setTextColor(settings ? t.primary : ThemeManager.NAV_TEXT_INACTIVE);
    }

    private void applyThemeColors() {
        ThemeManager.Theme t = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(t.primaryLight);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.RECTANGLE);
        badge.setCornerRadius(dp(9));
        badge.setColor(getColor(R.color.red));
        tvNoticeBadge.setBackground(badge);
        // Reapplies whichever page is visible, so the tab text picks up the current primary color.
        showPage(pageProfile.getVisibility() == View.VISIBLE ? PAGE_SETTINGS : PAGE_TODOS);
    }

    private void applyItemCard(View v) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), ThemeManager.getTheme().primaryBorder);
        v.setBackground(bg);
    }

    private int dp(int v) {
        // Converts dp to pixels, rounding to the nearest; for example 9 dp at density 2.75 gives
        // 24.75, which rounds to 25 px.
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    /** 功能页的各行插在退出按钮之前；管理员（evdano）另有处理反馈、发布通知与查看用户数据。 */
    private void addSettingsRows(LinearLayout page) {
        // at counts the rows inserted so far; each addRow returns the next index, so the rows
        // appear in call order ahead of the layout's existing children.
        int at = 0;
        at = addRow(page, at, R.string.profile_notice, v -> open(NoticesActivity.class));
        at = addRow(page, at, R.string.profile_feedback, v -> open(FeedbackActivity.class));
        at = addRow(page, at, R.string.profile_message, v -> open(MessageEditActivity.class));
        at = addRow(page, at, R.string.profile_view_messages, v -> open(MessageListActivity.class));
        at = addRow(page, at, R.string.profile_recycle, v -> open(RecycleActivity.class));
        // The admin rows depend on a case-insensitive match of the session username, so EVDANO
        // also qualifies.
        if ("evdano".equalsIgnoreCase(Session.getUsername())) {
            at = addRow(page, at, R.string.profile_handle_feedback, v -> open(AdminFeedbackActivity.class));
            at = addRow(page, at, R.string.profile_publish_notice, v -> open(PublishNoticeActivity.class));
            addRow(page, at, R.string.profile_open_all_users, v -> pickAccount());
        }
    }

    private int addRow(LinearLayout page, int index, int textRes, View.OnClickListener action) {
        TextView row = new TextView(this);
        row.setText(textRes);
        row.setTextSize(16);
        row.setTextColor(getColor(R.color.black));
        row.setPadding(dp(20), dp(14), dp(20), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        applyItemCard(row);
        row.setOnClickListener(action);
        // index stays within 0..childCount because it starts at 0 and grows by one after each
        // insert.
        page.addView(row, index, lp);
        return index + 1;
    }

    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }

    private void pickAccount() {
        new Thread(() -> {
            try {
                // Fetched on the worker thread; the dialog is then built on the UI thread from the
                // same list.
                List<Models.AccountItem> users = EvdanoClient.getInstance().accountList();
                runOnUiThread(() -> {
                    String[] labels = new String[users.size()];
                    for (int i = 0; i < labels.length; i++) {
                        Models.AccountItem u = users.get(i);
                        // The label is the nickname with the username in parentheses, as in
                        // nick（user）, or just the username when the nickname is empty.
                        labels[i] = TextUtils.isEmpty(u.nickname) ? u.username : u.nickname + "（" + u.username + "）";
                    }
                    // The tapped index maps back into users, and that account's username is passed
                    // as the username extra.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.profile_open_all_users)
                            .setItems(labels, (d, which) -> startActivity(new Intent(this, UserDataViewActivity.class)
                                    .putExtra("username", users.get(which).username)))
                            .setNegativeButton(R.string.account_manage_delete_cancel, null)
                            .show();
                });
            } catch (EvdanoException e) {
                // On failure a toast shows the message and no dialog opens.
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.account_manage_load_failed, e.getMessage()), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void logout() {
        // Clears the stored session and the client token, so requests made after this carry no
        // Authorization header.
        Session.clear();
        EvdanoClient.getInstance().setToken("");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this and every other activity in the task, so
        // Back cannot return to the home screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** 拉取当前账号的待办，并写入桌面 widget 的数据缓存。 */
    private void loadTodos() {
        new Thread(() -> {
            try {
                List<Models.TodoItem> list = EvdanoClient.getInstance().todoList();
                // The widget cache is written and the widget is told to refresh on the worker
                // thread, before the on-screen list is updated.
                TodoWidgetStore.saveTodos(this, list);
                TodoWidgetProvider.notifyDataChanged(this);
                runOnUiThread(() -> {
                    todos.clear();
                    todos.addAll(list);
                    adapter.notifyDataSetChanged();
                    tvTodosEmpty.setVisibility(todos.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (EvdanoException e) {
                // On failure the list already shown is kept.
                runOnUiThread(() -> Toast.makeText(this, "待办加载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /** 未读数 = 服务端未读通知 + 服务端未读待办通知 + 本地未同步的未读待办通知。 */
    public void refreshNoticeBadge() {
        new Thread(() -> {
            // The local count is read first and kept if a server call fails; counts already added
            // from a successful first call also stay.
            int unread = TodoNoticeStore.unreadCount(this);
            try {
                for (Models.NoticeItem n : EvdanoClient.getInstance().noticeList()) {
                    if (!n.isRead) unread++;
                }
                for (Models.TodoNoticeItem n : EvdanoClient.getInstance().todoNoticeList()) {
                    if (!n.read) unread++;
                }
            } catch (EvdanoException e) {
                Log.w("HomeActivity", "refreshNoticeBadge failed", e);
            }
            // Copied to a final local because the lambda cannot capture unread, which changes in
            // the loops.
            final int count = unread;
            runOnUiThread(() -> {
                tvNoticeBadge.setText(String.valueOf(count));
                // A count of zero hides the badge.
                tvNoticeBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    private class TodoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return todos.size();
        }

        @Override
        public Object getItem(int position) {
            return todos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the server id as the row id.
            return todos.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; text, size, padding, color, paint flags and
            // background are all set again below, so nothing carries over from the row's old item.
            TextView tv = (TextView) (convertView == null ? new TextView(HomeActivity.this) : convertView);
            Models.TodoItem todo = todos.get(position);
            StringBuilder sb = new StringBuilder(todo.done ? "✔ " : "○ ").append(todo.text);
            if (!todo.done && !TextUtils.isEmpty(todo.remindAt)) {
                sb.append("\n提醒：").append(todo.remindAt);
            }
            tv.setText(sb.toString());
            tv.setTextSize(15);
            tv.setPadding(dp(16), dp(10), dp(16), dp(10));
            // 已完成：灰色 + 删除线
            tv.setTextColor(getColor(todo.done ? R.color.gray : R.color.black));
            // Sets or clears the strike-through bit explicitly instead of keeping whatever a
            // recycled view had.
            tv.setPaintFlags(todo.done ? tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                    : tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            applyItemCard(tv);
            return tv;
        }
    }
}
