package com.evdano.evdano.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.util.ThemeManager;

import java.util.List;

/**
 * 查看某个用户的全部数据（只读）。
 *
 * <p>通过 {@link EvdanoClient#accountViewData(String)}
 * 一次性拉取该用户资料、全部便签与全部待办。
 */
public class UserDataViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Session.isLoggedIn()) {
            finish();
            return;
        }
        // Done before loadData so the shared client instance already holds the session token when
        // the background fetch runs.
        EvdanoClient.getInstance().setToken(Session.getToken());

        setContentView(R.layout.activity_user_data_view);
        applyThemeColors();

        // May be null when the extra is absent; it is still passed to the fetch and used as the
        // last fallback for the header name.
        String targetUsername = getIntent().getStringExtra("username");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // The views are looked up once here and handed to loadData, so the background callbacks
        // only touch these captured references.
        TextView tvUser      = findViewById(R.id.tvUdvUser);
        TextView tvInfo      = findViewById(R.id.tvUdvInfo);
        TextView tvNotesTitle = findViewById(R.id.tvUdvNotesTitle);
        TextView tvTodosTitle = findViewById(R.id.tvUdvTodosTitle);
        LinearLayout llNotes   = findViewById(R.id.llUdvNotes);
        LinearLayout llTodos   = findViewById(R.id.llUdvTodos);

        loadData(targetUsername, tvUser, tvInfo, tvNotesTitle, tvTodosTitle, llNotes, llTodos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyThemeColors();
    }

    /**
     * Reads the current theme on every call, which is what lets onResume repeat it; each lookup is
     * null-checked, so a layout without one of these views is tolerated.
     */
    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) btnBack.setColorFilter(theme.primary);

        TextView tvUser = findViewById(R.id.tvUdvUser);
        if (tvUser != null) tvUser.setTextColor(theme.primary);

        TextView tvNotesTitle = findViewById(R.id.tvUdvNotesTitle);
        if (tvNotesTitle != null) tvNotesTitle.setTextColor(theme.primary);

        TextView tvTodosTitle = findViewById(R.id.tvUdvTodosTitle);
        if (tvTodosTitle != null) tvTodosTitle.setTextColor(theme.primary);

        applyItemCard(findViewById(R.id.llUdvUser));
    }

    /**
     * Builds a new drawable on each call rather than sharing one: a white rectangle with 22dp
     * corners and a 1dp stroke in the theme's border colour.
     */
    private void applyItemCard(View card) {
        if (card == null) return;
        ThemeManager.Theme theme = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), theme.primaryBorder);
        card.setBackground(bg);
    }

    /**
     * The request runs on a plain new Thread because Android forbids network work on the main
     * thread. Every view change is posted back through runOnUiThread, since views may only be
     * touched from the UI thread.
     */
    private void loadData(String targetUsername, TextView tvUser, TextView tvInfo,
                          TextView tvNotesTitle, TextView tvTodosTitle,
                          LinearLayout llNotes, LinearLayout llTodos) {
        new Thread(() -> {
            try {
                Models.SyncData data = EvdanoClient.getInstance().accountViewData(targetUsername);
                runOnUiThread(() -> {
                    Models.UserProfile p = data.user;
                    // The name falls back from nickname to username and then to the requested
                    // username; for example, an empty nickname with username "amy" shows "amy".
                    String showName = TextUtils.isEmpty(p.nickname) ? p.username : p.nickname;
                    tvUser.setText(TextUtils.isEmpty(showName) ? targetUsername : showName);

                    // A newline is added only between fields that are present, so a profile with
                    // just email and phone gives two lines with no leading break; with none
                    // present, "-" is shown.
                    StringBuilder info = new StringBuilder();
                    if (!TextUtils.isEmpty(p.username)) {
                        info.append("用户名：").append(p.username);
                    }
                    if (!TextUtils.isEmpty(p.email)) {
                        if (info.length() > 0) info.append("\n");
                        info.append("邮箱：").append(p.email);
                    }
                    if (!TextUtils.isEmpty(p.phone)) {
                        if (info.length() > 0) info.append("\n");
                        info.append("手机号：").append(p.phone);
                    }
                    if (!TextUtils.isEmpty(p.registeredAt)) {
                        if (info.length() > 0) info.append("\n");
                        info.append("注册时间：").append(p.registeredAt);
                    }
                    tvInfo.setText(info.length() > 0 ? info.toString() : "-");

                    // The title format strings take the item count, so each header reflects its
                    // list size, for example a count of 3 for three notes.
                    tvNotesTitle.setText(getString(R.string.user_data_view_notes_title, data.notes.size()));
                    renderNotes(llNotes, data.notes);

                    tvTodosTitle.setText(getString(R.string.user_data_view_todos_title, data.todos.size()));
                    renderTodos(llTodos, data.todos);
                });
            } catch (EvdanoException e) {
                runOnUiThread(() -> {
                    tvUser.setText(targetUsername);
                    tvInfo.setText("");
                    tvNotesTitle.setText(getString(R.string.user_data_view_notes_title, 0));
                    tvTodosTitle.setText(getString(R.string.user_data_view_todos_title, 0));
                    TextView tv = new TextView(UserDataViewActivity.this);
                    tv.setText(getString(R.string.user_data_view_load_failed, e.getMessage()));
                    tv.setTextColor(getColor(R.color.red));
                    tv.setTextSize(14);
                    llNotes.addView(tv);
                });
            }
        }).start();
    }

    /**
     * Clears the container first so a repeated render replaces rather than appends; a null or
     * empty list shows one grey placeholder line instead.
     */
    private void renderNotes(LinearLayout container, List<Models.NoteItem> notes) {
        container.removeAllViews();
        if (notes == null || notes.isEmpty()) {
            container.addView(makeEmptyLine(getString(R.string.user_data_view_empty)));
            return;
        }
        // Each note adds a title line, plus a smaller grey line only when it has non-blank content
        // or an update time.
        for (Models.NoteItem note : notes) {
            TextView title = new TextView(this);
            title.setText(TextUtils.isEmpty(note.title) ? "（无标题）" : note.title);
            title.setTextColor(getColor(R.color.black));
            title.setTextSize(14);
            title.setPadding(0, dp(6), 0, 0);
            container.addView(title);

            StringBuilder sub = new StringBuilder();
            String content = note.content == null ? "" : note.content.trim();
            if (!content.isEmpty()) {
                // Content longer than 80 characters is cut to its first 80 plus an ellipsis, so
                // 100 characters show as 81.
                if (content.length() > 80) content = content.substring(0, 80) + "…";
                sub.append(content);
            }
            if (!TextUtils.isEmpty(note.updatedAt)) {
                if (sub.length() > 0) sub.append("\n");
                sub.append("更新于 ").append(note.updatedAt);
            }
            if (sub.length() > 0) {
                TextView subView = new TextView(this);
                subView.setText(sub.toString());
                subView.setTextColor(getColor(R.color.gray));
                subView.setTextSize(12);
                subView.setPadding(0, dp(2), 0, 0);
                container.addView(subView);
            }
        }
    }

    private void renderTodos(LinearLayout container, List<Models.TodoItem> todos) {
        container.removeAllViews();
        if (todos == null || todos.isEmpty()) {
            container.addView(makeEmptyLine(getString(R.string.user_data_view_empty)));
            return;
        }
        for (Models.TodoItem todo : todos) {
            StringBuilder line = new StringBuilder();
            line.append(todo.done ? "✔ " : "○ ");
            line.append(TextUtils.isEmpty(todo.text) ? "（无内容）" : todo.text);
            if (todo.done && !TextUtils.isEmpty(todo.completedAt)) {
                line.append("（已完成 ").append(todo.completedAt).append("）");
            }
            if (!TextUtils.isEmpty(todo.progress)) {
                line.append("\n进展：").append(todo.progress);
            }
            if (!TextUtils.isEmpty(todo.remindAt)) {
                line.append("\n提醒：").append(todo.remindAt);
            }
            if (!TextUtils.isEmpty(todo.updatedAt)) {
                line.append("\n更新于 ").append(todo.updatedAt);
            }
            TextView tv = new TextView(this);
            tv.setText(line.toString());
            // Done items get grey text and open ones black, matching the leading marker.
            tv.setTextColor(getColor(todo.done ? R.color.gray : R.color.black));
            tv.setTextSize(14);
            tv.setPadding(0, dp(6), 0, 0);
            container.addView(tv);
        }
    }

    /**
     * Placeholder row styled like the list rows (14sp, 6dp top padding) but in grey.
     */
    private TextView makeEmptyLine(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getColor(R.color.gray));
        tv.setTextSize(14);
        tv.setPadding(0, dp(6), 0, 0);
        return tv;
    }

    /**
     * Converts dp to pixels using display density, rounded to the nearest pixel; for example, 22
     * at density 2.75 is 60.5, which rounds to 61.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
