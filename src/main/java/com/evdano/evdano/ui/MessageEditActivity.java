/*
 * Form for sending a message made of a contact name, a contact detail and the content. It opens
 * only for a logged-in session and finishes at once otherwise. onCreate binds and themes the
 * views, prefills the name from the session, and fills the contact from the client's cached email,
 * fetching the profile in the background when that email is empty. submit checks that all three
 * fields are non-empty, then sends them on a worker thread. Success shows a toast and closes the
 * page, and failure shows a toast with the error. busy blocks a second submit until the finally
 * post restores the button.
 */
package com.evdano.evdano.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evdano.evdano.R;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.util.ThemeManager;

/**
 * 提交留言页面：单页（姓名 + 联系方式 + 留言内容）。
 */
public class MessageEditActivity extends Activity {

    /**
     * Bound in onCreate; they stay null when the activity finishes early because there is no
     * session.
     */
    private EditText etMsgName, etMsgContact, etMsgContent;
    private Button   btnMsgSubmit;
    private volatile boolean busy = false;

    /**
     * Relies on btnMsgSubmit already being bound, which onCreate does just before calling it. The
     * back button lookup is null-checked.
     */
    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();

        // 背景
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

        // 返回按钮
        ImageButton btn = findViewById(R.id.btnBack);
        if (btn != null) {
            btn.setColorFilter(theme.primary);
        }

        // 提交按钮
        if (btnMsgSubmit != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(theme.primary);
            bg.setStroke(dp(1), theme.primaryBorder);
            bg.setCornerRadius(dp(6));
            btnMsgSubmit.setBackground(bg);
        }
    }

    /**
     * Rounds density times v, for example at density 1.5, dp(1) is 1.5, which rounds to 2.
     */
    private int dp(int v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the page closes before any view is set. Otherwise the stored token is
        // handed to the shared client before any request below.
        if (!Session.isLoggedIn()) { finish(); return; }
        EvdanoClient.getInstance().setToken(Session.getToken());

        setContentView(R.layout.activity_message_edit);

        etMsgName    = findViewById(R.id.etMsgName);
        etMsgContact = findViewById(R.id.etMsgContact);
        etMsgContent = findViewById(R.id.etMsgContent);
        btnMsgSubmit = findViewById(R.id.btnMsgSubmit);
        // After the lookups, so the submit button is themed too.
        applyThemeColors();

        // 预填登录用户名到联系人名，免去用户手动输入
        etMsgName.setText(Session.getUsername());

        // 用当前用户的邮箱作为联系方式的初始值，没有则异步加载
        String cachedEmail = EvdanoClient.getInstance().currentUser.email;
        // A cached email is used directly. A null or empty one starts a profile fetch that fills
        // the field later.
        if (!TextUtils.isEmpty(cachedEmail)) {
            etMsgContact.setText(cachedEmail);
        } else {
            loadEmailAsync();
        }

        // Back and Cancel both just finish, discarding whatever was typed.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btnMsgCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        btnMsgSubmit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit(); }
        });
    }

    /** 进入页面时静默拉取个人资料取邮箱，加载失败不影响手动填写 */
    private void loadEmailAsync() {
        // Only EvdanoException is swallowed, which leaves the contact field for manual entry.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The profile request runs off the UI thread, and the field is written only
                    // through runOnUiThread.
                    final Models.UserProfile p = EvdanoClient.getInstance().profileGet();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // An empty profile email leaves the field untouched. A non-empty one
                            // replaces its text, including anything typed while the request was
                            // running.
                            if (!TextUtils.isEmpty(p.email)) {
                                etMsgContact.setText(p.email);
                            }
                        }
                    });
                } catch (EvdanoException ignore) { }
            }
        }).start();
    }

    /**
     * All three values are trimmed before checking, so whitespace-only input counts as empty. The
     * first empty field produces a toast made of its label resource plus a fixed suffix, and later
     * fields are not checked.
     */
    private void submit() {
        if (busy) return;
        final String name    = etMsgName.getText().toString().trim();
        final String contact = etMsgContact.getText().toString().trim();
        final String content = etMsgContent.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.message_contact_name) + "不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(contact)) {
            Toast.makeText(this, getString(R.string.message_contact) + "不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, getString(R.string.message_content) + "不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // busy and the disabled button together block repeated submits until the finally post
        // below runs.
        busy = true;
        btnMsgSubmit.setEnabled(false);
        btnMsgSubmit.setText("提交中…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    EvdanoClient.getInstance().messageAdd(name, contact, content);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(MessageEditActivity.this, R.string.message_submit_success, Toast.LENGTH_SHORT).show();
                            // On success the toast is shown and the page finishes. The finally
                            // post still runs afterwards, on the finishing activity.
                            finish();
                        }
                    });
                } catch (EvdanoException e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The failure string resource takes the exception message as its
                            // format argument.
                            Toast.makeText(MessageEditActivity.this,
                                    getString(R.string.message_submit_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Restores the label from a resource, replacing the in-progress text
                            // that submit set.
                            busy = false;
                            btnMsgSubmit.setEnabled(true);
                            btnMsgSubmit.setText(R.string.message_submit);
                        }
                    });
                }
            }
        }).start();
    }
}
