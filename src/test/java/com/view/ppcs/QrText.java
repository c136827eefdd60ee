/*
 * Decodes the QR code drawn in an ImageView's bitmap back to its text with ZXing: the bitmap's
 * ARGB pixels feed a luminance source, a hybrid binarizer turns them black and white, and
 * QRCodeReader returns the text.
 */
package com.view.ppcs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Reads back the QR code an ImageView shows, as a phone's scanner would (needs native graphics). */
public final class QrText {

    private QrText() {
    }

    public static String of(ImageView view) throws Exception {
        // The cast needs the view to hold a BitmapDrawable; any other drawable throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
