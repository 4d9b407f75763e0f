/*
 * Tests MainActivity.scanCode using the Mobile Vision stubs. scan() sets the camera permission,
 * builds a fresh activity and opens the scanner fragment. It then starts the camera surface, feeds
 * a ZXing-drawn Bitmap through CameraSource.show and returns the last JavaScript the page
 * evaluated. A QR code must reach onScan and close the scanner. An EAN-13 code is ignored by a
 * qrcode scan, and with the camera denied nothing is read and the permission is requested.
 */
package com.solvimex.devwrapper.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvimex.devwrapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {
    /**
     * Reassigned by each scan() call, so scanner() and the permission checks always see the latest
     * activity.
     */
    private io.cysator.androidwrapper.MainActivity activity;

    private String scan(boolean granted, Bitmap picture) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(io.cysator.androidwrapper.MainActivity.class).setup().get();
        activity.scanCode("qrcode");
        idle();
        Fragment scanner = scanner();
        assertNotNull(scanner);
        SurfaceView camera = scanner.getView().findViewById(R.id.camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
        // CameraSource.show only reaches a started camera source, so every callback on the fake
        // holder is told that the surface exists before any picture is shown.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        CameraSource.show(picture);
        CameraSource.show(picture);
        idle();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    private Fragment scanner() {
        return activity.getSupportFragmentManager().findFragmentByTag("MobileVisionFragment");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap picture(Writer writer, String text, BarcodeFormat format, int w, int h) throws Exception {
        // The bitmap takes the matrix size, which ZXing can make larger than w and h when the code
        // needs more room; set bits become black pixels and the rest white.
        BitMatrix m = writer.encode(text, format, w, h);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return b;
    }

    private static Bitmap qr(String text) throws Exception {
        return picture(new QRCodeWriter(), text, BarcodeFormat.QR_CODE, 200, 200);
    }

    @Test
    public void scannedQrCodeReachesThePageAndClosesTheScanner() throws Exception {
        assertEquals("onScan([\"hello scan 42\"]);", scan(true, qr("hello scan 42")));
        assertNull(scanner());
    }

    @Test
    public void otherFormatIsIgnoredAndCameraNeedsPermission() throws Exception {
        Bitmap ean = picture(new EAN13Writer(), "4006381333931", BarcodeFormat.EAN_13, 300, 120);
        // A valid EAN-13 picture gives no script for a qrcode scan, and the scanner stays open.
        assertNull(scan(true, ean));
        assertNotNull(scanner());

        // The scanner fragment is still expected to open without the camera permission, but no
        // picture is read.
        assertNull(scan(false, qr("no camera")));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PermissionUtils.REQUEST_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
