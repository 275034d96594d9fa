/*
 * Adds one editable boolean property for AbsListView to a registry. It reads and writes the
 * property through a getter/setter accessor. The accessor's name and the property's name both come
 * from a string table built when the class is initialized.
 */
package com.apptimize;

import android.widget.AbsListView;

/**
 * Registers hooks on view properties.
 */
public class ViewHooks {

    /**
     * Registers the AbsListView hook.
     */
    public static void register(final Registry registry) {
        // The property is typed as FieldType.BOOLEAN with a Boolean type factory, while the
        // accessor is given primitive boolean.class.
        registry.register(
                EditableProperty.create(strings[0],
                        FieldType.BOOLEAN, TypeFactory.create(Boolean.class),
                        GetterSetterAccessor.create(AbsListView.class, boolean.class, strings[1])));

    }

    /**
     * Declared after register but filled by the static initializer, which runs before any static
     * method of the class can be called, so register sees the table ready.
     */
    private static final String[] strings;

    // Decode the obfuscated string table
    static {
        final String[] encoded = new String[] { "", "" };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // The key depends on j % 5: 0 gives 15, 1 gives 98, 2 gives 16, 3 gives 49, and 4
                // falls to the default 46. The order of the cases in the switch does not change
                // this.
                int n3;
                switch (j % 5) {
                    default: {
                        n3 = 46;
                        break;
                    }
                    case 3: {
                        n3 = 49;
                        break;
                    }
                    case 2: {
                        n3 = 16;
                        break;
                    }
                    case 1: {
                        n3 = 98;
                        break;
                    }
                    case 0: {
                        n3 = 15;
                        break;
                    }
                }
                chars[j] = (char) (chars[j] ^ n3);
            }
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }
}
