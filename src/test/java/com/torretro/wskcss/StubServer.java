/*
 * Test helpers shared by every test class: one stub server process, host setup, looper waits and
 * calls to the server's agent side. url starts the server on first use, and every other helper
 * builds on that address. In each test, host must run before WskCS.init, and openChat runs after
 * init.
 */
package com.torretro.wskcss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Test support: the stand-in server of stubs/ (started once per test JVM on a free port), the
 * host app's part (meta-data, permissions, a fresh WskCS) and waiting on the main looper.
 */
public final class StubServer {
    /**
     * Null until the first call to url, then shared by all tests in the JVM.
     */
    private static String url;

    private StubServer() {
    }

    public static synchronized String url() throws Exception {
        // Being synchronized, the method starts the process only once even if several threads call
        // it.
        if (url == null) {
            ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File("stubs"));
            builder.environment().put("PORT", "0");
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            final Process process = builder.start();
            // The hook kills the node process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // readLine blocks until the server prints; null means the process ended first, and the
            // assertion shows whatever line came.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            assertTrue("stub server did not start: " + line, line != null && line.startsWith("wsk stub listening on "));
            url = "http://localhost:" + line.substring("wsk stub listening on ".length()).trim() + "/";
        }
        return url;
    }

    /**
     * Does what a host app's manifest and install do: points the SDK at the stand-in server and
     * grants the permissions. WskCS starts as in a new process.
     */
    public static Application host(String... permissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        // Both server addresses point to the same stub.
        info.applicationInfo.metaData.putString("com.torretro.wskcss.WSK_SERVER", url());
        info.applicationInfo.metaData.putString("com.torretro.wskcss.WSK_NODE_SERVER", url());
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        shadowOf(app).grantPermissions(permissions);
        // Clearing these static fields undoes any earlier init in this JVM, so each test's init
        // starts from nothing; a renamed field makes getDeclaredField throw.
        for (String name : new String[]{"context", "wskCsConfig", "wskCsUIConfig", "mUserInfo", "urlMsgClickListener"}) {
            Field field = WskCS.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return app;
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time: idle runs only tasks that are already due and does
        // not move the looper clock, so delayed posts need idleFor from the caller.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives network threads time to work between polls.
            Thread.sleep(20);
        }
    }

    /**
     * A host screen opens the chat with WskCS.toWSKCS (with a link and its description, if given),
     * and Android starts the activity it asked for.
     */
    public static WskCSActivity openChat(String... link) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With a link, both link[0] and link[1] must be given.
        if (link.length == 0) WskCS.toWSKCS(host);
        else WskCS.toWSKCS(host, link[0], link[1]);
        // The intent that toWSKCS started is taken from the host's shadow and used to build and
        // set up the chat activity.
        return Robolectric.buildActivity(WskCSActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * The user's history on the server (app1), newest first.
     */
    public static JSONArray history(String userId) throws Exception {
        // Reads one page of up to 100 messages from the list field.
        return agent("open/mobileChat/query", new JSONObject().put("authorizerAppid", "app1").put("fromUserName", userId)
                .put("pageInfo", new JSONObject().put("pageSize", 100))).getJSONArray("list");
    }

    /**
     * Calls the stand-in server's agent side: a GET without a body, else a POST.
     */
    public static JSONObject agent(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        // A null body means a GET.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The \A delimiter makes next return the whole body at once; an empty body makes next
        // throw.
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }
}
