/*
 * Drives the sign-in, registration and password-reset screens through their widgets and checks the
 * messages they show, the screen each one opens next and what ends up in Session and EvdanoClient.
 * login starts MainActivity, fills both fields and taps the button. error reads tvError only while
 * it is visible. The base class's await and awaitStarted are used wherever a result arrives after
 * the click rather than at once. The reset test recovers the mailed code from the test server's
 * log.
 */
package com.evdano.evdano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdano.evdano.AppTestBase;
import com.evdano.evdano.R;
import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.util.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInTest extends AppTestBase {

    /**
     * The view is cast to EditText, so the id must name an EditText on the given screen or this
     * throws ClassCastException.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private MainActivity login(String username, String password) {
        MainActivity main = start(MainActivity.class);
        type(main, R.id.etUsername, username);
        type(main, R.id.etPassword, password);
        main.findViewById(R.id.btnLogin).performClick();
        return main;
    }

    /**
     * Returns an empty string while tvError is hidden, so text left in a hidden view never counts.
     * This lets await poll until the expected message is both set and shown.
     */
    private static String error(MainActivity main) {
        TextView tvError = main.findViewById(R.id.tvError);
        return tvError.getVisibility() == View.VISIBLE ? tvError.getText().toString() : "";
    }

    @Test
    public void signInSavesTheSessionAndOpensHome() {
        MainActivity main = login("alice", "alice123");
        // A successful sign-in finishes MainActivity and stores the username together with the
        // nickname "Alice" returned for that account.
        Intent next = awaitStarted(main);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("alice", Session.getUsername());
        assertEquals("Alice", Session.getNickname());
        assertTrue(Session.isLoggedIn());
    }

    @Test
    public void signInErrorsShowInTvError() {
        // The empty-password message is asserted straight after the click with no await, so it
        // must be shown without a server round trip.
        MainActivity main = login("alice", "");
        assertEquals("请输入用户名和密码", error(main));

        // A wrong password does reach the server, so its error is awaited, and the session stays
        // logged out afterwards.
        type(main, R.id.etPassword, "wrong");
        main.findViewById(R.id.btnLogin).performClick();
        await(() -> error(main).equals("用户名或密码错误"));
        assertFalse(Session.isLoggedIn());
    }

    @Test
    public void storedSessionGoesStraightHomeAndUsernameExtraPrefills() throws Exception {
        // The username extra prefills etUsername while no session is stored yet.
        MainActivity prefilled = start(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("username", "bob"));
        assertEquals("bob", ((EditText) prefilled.findViewById(R.id.etUsername)).getText().toString());

        // Once a session exists, merely starting MainActivity redirects to HomeActivity and
        // finishes itself without the form being used.
        signIn("alice", "alice123");
        MainActivity main = start(MainActivity.class);
        assertEquals(HomeActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void registerReturnsToSignInWithTheNameThenItSignsIn() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Under Robolectric the started intent is only recorded, so the test starts
        // RegisterActivity itself afterwards.
        main.findViewById(R.id.btnRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), awaitStarted(main).getComponent().getClassName());

        RegisterActivity reg = start(RegisterActivity.class);
        type(reg, R.id.etUsername, "carol");
        type(reg, R.id.etEmail, "carol@example.com");
        type(reg, R.id.etPassword, "pw1");
        // The mismatched confirmation (pw2 against pw1) is reported by a toast that is read
        // without waiting.
        type(reg, R.id.etConfirm, "pw2");
        reg.findViewById(R.id.btnRegister).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.etConfirm, "pw1");
        reg.findViewById(R.id.btnRegister).performClick();
        // Registration returns to MainActivity with the new name in the username extra, which is
        // the extra the prefill check above relies on.
        Intent back = awaitStarted(reg);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("carol", back.getStringExtra("username"));
        // Signing in through the client directly proves the account now exists with password pw1.
        EvdanoClient.getInstance().login("carol", "pw1");
        assertEquals("carol", EvdanoClient.getInstance().currentUser.username);
        // a taken name shows the server's message
        RegisterActivity again = start(RegisterActivity.class);
        type(again, R.id.etUsername, "Alice");
        type(again, R.id.etEmail, "a@b.c");
        type(again, R.id.etPassword, "x");
        type(again, R.id.etConfirm, "x");
        again.findViewById(R.id.btnRegister).performClick();
        await(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetPasswordByTheMailedCode() throws Exception {
        ResetPasswordActivity reset = start(ResetPasswordActivity.class);
        type(reset, R.id.etEmail, "bob@example.com");
        reset.findViewById(R.id.btnGetCode).performClick();
        // busy is released in a later message than the toast; a tap before it would be dropped
        await(() -> "验证码已发送，请查收邮件".equals(ShadowToast.getTextOfLatestToast())
                && !ReflectionHelpers.<Boolean>getField(reset, "busy"));
        // Every log line is scanned and the last match is kept, so the newest code mailed to bob
        // wins. code stays null if no line matched.
        String code = null;
        for (String line : server.log()) {
            Matcher m = Pattern.compile("mail to bob@example.com: 验证码 (\\d+)").matcher(line);
            if (m.find()) code = m.group(1);
        }

        // Picks a code that differs from the real one: 000000, or 111111 when 000000 happens to be
        // the mailed code.
        type(reset, R.id.etCode, "000000".equals(code) ? "111111" : "000000");
        type(reset, R.id.etNewPassword, "newpw");
        type(reset, R.id.etConfirm, "newpw");
        reset.findViewById(R.id.btnReset).performClick();
        // Also waits for btnReset to be enabled again, so the failed attempt is fully handled
        // before the real code is tried.
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())
                && reset.findViewById(R.id.btnReset).isEnabled());

        type(reset, R.id.etCode, code);
        reset.findViewById(R.id.btnReset).performClick();
        // The screen finishing is the sign that the reset succeeded.
        await(reset::isFinishing);
        // The new password yields a 32-character token, and the old one must now fail with the
        // credentials error.
        assertEquals(32, EvdanoClient.getInstance().login("bob", "newpw").length());
        try {
            EvdanoClient.getInstance().login("bob", "bob123");
            throw new AssertionError("old password still signs in");
        } catch (EvdanoException expected) {
            assertEquals("用户名或密码错误", expected.getMessage());
        }
    }
}
