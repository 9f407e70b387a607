/*
 * Runs the chat SDK from start to finish inside a Robolectric test. It fills the host's manifest
 * meta-data and permission, initialises WskCS, builds the service that init started, opens the
 * chat screen from a plain host activity, waits for the first history page, sends one text and
 * prints every row. Robolectric does not start services or activities by itself, so each step
 * takes the Intent that the previous step queued and builds the component from it. runLooperUntil
 * is the test's only way of waiting: it pumps the main looper and forces a layout so that
 * RecyclerView rows exist when the conditions read them.
 */
package com.torretro.wskcss.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.torretro.wskcss.R;
import com.torretro.wskcss.WskCS;
import com.torretro.wskcss.WskCSActivity;
import com.torretro.wskcss.WskCSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * An example host app, run under Robolectric (the Android host here) against the stand-in server
 * of stubs/ at WSK_SERVER_URL (default http://localhost:4000/): it opens the chat, sends a text
 * and prints what the chat screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // When the variable is unset the default address is used. Both meta-data keys below
        // receive this same address.
        String server = System.getenv().getOrDefault("WSK_SERVER_URL", "http://localhost:4000/");
        Application app = RuntimeEnvironment.getApplication();
        // What the host's manifest gives: the two server addresses, and the INTERNET permission.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // A fresh Bundle replaces any meta-data already there. This has to happen before
        // WskCS.init runs, so that the values are in place by then.
        info.metaData = new Bundle();
        info.metaData.putString("com.torretro.wskcss.WSK_SERVER", server);
        info.metaData.putString("com.torretro.wskcss.WSK_NODE_SERVER", server);
        shadowOf(app).grantPermissions("android.permission.INTERNET");

        // NO_WRAP keeps a trailing newline out of the Base64 credential.
        WskCS.init(app, "example-user", "Example", Base64.encodeToString("demo:example".getBytes(), Base64.NO_WRAP));
        // Android creates the service that init started.
        Robolectric.buildService(WskCSService.class, shadowOf(app).getNextStartedService()).create();

        // The host's own screen opens the chat.
        Activity hostScreen = Robolectric.buildActivity(Activity.class).setup().get();
        // toWSKCS only queues an Intent on the host screen. The next line builds the chat activity
        // from that queued Intent, so these two steps must stay in this order.
        WskCS.toWSKCS(hostScreen);
        WskCSActivity chat = Robolectric.buildActivity(WskCSActivity.class, shadowOf(hostScreen).getNextStartedActivity()).setup().get();
        // These views are final so that the anonymous conditions below can read them.
        final RecyclerView messages = (RecyclerView) chat.findViewById(R.id.rv_messages);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) chat.findViewById(R.id.srl_load);
        // Page 1 of the history loads first, as a user would wait for it.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the swipe-refresh indicator stops spinning, checking again after each looper
        // pass.
        runLooperUntil(messages, new Callable<Boolean>() {
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
        ((TextView) chat.findViewById(R.id.et_content)).setText("Hello from the example host");
        // performClick runs the send button's listener at once, on this thread.
        chat.findViewById(R.id.btn_send).performClick();
        // Row 0 is the newest message, so this needs at least one laid-out row. It waits until
        // that row's sending progress bar is hidden.
        runLooperUntil(messages, new Callable<Boolean>() {
            public Boolean call() {
                return !isSending(messages.getChildAt(0));
            }
        });
        System.out.println("The chat shows, newest first:");
        for (int i = 0; i < messages.getChildCount(); i++) {
            View row = messages.getChildAt(i);
            // A row is the user's own when its right-hand block is visible. Its text then comes
            // from the right-hand TextView, otherwise from the left-hand one.
            boolean own = row.findViewById(R.id.ll_right).getVisibility() == View.VISIBLE;
            // Sending is checked before failed, so a row that shows both indicators prints as
            // sending.
            String status = isSending(row) ? " (sending)"
                    : row.findViewById(R.id.iv_right_failed).getVisibility() == View.VISIBLE ? " (failed)" : "";
            TextView text = (TextView) row.findViewById(own ? R.id.tv_right_content : R.id.tv_left_content);
            System.out.println((own ? "  me:    " : "  agent: ") + text.getText() + status);
        }
    }

    /** Runs the main looper and lays the messages out until the condition holds, 10 s at most. */
    private static void runLooperUntil(RecyclerView messages, Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep give the 10 s ceiling. If the condition never holds, the
        // method returns quietly and the test carries on.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A measure spec of 0 means UNSPECIFIED with size 0. The fixed 720x4000 layout then
            // makes the RecyclerView bind enough rows for the conditions to read.
            messages.measure(0, 0);
            messages.layout(0, 0, 720, 4000);
            if (condition.call()) return;
            Thread.sleep(50);
        }
    }

    /**
     * A row counts as sending only while its right-hand progress bar is VISIBLE. INVISIBLE and
     * GONE both read as not sending.
     */
    private static boolean isSending(View row) {
        return row.findViewById(R.id.pb_right_sending).getVisibility() == View.VISIBLE;
    }
}
