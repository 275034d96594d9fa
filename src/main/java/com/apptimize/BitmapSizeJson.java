/*
 * Builds a JSON object from a BitmapDrawable that holds the bitmap's intrinsic width and height
 * under two keys from a static string table. It also keeps the drawable and the DrawableSerializer
 * it was built for.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONException;
import org.json.JSONObject;

class BitmapSizeJson extends JSONObject {
    final BitmapDrawable bmp;
    final DrawableSerializer owner;
    private final static String[] strings;
    static {
        String[] tmp = new String[2];
        tmp[0] = decode("");
        tmp[1] = decode("");
        strings = tmp;
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        // Each character is XORed with one of five fixed keys chosen by its position modulo 5, so
        // the pattern repeats every five characters; index 7, for example, gives 7 % 5 = 2 and key
        // 87. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    BitmapSizeJson(DrawableSerializer owner, BitmapDrawable bmp) throws JSONException {
        super();
        this.owner = owner;
        this.bmp = bmp;
        // The width goes under strings[1] and the height under strings[0]. Any JSONException from
        // put is passed on to the caller.
        put(strings[1], bmp.getIntrinsicWidth());
        put(strings[0], bmp.getIntrinsicHeight());
    }

}
