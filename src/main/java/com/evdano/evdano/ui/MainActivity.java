/*
 * Login screen: on create it either sends a stored session straight to HomeActivity or shows the
 * username and password form. A login click is checked on the UI thread, and the network login
 * then runs on a background thread. Success saves the session, clears the avatar cache and opens
 * HomeActivity. Any failure is shown in the error text view. The volatile busy flag is set on the
 * UI thread before the worker starts and cleared by a UI-thread post from the worker's finally
 * block, so a second login cannot start while one is running.
 */
package com.evdano.evdano.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdano.evdano.R;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.AvatarCache;
import com.evdano.evdano.util.Session;
import com.evdano.evdano.util.ThemeManager;

/**
 * 登录页：已登录时直接进入首页，否则显示登录表单。
 */
public class MainActivity extends Activity {

    /**
     * These views are looked up once in onCreate and stay null when a stored session redirects to
     * HomeActivity before the layout is set.
     */
    private EditText etUsername, etPassword;
    private TextView tvError;
    private Button   btnLogin;
    /**
     * busy is checked and set on the UI thread in doLogin and cleared only through runOnUiThread,
     * so a click during a running request returns at once.
     */
    private volatile boolean busy = false;

    /**
     * Paints the window background and gives the login button a rounded, bordered rectangle in the
     * current theme colours. Any failure is only logged, so the form still appears with its layout
     * defaults.
     */
    private void applyThemeColors() {
        try {
            ThemeManager.Theme theme = ThemeManager.getTheme();

            // 背景
            getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

            // 登录按钮
            Button btn = findViewById(R.id.btnLogin);
            if (btn != null) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                bg.setColor(theme.primary);
                // Stroke width and corner radius go through dp so they keep the same physical size
                // on every screen density.
                bg.setStroke(dp(1), theme.primaryBorder);
                bg.setCornerRadius(dp(6));
                btn.setBackground(bg);
            }
        } catch (Throwable t) {
            Log.e("MainActivity", "applyThemeColors error", t);
        }
    }

    /**
     * Converts density-independent units to whole pixels by rounding, for example at density 2.75,
     * dp(6) is 16.5, which rounds to 17.
     */
    private int dp(int v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 已登录则直接跳首页
        try {
            // With a stored session, the token is handed to the shared client before HomeActivity
            // starts. finish drops the login page from the back stack, and return skips building
            // the form.
            if (Session.isLoggedIn()) {
                EvdanoClient.getInstance().setToken(Session.getToken());
                startActivity(new Intent(this, HomeActivity.class));
                finish();
                return;
            }
        } catch (Throwable t) {
            // Any error while restoring the session falls through to the normal login form instead
            // of closing the activity.
            Log.e("MainActivity", "auto-login failed, fallback to login page", t);
        }

        setContentView(R.layout.activity_main);
        // Must come after setContentView, because it looks up the login button in the inflated
        // layout.
        applyThemeColors();

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        tvError    = findViewById(R.id.tvError);
        btnLogin   = findViewById(R.id.btnLogin);
        Button btnRegister = findViewById(R.id.btnRegister);
        Button btnForgot   = findViewById(R.id.btnForgot);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doLogin(); }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RegisterActivity.class));
            }
        });
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ResetPasswordActivity.class));
            }
        });

        // 登录页版本号
        TextView tvLoginVersion = findViewById(R.id.tvLoginVersion);
        tvLoginVersion.setText("\u7248\u672c\u53f7 2.2.85");

        // 回填传入的用户名
        String prefill = getIntent().getStringExtra("username");
        // A caller can pass a username extra to prefill the field. An absent or empty extra leaves
        // the field as the layout defines it.
        if (!TextUtils.isEmpty(prefill)) etUsername.setText(prefill);
    }

    private void doLogin() {
        if (busy) return;
        // The username is trimmed but the password is kept exactly as typed. A field that is empty
        // after this stops the request with a message.
        final String username = etUsername.getText().toString().trim();
        final String password = etPassword.getText().toString();
        tvError.setVisibility(View.GONE);

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showError("请输入用户名和密码");
            return;
        }

        // The button is disabled and relabelled before the thread starts. Only the finally post
        // below restores it.
        busy = true;
        btnLogin.setEnabled(false);
        btnLogin.setText("登录中…");

        new Thread(new Runnable() {
            @Override public void run() {
                // 第一层：网络请求和业务处理（捕获各种异常，包括运行时异常）
                try {
                    String token = EvdanoClient.getInstance().login(username, password);
                    String nickname = EvdanoClient.getInstance().currentUser.nickname;
                    // The username reported on currentUser right after login is saved when
                    // non-empty; otherwise the typed username is stored.
                    String realUsername = EvdanoClient.getInstance().currentUser.username;
                    Session.saveLogin(token, TextUtils.isEmpty(realUsername) ? username : realUsername, nickname);
                    // Cleared after the session is saved, so avatars cached before this login are
                    // dropped.
                    AvatarCache.clear();
                    // 第二层：UI 更新和 Activity 跳转（独立处理，确保不影响登录流程判断）
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try {
                                startActivity(new Intent(MainActivity.this, HomeActivity.class));
                                finish();
                            } catch (Throwable t) {
                                // Activity 创建失败，记录但不影响登录状态（token 已保存）
                                // 用户下次启动时会自动登录（基于 Session.isLoggedIn()）
                                Log.e("MainActivity", "enter home error", t);
                                // Falls back to the exception's simple class name when getMessage
                                // is null.
                                showError("登录成功但进入主界面失败："
                                        + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
                            }
                        }
                    });
                } catch (EvdanoException e) {
                    // 业务错误，显示异常消息
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // EvdanoException is caught before Throwable, so business errors show
                            // their own message with no prefix and no log entry.
                            showError(e.getMessage());
                        }
                    });
                } catch (Throwable t) {
                    // 其他异常
                    Log.e("MainActivity", "login unexpected error", t);
                    // The message is read on the worker thread and captured for the UI post. A
                    // null or empty message is replaced by the class name.
                    final String msg = t.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            showError("登录失败："
                                    + (TextUtils.isEmpty(msg) ? t.getClass().getSimpleName() : msg));
                        }
                    });
                } finally {
                    // 无论成功、失败还是异常，都必须重置 busy 状态
                    runOnUiThread(new Runnable() {
                        // This post is queued after any success or error post, so on success
                        // HomeActivity is started before the button is reset. The inner try keeps
                        // a failure here from propagating.
                        @Override public void run() {
                            try {
                                busy = false;
                                btnLogin.setEnabled(true);
                                btnLogin.setText(getString(R.string.login_button));
                            } catch (Throwable t) {
                                Log.e("MainActivity", "reset login ui error", t);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Must run on the UI thread. Each caller here is either the click path or a runOnUiThread
     * block.
     */
    private void showError(String msg) {
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }
}
