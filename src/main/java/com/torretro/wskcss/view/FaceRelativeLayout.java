/*
 * Runs the chat's compose bar and reports what the user sends to the MessageSendListener the host
 * sets. The constructor inflates the layout, builds the emoji pages from FaceData's static table
 * and wires the buttons. Those buttons switch between typing, an open emoji panel and
 * hold-to-record by toggling the visibility of the text field, the record button and the pager.
 * Emoji taps edit the text field directly. The record button's touch events drive one
 * MediaRecorder from press to release, and the context must be an Activity because recording
 * checks permissions through it.
 */
package com.torretro.wskcss.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torretro.wskcss.R;
import com.torretro.wskcss.adapter.EmojiAdapter;
import com.torretro.wskcss.bean.ChatEmoji;
import com.torretro.wskcss.emoji.EmojiTextRenderer;
import com.torretro.wskcss.gif.FaceData;
import com.torretro.wskcss.util.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The chat's input panel: a text field with send, emoji, voice and image buttons, and the emoji
 * pages below it.
 */
public class FaceRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {
    // 每页20个表情，最后一格是删除键
    private static final int EMOJIS_PER_PAGE = 20;
    /**
     * Seven columns give the 21 cells of a page three full rows.
     */
    private static final int COLUMNS = 7;

