/*
 * Opens a camera barcode-scanning dialog and reports what it reads through a callback. scan maps a
 * type string to a barcode format and gives the dialog a processor, then shows it. The processor
 * collects the codes of the first frame that has any, dismisses the dialog and passes those codes
 * to the listener.
 */
package com.solvimex.devwrapper.utils;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.solvimex.devwrapper.R;
import com.solvimex.devwrapper.fragments.MobileVisionFragment;

import java.util.ArrayList;

public class ScanCode {
    public static void scan(FragmentManager fragmentManager, String type, ScanCodeListener listener) {

        final MobileVisionFragment mobileVisionFragment = new MobileVisionFragment();
        // Only "qrcode", "code39", "ean8" and "ean13" pick a single format, matched
        // case-sensitively; any other string scans all formats, and a null type throws
        // NullPointerException from the switch.
        switch (type) {
            case "qrcode":
                mobileVisionFragment.setCodeType(Barcode.QR_CODE);
                break;
            case "code39":
                mobileVisionFragment.setCodeType(Barcode.CODE_39);
                break;
            case "ean8":
                mobileVisionFragment.setCodeType(Barcode.EAN_8);
                break;
            case "ean13":
                mobileVisionFragment.setCodeType(Barcode.EAN_13);
                break;
            default:
                mobileVisionFragment.setCodeType(Barcode.ALL_FORMATS);
                break;
        }
        Detector.Processor<Barcode> codeProcessor = new Detector.Processor<Barcode>() {
            // Holds the codes of the first frame that has any; that frame ends the scan.
            ArrayList<String> codes = new ArrayList<>();

            @Override
            public void receiveDetections(Detector.Detections<Barcode> barcodeDetections) {
                final SparseArray<Barcode> barcodes = barcodeDetections.getDetectedItems();
                // The listener hears the scan once, with every code of that frame, and later
                // frames are ignored.
                if (barcodes.size() == 0 || !codes.isEmpty()) return;
                for (int i = 0; i < barcodes.size(); ++i) {
                    // rawValue is the decoded text; codes follow the SparseArray's key order, not
                    // their positions in the image.
                    codes.add(barcodes.valueAt(i).rawValue.toString());
                }
                mobileVisionFragment.dismiss();
                if (listener != null) {
                    // The listener may be null, in which case the scan only closes the dialog.
                    listener.onScan(codes.toArray(new String[codes.size()]));
                }
            }

            @Override
            public void release() {

            }
        };
        mobileVisionFragment.setDetectorProcessor(codeProcessor);
        mobileVisionFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
        mobileVisionFragment.show(fragmentManager, "MobileVisionFragment");
    }

    /**
     * Receives every code read in the frame that ended the scan; the array is never empty when
     * called.
     */
    public interface ScanCodeListener {
        void onScan(String[] s);
    }
}
