/*
 * Thin wrappers on the platform decoder under the same simple name, so code in this package must
 * write android.graphics.BitmapFactory in full to reach the platform class.
 */
package com.norvino.ewitkey.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/** Bitmap helpers for share thumbnails, over android.graphics.BitmapFactory. */
public class BitmapFactory {

    public static Bitmap decodeResource(Resources res, int id) {
        return android.graphics.BitmapFactory.decodeResource(res, id);
    }

    /** PNG bytes of the bitmap. */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    /** Decodes a picture given as base64, with or without a "data:image/...;base64," prefix. */
    public static Bitmap decodeResourceFromBase64(String base64) {
        String data = base64;
        // For "data:image/png;base64,AAAA", indexOf finds "base64," and skipping its 7 characters
        // leaves "AAAA"; without a prefix the whole string is decoded.
        int comma = data.indexOf("base64,");
        if (comma != -1) {
            data = data.substring(comma + 7);
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not a picture, while malformed base64
        // already throws from Base64.decode.
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
