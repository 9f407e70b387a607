/*
 * Drives the chat activity under Robolectric against StubServer. Messages are seeded through the
 * server's agent endpoints, and WskCS.init with StubServer.openChat opens the chat. Assertions
 * read the row views of the message RecyclerView and the history the server stored. Adapter
 * position 0 is the newest message, so a higher position is older. Every asynchronous step is
 * waited for with StubServer.await.
 */
package com.torretro.wskcss;

import static com.torretro.wskcss.StubServer.agent;
import static com.torretro.wskcss.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.torretro.wskcss.adapter.MessageAdapter;
import com.torretro.wskcss.bean.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String SERVER = "com.torretro.wskcss.WSK_SERVER";
    /**
     * A fresh random user id for each test instance keeps each test's server history separate.
     */
    private final String user = UUID.randomUUID().toString();
    private Application app;
    private WskCSActivity act;
    private RecyclerView rv;
    private SwipeRefreshLayout srl;

    private void seed(int senderType, String text) throws Exception {
        // senderType is passed as it is; going by the tests, 1 is the user's own message, 2 the
        // agent's, and 3 to 5 are notices.
        agent("agent/send", new JSONObject().put("appid", "app1").put("userId", user).put("senderType", senderType).put("content", text));
    }

    private void open(String uid, String... link) throws Exception {
        app = StubServer.host();
        WskCS.init(app, uid, "nick", WskCSTest.APP_KEY);
        act = StubServer.openChat(link);
        rv = act.findViewById(R.id.rv_messages);
        srl = act.findViewById(R.id.srl_load);
        loaded();
    }

    /** Waits until the history request has answered and the spinner was hidden (500 ms later). */
    private void loaded() throws Exception {
        await(() -> {
            // Idling a second of looper time on each poll lets delayed posts, such as hiding the
            // spinner, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !srl.isRefreshing();
        });
    }

    /** The SwipeRefreshLayout's part at the end of a user's pull. */
    private void pull() throws Exception {
        // Reads the listener from its private field so that onRefresh runs without a touch
        // gesture; refreshing is turned on first, as a pull would do.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
    }

    private int count() {
        return rv.getAdapter().getItemCount();
    }

    private View row(int i) {
        // A tall exact size lays out every row, so findViewHolderForAdapterPosition finds a holder
        // for each position used here.
        rv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 9000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static boolean shown(View r, int id) {
        return r.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View r, int id) {
        return ((TextView) r.findViewById(id)).getText().toString();
    }

    private void type(String s) {
        ((TextView) act.findViewById(R.id.et_content)).setText(s);
        act.findViewById(R.id.btn_send).performClick();
    }

    private JSONArray history() throws Exception {
        return StubServer.history(user);
    }

    private boolean sent(View r) {
        // Sent means an own bubble with neither the sending spinner nor the failed icon visible.
        return shown(r, R.id.ll_right) && !shown(r, R.id.pb_right_sending) && !shown(r, R.id.iv_right_failed);
    }

    /** Page 1 shows a date header on the oldest row, notices for 3-5, agent left, own right. */
    @Test
    public void openShowsPageOne() throws Exception {
        seed(2, "a");
        for (int t = 3; t <= 5; t++) seed(t, "n" + t);
        seed(1, "me");
        open(user);
        assertEquals(5, count());
        // Messages were seeded oldest first, so the agent's "a" sits at position 4 and n5, n4 and
        // n3 at positions 1 to 3; i = 1 expects "n5".
        View r = row(4);
        assertTrue(shown(r, R.id.tv_date) && shown(r, R.id.ll_left) && !shown(r, R.id.ll_right));
        assertEquals("a", text(r, R.id.tv_left_content));
        for (int i = 1; i <= 3; i++) {
            r = row(i);
            assertTrue(shown(r, R.id.tv_notice) && !shown(r, R.id.ll_left) && !shown(r, R.id.ll_right) && !shown(r, R.id.tv_date));
            assertEquals("n" + (6 - i), text(r, R.id.tv_notice));
        }
        r = row(0);
        assertTrue(sent(r) && !shown(r, R.id.ll_left) && !shown(r, R.id.tv_notice));
        assertEquals("me", text(r, R.id.tv_right_content));
    }

    /** A pull appends page 2 (size 10) on the older side. */
    @Test
    public void pullAppendsTheNextPage() throws Exception {
        for (int i = 0; i < 12; i++) seed(2, "m" + i);
        open(user);
        // Page 1 holds the ten newest, m11 to m2; the pull adds m1 and m0, so row i shows m(11 -
        // i) and row 11 is the oldest.
        assertEquals(10, count());
        pull();
        await(() -> count() == 12);
        for (int i = 0; i < 12; i++) assertEquals("m" + (11 - i), text(row(i), R.id.tv_left_content));
        assertTrue(shown(row(11), R.id.tv_date));
    }

    /** The link is sent once page 1 has loaded, and not again on the next load. */
    @Test
    public void linkIsSentOnce() throws Exception {
        String url = "http://shop.example/" + user;
        open(user, url, "desc");
        // Waits for the automatic link send before counting rows.
        await(() -> history().length() == 1);
        assertEquals(1, count());
        pull();
        loaded();
        assertEquals(1, count());
        assertEquals(1, history().length());
        JSONObject m = history().getJSONObject(0);
        // The stored message's messageType and messageUrl are joined, so the expected string is
        // "link" followed by the URL.
        assertEquals("link" + url, m.getString("messageType") + m.getString("messageUrl"));
        assertTrue(sent(row(0)));
        assertEquals("desc", text(row(0), R.id.tv_right_content));
    }

    /** Typed text shows sending, then sent, and the agent's auto reply on the left. */
    @Test
    public void sendTextShowsSentAndTheReply() throws Exception {
        // A nanosecond suffix makes the keyword unique, so auto-reply rules from other runs do not
        // answer this message.
        String k = "kw" + System.nanoTime();
        agent("agent/autoreply", new JSONObject().put("keyword", k).put("reply", "re " + k));
        open(user);
        type("ask " + k);
        assertTrue(shown(row(0), R.id.pb_right_sending));
        assertEquals("ask " + k, text(row(0), R.id.tv_right_content));
        // Once the reply arrives it takes position 0, and the own message moves to position 1.
        await(() -> count() == 2);
        assertTrue(sent(row(1)));
        assertTrue(shown(row(0), R.id.ll_left) && !shown(row(0), R.id.ll_right));
        assertEquals("re " + k, text(row(0), R.id.tv_left_content));
    }

    /** A send the server refuses (success false) shows failed. */
    @Test
    public void refusedSendShowsFailed() throws Exception {
        open("");
        type("hello");
        await(() -> shown(row(0), R.id.iv_right_failed));
        assertFalse(shown(row(0), R.id.pb_right_sending));
    }

    /** Unreachable server shows failed; failed icon, item 0 resends and shows sent. */
    @Test
    public void failedSendIsResent() throws Exception {
        open(user);
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Opening and closing a socket on port 0 yields a free port that nobody listens on, so
        // sends there fail to connect.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Changing this meta-data entry at runtime redirects the sends, which the test relies on
        // here and again after the failure.
        meta.putString(SERVER, "http://localhost:" + port + "/");
        type("again");
        await(() -> shown(row(0), R.id.iv_right_failed));
        assertFalse(shown(row(0), R.id.pb_right_sending));
        meta.putString(SERVER, StubServer.url());
        row(0).findViewById(R.id.iv_right_failed).performClick();
        // Item 0 of the dialog is the resend choice; the row then shows the sending state again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(shown(row(0), R.id.pb_right_sending) && !shown(row(0), R.id.iv_right_failed));
        await(() -> sent(row(0)));
        // Still one row, so the resend reuses the failed message instead of adding another.
        assertEquals(1, count());
        assertEquals("again", history().getJSONObject(0).getString("messageContent"));
    }

    /** MessageAdapter: a date header on the oldest row and where the gap to the older one exceeds 60 s. */
    @Test
    public void dateHeaderRule() throws Exception {
        open(user);
        List<Message> l = new ArrayList<>();
        // Newest first, with gaps of 60000, 60001 and 999 ms: only the 60001 gap exceeds 60 s, so
        // position 1 gets a header, and position 3 gets one as the oldest.
        for (long t : new long[]{200000, 140000, 79999, 79000}) {
            Message m = new Message();
            m.setSenderType(2);
            m.setMessageType("text");
            m.setCreateDate(t);
            l.add(m);
        }
        ((MessageAdapter) rv.getAdapter()).setMessages(l);
        boolean[] want = {false, true, false, true};
        for (int i = 0; i < 4; i++) assertEquals(want[i], shown(row(i), R.id.tv_date));
    }
}
