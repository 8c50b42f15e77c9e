package com.evdano.evdano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdano.evdano.net.EvdanoClient;
import com.evdano.evdano.net.EvdanoException;
import com.evdano.evdano.net.Models;
import com.evdano.evdano.ui.HomeActivity;
import com.evdano.evdano.util.Session;
import com.evdano.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a fresh stub server on a free local port for every test, the app pointed at it, and the
 * app's static state (session cache, client token, live home) reset, since Robolectric keeps statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, "stubs/data.json");
        System.setProperty("evdano.server", "http://localhost:" + server.getPort());
        context = EvdanoApp.getContext();
        setStatic(Session.class, "_prefs", null);
        setStatic(Session.class, "_migrated", false);
        setStatic(HomeActivity.class, "instance", null);
        EvdanoClient.getInstance().setToken("");
        EvdanoClient.getInstance().currentUser = new Models.UserProfile();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Signs in the way MainActivity does: the client logs in and the session is saved. */
    protected void signIn(String username, String password) throws EvdanoException {
        String token = EvdanoClient.getInstance().login(username, password);
        Session.saveLogin(token, EvdanoClient.getInstance().currentUser.username,
                EvdanoClient.getInstance().currentUser.nickname);
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(context, screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds: worker threads post their results there. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen's next started activity, waiting for it. */
    protected static Intent awaitStarted(Activity screen) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** All visible text below v, one line a view. */
    protected static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Row i of a list, made by its adapter as the list would. */
    protected static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    protected static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(text(row(list, i)));
        return sb.toString();
    }
}
