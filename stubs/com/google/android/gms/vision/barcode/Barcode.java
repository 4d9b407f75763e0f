// Stand-in for Mobile Vision's barcode: what the detector read, and where.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Unlike Mobile Vision's Barcode, this stub has no displayValue, valueFormat or parsed contents.
 */
public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int CODE_39 = 2;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int QR_CODE = 256;

    public String rawValue;
    public int format;
    public Point[] cornerPoints;

    public Rect getBoundingBox() {
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) box.union(point.x, point.y);
        return box;
    }
}