    private EditText etContent;
    private Button btnVoice, btnRecord;
    private ViewPager vpFace;
    private MessageSendListener sendListener;
    private EmojiTextRenderer emojiRenderer;
    /**
     * Comes from the same FaceData.getFaceMap() call that the renderer's static table uses, so the
     * codes inserted here are also the ones drawn as images and deleted whole.
     */
    private Map<String, Integer> faceMap;
    /**
     * Non-null only between a successful start and the stop that follows; recordPath names the
     * file it writes.
     */
    private MediaRecorder recorder;
    private String recordPath;

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.wskcss_face_relative_layout, this);
        emojiRenderer = new EmojiTextRenderer(context);
        faceMap = FaceData.getFaceMap();
        etContent = (EditText) findViewById(R.id.et_content);
        btnVoice = (Button) findViewById(R.id.btn_voice);
        btnRecord = (Button) findViewById(R.id.btn_record);
        vpFace = (ViewPager) findViewById(R.id.vp_face);
        vpFace.setAdapter(new EmojiPagerAdapter(createEmojiPages()));
        initListeners();
    }

    private void initListeners() {
        findViewById(R.id.btn_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only text is not sent; the EditText itself is handed over
                // and is not cleared here.
                if (sendListener != null && !TextUtils.isEmpty(etContent.getText().toString().trim()))
                    sendListener.sendText(etContent);
            }
        });
        findViewById(R.id.btn_face).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vpFace.getVisibility() == VISIBLE) {
                    vpFace.setVisibility(GONE);
                } else {
                    // Opening the emoji panel forces text mode and hides the keyboard, so the
                    // panel does not sit under it.
                    showTextInput(true);
                    hideKeyboard();
                    vpFace.setVisibility(VISIBLE);
                }
            }
        });
        findViewById(R.id.btn_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sendListener != null)
                    sendListener.toSelectImg();
            }
        });
        btnVoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                vpFace.setVisibility(GONE);
                hideKeyboard();
                // Toggles the mode: if the record button is showing, this goes back to typing,
                // otherwise to recording; the label always names the mode a tap switches to.
                showTextInput(btnRecord.getVisibility() == VISIBLE);
            }
        });
        btnRecord.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setPressed(true);
                        startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        // Whole seconds, truncated: a 1999 ms hold gives 1, and a 900 ms hold
                        // gives 0, which stopRecording drops.
                        stopRecording((int) ((event.getEventTime() - event.getDownTime()) / 1000));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.setPressed(false);
                        // A cancelled gesture passes 0, so that recording is always discarded.
                        stopRecording(0);
                        break;
                }
                // Consuming every event keeps ACTION_UP and ACTION_CANCEL coming to this listener.
                return true;
            }
        });
    }

    /**
     * The codes in pages of EMOJIS_PER_PAGE, each filled up with blanks and ending with the delete
     * key.
     */
    private List<View> createEmojiPages() {
        List<ChatEmoji> emojis = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : faceMap.entrySet()) {
            emojis.add(new ChatEmoji(entry.getValue(), entry.getKey()));
        }
        List<View> pages = new ArrayList<>();
        for (int start = 0; start < emojis.size(); start += EMOJIS_PER_PAGE) {
            // Copied out of subList so that the blank and delete cells added below leave the
            // backing list alone. With 45 codes, the pages hold 20, 20 and 5 codes.
            List<ChatEmoji> page = new ArrayList<>(emojis.subList(start, Math.min(start + EMOJIS_PER_PAGE, emojis.size())));
            while (page.size() < EMOJIS_PER_PAGE) {
                // Blank cells have no character, so onItemClick ignores them.
                page.add(new ChatEmoji(0, null));
            }
            // The delete cell is always the 21st, and onItemClick recognises it by this drawable
            // id, not by its position.
            page.add(new ChatEmoji(R.drawable.wskcss_selector_chat_face_del_bt, null));
            GridView grid = new GridView(getContext());
            grid.setNumColumns(COLUMNS);
            grid.setAdapter(new EmojiAdapter(getContext(), page));
            grid.setOnItemClickListener(this);
            pages.add(grid);
        }
        return pages;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatEmoji emoji = (ChatEmoji) parent.getAdapter().getItem(position);
        if (emoji.getId() == R.drawable.wskcss_selector_chat_face_del_bt) {
            deleteBeforeCursor();
        } else if (!TextUtils.isEmpty(emoji.getCharacter())) {
            // getSelectionStart is -1 when there is no selection; clamping it to 0 inserts at the
            // start instead of failing in substring.
            int cursor = Math.max(etContent.getSelectionStart(), 0);
            String text = etContent.getText().toString();
            // The whole text is rebuilt and rendered again so the new code shows as an image. This
            // resets the selection, hence the setSelection after it: with the cursor at 3 and a
            // 4-character code, the cursor ends at 7.
            emojiRenderer.setEmojiText(etContent, text.substring(0, cursor) + emoji.getCharacter() + text.substring(cursor), false);
            etContent.setSelection(cursor + emoji.getCharacter().length());
        }
    }

    /**
     * Removes the emoji code that ends at the cursor, or else the character before it.
     */
    private void deleteBeforeCursor() {
        // With no cursor the start is -1, and at 0 there is nothing before it; both cases return.
        int end = etContent.getSelectionStart();
        if (end <= 0)
            return;
        String before = etContent.getText().toString().substring(0, end);
        int start = end - 1;
        // Every code that ends at the cursor is tested and the smallest start wins, so the longest
        // match is removed whole. With the cursor at 10 and a 4-character code ending there,
        // characters 6 to 9 go; with no match, only character 9 does.
        for (String code : faceMap.keySet()) {
            if (before.endsWith(code))
                start = Math.min(start, end - code.length());
        }
        etContent.getText().delete(start, end);
    }

    private void showTextInput(boolean text) {
        etContent.setVisibility(text ? VISIBLE : GONE);
        btnRecord.setVisibility(text ? GONE : VISIBLE);
        btnVoice.setText(text ? "Voice" : "Text");
    }

    private void startRecording() {
        // When RECORD_AUDIO is missing, the system prompt is shown and nothing is recorded;
        // recorder stays null, so the release that follows is ignored by stopRecording. The cast
        // fails unless the context is an Activity.
        if (!new PermissionHelper((Activity) getContext()).checkPermissions(true, new String[]{Manifest.permission.RECORD_AUDIO}))
            return;
        recordPath = new File(getContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr").getAbsolutePath();
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and file, then
        // prepare and start.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the recorder is freed and set to null, so a later stopRecording does
            // nothing.
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Sends the recording when it lasted a whole second or more, else drops it.
     */
    private void stopRecording(int seconds) {
        if (recorder == null)
            return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop fails when nothing was recorded yet
            seconds = 0;
        }
        recorder.release();
        recorder = null;
        // A recording that is too short, discarded or has no listener is deleted; otherwise the
        // file is handed over and not deleted here.
        if (seconds < 1 || sendListener == null) {
            new File(recordPath).delete();
        } else {
            sendListener.sendRecord(recordPath, seconds);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
    }

    /**
     * A touch on the messages closes the emoji panel and the keyboard.
     */
    public void setMsgsView(View msgsView) {
        msgsView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                vpFace.setVisibility(GONE);
                hideKeyboard();
                // Returning false lets the messages view still scroll on the same touch.
                return false;
            }
        });
    }

    public void setSendListener(MessageSendListener sendListener) {
        this.sendListener = sendListener;
    }

    /**
     * Closes an open emoji panel and answers true, else answers false.
     */
    public boolean handleBackPressed() {
        if (vpFace.getVisibility() == VISIBLE) {
            vpFace.setVisibility(GONE);
            return true;
        }
        return false;
    }

    private static class EmojiPagerAdapter extends PagerAdapter {
        private final List<View> pages;

        EmojiPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same View object is added and returned, which the identity test in
            // isViewFromObject relies on.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the View on destroy lets it be added again when the user pages back to it,
            // because a View can have only one parent.
            container.removeView((View) object);
        }
    }

    public interface MessageSendListener {
        void sendText(TextView textView);

        void sendRecord(String filePath, int duration);

        void toSelectImg();

        void toCamera();
    }
}
