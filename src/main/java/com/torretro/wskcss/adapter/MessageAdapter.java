/*
 * Renders a chat history in a RecyclerView whose list is kept newest first: addMessage inserts at
 * index 0 and bindMessage treats the next index as the earlier message when deciding whether to
 * show a date header. Every row holds both a left bubble for other parties and a right bubble for
 * the user's own messages, plus date and notice views; each bind hides them all and reveals only
 * what the message needs. A single MediaPlayer and the playingMessage field are shared by all
 * rows, so only one voice message plays at a time and release() frees the player at the end. Taps
 * are sent by message type to the image viewer, voice playback, an external video player or
 * openUrl, which first offers the link to the listener registered with WskCS.
 */
package com.torretro.wskcss.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.torretro.core.CircleTransformation;
import com.torretro.wskcss.R;
import com.torretro.wskcss.ShowImageActivity;
import com.torretro.wskcss.WebViewActivity;
import com.torretro.wskcss.WskCS;
import com.torretro.wskcss.WskUrls;
import com.torretro.wskcss.emoji.EmojiTextRenderer;
import com.torretro.wskcss.util.DateFormatter;
import com.torretro.wskcss.bean.Message;
import com.torretro.wskcss.bean.WskCsUIConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    /**
     * Newest message at index 0; may be null, which getItemCount treats as empty.
     */
    private List<Message> messages;
    private Context context;
    private ResendListener sendListener;
    private EmojiTextRenderer emojiRenderer;
    /**
     * The one message whose playing flag was set by playVoice; stopPlaying clears that flag and
     * stops the shared player.
     */
    private Message playingMessage;
    /**
     * Shared by all rows; playVoice resets it before loading a new source, which cuts off any
     * sound already playing.
     */
    private MediaPlayer mediaPlayer;
    private Sensor proximitySensor;
    private AudioManager audioManager;
    private SensorManager sensorManager;



    public MessageAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
        emojiRenderer = new EmojiTextRenderer(this.context);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Keeps the caller's list itself rather than a copy, then redraws every row.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Index 0 is the newest position; a full refresh, not an item insert, makes every row rebind
     * so date headers are worked out again against the new neighbour.
     */
    public void addMessage(Message message) {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(0, message);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing entries, which is the older end of the newest-first list.
     */
    public void addMessages(List<Message> messages) {
        if (this.messages == null) {
            this.messages = new ArrayList<>();
        }
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public ViewHolder createMessageView(ViewGroup parent, int viewType) {
        View messageView = LayoutInflater.from(context).inflate(R.layout.wskcss_item_message, parent, false);
        return new ViewHolder(messageView);
    }

    public void bindMessage(ViewHolder holder, int position) {
        Message message = messages.get(position);
        // Holders are recycled, so views left visible by a previous message must be hidden before
        // this one is bound.
        holder.resetVisibility();

        // The last position is the oldest message and always gets a date header. Any other message
        // gets one only when it is more than 60 * 1000 ms newer than the message after it; for
        // example, 90 000 ms apart shows a header and 30 000 ms apart does not.
        if (position == getItemCount() - 1) {
            holder.showDate(message);
        } else {
            if (message.getCreateDate() - messages.get(position + 1).getCreateDate() > 60 * 1000) {
                holder.showDate(message);
            }
        }
        // sender types 3, 4 and 5 are shown as notices, the others as chat bubbles
        switch (message.getSenderType()) {
            case 1:
            case 2:
            case 6:
            case 7:
                holder.bindMessage(message);
                break;
            case 3:
            case 4:
            case 5:
                holder.showNotice(message);
                break;
            default:
                break;
        }
    }

    /**
     * The base implementation calls onBindViewHolder(holder, position), so binds that carry
     * payloads still rebind the whole row.
     */
    public void bindPayloads(ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        if (messages == null) {
            return 0;
        }
        return messages.size();
    }


    /**
     * Does nothing unless a message is marked playing; the refresh swaps that row's animation back
     * to the static voice icon.
     */
    private void stopPlaying() {
        if (playingMessage != null && playingMessage.isPlaying()) {
            playingMessage.setPlaying(false);
            mediaPlayer.stop();
            notifyDataSetChanged();
        }
    }

    public void showViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Stops any voice message and frees the player; the screen calls it when it is destroyed.
     */
    public void release() {
        // Stopping first clears the playing flag; the player cannot be used after release.
        stopPlaying();
        mediaPlayer.release();
    }

    public void setSendListener(ResendListener sendListener) {
        this.sendListener = sendListener;
    }

    /**
     * A registered listener that returns true has handled the URL itself; otherwise, or with no
     * listener, the URL opens in the in-app web view.
     */
    private void openUrl(String url, String title) {

        // 如果有url拦截的回调，使用回调中的webview
        if (WskCS.getUrlMsgClickListener() != null) {
            if (WskCS.getUrlMsgClickListener().handlerUrlClick(context, url)) {
                return;
            }
        }

        WebViewActivity.start(context, url, title);
    }

    /**
     * The RecyclerView callbacks below only forward to the named public methods above.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        this.bindPayloads(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        this.bindMessage(holder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createMessageView(parent, viewType);
    }


    /**
     * Called from the failed-message dialog with the message to send again.
     */
    public interface ResendListener {
        void send(Message message);
    }

    /**
     * One holder serves every message type. Which side is used depends on isSender, and the
     * BubbleViews grouping lets the binding code work on one side without branching.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // date and notice layout
        TextView dateView;
        TextView noticeView;

        // left or right layout
        LinearLayout leftLayout, rightLayout;

        // left message item
        ImageView leftImageView;
        TextView leftTime, leftText, leftDuration;
        ImageView leftAvatar, leftVoice, leftVideo;

        // right message item
        ImageView rightImageView;
        TextView rightTime, rightText, rightDuration;
        ImageView rightAvatar, rightVoice, rightVideo, failedIcon;
        ProgressBar sendingProgress;

        private BubbleViews leftViews, rightViews;// 依赖以上控件


        /**
         * Created on the thread that builds the holder, the UI thread for onCreateViewHolder, so
         * work posted from the playback thread runs there.
         */
        private Handler handler = new Handler();

        public ViewHolder(View view) {
            super(view);

            // date and notice view
            dateView = (TextView) view.findViewById(R.id.tv_date);
            noticeView = (TextView) view.findViewById(R.id.tv_notice);

            // left views
            leftImageView = (ImageView) view.findViewById(R.id.iv_left);
            leftAvatar = (ImageView) view.findViewById(R.id.iv_left_user);
            leftVoice = (ImageView) view.findViewById(R.id.iv_left_voice);
            leftVideo = (ImageView) view.findViewById(R.id.iv_left_video);
            leftText = (TextView) view.findViewById(R.id.tv_left_content);
            leftTime = (TextView) view.findViewById(R.id.tv_left_time);
            leftDuration = (TextView) view.findViewById(R.id.tv_left_duration);
            leftLayout = (LinearLayout) view.findViewById(R.id.ll_left);

            // right views
            rightImageView = (ImageView) view.findViewById(R.id.iv_right);
            rightAvatar = (ImageView) view.findViewById(R.id.iv_right_user);
            rightVoice = (ImageView) view.findViewById(R.id.iv_right_voice);
            rightVideo = (ImageView) view.findViewById(R.id.iv_right_video);
            rightText = (TextView) view.findViewById(R.id.tv_right_content);
            // Only the right text gets LinkMovementMethod here; the left text gets it only when a
            // link message is bound.
            rightText.setMovementMethod(LinkMovementMethod.getInstance());
            rightTime = (TextView) view.findViewById(R.id.tv_right_time);
            rightDuration = (TextView) view.findViewById(R.id.tv_right_duration);
            rightLayout = (LinearLayout) view.findViewById(R.id.ll_right);
            sendingProgress = (ProgressBar) view.findViewById(R.id.pb_right_sending);
            failedIcon = (ImageView) view.findViewById(R.id.iv_right_failed);

            // The UI config is applied once, when the holder is created, so a later config change
            // only affects holders created after it.
            applyUiConfig(view);
            initBubbleViews();
        }

        /**
         * 应用UI配置
         */
        private void applyUiConfig(View view) {
            WskCsUIConfig uiConfig = WskCS.getUIConfig();
            // 对话框
            int agentBg = uiConfig.getServiceChatBgDraweableId();
            int userBg = uiConfig.getCustomerChatBgDraweableId();
            if (agentBg != 0) view.findViewById(R.id.ll_left_content).setBackgroundResource(agentBg);
            if (userBg != 0) view.findViewById(R.id.ll_right_content).setBackgroundResource(userBg);
            // 消息文字颜色
            Integer customerMsgColor = uiConfig.getCustomerTextColor();
            if (customerMsgColor != null) rightText.setTextColor(customerMsgColor);

            Integer serviceMsgColor = uiConfig.getServiceTextColor();
            if (serviceMsgColor != null) leftText.setTextColor(serviceMsgColor);
            // 日期文字颜色
            Integer timeColor = uiConfig.getDateTimeTextColor();
            if (timeColor != null) dateView.setTextColor(timeColor);
            // 事宜文字颜色
            Integer eventColor = uiConfig.getPromptTextColor();
            if (eventColor != null) noticeView.setTextColor(eventColor);
            // 事宜背景
            int eventBg = uiConfig.getPromptBgDrawableId();
            if (eventBg != 0) noticeView.setBackgroundResource(eventBg);
            // 正在发送显示颜色
            Drawable drawable = sendingProgress.getIndeterminateDrawable();
            // Unlike the settings above, the sending colour is applied without a zero or null
            // check.
            drawable.setColorFilter(WskCS.getUIConfig().getSendingColor(), PorterDuff.Mode.SRC_ATOP);
            sendingProgress.setIndeterminateDrawable(drawable);
        }

        /**
         * 将左布局和右布局作为集合方便复用代码
         */
        private void initBubbleViews() {
            leftViews = new BubbleViews();
            leftViews.timeView = leftTime;
            leftViews.contentView = leftText;
            leftViews.imageView = leftImageView;
            leftViews.avatarView = leftAvatar;
            leftViews.layoutView = leftLayout;
            leftViews.voiceView = leftVoice;
            leftViews.videoView = leftVideo;
            leftViews.durationView = leftDuration;

            rightViews = new BubbleViews();
            rightViews.timeView = rightTime;
            rightViews.contentView = rightText;
            rightViews.imageView = rightImageView;
            rightViews.avatarView = rightAvatar;
            rightViews.layoutView = rightLayout;
            rightViews.voiceView = rightVoice;
            rightViews.videoView = rightVideo;
            rightViews.durationView = rightDuration;
        }

        /**
         * 更新消息发送状态
         */
        private void updateSendStatus(Message message, BubbleViews views) {
            // Only the user's own messages show status: 1 shows the spinner and 3 shows the failed
            // icon. Any other status leaves both hidden, as resetVisibility set them.
            if (message.isSender())
                switch (message.getSendStatus()) {
                    case 1:// 发送中
                        showViews(sendingProgress);
                        break;
                    case 3:// 发送失败
                        showViews(failedIcon);

                        // click to resend
                        failedIcon.setOnClickListener(new MessageClickListener(message, views));
                        break;
                }
        }

        @SuppressLint("NewApi")
        private void loadImage(Message message, BubbleViews views) {
            // The server URL is resolved even for local images and is then replaced by the file
            // path when isLocal.
            String imageUrl = WskUrls.resolveUrl(message.getMessageUrl());
            boolean isLocal = false;
            // An own message that still has a local file path is loaded from that file. Its size
            // is read with inJustDecodeBounds, which decodes only the dimensions and not the
            // pixels.
            if (message.isSender() && message.getFilePath() != null) {
                isLocal = true;
            }
            // Without a known size, the width and height default to the view's max bounds, giving
            // ratio 1 and a load at exactly the max size.
            int width = views.imageView.getMaxWidth(), height = views.imageView.getMaxHeight();
            int maxWidth = views.imageView.getMaxWidth(), maxHeight = views.imageView.getMaxHeight();

            if (isLocal) {
                imageUrl = message.getFilePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageUrl, options);
                width = options.outWidth;
                height = options.outHeight;

            } else {
                // remote urls may carry the size as "_<width>*<height>." before the extension
                int begin = imageUrl.lastIndexOf("_");
                if (begin > 0) {
                    Pattern pattern = Pattern.compile("\\_\\d+\\*\\d+\\.", Pattern.CASE_INSENSITIVE);
                    if (pattern.matcher(imageUrl).find(begin)) {
                        // For a URL ending "photo_640*480.jpg", the text between the last '_' and
                        // the last '.' is "640*480", which splits into width 640 and height 480.
                        String[] wh = imageUrl.substring(begin + 1, imageUrl.lastIndexOf(".")).split("\\*");
                        width = Integer.parseInt(wh[0]);
                        height = Integer.parseInt(wh[1]);
                    }
                }
            }

            DrawableTypeRequest<String> request = Glide.with(context).load(imageUrl);
            // A ratio above 1 means the image is larger than the view's max width or height. With
            // max bounds 400 x 400, an 800 x 600 image gives 2.0 and 1.5 and is fitted to 400 x 300.
            double imgRatioW = width / (double) maxWidth;
            double imgRatioH = height / (double) maxHeight;

            if (imgRatioW > 1 || imgRatioH > 1)
                if (imgRatioW > imgRatioH) {
                    request.override(maxWidth, (int) (height / imgRatioW)).into(views.imageView);
                } else {
                    // When the height ratio is the larger one, both sides are divided by it: with
                    // max bounds 400 x 400, a 300 x 800 image gives 0.75 and 2.0 and loads at 150
                    // x 400.
                    request.override((int) (width / imgRatioH), maxHeight).into(views.imageView);
                }
            else {// 图片未超出限制，按原尺寸显示
                request.override(width, height).into(views.imageView);
            }
        }

        /**
         * The avatar is cropped to a circle. defaultResId is shown both while loading and when the
         * load fails.
         */
        private void loadAvatar(int defaultResId, ImageView imageView, String avatarUrl) {
            Glide.with(context)
                    .load(avatarUrl)
                    .error(defaultResId)
                    .transform(new CircleTransformation(context))
                    .placeholder(defaultResId)
                    .into(imageView);
        }

        /**
         * Replaces each URLSpan that matches a web address with MyUrlSpan, so a tap goes through
         * openUrl and its interceptor; other spans, such as phone or email links, keep their
         * default action. The auto-link mask is cleared before setText, because auto-linking on
         * setText would remove the custom spans and add plain URLSpans again.
         */
        private void linkifyUrls(TextView textView) {
            CharSequence text = textView.getText();
            if (text instanceof Spannable) {
                // end first bounds the span search and is then reused for each span's end offset.
                int end = text.length();
                Spannable sp = (Spannable) text;
                URLSpan[] urlSpans = sp.getSpans(0, end, URLSpan.class);

                for (URLSpan span : urlSpans) {
                    if (Patterns.WEB_URL.matcher(span.getURL()).find()) {
                        MyUrlSpan myUrlSpan = new MyUrlSpan(span.getURL());
                        int start = sp.getSpanStart(span);
                        end = sp.getSpanEnd(span);
                        sp.removeSpan(span);
                        span = myUrlSpan;
                        sp.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    }
                }

                textView.setAutoLinkMask(0);
                textView.setText(sp);

            }
        }

        /**
         * 显示消息气泡
         */
        @SuppressLint("NewApi")
        private void bindMessage(Message message) {
            // The user's own messages use the right side and all others use the left.
            final BubbleViews views = message.isSender() ? rightViews : leftViews;

            // update send status
            updateSendStatus(message, views);

            views.layoutView.setVisibility(View.VISIBLE);
            // The row is recycled, so a click listener left by the previous message is removed
            // before the type-specific binding.
            views.layoutView.setOnClickListener(null);
            try {
                // show time
                String time = message.getCreateDateStr().substring(11);
                views.timeView.setText(time);

                // load avatar
                String avatarUrl = WskUrls.resolveUrl(message.getAvatar());

                // For an own message without an avatar, the configured photo URL is tried first,
                // then the configured drawable as the default, and finally the built-in default
                // icon.
                if (message.isSender() && message.getAvatar() == null) {// 如果是自己
                    String defPortrait = WskCS.getUIConfig().getCustomerPhotoUrl();
                    int defPortraitRes = WskCS.getUIConfig().getCustomerPhotoDraweableId();
                    if (defPortrait != null) {
                        loadAvatar(R.mipmap.wskcss_icon_user_def, views.avatarView, defPortrait);
                    } else if (defPortraitRes != 0) {
                        loadAvatar(defPortraitRes, views.avatarView, avatarUrl);
                    } else {
                        loadAvatar(R.mipmap.wskcss_icon_user_def, views.avatarView, avatarUrl);
                    }
                } else {
                    loadAvatar(R.mipmap.wskcss_icon_user_def, views.avatarView, avatarUrl);
                }

                // One listener is shared by this bubble's clickable views; its onClick chooses the
                // action by message type.
                MessageClickListener clickListener = new MessageClickListener(message, views);

                if ("image".equals(message.getMessageType())) {
                    views.imageView.setVisibility(View.VISIBLE);

                    loadImage(message, views);

                    views.imageView.setOnClickListener(clickListener);

                } else if ("audio".equals(message.getMessageType()) || "voice".equals(message.getMessageType())) {
                    // 语音功能
                    showViews(views.voiceView, views.durationView);

                    // The padding grows by 5 px per unit of duration, so 10 gives 38 + 50 = 88 px.
                    // It goes on the left for own messages and on the right for others, which
                    // widens the bubble.
                    views.durationView.setText(message.getDuration() + "''");
                    if (message.isSender()) {
                        views.voiceView.setPadding(38 + 5 * message.getDuration(), 0, 0, 0);
                    } else {
                        views.voiceView.setPadding(0, 0, 38 + 5 * message.getDuration(), 0);
                    }
                    // update play status
                    if (message.isPlaying()) {
                        // The animation is shown only while playing; playVoice and stopPlaying
                        // redraw all rows, which switches this icon between the animation and the
                        // static image.
                        AnimationDrawable animation = (AnimationDrawable) context.getResources().getDrawable(message.isSender() ? R.drawable.wskcss_right_voice_anim : R.drawable.wskcss_left_voice_anim);
                        views.voiceView.setImageDrawable(animation);
                        animation.start();

                    } else {
                        views.voiceView.setImageResource(message.isSender() ? R.mipmap.wskcss_icon_voice_right : R.mipmap.wskcss_icon_voice_left);
                    }

                    views.layoutView.setOnClickListener(clickListener);
                } else if (message.getMessageType().contains("video")) {// 视频
                    views.videoView.setVisibility(View.VISIBLE);
                    views.videoView.setOnClickListener(clickListener);
                } else {
                    // show content
                    views.contentView.setVisibility(View.VISIBLE);

                    // A long press offers to copy the raw message content, not the rendered spans.
                    views.contentView.setOnLongClickListener(new CopyLongClickListener(message.getMessageContent()));

                    // Auto-linking is switched off so it cannot replace the custom link span set
                    // below.
                    views.contentView.setAutoLinkMask(0);

                    if ("link".equals(message.getMessageType())) {
                        // show the url
                        views.contentView.setOnClickListener(null);
                        views.layoutView.setOnClickListener(null);

                        // Sender type 7 shows the content followed by a grade string, and only the
                        // appended string is clickable. For content "Thanks", the span runs from 6
                        // to the end. Null content counts as empty text.
                        if (message.getSenderType() == 7) {
                            String str = context.getString(R.string.wskcss_grade);
                            SpannableString spStr = new SpannableString((message.getMessageContent() == null ? "" : message.getMessageContent()) + str);
                            spStr.setSpan(new MyUrlSpan(message.getMessageUrl()), message.getMessageContent() == null ? 0 : message.getMessageContent().length(), spStr.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            views.contentView.setText(spStr);
                            views.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            // Other link messages make the whole content a single span that opens
                            // the message URL through openUrl.
                            SpannableStringBuilder spStr = new SpannableStringBuilder(message.getMessageContent());
                            spStr.setSpan(new MyUrlSpan(message.getMessageUrl()), 0, spStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            views.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                            views.contentView.setText(spStr);
                        }

                    } else {
                        // Auto-linking is on while the text is set; linkifyUrls then swaps the web
                        // spans and turns it off again.
                        views.contentView.setAutoLinkMask(Linkify.ALL);
                        views.contentView.setOnLongClickListener(new CopyLongClickListener(message.getMessageContent()));

                        // show the text message
                        emojiRenderer.setEmojiText(views.contentView, message.getMessageContent(), false);

                        // open web links through openUrl
                        linkifyUrls(views.contentView);

                        views.contentView.setOnClickListener(null);
                        views.layoutView.setOnClickListener(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Hides every optional view, so this must run before showDate, showNotice or bindMessage
         * reveal the views they need.
         */
        public void resetVisibility() {
            this.hideViews(dateView, noticeView, leftText, rightText, leftLayout, rightLayout,
                    rightVoice, leftVoice, leftImageView, rightImageView, rightDuration, leftDuration, leftVideo, rightVideo, failedIcon, sendingProgress
            );
        }

        /**
         * A notice row shows neither bubble, only the centred notice text.
         */
        public void showNotice(Message message) {
            noticeView.setVisibility(View.VISIBLE);
            noticeView.setText(message.getMessageContent());
        }

        /**
         * Collects every image message into the gallery list. Each is inserted at index 0, which
         * turns the newest-first messages into an oldest-first gallery. The local path is
         * preferred by the same rule as in onClick, so the tapped image's string appears in the
         * list. The context is cast to Activity, so the adapter must be built with one.
         */
        private void showImage(String imageUrl) {
            ArrayList<String> list = new ArrayList<>();
            for (Message msg : messages) {
                if ("image".equals(msg.getMessageType())) {
                    list.add(0, msg.getFilePath() != null ? msg.getFilePath() : WskUrls.resolveUrl(msg.getMessageUrl()));
                }
            }

            ShowImageActivity.start((Activity) context, list, imageUrl);
        }

        public void showDate(Message message) {
            dateView.setVisibility(View.VISIBLE);
            String time = DateFormatter.formatDate(message.getCreateDate());
            dateView.setText(time);
        }

        public void hideViews(View... views) {
            for (View view : views) {
                view.setVisibility(View.GONE);
            }
        }

        private void playVoice(final String url, final Message message, final ImageView iconView) {
            // Tapping the message that is already playing stops it instead of restarting it.
            if (message.isPlaying()) {
                stopPlaying();
            } else {
                mediaPlayer.reset();
                // Setting the source and prepare() run on a worker thread because prepare() blocks
                // until the source is ready. The playing flag and the redraw below happen at once
                // on the UI thread, so the icon animates before the sound starts.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            mediaPlayer.setDataSource(url);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (IOException | IllegalStateException e) {
                            // IllegalStateException: another tap reset the shared player meanwhile
                            e.printStackTrace();
                            // The post runs on the UI thread. It stops playback only if this
                            // message is still the current one, so the failure of a load that has
                            // been replaced does not stop a newer message.
                            handler.post(new Runnable() {
                                public void run() {
                                    if (playingMessage == message)
                                        stopPlaying();
                                }
                            });
                        }
                    }
                }).start();

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlaying();
                    }
                });

                // The previous message's flag is cleared without calling stop, since reset() above
                // has already stopped the player.
                if (playingMessage != null)
                    playingMessage.setPlaying(false);

                message.setPlaying(true);
                playingMessage = message;
                notifyDataSetChanged();

            }
        }

        private class MessageClickListener implements View.OnClickListener {
            private Message message;
            private BubbleViews views;

            public MessageClickListener(Message message, BubbleViews views) {
                this.message = message;
                this.views = views;
            }

            @Override
            public void onClick(View view) {
                // A tap on the failed icon of a failed message opens a dialog whose first item
                // resends through sendListener; the other items only close it.
                if (message.getSendStatus() == 3 && view == failedIcon) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(R.array.wskcss_msg_send_failed_handles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    if (sendListener != null)
                                        sendListener.send(message);
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                } else {
                    // Message types not listed here do nothing when tapped.
                    switch (message.getMessageType()) {
                        case "image":// 图片类型
                            showImage(message.getFilePath() != null ? message.getFilePath() : WskUrls.resolveUrl(message.getMessageUrl()));
                            break;
                        case "audio":
                        case "voice":// 音频类型
                            playVoice(WskUrls.resolveUrl(message.getMessageUrl()), message, views.voiceView);
                            break;
                        case "video":// 视频类型
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("oneshot", 0);
                            intent.putExtra("configchange", 0);
                            Uri uri = Uri.parse(message.getMessageUrl());
                            intent.setDataAndType(uri, "video/*");
                            context.startActivity(intent);
                            break;
                        case "link":// 链接类型
                            openUrl(message.getMessageUrl(), "");
                            break;
                    }
                }

            }
        }

        /**
         * Groups one side's views so binding and click handling can use either side the same way.
         */
        class BubbleViews {
            TextView timeView, contentView, durationView;
            ImageView imageView, videoView, avatarView, voiceView;
            LinearLayout layoutView;
        }


        /**
         * Keeps its URL and sends clicks through openUrl with an empty title instead of the
         * default URLSpan action; drawing is unchanged.
         */
        private class MyUrlSpan extends URLSpan {
            String url;

            public MyUrlSpan(String url) {
                super(url);
                this.url = url;
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }

            @Override
            public void onClick(View widget) {
                openUrl(url, "");
            }
        }

        private class CopyLongClickListener implements View.OnLongClickListener {
            private String content;

            public CopyLongClickListener(String content) {
                this.content = content;
            }

            @Override
            public boolean onLongClick(View v) {
                // The dialog's first item copies the content to the clipboard; other items only
                // close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(R.array.wskcss_msg_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboardManager.setText(content);
                                break;

                        }
                    }
                });

                builder.create().show();

                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        }
    }
}
