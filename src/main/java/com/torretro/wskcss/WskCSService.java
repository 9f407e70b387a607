/*
 * Keeps a socket.io connection to the push node server and passes what arrives to the app's own
 * broadcast receivers. Register and stop requests come in as local broadcasts. A register saves
 * its connection arguments in the "socket_args" preferences with IS_CONNECT set, so the service
 * reconnects with the same identity when it is recreated. Each "push" event is rebroadcast as a
 * single message and then acknowledged to the server with "ackPush". Each "offlineMessage" event
 * is rebroadcast as a list. The isConnected flag is shared by the socket listeners and the connect
 * methods, and it decides whether a new socket is built.
 */
package com.torretro.wskcss;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class WskCSService extends Service {

    public WskCSService() {

    }

    /**
     * A register intent carries the EXTRA_NODE_* extras, and a stop intent may carry
     * EXTRA_STOP_SAVE_OFFLINE.
     */
    public static final String ACTION_BROADCAST_REGISTER = "com.torretro.wskcss.WskCSService.register";
    public static final String ACTION_BROADCAST_STOP = "com.torretro.wskcss.WskCSService.stop";

    public static final String EXTRA_NODE_UUID = "EXTRA_NODE_UUID";
    public static final String EXTRA_NODE_APPID = "EXTRA_NODE_APPID";
    public static final String EXTRA_NODE_NAMESPACE = "EXTRA_NODE_NAMESPACE";
    public static final String EXTRA_NODE_USERID = "EXTRA_NODE_USERID";
    public static final String EXTRA_STOP_SAVE_OFFLINE = "EXTRA_STOP_SAVE_OFFLINE";

    private String namespace;
    private String userId;
    private String appId;
    private String uuid;
    /**
     * Only onConnect sets this to true. onDisconnect, register and dissconnect clear it, and
     * registerSocket does nothing while it is true.
     */
    private boolean isConnected;
    private final int reactivity = 1000 * 60;

    private Handler mHandle = new Handler();

    /**
     * Keys in "socket_args". IS_CONNECT tells onCreate whether to restore the arguments and
     * reconnect.
     */
    private final String KEY_UUID = "UUID";
    private final String USER_ID = "USER_ID";
    private final String APP_ID = "APP_ID";
    private final String IS_CONNECT = "IS_CONNECT";
    private final String NAMESPACE = "NAMESPACE";

    /**
     * Missing extras become null and are stored as null. A restart then connects with those nulls
     * in the URL.
     */
    private void init(Intent intent) {
        if (intent != null) {
            userId = intent.getStringExtra(EXTRA_NODE_USERID);
            namespace = intent.getStringExtra(EXTRA_NODE_NAMESPACE);
            appId = intent.getStringExtra(EXTRA_NODE_APPID);
            uuid = intent.getStringExtra(EXTRA_NODE_UUID);

            SharedPreferences.Editor e = getNASP().edit();
            e.putBoolean(IS_CONNECT, true);
            e.putString(NAMESPACE, namespace);
            e.putString(APP_ID, appId);
            e.putString(USER_ID, userId);
            e.putString(KEY_UUID, uuid);
            e.apply();
        }
    }

    /**
     * Time in milliseconds of the last accepted register broadcast. For example, with broadcasts
     * at 1000 and 1200 ms, the gap of 200 is not above 300, so the second one is dropped.
     */
    private long connectTime;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_BROADCAST_REGISTER:
                    long t = System.currentTimeMillis();
                    // ignore register broadcasts arriving within 300 ms of the last one
                    if(t - connectTime > 300) {
                        connectTime = t;
                        init(intent);
                        register();
                    }
                    break;
                case ACTION_BROADCAST_STOP:
                    // With no extra, saveOffline defaults to true, so a bare stop just
                    // disconnects.
                    boolean saveOffline = intent.getBooleanExtra(EXTRA_STOP_SAVE_OFFLINE, true);
                    stop(saveOffline);
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BROADCAST_REGISTER);
        filter.addAction(ACTION_BROADCAST_STOP);
        // WskCS sends these in-process only, so no other app can reach this receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        SharedPreferences sp = getNASP();
        // IS_CONNECT stays true from a register until dissconnect runs. A service recreated under
        // START_STICKY therefore reconnects without a new broadcast.
        if (sp.getBoolean(IS_CONNECT, false)) {
            namespace = sp.getString(NAMESPACE, null);
            userId = sp.getString(USER_ID, null);
            uuid = sp.getString(KEY_UUID, null);
            appId = sp.getString(APP_ID, null);
            register();
        }
    }

    private SharedPreferences getNASP() {
        return getSharedPreferences("socket_args", Context.MODE_PRIVATE);
    }

    /**
     * Tells the server with leaveMessage false not to keep offline messages, and disconnects only
     * once the server acknowledges the "info" event. When there is no live connection it does
     * nothing.
     */
    public void notSaveOffLinePush(){
        if(mSocket != null && isConnected) {
            try {
                JSONObject json = new JSONObject();
                json.put("leaveMessage",false);
                mSocket.emit("info", json, new Ack() {
                    @Override
                    public void call(Object... args) {
                        Log.i("test", args[0].toString());
                        dissconnect();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("test", "onBind");
        // Binding reuses whatever arguments the fields already hold. The returned binder has no
        // methods, so binding serves only to start the connection.
        if (!this.isConnected) {
            registerSocket();
        }
        return new LocalBinder();
    }

    /**
     * A live socket is torn down first because registerSocket returns early while isConnected is
     * true. Without this, new register arguments would never take effect.
     */
    private synchronized void register() {
        if (this.isConnected && mSocket != null) {
            mSocket.disconnect();
            mSocket.close();
            mSocket = null;
            isConnected = false;
        }
        registerSocket();
    }

    /**
     * Clearing IS_CONNECT first keeps a later onCreate from reconnecting. mSocket keeps its closed
     * socket, and registerSocket closes it again before replacing it.
     */
    private void dissconnect() {
        SharedPreferences sp = getNASP();
        sp.edit().putBoolean(IS_CONNECT, false).apply();

        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.close();
            isConnected = false;
        }
    }

    private void stop(boolean saveOffline) {
        // the server can only be told while connected; otherwise the connecting socket just stops
        if (saveOffline || !isConnected) {
            dissconnect();
        } else {
            notSaveOffLinePush();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after it is killed, and onCreate then restores the saved
        // connection.
        return START_STICKY;
    }

    private void sendPushBroadcast(int type, String data) {
        Intent intent = new Intent(WskCSPushBR.ACTION_PUSH);
        // Limits delivery to this app's package. Being ordered lets receivers run one at a time,
        // and the type extra tells a single push from an offline list.
        intent.setPackage(getPackageName());
        intent.putExtra(WskCSPushBR.EXTRA_DATA, data);
        intent.putExtra(WskCSPushBR.EXTRA_DATA_TYPE, type);
        sendOrderedBroadcast(intent, null);
    }

    private Socket mSocket;

    private synchronized void registerSocket() {
        if (isConnected) return;
        try {
            Log.i("wskSocket", "registerSocket");
            // a socket still connecting or retrying is closed before it is replaced
            if (mSocket != null) mSocket.close();
            // For example, with namespace "ns", userId "u1", appId "a" and uuid "x", this gives
            // base + "ns?userid=h-u1-a&uuid=x&platform=android".
            String url = WskUrls.getNodeServerUrl() + namespace + "?userid=h-" + userId + "-" + appId + "&uuid=" + uuid +"&platform=android";
            Log.i("wskSocket","Socket start connect " + url);
            IO.Options option = new IO.Options();
            // Asks IO.socket for a fresh manager instead of one cached for the same URL, so every
            // registration gets its own connection.
            option.forceNew = true;
            mSocket = IO.socket(url,option);
            mSocket.on(Socket.EVENT_CONNECT,onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT,onDisconnect);
            // Connect errors and timeouts share a listener that only logs the first argument.
            mSocket.on(Socket.EVENT_CONNECT_ERROR,onConnectError);
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT,onConnectError);
            mSocket.on("push", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i("wskSocket", args[0].toString());
                    sendPushBroadcast(WskCSPushBR.DATA_TYPE_SINGLE, args[0].toString());
                    // The acknowledgement is sent only after the broadcast is dispatched. Offline
                    // lists below are forwarded but never acknowledged.
                    returnReceipt(args[0].toString());
                }
            });
            mSocket.on("offlineMessage", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i("test", args[0].toString());
                    sendPushBroadcast(WskCSPushBR.DATA_TYPE_OFFLINE_LIST, args[0].toString());
                }
            });

            mSocket.on("ok", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i("wskSocket", "ok:" + args[0].toString());
                }
            });

            mSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends back the push's "id" as {"id": ...}. A payload that is not JSON or has no "id" throws
     * a JSONException, which is logged, and no receipt is sent.
     */
    private void returnReceipt(String pushJson) {
        try {
            JSONObject json = new JSONObject(pushJson);
            JSONObject args = new JSONObject();
            args.put("id", json.get("id"));
            mSocket.emit("ackPush", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(Object... objects) {
            // Repeated connect events only log once, until a disconnect clears the flag.
            if(!isConnected) {
                Log.i("wskSocket", "Connect success");
                Log.i("wskSocket", "length:" + objects.length);
                isConnected = true;
            }
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("wskSocket", "Socket disconnect");
            for (Object t : args) {
                Log.i("wskSocket", "Socket disconnect " + t.toString());
            }
            // Clearing the flag lets a later register or bind build a new socket.
            isConnected = false;
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("wskSocket", "Socket connect error " + args[0].toString());
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Also clears IS_CONNECT, so the next onCreate stays disconnected until a register
        // broadcast arrives.
        dissconnect();
    }


    public class LocalBinder extends Binder {
    }
}
