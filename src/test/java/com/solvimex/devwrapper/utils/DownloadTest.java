/*
 * Tests file downloads started from MainActivity's WebView. A local HTTP server serves report.txt
 * and records each request's Cookie header. download() calls the WebView's DownloadListener as a
 * page link would, then answers the expected KeyChain certificate chooser with no alias. With
 * permission, two downloads must give report.txt and report(1).txt in the public Downloads folder,
 * one notification id 100 updated in place, a dialog shown and the session cookie sent. Without
 * permission, a storage request is expected, and no server hit, file or notification.
 */
package com.solvimex.devwrapper.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The é takes two bytes in UTF-8, so the 14-character text is 15 bytes; comparing bytes checks
     * that the file is saved unchanged.
     */
    private static final byte[] BODY = "report body \u00e9\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);
    private HttpServer server;
    /**
     * Copy-on-write because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> cookies = new CopyOnWriteArrayList<>();
    private String url;
    private Activity activity;
    private DownloadListener listener;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report.txt", ex -> {
            // String.valueOf turns a missing header into the text null, so one entry is added per
            // request and the list size counts requests.
            cookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report.txt";
        activity = Robolectric.buildActivity(io.cysator.androidwrapper.MainActivity.class).setup().get();
        android.webkit.WebView webView = (android.webkit.WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        listener = shadowOf(webView).getDownloadListener();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts a download as the page's link would and answers the certificate chooser with none. */
    private void download() throws Exception {
        // With no content disposition, the expected name report.txt is the last segment of the
        // URL.
        listener.onDownloadStart(url, "ua", null, "text/plain", BODY.length);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.keychain", chooser.getPackage());
        // The chooser's response binder is the callback; a null alias means no client certificate
        // is picked, after which the download is expected to proceed.
        IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias(null);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails with a message instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String text(Notification n, String key) {
        // A missing extra comes back as the text null, not as null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void savesEachDownloadUnderDownloadsAndNotifies() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CookieManager.getInstance().setCookie(url, "session=abc");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        download();
        waitFor(() -> "report.txt".equals(text(shadowOf(nm).getNotification(100), Notification.EXTRA_TEXT)));
        download();
        // A second download with the same name is expected to be saved as report(1).txt and shown
        // under the same notification id.
        waitFor(() -> "report(1).txt".equals(text(shadowOf(nm).getNotification(100), Notification.EXTRA_TEXT)));

        assertArrayEquals(BODY, Files.readAllBytes(new File(downloads, "report.txt").toPath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(downloads, "report(1).txt").toPath()));
        assertEquals("File saved", text(shadowOf(nm).getNotification(100), Notification.EXTRA_TITLE));
        // Only one notification is expected, so the second save replaced the first rather than
        // adding another.
        assertEquals(1, shadowOf(nm).size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, cookies.size());
        // Only the second request is checked for the cookie set through CookieManager.
        assertTrue(cookies.get(1), cookies.get(1).contains("session=abc"));
    }

    @Test
    public void withoutStoragePermissionAsksForItAndSavesNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // download() still expects the certificate chooser, so the chooser comes before the
        // permission request.
        download();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The pause and extra idle give any stray download time to run before checking that
        // nothing was fetched or saved.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(downloads, "report.txt").exists());
        assertTrue(cookies.isEmpty());
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100));
    }
}
