package com.apptimize;

// Builds the names used in log lines and experiment lookups.
final class FormatHelper {
    private FormatHelper() {
    }

    static String formatName(String name) {
        return "\"" + name + "\"";
    }

    // The non-null parts, joined in order.
    static String joinName(String prefix, String namespace, String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{prefix, namespace, name}) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
