/*
 * Base receiver for ACTION_PUSH intents. An int type extra tells whether the JSON string extra
 * holds one ReceivePush or a list of offline pushes. Gson parses it and passes the result to the
 * matching callback that subclasses implement.
 */
package com.torretro.wskcss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torretro.wskcss.bean.ReceivePush;

import java.lang.reflect.Type;
import java.util.List;

public abstract class WskCSPushBR extends BroadcastReceiver {
    public static final String EXTRA_DATA_TYPE = "com.torretro.wskcss.WskCSPushBR.EXTRA_DATA_TYPE";
    public static final String EXTRA_DATA = "com.torretro.wskcss.WskCSPushBR.EXTRA_DATA";

    public static final String ACTION_PUSH = "com.torretro.wskcss.ACTION_MESSAGE_PUSH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH.equals(intent.getAction())) {
            // A missing type defaults to 0, which matches neither case, so the intent is dropped
            // without calling either callback.
            int dataType = intent.getIntExtra(EXTRA_DATA_TYPE, 0);
            String dataStr = intent.getStringExtra(EXTRA_DATA);
            Gson gson = new Gson();
            switch (dataType) {
                case DATA_TYPE_SINGLE:
                    Type type = new TypeToken<ReceivePush>() {
                    }.getType();
                    // Gson returns null for a null string, so a missing EXTRA_DATA reaches the
                    // callback as null.
                    onReceiverPush(gson.fromJson(dataStr, type));
                    break;
                case DATA_TYPE_OFFLINE_LIST:
                    Type offlineListType = new TypeToken<List<ReceivePush>>() {
                    }.getType();
                    onReceiverOffLinePushs(gson.fromJson(dataStr, offlineListType));
                    break;
            }
        }
    }

    public abstract void onReceiverPush(ReceivePush receivePush);

    public abstract void onReceiverOffLinePushs(List<ReceivePush> receivePushes);

    public static final int DATA_TYPE_SINGLE = 1;
    public static final int DATA_TYPE_OFFLINE_LIST = 2;

    /**
     * No-op subclass; as a non-static inner class it needs an enclosing WskCSPushBR instance to be
     * created.
     */
    public class MyWskCSPushBR extends WskCSPushBR {

        @Override
        public void onReceiverPush(ReceivePush receivePush) {

        }

        @Override
        public void onReceiverOffLinePushs(List<ReceivePush> receivePushes) {

        }
    }
}
