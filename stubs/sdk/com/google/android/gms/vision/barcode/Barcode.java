/*
 * Stand-in for Google Mobile Vision's Barcode (com.google.android.gms:play-services-vision): a code
 * found in a camera frame.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public final int format;
    public final String rawValue;
    public final String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
