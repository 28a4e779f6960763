/*
 * Stand-in for Google Mobile Vision's BarcodeDetector (com.google.android.gms:play-services-vision):
 * the text shown to the stand-in camera is read as one QR code, found when the detector looks for
 * QR codes (or for every format, 0).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private final int barcodeFormats;

    private BarcodeDetector(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    @Override
    public SparseArray<Barcode> detect(String shownText) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        if (shownText != null && (barcodeFormats == 0 || (barcodeFormats & Barcode.QR_CODE) != 0)) {
            barcodes.append(0, new Barcode(Barcode.QR_CODE, shownText, shownText));
        }
        return barcodes;
    }

    public static class Builder {

        private int barcodeFormats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(barcodeFormats);
        }
    }
}
