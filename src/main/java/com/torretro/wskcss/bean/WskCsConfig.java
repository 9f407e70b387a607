/*
 * Keeps the identity and app key used by the wskcss code: the constructor loads or creates two
 * random UUID strings in a private preferences file, and setAppKeyb64 splits a Base64 key into
 * namespace and appid. getNamespace and getAppid return null until setAppKeyb64 has run.
 */
package com.torretro.wskcss.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.UUID;

public class WskCsConfig {

    //用于记录当前用户UUID
    private static final String UUID_KEY = "WSK_UUID_KEY";
    //随机用户ID 用于匿名用户
    private static final String USER_RANDOM_ID_KEY = "WSK_USER_RANDOM_ID_KEY";
    //sp文件
    private SharedPreferences sp;
    //当前用户的uuid
    private String uuid;
    private String userId;
    private String appKeyb64;
    //appkey中的namespace
    private String namespace;
    //appid
    private String appid;
    //显示名称
    private String nickName;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserId() {
        return userId;
    }

    public WskCsConfig(Context context) {
        // Must come before initUUID, which opens preferences through this context.
        this.context = context;
        initUUID();
    }

    //初始化UUID
    private void initUUID() {
        sp = context.getSharedPreferences("SHARED_PREFRENCES_WSKCS", Context.MODE_PRIVATE);
        uuid = sp.getString(UUID_KEY, null);
        // Only on first run: the new value is saved with apply, so later instances on the device
        // reuse it.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(UUID_KEY, uuid).apply();
        }
        userId = sp.getString(USER_RANDOM_ID_KEY, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            sp.edit().putString(USER_RANDOM_ID_KEY, userId).apply();
        }
    }

    public String getDefUserId() {
        return sp.getString(USER_RANDOM_ID_KEY, UUID.randomUUID().toString());
    }

    public void setUserId(String userId) {
        // Null restores the stored anonymous id instead of clearing the field.
        if (userId == null) {
            this.userId = sp.getString(USER_RANDOM_ID_KEY, UUID.randomUUID().toString());
        } else {
            this.userId = userId;
        }
    }

    private Context context;

    public void setAppKeyb64(String appKeyb64) {
        this.appKeyb64 = appKeyb64;
        // Example: decoded text ns:app gives namespace ns and appid app; text without a colon
        // throws ArrayIndexOutOfBoundsException on index 1, and parts after a second colon are
        // dropped.
        String[] appkeystringarray = new String(Base64.decode(appKeyb64.getBytes(), Base64.DEFAULT)).split(":");
        this.namespace = appkeystringarray[0];
        this.appid = appkeystringarray[1];
    }

    public String getNamespace() {
        return namespace;
    }

    public String getAppid() {
        return appid;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAppKeyb64() {
        return appKeyb64;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
