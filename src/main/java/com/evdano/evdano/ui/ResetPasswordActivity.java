/*
 * Resets a forgotten password in two steps: requestCode asks the server to email a code to the
 * given address, and doReset then sends the address, code and new password, closing the screen on
 * success. Both steps share one busy flag, so neither request can start while the other is
 * running. Each runs on its own thread and clears the flag through runOnUiThread in finally. Only
 * the reset button is disabled during its request; requesting a code relies on busy alone.
 */
package com.evdano.evdano.ui;

import android.app.Activity;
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
 * 找回密码：向邮箱发送验证码，凭验证码设置新密码。
 */
public class ResetPasswordActivity extends Activity {

    private EditText etEmail, etCode, etNewPassword, etConfirm;
    private Button btnGetCode, btnReset;
    /**
     * Shared by both actions and only touched on the UI thread.
     */
    private volatile boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        etEmail       = findViewById(R.id.etEmail);
        etCode        = findViewById(R.id.etCode);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirm     = findViewById(R.id.etConfirm);
        btnGetCode    = findViewById(R.id.btnGetCode);
        btnReset      = findViewById(R.id.btnReset);
        applyThemeColors();

        btnGetCode.setOnClickListener(v -> requestCode());
        btnReset.setOnClickListener(v -> doReset());
    }

    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(theme.primary);
        bg.setStroke(dp(1), theme.primaryBorder);
        bg.setCornerRadius(dp(6));
        btnReset.setBackground(bg);
        // The code button gets the theme color as its text color; only the reset button gets the
        // filled background.
        btnGetCode.setTextColor(theme.primary);
    }

    private int dp(int v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    private void requestCode() {
        // Taps made while either request is running are dropped without any message.
        if (busy) return;
        // Trimmed before the empty check, so an address of only spaces is rejected.
        final String email = etEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        new Thread(() -> {
            try {
                EvdanoClient.getInstance().resetCode(email);
                runOnUiThread(() -> Toast.makeText(this, "验证码已发送，请查收邮件", Toast.LENGTH_SHORT).show());
            } catch (EvdanoException e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
            } finally {
                runOnUiThread(() -> busy = false);
            }
        }).start();
    }

    private void doReset() {
        if (busy) return;
        // Email and code are trimmed; the password is kept as typed and must match the confirm
        // field exactly.
        final String email = etEmail.getText().toString().trim();
        final String code = etCode.getText().toString().trim();
        final String password = etNewPassword.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请填写邮箱、验证码和新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(etConfirm.getText().toString())) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        // Only the reset button is disabled here; the code button stays enabled and is blocked by
        // busy alone.
        btnReset.setEnabled(false);
        new Thread(() -> {
            try {
                // The email is read from the field again and nothing from requestCode is stored,
                // so the code is sent with whatever address the field holds now.
                EvdanoClient.getInstance().resetPassword(email, code, password);
                runOnUiThread(() -> {
                    Toast.makeText(this, "密码已重置，请用新密码登录", Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (EvdanoException e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
            } finally {
                // Runs after the success or failure post, so both the flag and the button are
                // restored in every outcome.
                runOnUiThread(() -> {
                    busy = false;
                    btnReset.setEnabled(true);
                });
            }
        }).start();
    }
}
