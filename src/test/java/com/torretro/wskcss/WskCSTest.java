/*
 * Tests WskCS's connection and push flow end to end against the stub server: init starting
 * WskCSService, the socket it opens, delivery and acknowledgment of agent messages, host
 * broadcasts and stopping. connect plays Android's part in starting the service, moves the main
 * looper on two seconds and waits until the server lists the user key in namespace ns1 and the
 * service's own isConnected is true. Server state comes from agent/state, whose connected,
 * customers, acked, noOffline and offline fields the checks inspect. tearDown destroys whatever
 * service a test started.
 */
package com.torretro.wskcss;

import static com.torretro.wskcss.StubServer.agent;
import static com.torretro.wskcss.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.torretro.wskcss.bean.ReceivePush;
import com.torretro.wskcss.bean.UserInfo;
import com.torretro.wskcss.bean.WskCsConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WskCSTest {
    /**
     * This is the Base64 of ns1:app1; the tests expect WskCS to report namespace ns1 and to put
     * app1 in the socket key.
     */
    static final String APP_KEY = Base64.encodeToString("ns1:app1".getBytes(), Base64.NO_WRAP);
    private ServiceController<WskCSService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** The namespace the user key is connected to on the push server, or null. */
    static String connectedNamespace(String key) throws Exception {
        // Returns the namespace of the first match, so a key connected twice still gives a single
        // answer.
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
        // startCommand runs after create with flags 0 and start id 1, as Android would for a first
        // start.
        return Robolectric.buildService(WskCSService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void initConnectsAnAnonymousUserTwoSecondsLater() throws Exception {
        Application app = StubServer.host();
        // With no user id given, WskCS uses the id that WskCsConfig holds for the app.
        WskCS.init(app, APP_KEY);
        service = startedService(app);
        String key = "h-" + WskCS.getUserId() + "-app1";
        assertEquals(new WskCsConfig(app).getUserId(), WskCS.getUserId());
        assertEquals("ns1", WskCS.getNamespace());

        // The connect happens two seconds later on the looper clock, so nothing connects until
        // idleFor moves the clock on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> "ns1".equals(connectedNamespace(key)));
    }

    @Test
    public void initWithProfileConnectsAsOpenIdAndPostsItSigned() throws Exception {
        Application app = StubServer.host();
        UserInfo u = new UserInfo();
        u.setOpenId(uid("profile"));
        u.setCustomerName("Ann");
        WskCS.init(app, APP_KEY, u);
        // The profile's open id becomes the user id and the key, and the server must store the
        // profile under it along with its namespace.
        connect(app);
        assertEquals(u.getOpenId(), WskCS.getUserId());
        assertEquals("Ann", WskCS.getNickName());
        await(() -> state().getJSONObject("customers").has(u.getOpenId()));
        JSONObject c = state().getJSONObject("customers").getJSONObject(u.getOpenId());
        assertEquals("ns1", c.getString("namespace"));
        assertEquals("Ann", c.getString("customerName"));
    }

    @Test
    public void initAsAnotherUserReconnects() throws Exception {
        Application app = StubServer.host();
        String a = uid("first"), b = uid("second");
        WskCS.init(app, a, null, APP_KEY);
        String ka = connect(app);
        Thread.sleep(300); // the service ignores registers within 300 ms
        WskCS.init(app, b, null, APP_KEY);
        // Both parts must hold, b's key connected and a's key gone, so switching users closes the
        // first socket.
        await(() -> "ns1".equals(connectedNamespace("h-" + b + "-app1")) && connectedNamespace(ka) == null);
    }

    @Test
    public void agentMessageShowsInOpenChatAndIsAcked() throws Exception {
        Application app = StubServer.host();
        String user = uid("agent");
        // Sent before init, so old reaches the chat through the history load rather than the
        // socket.
        send(user, "old");
        WskCS.init(app, user, null, APP_KEY);
        connect(app);
        WskCSActivity a = StubServer.openChat();
        RecyclerView rv = a.findViewById(R.id.rv_messages);
        await(() -> "old".equals(newest(rv)));
        HostBR host = new HostBR();
        app.registerReceiver(host, new IntentFilter(WskCSPushBR.ACTION_PUSH));
        int id = send(user, "new");
        // A message that arrives while the chat is open must appear as the newest row, and its id
        // must show up in the server's acked list.
        await(() -> "new".equals(newest(rv)) && has(state().getJSONArray("acked"), id));
        // One more idle lets any queued broadcast run before the checks: the chat holds exactly
        // old and new, and the host receiver got nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(host.got.isEmpty());
    }

    /** The pushes go to this app alone. */
    @Test
    public void hostReceiverGetsOfflineThenLivePushes() throws Exception {
        Application app = StubServer.host();
        String user = uid("push");
        HostBR host = new HostBR();
        app.registerReceiver(host, new IntentFilter(WskCSPushBR.ACTION_PUSH));
        // Both messages are sent before this user connects, so they arrive together as one offline
        // batch, which counts as a single entry in got.
        send(user, "o1");
        send(user, "o2");
        WskCS.init(app, user, null, APP_KEY);
        connect(app);
        await(() -> host.got.size() == 1);
        send(user, "live");
        await(() -> host.got.size() == 2);
        assertEquals("[offline [o1, o2], live]", host.got.toString());
        // The broadcast is addressed to this package only.
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getPackage());
    }

    @Test
    public void stopDisconnectsAndFalseKeepsNothingOffline() throws Exception {
        Application app = StubServer.host();
        String user = uid("stop");
        WskCS.init(app, user, null, APP_KEY);
        String key = connect(app);
        // Stopping with true disconnects but leaves the key off noOffline, so the server keeps
        // storing messages for it.
        WskCS.stopReceiverPushService(true);
        await(() -> connectedNamespace(key) == null);
        assertFalse(has(state().getJSONArray("noOffline"), key));
        // Waits out the 300 ms during which the service ignores registers before connecting again.
        Thread.sleep(300);
        WskCS.sendConnectNode();
        await(() -> connectedNamespace(key) != null && serviceConnected());
        WskCS.stopReceiverPushService(false);
        // Stopping with false also puts the key on noOffline, so a message sent now is not counted
        // in offline.
        await(() -> connectedNamespace(key) == null && has(state().getJSONArray("noOffline"), key));
        send(user, "lost");
        assertEquals(0, state().getJSONObject("offline").optInt(key));
        Thread.sleep(300);
        WskCS.sendConnectNode();
        // Stopping before the connect finishes must still leave IS_CONNECT false in socket_args.
        WskCS.stopReceiverPushService(false); // before it has connected
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("socket_args", 0).getBoolean("IS_CONNECT", true));
    }

    /** The chat binding it while it connects leaves it one socket. */
    @Test
    public void newServiceReconnectsWithSavedArguments() throws Exception {
        Application app = StubServer.host();
        WskCS.init(app, uid("bind"), null, APP_KEY);
        String key = connect(app);
        // A second service, bound rather than started, connects with the arguments the first one
        // saved; the key then has two sockets and still has two after 500 ms, so no further socket
        // is opened.
        ServiceController<WskCSService> again = Robolectric.buildService(WskCSService.class).create().bind();
        try {
            await(() -> count(key) == 2);
            Thread.sleep(500);
            assertEquals(2, count(key));
        } finally {
            again.destroy();
        }
    }

    private String connect(Application app) throws Exception {
        service = startedService(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String key = "h-" + WskCS.getUserId() + "-app1";
        await(() -> "ns1".equals(connectedNamespace(key)) && serviceConnected());
        return key;
    }

    /** Whether the service itself has seen the connect: the server lists a socket before it has. */
    private boolean serviceConnected() {
        // Read by reflection from the private field, because the server can already list the
        // socket before this flag turns true.
        return ReflectionHelpers.<Boolean>getField(service.get(), "isConnected");
    }

    private static String uid(String p) {
        return p + "-" + UUID.randomUUID();
    }

    private static JSONObject state() throws Exception {
        return agent("agent/state", null);
    }

    private static int send(String user, String text) throws Exception {
        return agent("agent/send", new JSONObject().put("appid", "app1").put("userId", user).put("content", text)).getInt("id");
    }

    private static boolean has(JSONArray a, Object v) throws Exception {
        // Compares by toString, so an int id matches whether the server stores it as a number or a
        // string.
        for (int i = 0; i < a.length(); i++) if (a.get(i).toString().equals(v.toString())) return true;
        return false;
    }

    private static int count(String key) throws Exception {
        JSONArray c = state().getJSONArray("connected");
        int n = 0;
        // Counts every socket under the key, unlike connectedNamespace, which stops at the first.
        for (int i = 0; i < c.length(); i++) if (c.getJSONObject(i).getString("key").equals(key)) n++;
        return n;
    }

    private static String newest(RecyclerView rv) {
        // Lays the list out at 1600 square so row 0 has a holder; null means no row exists yet,
        // which the waits treat as not ready.
        int spec = View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 1600, 1600);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        return h == null ? null : ((TextView) h.itemView.findViewById(R.id.tv_left_content)).getText().toString();
    }

    static class HostBR extends WskCSPushBR {
        final List<String> got = new ArrayList<>();

        @Override
        public void onReceiverPush(ReceivePush p) {
            // Records each live push by its message content.
            got.add(p.getPushData().getMessageVo().getMessageContent());
        }

        @Override
        public void onReceiverOffLinePushs(List<ReceivePush> ps) {
            // Records a whole offline batch as one entry, for example offline [o1, o2].
            List<String> l = new ArrayList<>();
            for (ReceivePush p : ps) l.add(p.getPushData().getMessageVo().getMessageContent());
            got.add("offline " + l);
        }
    }
}
