/*
 * Holds a single string as a JsonValue. toJson turns it into a JSON object with two entries: one
 * key maps to a fixed type string and the other to the stored value. All three strings come from a
 * static string table.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStringValue extends JsonValue {
    private String value;
    private final static String[] strings;
    static {
        String[] tmp = new String[3];
        tmp[0] = decode("");
        tmp[1] = decode("");
        tmp[2] = decode("");
        strings = tmp;
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        // Each character is XORed with 91, 50, 103, 111 or 97, chosen by its position modulo 5;
        // index 3, for example, uses 111. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private JsonStringValue(String value) {
        super();
        this.value = value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Each call builds a new object, so callers may change the result freely. If value is
        // null, org.json's put removes that key, so the value entry is left out.
        JSONObject json = (new JSONObject());
        json.put(strings[0], strings[2]);
        json.put(strings[1], value);
        return json;
    }

    public String getValue() {
        return value;
    }

}
