/*
 * Chat screen that loads paged message history on first layout and on swipe-to-refresh, shows
 * incoming pushes from a high-priority broadcast receiver, and sends text, voice, image and link
 * messages. Sending adds the message to the adapter with status 1 and uploads files first when
 * needed. It then posts JSON to the receive URL and sets the status to 2 or 3, after which the
 * adapter is notified. The screen binds WskCSService while alive and reads user, app id and UI
 * colours from WskCS, so WskCS.init must have run. A link passed in the launch intent is sent
 * once, after the first history page arrives.
 */
package com.torretro.wskcss;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.torretro.core.activity.SampleBaseActivity;
import com.torretro.core.http.HandleResultCallback;
import com.torretro.core.http.HttpClient;
import com.torretro.core.http.TypedResponseCallback;
import com.torretro.core.http.UploadCallback;
import com.torretro.wskcss.PhoneImage.MultiImageSelectorActivity;
import com.torretro.wskcss.adapter.MessageAdapter;
import com.torretro.wskcss.bean.HandleResult;
import com.torretro.wskcss.bean.Message;
import com.torretro.wskcss.bean.PageResult;
import com.torretro.wskcss.bean.ReceivePush;
import com.torretro.wskcss.bean.UserInfo;
import com.torretro.wskcss.util.FileUploader;
import com.torretro.wskcss.view.FaceRelativeLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WskCSActivity extends SampleBaseActivity implements MessageAdapter.ResendListener, FaceRelativeLayout.MessageSendListener {

    public static final String EXTRA_LINK = "EXTRA_LINK";
    public static final String EXTRAL_LINK_DESCRIPTION = "EXTRAL_LINK_DESCRIPTION";
    private RecyclerView rvMessages;
    private MessageAdapter messageAdapter;
    private SwipeRefreshLayout srlLoad;
    private FaceRelativeLayout frl;
    /**
     * Guards the launch link so it is sent only once, even though every successful history load
     * calls sendUrlIntent.
     */
    private boolean sendUrlIntent = true;
    private ServiceConnection conn;
    /**
     * Kept as a field so onDestroy can unregister the same instance that registWskcsPush
     * registered.
     */
    private WskCSPushBR wskCSPushBR = new WskCSPushBR() {

        @Override
        public void onReceiverPush(ReceivePush receivePush) {
            showNewMsg(receivePush.getPushData().getMessageVo());
            // abortBroadcast stops lower-priority receivers from getting an ordered broadcast;
            // with priority 1000 this keeps the push for this screen while it is open.
            abortBroadcast();
        }

        @Override
        public void onReceiverOffLinePushs(List<ReceivePush> receivePush) {

        }
    };
    /**
     * Next history page to request. It starts at 1 and advances after each successful load, so
     * pull-to-refresh fetches the following page instead of reloading.
     */
    private int index = 1;

    /**
     * Both request codes are handled identically in onActivityResult.
     */
    private final int requestCodeCamera = 1;
    private final int requestCodeImages = 2;

    private void findView() {
        frl = (FaceRelativeLayout) findViewById(R.id.frl);
        rvMessages = (RecyclerView) findViewById(R.id.rv_messages);
        frl.setMsgsView(findViewById(R.id.ll_msgs));
        srlLoad = (SwipeRefreshLayout) findViewById(R.id.srl_load);

    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findView();
        /** 给RecyclerView设置布局管理器 **/
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(false);
        //会将各项视图显示反转
        layoutManager.setReverseLayout(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvMessages.setLayoutManager(layoutManager);
        rvMessages.setItemAnimator(new DefaultItemAnimator());
        messageAdapter = new MessageAdapter(this, null);
        messageAdapter.setSendListener(this);
        rvMessages.setAdapter(messageAdapter);
        srlLoad.setColorSchemeColors(WskCS.getUIConfig().getLoadingColor());
        srlLoad.setBackgroundColor(WskCS.getUIConfig().getBackgroundColor());
        // A drawable id of 0 means none was configured, so the plain background colour set above
        // stays.
        if (WskCS.getUIConfig().getBackgroundDraweableId() != 0)
            srlLoad.setBackgroundResource(WskCS.getUIConfig().getBackgroundDraweableId());

        srlLoad.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestHistory();
            }
        });
        frl.setSendListener(this);
        autoRefrensh();
        registWskcsPush();
    }

    private void sendUrlIntent() {
        if (sendUrlIntent) {
            sendUrlIntent = false;
            // Read only after a history load succeeds, so the link message lands after the loaded
            // history; with no EXTRA_LINK nothing is sent, and the description may be null.
            String link = getIntent().getStringExtra(EXTRA_LINK);
            if (link != null)
                send(createSendMessage(getIntent().getStringExtra(EXTRAL_LINK_DESCRIPTION), link, "link"));
        }
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.wskcss_activity_wsk_cs, null);
    }

    @Nullable
    @Override
    public CharSequence onCreateDescription() {
        return super.onCreateDescription();
    }

    private void registWskcsPush() {
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE keeps WskCSService running while the screen lives; the connection
        // callbacks are empty, because the binding only holds the service.
        bindService(new Intent(this, WskCSService.class), conn, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(WskCSPushBR.ACTION_PUSH);
        // Priority 1000 puts this receiver ahead of others for ordered delivery of ACTION_PUSH; it
        // exists only between onCreate and onDestroy.
        filter.setPriority(1000);
        registerReceiver(wskCSPushBR, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls undo registWskcsPush; skipping either would leave the binding or the receiver
        // attached after the activity is gone.
        unbindService(conn);
        unregisterReceiver(wskCSPushBR);
        messageAdapter.release();
    }

    private void autoRefrensh() {
        final ViewTreeObserver vto = srlLoad.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this run on the first layout pass only, so
                // history is requested once automatically and the spinner is shown on a measured
                // view.
                srlLoad.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                srlLoad.setRefreshing(true);
                requestHistory();
            }
        });
    }

    private JSONObject getRequestJson() {
        JSONObject requestJson = new JSONObject();
        try {
            JSONObject pageInfoJson = new JSONObject();
            requestJson.put("pageInfo", pageInfoJson);
            // Page size is fixed at 10. After the automatic load of page 1, the first swipe
            // requests pageNumber 2 and the second requests 3.
            pageInfoJson.put("pageSize", 10);
            pageInfoJson.put("pageNumber", index);
            requestJson.put("authorizerAppid", WskCS.getAppid());
            requestJson.put("fromUserName", WskCS.getUserId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJson;
    }

    private void requestHistory() {
        TypeToken<PageResult<Message>> typeToken = new TypeToken<PageResult<Message>>() {
        };
        HttpClient.getInstance().post(WskUrls.getQueryUrl(), getRequestJson(), new TypedResponseCallback<PageResult<Message>>(typeToken) {
            @Override
            public void onSuccess(PageResult<Message> pageResult) {
                stopRefreshen();
                List<Message> messages = pageResult.getList(Message.class);
                // index advances only here, so a failed request leaves it unchanged and the next
                // swipe retries the same page.
                index++;
                // The first page replaces the adapter contents; later pages are appended through
                // addMessages.
                if (pageResult.isFirstPage()) {
                    messageAdapter.setMessages(messages);
                } else {
                    messageAdapter.addMessages(messages);
                }
                sendUrlIntent();
            }

            @Override
            public void onError(Throwable throwable, int httpCode, String errorInfo) {
                super.onError(throwable, httpCode, errorInfo);
                stopRefreshen();
            }
        });
    }

    private void stopRefreshen() {
        // The spinner is hidden 500 ms later rather than immediately, on both success and error.
        srlLoad.postDelayed(new Runnable() {
            @Override
            public void run() {
                srlLoad.setRefreshing(false);
            }
        }, 500);
    }

    private JSONObject createSendJson(Message message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fromUserName", WskCS.getUserId());
            jsonObject.put("nickname", WskCS.getNickName());
            jsonObject.put("msgType", message.getMessageType());
            jsonObject.put("content", message.getMessageContent());
            jsonObject.put("authorizerAppid", WskCS.getAppid());
            // Media and link types also carry the URL and audio adds its duration. A link's
            // description falls back to the URL when it has no text: content null and url "u"
            // gives description "u".
            switch (message.getMessageType()) {
                case "image":
                case "document":
                case "link":
                case "voice":
                case "audio":
                    jsonObject.put("url", message.getMessageUrl());
                    if ("audio".equals(message.getMessageType())) {
                        jsonObject.put("duration", message.getDuration());
                    }
                    if ("link".equals(message.getMessageType()))
                        jsonObject.put("description", message.getMessageContent() != null ? message.getMessageContent() : message.getMessageUrl());
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    @Override
    public void sendText(TextView text_content) {
        // The text is read before the field is cleared; empty text is still sent as a message.
        Message message = createSendMessage(text_content.getText().toString(), null, "text");
        text_content.setText("");
        send(message);
    }

    private void showNewMsg(Message message) {
        messageAdapter.addMessage(message);
    }

    // 发送状态：1 发送中，2 成功，3 失败
    @Override
    public void send(final Message message) {
        // Status 3 marks a retry of a failed message that is already listed, so only its status
        // changes; any other message is new and is added.
        if (message.getSendStatus() == 3) {
            message.setSendStatus(1);
            messageAdapter.notifyDataSetChanged();
        } else {
            message.setSendStatus(1);
            showNewMsg(message);
        }
        switch (message.getMessageType()) {
            case "image":
            case "audio":
                // Files are uploaded only while no URL is set. A retry after a successful upload
                // but a failed submit goes straight to sendSubmit with the stored URL.
                if (message.getMessageUrl() == null)
                    FileUploader.prepare(message.getFilePath(), new FileUploader.FileUploadListener() {
                        @Override
                        public void onPrepared(String filePath) {
                            upload(filePath, new UploadCallback() {
                                @Override
                                public void onSuccess(final JSONArray array) {
                                    try {
                                        // The URL comes from the first element of the upload
                                        // response; a missing element or key throws JSONException
                                        // and marks the message failed.
                                        final String url = array.getJSONObject(0).getString("url");
                                        message.setMessageUrl(url);
                                        sendSubmit(message);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        message.setSendStatus(3);
                                        messageAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable, int i, String msg) {
                                    message.setSendStatus(3);
                                    messageAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                else
                    sendSubmit(message);
                break;
            case "link":
            case "text":
                sendSubmit(message);
                break;
            default:
                break;
        }

    }

    private void sendSubmit(final Message message) {
        JSONObject jsonObject = createSendJson(message);
        HttpClient.getInstance().post(WskUrls.getReceiveUrl(), jsonObject, new HandleResultCallback() {
            @Override
            public void onSuccess(HandleResult handleResult) {
                // On success the message becomes 2, and any reply returned in the result is added
                // as a new message before the adapter refreshes.
                message.setSendStatus(2);
                if (handleResult.getReply() != null)
                    showNewMsg(handleResult.getReply());
                messageAdapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(HandleResult handleResult) {
                // A failure result and a transport error both mark the message 3, which lets it be
                // resent through send.
                message.setSendStatus(3);
                messageAdapter.notifyDataSetChanged();

            }

            @Override
            public void onError(Throwable throwable, int code, String error) {
                super.onError(throwable, code, error);
                message.setSendStatus(3);
                messageAdapter.notifyDataSetChanged();

            }
        });
    }

    private void upload(String filePath, UploadCallback uploadListener) {
        HttpClient.getInstance().upload(uploadListener, filePath);
    }

    @Override
    public void sendRecord(String filePath, int duration) {
        // The voice message has no text or URL yet, so send sees the null URL and uploads filePath
        // first.
        Message message = createSendMessage(null, null, "audio");
        message.setFilePath(filePath);
        message.setDuration(duration);
        send(message);
    }

    @Override
    public void toSelectImg() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        // Allows up to 9 images, with a camera entry in the picker; the result comes back under
        // requestCodeImages.
        intent.putExtra("max_select_count", 9);
        intent.putExtra("select_count_mode", 1);
        startActivityForResult(intent, requestCodeImages);
    }

    @Override
    public void toCamera() {

    }

    private Message createSendMessage(String text, String url, String type) {
        Message message = new Message();
        // Every outgoing message gets sender type 1. The avatar is copied only when WskCS holds a
        // UserInfo, which is set by the init overload that takes one.
        message.setSenderType(1);
        message.setMessageContent(text);
        message.setMessageUrl(url);
        message.setMessageType(type);
        message.setCreateDate(System.currentTimeMillis());
        UserInfo userInfo = WskCS.getUserInfo();
        if (userInfo != null)
            message.setAvatar(userInfo.getHeadimgurl());
        return message;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case requestCodeCamera:
            case requestCodeImages:
                if (resultCode == RESULT_OK) {
                    List<String> selectedImgs = data.getStringArrayListExtra("select_result");
                    // Each selected path becomes its own image message that is uploaded and sent
                    // independently, so one failure does not affect the others.
                    for (String imgUrl : selectedImgs) {
                        Message message = createSendMessage(null, null, "image");
                        message.setFilePath(imgUrl);
                        send(message);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // frl gets the back press first, and the activity closes only when frl does not consume
        // it.
        if (!frl.handleBackPressed())
            super.onBackPressed();
    }
}
