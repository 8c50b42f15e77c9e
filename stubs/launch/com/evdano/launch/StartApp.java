/*
 * Start runner (not a test): README's start command runs it through `mvn -Pstart test`. It starts the
 * stub API server from stubs/ on -Devdano.port with -Devdano.data and points the app at it (unless
 * -Devdano.server names a server already running), launches the manifest's launcher activity under
 * Robolectric (standing in for the phone) and prints what the screen shows. With -Devdano.user and -Devdano.password it also signs in and prints the screen that opens.
 */
package com.evdano.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdano.evdano.EvdanoApp;
import com.evdano.evdano.R;
import com.evdano.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = null;
        if (System.getProperty("evdano.server") == null) {
            server = StubServer.start(Integer.getInteger("evdano.port", 8080),
                    System.getProperty("evdano.data", "stubs/data.json"));
            System.setProperty("evdano.server", "http://localhost:" + server.getPort());
        }
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(EvdanoApp.getContext().getPackageName());
            List<ResolveInfo> found = EvdanoApp.getContext().getPackageManager().queryIntentActivities(launch, 0);
            String name = found.get(0).activityInfo.name;
            Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                    .setup().get();
            print(screen);
            String user = System.getProperty("evdano.user");
            if (user != null) {
                ((EditText) screen.findViewById(R.id.etUsername)).setText(user);
                ((EditText) screen.findViewById(R.id.etPassword)).setText(System.getProperty("evdano.password", ""));
                screen.findViewById(R.id.btnLogin).performClick();
                Intent next = null;
                for (int i = 0; i < 500 && next == null; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(screen).peekNextStartedActivity();
                    if (((TextView) screen.findViewById(R.id.tvError)).getVisibility() == View.VISIBLE) break;
                }
                if (next == null) {
                    print(screen);
                } else {
                    Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    for (int i = 0; i < 50; i++) {
                        Thread.sleep(20);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    print(home);
                }
            }
        } finally {
            if (server != null) server.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("==== " + screen.getClass().getName() + " ====");
        print(screen.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getText().toString();
            if (text.isEmpty() && tv.getHint() != null) text = "(" + tv.getHint() + ")";
            if (!text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + ": " + text.replace("\n", " / "));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
