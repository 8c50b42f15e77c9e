/*
 * Lets a logged-in user write a notice with a title and body and publish it either to every
 * account or to one chosen account. onCreate sends the user to MainActivity when there is no
 * session. Otherwise it hands the session token to the shared client, wires the views and starts
 * loading the account list in the background. The target picker reads that list and stores the
 * choice in selectedUser. publish then sends the title, content and target id on a worker thread
 * and closes the screen on success.
 */
package com.evdano.evdano.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class PublishNoticeActivity extends Activity {
    private EditText etTitle, etContent;
    private TextView tvTarget;
    private Button btnPublish;

    /**
     * Replaced on the UI thread once loadUsers returns; it stays empty until then or after a
     * failed load, so the picker then offers only the all-accounts entry.
     */
    private List<Models.AccountItem> users = new ArrayList<>();
    private Models.AccountItem selectedUser = null; // null => 全员
    /**
     * Set before a publish request starts and cleared on the UI thread after it ends, so further
     * taps on the button while a request is running are ignored.
     */
    private volatile boolean busy = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The token must be on the shared client before loadUsers and publish make their calls.
        EvdanoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_publish_notice);
        // Runs after setContentView because it looks views up by id; etTitle, etContent and
        // btnPublish are still unassigned here, so applyEdit and applyButtonOutline return early
        // and those views are only styled by the onResume pass.
        applyThemeColors();

        etTitle = findViewById(R.id.etTitle);
        etContent = findViewById(R.id.etContent);
        tvTarget = findViewById(R.id.tvTarget);
        btnPublish = findViewById(R.id.btnPublish);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        tvTarget.setOnClickListener(v -> showTargetPicker());
        btnPublish.setOnClickListener(v -> publish());

        loadUsers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the theme each time the screen returns, so a theme changed elsewhere shows up
        // here; on first start this is also the pass that styles the fields and the button.
        applyThemeColors();
    }

    private void applyThemeColors() {
        ThemeManager.Theme t = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(t.primaryLight);

        ImageButton back = findViewById(R.id.btnBack);
        if (back != null) {
            back.setColorFilter(t.primary);
        }

        TextView title = findViewById(R.id.tvTitle);
        if (title != null) {
            title.setTextColor(t.primary);
        }

        applyEdit(etTitle, t);
        applyEdit(etContent, t);
        applyItemCard(findViewById(R.id.llTarget));
        applyButtonOutline(btnPublish, t);
    }

    private void applyEdit(EditText editText, ThemeManager.Theme t) {
        if (editText == null) {
            return;
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(24));
        bg.setColor(t.primaryLight);
        bg.setStroke(dp(1), t.primaryBorder);
        editText.setBackground(bg);
    }

    private void applyButtonOutline(Button button, ThemeManager.Theme t) {
        if (button == null) {
            return;
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(24));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), t.primary);
        button.setBackground(bg);
        button.setTextColor(t.primary);
    }

    private void applyItemCard(View view) {
        if (view == null) {
            return;
        }
        ThemeManager.Theme t = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), t.primaryBorder);
        view.setBackground(bg);
    }

    /**
     * Converts density-independent units to pixels with rounding, e.g. 24 at density 2.75 gives
     * 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void loadUsers() {
        new Thread(() -> {
            try {
                List<Models.AccountItem> list = EvdanoClient.getInstance().accountList();
                // A null result becomes an empty list, so the picker's loop never sees null.
                runOnUiThread(() -> users = (list == null) ? new ArrayList<>() : list);
            } catch (EvdanoException e) {
                runOnUiThread(() -> Toast.makeText(
                        this,
                        getString(R.string.publish_notice_load_users_failed, e.getMessage()),
                        Toast.LENGTH_LONG
                ).show());
            }
        }).start();
    }

    private void showTargetPicker() {
        // 0 = 全员
        List<String> labels = new ArrayList<>();
        List<Models.AccountItem> values = new ArrayList<>();
        labels.add(getString(R.string.publish_notice_target_all));
        values.add(null);
        // Index i in labels always matches index i in values; index 0 is the all-accounts entry
        // paired with null.
        for (Models.AccountItem u : users) {
            // With no nickname only the username is shown; otherwise the nickname is followed by
            // the username in full-width brackets.
            labels.add(TextUtils.isEmpty(u.nickname) ? u.username : u.nickname + "（" + u.username + "）");
            values.add(u);
        }

        // Preselects the current choice by matching ids, e.g. users with ids 5 and 9 and a
        // selectedUser with id 9 give checked 2; a selection no longer in the list falls back to
        // 0.
        int checked = 0;
        if (selectedUser != null) {
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) != null && values.get(i).id == selectedUser.id) {
                    checked = i;
                    break;
                }
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.publish_notice_target)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (d, which) -> {
                    // Choosing the first row stores null, which publish sends as target 0.
                    selectedUser = values.get(which);
                    tvTarget.setText(labels.get(which));
                    d.dismiss();
                })
                .setNegativeButton(R.string.account_manage_delete_cancel, null)
                .show();
    }

    private void publish() {
        if (busy) {
            return;
        }
        // Both fields are trimmed, so input made only of spaces counts as empty and is rejected
        // before any request is made.
        String title = etTitle.getText().toString().trim();
        String content = etContent.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.publish_notice_title_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.publish_notice_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // 0 stands for all accounts; otherwise the chosen account's id is sent.
        final long target = (selectedUser == null) ? 0 : selectedUser.id;
        busy = true;
        new Thread(() -> {
            try {
                EvdanoClient.getInstance().noticePublish(title, content, target);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.publish_notice_success, Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (EvdanoException e) {
                runOnUiThread(() -> Toast.makeText(
                        this,
                        getString(R.string.publish_notice_publish_failed, e.getMessage()),
                        Toast.LENGTH_LONG
                ).show());
            } finally {
                // Posted after the success or failure message, so busy is cleared on the UI thread
                // in both cases, including after finish() has been queued.
                runOnUiThread(() -> busy = false);
            }
        }).start();
    }
}
