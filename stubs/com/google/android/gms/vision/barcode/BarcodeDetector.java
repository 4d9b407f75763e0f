// Stand-in for Mobile Vision's barcode detector: decoding is handed to ZXing, restricted to the
// formats set on the builder.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();

    static {
        FORMATS.put(Barcode.QR_CODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Barcode.CODE_39, BarcodeFormat.CODE_39);
        FORMATS.put(Barcode.EAN_8, BarcodeFormat.EAN_8);
        FORMATS.put(Barcode.EAN_13, BarcodeFormat.EAN_13);
    }

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Only a single format constant maps to one ZXing format here; Mobile Vision takes a
        // bitwise OR of formats, which this map finds no entry for.
        if (formats != Barcode.ALL_FORMATS)
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(FORMATS.get(formats)));
        reader.setHints(hints);
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {}

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    @Override
    protected SparseArray<Barcode> detect(Bitmap picture) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        int width = picture.getWidth(), height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            for (Map.Entry<Integer, BarcodeFormat> format : FORMATS.entrySet())
                if (format.getValue() == result.getBarcodeFormat()) barcode.format = format.getKey();
            ResultPoint[] points = result.getResultPoints();
            barcode.cornerPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++)
                barcode.cornerPoints[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            // At most one barcode is reported per picture, always under key 0, while Mobile
            // Vision's detector can report several in one frame.
            barcodes.append(0, barcode);
        } catch (ReaderException e) {
            // nothing readable in this picture
        } finally {
            reader.reset();
        }
        return barcodes;
    }
}
