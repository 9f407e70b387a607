package com.torretro.wskcss;

import static com.torretro.wskcss.StubServer.agent;
import static com.torretro.wskcss.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.torretro.wskcss.bean.WskCsConfig;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WskCSTest {
    static final String APP_KEY = Base64.encodeToString("ns1:app1".getBytes(), Base64.NO_WRAP);
    private ServiceController<WskCSService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** The namespace the user key is connected to on the push server, or null. */
    static String connectedNamespace(String key) throws Exception {
        JSONArray connected = agent("agent/state", null).getJSONArray("connected");
        for (int i = 0; i < connected.length(); i++) {
            if (connected.getJSONObject(i).getString("key").equals(key))
                return connected.getJSONObject(i).getString("namespace");
        }
        return null;
    }

    /** Plays Android's part for startService: creates the service the SDK asked for. */
    static ServiceController<WskCSService> startedService(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WskCSService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(WskCSService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void initConnectsAnAnonymousUserTwoSecondsLater() throws Exception {
        Application app = StubServer.host();
        WskCS.init(app, APP_KEY);
        service = startedService(app);
        String key = "h-" + WskCS.getUserId() + "-app1";
        assertEquals(new WskCsConfig(app).getUserId(), WskCS.getUserId());
        assertEquals("ns1", WskCS.getNamespace());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> "ns1".equals(connectedNamespace(key)));
    }
}
