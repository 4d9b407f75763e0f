/*
 * Checks MainActivity's background task. Setup must schedule a repeating alarm that carries
 * BG_ACTION at DEFAULT_INTERVAL. Each BG_ACTION broadcast must make the WebView evaluate a status
 * assignment and then the text of backgroundTask.js. That script is fetched over HTTP from beside
 * the loaded page, or read from the shipped assets on the start page. The RecordingWebView shadow
 * collects evaluated scripts in a static list, which runHourlyTask clears before each broadcast
 * and then polls.
 */
package com.solvimex.devwrapper.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import io.cysator.androidwrapper.MainActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundTaskReceiverTest.RecordingWebView.class)
public class BackgroundTaskReceiverTest {

    /** Keeps every script the app evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so the test can read it without reaching the shadow instance; it outlives each
         * test, which is why runHourlyTask clears it first.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps ShadowWebView's own record of the last evaluated script.
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void hourlyBroadcastRunsTheScriptBesideThePage() throws Exception {
        String script = "window.ran = true;";
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the script path is served: both page URLs below, a file and a folder, are expected
        // to lead to /app/backgroundTask.js.
        server.createContext("/app/backgroundTask.js", exchange -> {
            byte[] body = script.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Takes the first scheduled alarm, which is expected to be the background task set
            // during setup.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
            assertEquals(BackgroundTaskReceiver.DEFAULT_INTERVAL, alarm.interval);
            assertEquals(BackgroundTaskReceiver.BG_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());

            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            webView.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app/index.html");
            // The trailing newline is expected because the script comes back with a newline after
            // each line, the same form in which the shipped file is rebuilt below.
            assertEquals(Arrays.asList("window.backgroundTaskStatus = 1;", script + "\n"), runHourlyTask(activity));
            webView.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
            assertEquals(Arrays.asList("window.backgroundTaskStatus = 1;", script + "\n"), runHourlyTask(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void hourlyBroadcastOnTheStartPageRunsTheShippedScript() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder shipped = new StringBuilder();
        // The relative path resolves against the working directory, so the test must run from the
        // module folder.
        for (String line : Files.readAllLines(Paths.get("src/main/assets/backgroundTask.js"))) {
            shipped.append(line).append('\n');
        }
        assertEquals(Arrays.asList("window.backgroundTaskStatus = 1;", shipped.toString()), runHourlyTask(activity));
    }

    private static List<String> runHourlyTask(MainActivity activity) throws InterruptedException {
        RecordingWebView.scripts.clear();
        activity.sendBroadcast(new Intent(BackgroundTaskReceiver.BG_ACTION));
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for both scripts. Idling runs work posted to the main looper,
        // and the sleep leaves time for other threads. On timeout the shorter list is returned and
        // the equality check fails.
        while (RecordingWebView.scripts.size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return RecordingWebView.scripts;
    }
}
