/*
 * Builds the chat server's REST endpoint URLs and the push node server's base URL. Both bases come
 * from the app's manifest meta-data, with built-in defaults when a key is absent. Relative paths
 * are joined onto the chat server base by resolveUrl. The upload and customer-update URLs also get
 * a time-based token query, and the query and receive URLs do not.
 */
package com.torretro.wskcss;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.torretro.wskcss.util.TokenUtil;

/**
 * @类名: WskUrls
 */
public class WskUrls {

    public static String getQueryUrl() {
        return resolveUrl("open/mobileChat/query");
    }

    public static String getReceiveUrl() {
        return resolveUrl("open/mobileChat/receive");
    }

    public static String getUploadUrl() {
        return signUrl(resolveUrl("open/upload"));
    }

    public static String getCustomerUpdateUrl(){
        return signUrl(resolveUrl("open/customer/update"));
    }

    /**
     * The token is computed by TokenUtil from the current millisecond timestamp with a fixed
     * string appended. The same timestamp goes into the query next to it, so the token and its
     * timestamp always match. The namespace comes from WskCS.
     */
    private static String signUrl(String url) {
        long t = System.currentTimeMillis();
        String token = TokenUtil.getToken(t + "TOKEN_SECRET_PLACEHOLDER");
        return url + "?timestamp=" + t + "&token=" + token + "&namespace=" + WskCS.getNamespace();
    }

    private static String getServerUrl() {
        String url = getMetaDataString("com.torretro.wskcss.WSK_SERVER");
        if (url != null) {
            return url;
        }
        return "http://server.example/wsk2/";
    }

    public static String getNodeServerUrl() {
        String url = getMetaDataString("com.torretro.wskcss.WSK_NODE_SERVER");
        if (url != null) {
            return url;
        }
        return "http://push.example:21314/";
    }

    /**
     * Returns null when there is no meta-data bundle, when the key is absent, or when the package
     * lookup fails. Callers then use their default base.
     */
    private static String getMetaDataString(String key) {
        try {
            ApplicationInfo info = WskCS.getContext().getPackageManager().getApplicationInfo(WskCS.getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                return info.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Anything starting with "http" passes through unchanged, and null returns null. For example,
     * "open/upload" becomes the server base followed by "open/upload".
     */
    public static String resolveUrl(String url) {
        if (url != null && !url.startsWith("http")) {
            return getServerUrl() + url;
        }
        return url;
    }

}
