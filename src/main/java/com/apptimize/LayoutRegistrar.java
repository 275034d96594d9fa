/*
 * Registers with a Registry one editable property for LinearLayout, whose view builder is made
 * from a LinearLayoutGravityProperty. The property's name is rebuilt at class load by XOR-ing each
 * character of a literal with a position-based key. Because the JVM finishes the static
 * initializer before any static method runs, register always sees the finished name.
 */
package com.apptimize;

import android.widget.LinearLayout;

public class LayoutRegistrar {
    final static String className = LayoutRegistrar.class.getSimpleName();
    private static final String viewClassName;

    // Decodes the obfuscated name
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        // A one-character literal starts directly in the transform state. Any other length starts
        // in the check state, so an empty literal ends at once with nothing transformed.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                // Transforms the character at pos with the key for pos mod 5 and advances pos. The
                // limit check exits after that single character whenever the literal is non-empty.
                while (true) {
                    char c = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 26;
                            break;
                        case 1:
                            key = 73;
                            break;
                        case 2:
                            key = 122;
                            break;
                        case 3:
                            key = 30;
                            break;
                        default:
                            key = 45;
                            break;
                    }
                    work[at] = (char) (c ^ key);
                    pos++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                state = 1;
                continue;
            }
            if (limit <= pos) {
                viewClassName = new String(buffer).intern();
                break;
            }
            state = 0;
        }
    }

    public static void register(final Registry registry) {
        registry.add(EditableProperty.create(LayoutRegistrar.viewClassName,
                ViewBuilder.create(new LinearLayoutGravityProperty()), LinearLayout.class));
    }

}
