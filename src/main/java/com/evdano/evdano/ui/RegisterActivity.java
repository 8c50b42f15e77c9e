/*
 * Registers an account. doRegister checks the fields locally, then calls the client's register on
 * a new thread, and on success returns to the login screen with the username filled in. The busy
 * flag and the disabled button stop a second tap from sending another request while one is
 * running. The finally block resets both on the UI thread whether the request succeeds or fails.
 */
package com.evdano.evdano.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evdano.evdano.R;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.ThemeManager;

/**
 * 注册页：注册成功后回到登录页并回填用户名。
 */
public class RegisterActivity extends Activity {

    private EditText etUsername, etEmail, etPassword, etConfirm;
    private Button btnRegister;
    /**
     * Set on tap and cleared through runOnUiThread, so it is only touched on the UI thread.
     */
    private volatile boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etUsername  = findViewById(R.id.etUsername);
        etEmail     = findViewById(R.id.etEmail);
        etPassword  = findViewById(R.id.etPassword);
        etConfirm   = findViewById(R.id.etConfirm);
        btnRegister = findViewById(R.id.btnRegister);
        // Needs btnRegister found first, because it styles that button.
        applyThemeColors();

        btnRegister.setOnClickListener(v -> doRegister());
    }

    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(theme.primary);
        bg.setStroke(dp(1), theme.primaryBorder);
        bg.setCornerRadius(dp(6));
        btnRegister.setBackground(bg);
    }

    private int dp(int v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    private void doRegister() {
        if (busy) return;
        // Username and email are trimmed; the password is compared as typed, so spaces count.
        final String username = etUsername.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        final String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请填写完整的注册信息", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(etConfirm.getText().toString())) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the thread starts, so a quick second tap stops at the busy check.
        busy = true;
        btnRegister.setEnabled(false);
        btnRegister.setText("注册中…");
        new Thread(() -> {
            try {
                EvdanoClient.getInstance().register(username, email, password);
                runOnUiThread(() -> {
                    Toast.makeText(this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
                    // 回到登录页（替换原登录页）并回填用户名
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("username", username);
                    // CLEAR_TOP removes any activities above an existing login screen, and the
                    // username extra travels in this intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                });
            } catch (EvdanoException e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
            } finally {
                // Queued after the success or failure post, so the button resets after the toast;
                // on success finish has already been requested by then.
                runOnUiThread(() -> {
                    busy = false;
                    btnRegister.setEnabled(true);
                    // Restores the label from resources, replacing the in-progress text.
                    btnRegister.setText(R.string.register_button);
                });
            }
        }).start();
    }
}
