/*
 * Drives the chat screen's input panel through its widgets and checks what reaches the stub
 * server's history: typed text, emoji inserted as image spans and then sent, the layout of the
 * emoji pages, and hold-to-talk recordings. Each chat test first calls open, which sets up the
 * host, opens the chat and waits for the first load to finish, so later message counts start from
 * an empty list. Every user id carries a random UUID, so histories from different tests on the
 * shared server never mix. last reads the newest entry for that user only.
 */
package com.torretro.wskcss;

import static com.torretro.wskcss.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.torretro.wskcss.bean.ChatEmoji;
import com.torretro.wskcss.gif.FaceData;
import com.torretro.wskcss.view.FaceRelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class InputPanelTest {
    private static final int X = View.MeasureSpec.EXACTLY;
    private WskCSActivity a;
    private EditText et;
    private RecyclerView rv;

    /**
     * Permissions in perms are granted before init, so only the voice test can record audio. The
     * refresh spinner must be on right after opening, and the loop waits for it to stop; idleFor
     * moves the looper clock on by 100 ms each round so that delayed posts also run.
     */
    private void open(String u, String... perms) throws Exception {
        Application app = StubServer.host(perms);
        WskCS.init(app, u, "nick", WskCSTest.APP_KEY);
        a = StubServer.openChat();
        et = a.findViewById(R.id.et_content);
        rv = a.findViewById(R.id.rv_messages);
        SwipeRefreshLayout srl = a.findViewById(R.id.srl_load);
        assertTrue(srl.isRefreshing());
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !srl.isRefreshing();
        });
    }

    /**
     * Waits until the server holds at least one message for u; index 0 is the newest because
     * history is newest first.
     */
    private static JSONObject last(String u) throws Exception {
        await(() -> StubServer.history(u).length() > 0);
        return StubServer.history(u).getJSONObject(0);
    }

    /**
     * Builds the cell view directly and clicks it, passing the index as both position and id, so
     * the grid needs no layout pass.
     */
    private static void tap(GridView g, int i) {
        g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
    }

    @Test
    public void sendsTypedTextAndClearsTheField() throws Exception {
        String u = "in-text-" + UUID.randomUUID();
        open(u);
        // Empty and whitespace-only text must both send nothing, which the still-empty list checks
        // after two clicks.
        View send = a.findViewById(R.id.btn_send);
        send.performClick();
        et.setText("  ");
        send.performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        et.setText("hello");
        send.performClick();
        // After a real send the field is cleared, and the server records the message with type
        // text and content hello.
        assertEquals("", et.getText().toString());
        JSONObject m = last(u);
        assertEquals("text hello", m.getString("messageType") + " " + m.getString("messageContent"));
    }

    @Test
    public void emojiGoesInAtTheCursorAsAnImageAndIsSentAsOne() throws Exception {
        open("in-emoji-" + UUID.randomUUID());
        a.findViewById(R.id.btn_face).performClick();
        ViewPager vp = a.findViewById(R.id.vp_face);
        assertEquals(View.VISIBLE, vp.getVisibility());
        // The pager must be measured before its first page exists as child 0.
        vp.measure(View.MeasureSpec.makeMeasureSpec(480, X), View.MeasureSpec.makeMeasureSpec(360, X));
        GridView g = (GridView) vp.getChildAt(0);
        et.setText("ab");
        // The cursor sits between a and b, so the emoji code lands at index 1.
        et.setSelection(1);
        tap(g, 0);
        // The first face code is four characters, so the text grows to six, the cursor moves from
        // 1 to 5, and one ImageSpan covers 1 to 5.
        assertEquals("a/::)b", et.getText().toString());
        assertEquals(5, et.getSelectionStart());
        ImageSpan[] s = et.getText().getSpans(0, 6, ImageSpan.class);
        assertEquals(1, s.length);
        assertEquals(1, et.getText().getSpanStart(s[0]));
        assertEquals(5, et.getText().getSpanEnd(s[0]));
        // Cell 20 is the delete key: with the cursor after the emoji it removes the whole
        // four-character span, leaving ab.
        tap(g, 20);
        assertEquals("ab", et.getText().toString());
        // Two more deletes: the first removes a, and the second, at the start of the text, changes
        // nothing, leaving b.
        tap(g, 20);
        tap(g, 20);
        assertEquals("b", et.getText().toString());
        // The cursor is now at 0, so the emoji goes before b; after sending, row 0's right bubble
        // shows the code text with exactly one image span.
        tap(g, 0);
        a.findViewById(R.id.btn_send).performClick();
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, X), View.MeasureSpec.makeMeasureSpec(1600, X));
        rv.layout(0, 0, 480, 1600);
        TextView tv = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_right_content);
        assertEquals("/::)b", tv.getText().toString());
        assertEquals(1, ((Spanned) tv.getText()).getSpans(0, 5, ImageSpan.class).length);
    }

    /** Pages of 20 cells in FaceData's order, each its own image, then the delete key; blanks pad the last. */
    @Test
    public void emojiPages() {
        // Built straight on the application context, with no activity or server involved.
        ViewPager vp = new FaceRelativeLayout(RuntimeEnvironment.getApplication(), null).findViewById(R.id.vp_face);
        List<String> codes = new ArrayList<>();
        Set<Integer> images = new HashSet<>();
        int n = vp.getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            // instantiateItem returns the page's GridView; every page holds 20 face cells plus the
            // delete key at index 20.
            Adapter g = ((GridView) vp.getAdapter().instantiateItem(vp, i)).getAdapter();
            assertEquals(21, g.getCount());
            assertEquals(R.drawable.wskcss_selector_chat_face_del_bt, ((ChatEmoji) g.getItem(20)).getId());
            for (int j = 0; j < 20; j++) {
                ChatEmoji e = (ChatEmoji) g.getItem(j);
                // Blank cells have no character and id 0, and they may appear only on the last
                // page, n - 1.
                if (e.getCharacter() != null) {
                    codes.add(e.getCharacter());
                    images.add(e.getId());
                } else assertEquals(n - 1 + " 0", i + " " + e.getId());
            }
        }
        // Taken together, the pages list every code in FaceData's map in its iteration order, and
        // no two codes share an image.
        assertEquals(new ArrayList<>(FaceData.getFaceMap().keySet()), codes);
        assertEquals(codes.size(), images.size());
    }

    /** Holds the record button for ms, writing what the recorder would; answers the file. */
    private String hold(View r, long ms) throws Exception {
        // The down and up events share one down time, so on the event clock the press lasts
        // exactly ms.
        long t = SystemClock.uptimeMillis();
        r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recorder comes from FaceRelativeLayout's private field so the test can reach
        // Robolectric's shadow, which reports the state and the output path.
        Field f = FaceRelativeLayout.class.getDeclaredField("recorder");
        f.setAccessible(true);
        ShadowMediaRecorder s = shadowOf((MediaRecorder) f.get(a.findViewById(R.id.frl)));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, s.getState());
        // The shadow recorder writes no file, so the test writes five bytes to the path in the
        // cache dir itself, giving the upload something to send.
        File p = new File(s.getOutputPath());
        assertEquals(a.getCacheDir(), p.getParentFile());
        Files.write(p.toPath(), "voice".getBytes());
        r.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 0, 0, 0));
        return p.getPath();
    }

    @Test
    public void holdToTalkUploadsAndSendsTheRecording() throws Exception {
        String u = "in-voice-" + UUID.randomUUID();
        open(u, Manifest.permission.RECORD_AUDIO);
        // The voice button swaps the text field for the record button.
        a.findViewById(R.id.btn_voice).performClick();
        View r = a.findViewById(R.id.btn_record);
        assertEquals(View.VISIBLE, r.getVisibility());
        assertEquals(View.GONE, et.getVisibility());
        // A 999 ms hold is too short: its file is deleted and nothing is sent.
        assertFalse(new File(hold(r, 999)).exists());
        assertEquals(0, rv.getAdapter().getItemCount());
        // A 2500 ms hold is reported as duration 2, and the file fetched from the server at
        // messageUrl holds the bytes that hold wrote.
        hold(r, 2500);
        JSONObject m = last(u);
        assertEquals("audio 2", m.getString("messageType") + " " + m.getInt("duration"));
        assertEquals("voice", new Scanner(new URL(StubServer.url() + m.getString("messageUrl")).openStream()).next());
    }
}
