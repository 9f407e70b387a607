/*
 * Static entry point that holds the library's shared state (context, WskCsConfig, UI config, user
 * info and URL click listener) for the chat screen and push service to read. init builds a new
 * config on every call and starts WskCSService. It then asks the service to register a node
 * through a local broadcast carrying uuid, appid, namespace and user id. The first call delays
 * that request by two seconds; later calls send it at once, and only when the app key or user id
 * changed. Every getter that reads wskCsConfig, and sendConnectNode, needs init to have run first.
 */
package com.torretro.wskcss;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.torretro.core.http.HandleResultCallback;
import com.torretro.core.http.HttpClient;
import com.torretro.wskcss.bean.HandleResult;
import com.torretro.wskcss.bean.UserInfo;
import com.torretro.wskcss.bean.WskCsConfig;
import com.torretro.wskcss.bean.WskCsUIConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class WskCS {
    private static Context context;
    private static WskCsConfig wskCsConfig;
    private static WskCsUIConfig wskCsUIConfig;
    private static UserInfo mUserInfo;

    public static void init(@NonNull Context context, @Nullable String userId, @Nullable String nickName, @NonNull String appKeyb64) {
        WskCS.context = context;
        // Set only when an earlier config exists and the app key or user differs: a second call
        // with a new userId re-registers at once, while the same key and user registers nothing.
        boolean sendConnect = false;
        if (wskCsConfig != null) {
            if (wskCsConfig.getAppKeyb64() != null && !wskCsConfig.getAppKeyb64().equals(appKeyb64))
                sendConnect = true;

            // With no userId, the stored id is compared with the config's default id, so switching
            // from a named user back to anonymous also counts as a change.
            if (userId == null) {
                if (!wskCsConfig.getUserId().equals(wskCsConfig.getDefUserId()))
                    sendConnect = true;
            } else if (!wskCsConfig.getUserId().equals(userId))
                sendConnect = true;
        } else {
            // On the first call the config is still null here; the two-second delay lets the lines
            // below create it and start the service before sendConnectNode reads it.
            postConnectNode();
        }
        // A fresh config replaces any earlier one and the UI config is reset too, so configUI must
        // be called after init to take effect.
        wskCsConfig = new WskCsConfig(context);
        wskCsUIConfig = new WskCsUIConfig();
        wskCsConfig.setAppKeyb64(appKeyb64);
        wskCsConfig.setUserId(userId);
        wskCsConfig.setNickName(nickName);
        context.startService(new Intent(context, WskCSService.class));
        if (sendConnect)
            sendConnectNode();
    }

    public static void postConnectNode() {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendConnectNode();
            }
        }, 2000);
    }

    public static void sendConnectNode() {
        Intent servicePush = new Intent(WskCSService.ACTION_BROADCAST_REGISTER);
        servicePush.putExtra(WskCSService.EXTRA_NODE_UUID, wskCsConfig.getUuid());
        servicePush.putExtra(WskCSService.EXTRA_NODE_APPID, wskCsConfig.getAppid());
        servicePush.putExtra(WskCSService.EXTRA_NODE_NAMESPACE, wskCsConfig.getNamespace());
        servicePush.putExtra(WskCSService.EXTRA_NODE_USERID, wskCsConfig.getUserId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(servicePush);
    }

    public static WskCsConfig getWskCsConfig() {
        return wskCsConfig;
    }

    public static WskCsUIConfig getUIConfig() {
        return wskCsUIConfig;
    }

    public static void init(@NonNull Context context, @NonNull String appKeyb64) {
        init(context, null, null, appKeyb64);
    }

    public static void init(Context context, @NonNull String appKey, @NonNull UserInfo userInfo) {
        init(context, userInfo.getOpenId(), userInfo.getCustomerName(), appKey);
        // Runs after init because init keeps only the open id and name; this stores the whole
        // UserInfo and posts it to the customer update URL, where both callbacks are empty.
        sysnUserInfo(userInfo);
    }

    public static UserInfo getUserInfo() {
        return mUserInfo;
    }

    private static void sysnUserInfo(@NonNull UserInfo userInfo) {
        mUserInfo = userInfo;
        Gson gson = new Gson();
        // Gson serialises the bean and the string is re-parsed into the JSONObject that
        // HttpClient.post takes; a parse failure only prints the trace and skips the request.
        String sendStr = gson.toJson(userInfo);
        try {
            JSONObject jsonObject = new JSONObject(sendStr);
            HttpClient.getInstance().post(WskUrls.getCustomerUpdateUrl(), jsonObject, new HandleResultCallback() {
                @Override
                public void onSuccess(HandleResult handleResult) {

                }

                @Override
                public void onFailure(HandleResult handleResult) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void configUI(WskCsUIConfig wskCsUIConfig) {
        if (wskCsUIConfig != null)
            WskCS.wskCsUIConfig = wskCsUIConfig;
    }

    public static void toWSKCS(Context context) {
        context.startActivity(new Intent(context, WskCSActivity.class));
    }

    private static UrlMsgClickListener urlMsgClickListener;

    public interface UrlMsgClickListener {
        boolean handlerUrlClick(Context context, String url);
    }

    public static void setUrlMsgClickListener(UrlMsgClickListener urlMsgClickListener) {
        WskCS.urlMsgClickListener = urlMsgClickListener;
    }

    public static UrlMsgClickListener getUrlMsgClickListener() {
        return urlMsgClickListener;
    }

    /**
     * @param link            链接
     * @param LinkDescription 链接描述
     */
    public static void toWSKCS(Context context, String link, String LinkDescription) {
        // WskCSActivity reads these extras and sends them once as a link message after its first
        // history page loads.
        Intent intent = new Intent(context, WskCSActivity.class);
        intent.putExtra(WskCSActivity.EXTRA_LINK, link);
        intent.putExtra(WskCSActivity.EXTRAL_LINK_DESCRIPTION, LinkDescription);
        context.startActivity(intent);

    }

    public static void stopReceiverPushService(boolean saveOfflinePush) {
        Intent servicePush = new Intent(WskCSService.ACTION_BROADCAST_STOP);
        servicePush.putExtra(WskCSService.EXTRA_STOP_SAVE_OFFLINE, saveOfflinePush);
        LocalBroadcastManager.getInstance(WskCS.getContext()).sendBroadcast(servicePush);
    }

    public static Context getContext() {
        return context;
    }

    public static String getUserId() {
        return wskCsConfig.getUserId();
    }

    public static String getAppid() {
        return wskCsConfig.getAppid();
    }

    public static String getNamespace() {
        return wskCsConfig.getNamespace();
    }

    public static String getNickName() {
        return wskCsConfig.getNickName();
    }

    public static String getUuid() {
        return wskCsConfig.getUuid();
    }
}
