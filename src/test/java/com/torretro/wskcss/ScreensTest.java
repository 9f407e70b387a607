/*
 * Checks what the chat screen shows and does once the server's agent side has sent messages:
 * configured colours and images, voice playback, links, copying, video, the push activity and the
 * date header formats. chat prepares each test: it resets and inits the host, sends each message
 * through agent/send for user, opens the chat and waits until the list holds exactly that many
 * rows. in then forces a layout of the list at 480 by 1600 so the wanted row has a view holder.
 * user is a random UUID per test instance, so no test sees another test's messages.
 */
package com.torretro.wskcss;

import static com.torretro.wskcss.StubServer.agent;
import static com.torretro.wskcss.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretro.wskcss.bean.WskCsUIConfig;
import com.torretro.wskcss.util.DateFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final String user = UUID.randomUUID().toString();
    private Application app;
    private WskCSActivity a;

    /** The host joins, the agent sends msgs (oldest first), the host opens the chat. */
    private void chat(WskCsUIConfig ui, String... msgs) throws Exception {
        app = StubServer.host();
        WskCS.init(app, user, "Ann", WskCSTest.APP_KEY);
        if (ui != null) WskCS.configUI(ui);
        // Each message is parsed from lenient JSON, and the app id and user are added; in these
        // tests, messages with no msgType or senderType show as text bubbles on the left.
        for (String m : msgs) agent("agent/send", new JSONObject(m).put("appid", "app1").put("userId", user));
        a = StubServer.openChat();
        RecyclerView rv = a.findViewById(R.id.rv_messages);
        // Waiting for the exact count ties the rows to the messages just sent.
        await(() -> rv.getAdapter().getItemCount() == msgs.length);
    }

    /** View id of row i (0 the newest) after a layout pass. */
    private View in(int i, int id) {
        RecyclerView rv = a.findViewById(R.id.rv_messages);
        rv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    private static int res(View v) {
        // ImageViews are checked by their drawable and other views by their background; the shadow
        // reports the resource id that drawable was created from.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    private static int color(View v) {
        return ((TextView) v).getCurrentTextColor();
    }

    private boolean animated() {
        // True only while row 0's voice icon holds an AnimationDrawable, which the tests treat as
        // the sign that audio is playing.
        return ((ImageView) in(0, R.id.iv_left_voice)).getDrawable() instanceof AnimationDrawable;
    }

    private static void tap(View v) {
        TextView t = (TextView) v;
        // Touches one pixel inside the padding, on the first character, so a link span there
        // receives the down and up and fires as a click.
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            t.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, t.getTotalPaddingLeft() + 1, t.getTotalPaddingTop() + 1, 0));
    }

    /** The settings given to configUI show on the chat screen. */
    @Test
    public void configuredLookShowsOnTheChat() throws Exception {
        WskCsUIConfig ui = new WskCsUIConfig();
        ui.setTitlebarBgColor(0xFF000011);
        ui.setStatusbarColor(0xFF000022);
        ui.setTitleColor(0xFF000033);
        ui.setBackIconDrweableId(R.mipmap.e1);
        ui.setShowTitleLine(false);
        ui.setBackgroundColor(0xFF000044);
        ui.setServiceChatBgDraweableId(R.mipmap.e2);
        ui.setCustomerChatBgDraweableId(R.mipmap.e3);
        ui.setServiceTextColor(0xFF000055);
        ui.setCustomerTextColor(0xFF000066);
        ui.setDateTimeTextColor(0xFF000077);
        ui.setPromptTextColor(0xFF000088);
        ui.setCustomerPhotoDraweableId(R.mipmap.e4);
        // This gives three rows: row 0 is the senderType 3 notice, row 1 is the agent's hi on the
        // left, and row 2 is the user's me (senderType 1) on the right, which as the oldest row
        // also carries the date header.
        chat(ui, "{senderType:1,content:'me'}", "{content:'hi'}", "{senderType:3,content:'joined'}");
        assertEquals(0xFF000011, ((ColorDrawable) a.findViewById(R.id.rl_title_bar).getBackground()).getColor());
        assertEquals(0xFF000022, a.getWindow().getStatusBarColor());
        assertEquals(0xFF000033, color(a.findViewById(R.id.tv_title)));
        assertEquals(R.mipmap.e1, res(a.findViewById(R.id.iv_back)));
        assertEquals(View.GONE, a.findViewById(R.id.v_title_line).getVisibility());
        assertEquals(0xFF000044, ((ColorDrawable) a.findViewById(R.id.srl_load).getBackground()).getColor());
        assertEquals(R.mipmap.e2, res(in(1, R.id.ll_left_content)));
        assertEquals(R.mipmap.e3, res(in(2, R.id.ll_right_content)));
        assertEquals(0xFF000055, color(in(1, R.id.tv_left_content)));
        assertEquals(0xFF000066, color(in(2, R.id.tv_right_content)));
        assertEquals(0xFF000077, color(in(2, R.id.tv_date)));
        assertEquals(0xFF000088, color(in(0, R.id.tv_notice)));
        assertEquals(R.mipmap.e4, res(in(2, R.id.iv_right_user)));
    }

    /** A tap plays the voice message's url with the animated icon; a second tap stops it. */
    @Test
    public void voiceMessagePlaysAndStops() throws Exception {
        MediaPlayer[] mp = new MediaPlayer[1];
        // The create listener captures the player the screen makes, and the media info gives the
        // url a 5000 ms length so the shadow player can prepare and play it.
        ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = p);
        // The message carries a relative url, which must be resolved against the server address to
        // match this source.
        DataSource src = DataSource.toDataSource(StubServer.url() + "files/v.amr");
        ShadowMediaPlayer.addMediaInfo(src, new ShadowMediaPlayer.MediaInfo(5000, 0));
        chat(null, "{msgType:'audio',url:'files/v.amr',duration:5}");
        in(0, R.id.ll_left).performClick();
        // Playback starts asynchronously, so the test waits before checking the data source and
        // the animated icon.
        await(() -> mp[0].isPlaying());
        assertEquals(src, shadowOf(mp[0]).getDataSource());
        assertTrue(animated());
        in(0, R.id.ll_left).performClick();
        assertFalse(mp[0].isPlaying());
        assertFalse(animated());
        ShadowMediaPlayer.addException(src, new IllegalStateException()); // another tap reset it
        // The next tap makes the player throw for this source, and the icon must stop animating
        // anyway.
        in(0, R.id.ll_left).performClick();
        await(() -> !animated());
    }

    /** A link opens WebViewActivity unless the host's listener takes it; back goes back a page first. */
    @Test
    public void linksOpenTheWebPageOrTheHostListener() throws Exception {
        // Row 1 is the link message with its own url; row 0 is a text message whose url sits
        // inside the content.
        chat(null, "{msgType:'link',content:'site',url:'http://ex.com/a'}", "{content:'http://ex.com/b is ours'}");
        tap(in(1, R.id.tv_left_content));
        // With no listener set, the tap starts WebViewActivity with the url in EXTRA_URL.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("http://ex.com/a", web.getStringExtra("EXTRA_URL"));
        List<String> got = new ArrayList<>();
        // Once a listener is set, it receives the url and no activity starts.
        WskCS.setUrlMsgClickListener((c, u) -> got.add(u));
        tap(in(0, R.id.tv_left_content));
        assertEquals("[http://ex.com/b]", got.toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The intent captured above builds the web screen, whose WebView is the first child of
        // fl_content and has loaded the url.
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView wv = (WebView) ((ViewGroup) w.findViewById(R.id.fl_content)).getChildAt(0);
        assertEquals("http://ex.com/a", wv.getUrl());
        // Two history entries let the WebView go back: the first back press returns to page a and
        // keeps the screen open, and the second finishes it.
        shadowOf(wv).pushEntryToHistory(wv.getUrl());
        shadowOf(wv).pushEntryToHistory("http://ex.com/c");
        w.findViewById(R.id.iv_back).performClick();
        assertEquals("http://ex.com/a", wv.getUrl());
        assertFalse(w.isFinishing());
        w.findViewById(R.id.iv_back).performClick();
        assertTrue(w.isFinishing());
    }

    /** Long press on a text bubble, then Copy, puts the text on the clipboard. */
    @Test
    public void longPressCopiesTheText() throws Exception {
        chat(null, "{content:'copy me'}");
        // performLongClick returns true only if a listener handled the press; item 0 of the dialog
        // that opens is Copy.
        assertTrue(in(0, R.id.tv_left_content).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("copy me", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    /** A tap on a video bubble views its url as video. */
    @Test
    public void videoTapViewsTheVideo() throws Exception {
        chat(null, "{msgType:'video',url:'http://ex.com/v.mp4'}");
        in(0, R.id.iv_left_video).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("video/*", i.getType());
        assertEquals("http://ex.com/v.mp4", i.getDataString());
    }

    /** WskPushActivity's manifest theme is translucent and it finishes at once. */
    @Test
    public void pushActivityIsTransparentAndFinishes() throws Exception {
        // Only create runs, so the activity must already be finishing by the end of onCreate.
        Activity p = Robolectric.buildActivity(WskPushActivity.class).create().get();
        int theme = p.getPackageManager().getActivityInfo(p.getComponentName(), 0).theme;
        // A theme of 0 would mean the manifest sets none; otherwise its windowIsTranslucent
        // attribute must be true.
        assertTrue(theme != 0 && p.obtainStyledAttributes(theme, new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        assertTrue(p.isFinishing());
    }

    /** Date headers: HH:mm today, MM-dd HH:mm another day this year, yyyy-MM-dd HH:mm another year. */
    @Test
    public void dateHeaderForms() {
        Calendar c = Calendar.getInstance();
        // The current moment formats as hours and minutes only.
        assertEquals(new SimpleDateFormat("HH:mm").format(c.getTime()), DateFormatter.formatDate(c.getTimeInMillis()));
        // Moving one month keeps the year the same: January moves forward to February and any
        // other month moves back one, so the date falls on another day of this year.
        c.add(Calendar.MONTH, c.get(Calendar.MONTH) == 0 ? 1 : -1);
        assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(c.getTime()), DateFormatter.formatDate(c.getTimeInMillis()));
        // One year back from there always lands in another year, which gives the full form.
        c.add(Calendar.YEAR, -1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()), DateFormatter.formatDate(c.getTimeInMillis()));
    }
}
