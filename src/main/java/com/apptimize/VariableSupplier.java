/*
 * Supplies an ApptimizeVar while holding Apptimize.initLock. When the state cache exists and its
 * verbose log call returns true, the variable is returned as given. Otherwise it is resolved
 * through VariableResolver, and if a core and a preview client exist, the preview client sends
 * variables before the resolved value is returned.
 */
package com.apptimize;

final class VariableSupplier implements ValueSupplier {

    private static final String message = decode("");
    final ApptimizeVar apptimizeVar;

    VariableSupplier(ApptimizeVar var) {
        apptimizeVar = var;

    }

    /**
     * Reverses the XOR cipher applied to the string constant of this class.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int index = 0;
        // The while loop tests the length first, so empty input needs no separate check.
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public ApptimizeVar get()
    {
        synchronized (Apptimize.initLock) {
            // The log call's result decides the path: true returns the unresolved variable and
            // skips the preview step.
            if (Apptimize.stateCache != null && Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, message)) {
                return apptimizeVar;
            }
            ApptimizeVar resolved = VariableResolver.resolve(apptimizeVar);

            {
                // Either the core or its preview client may be null; then the resolved value is
                // returned without sending anything.
                if (Apptimize.core != null) {
                    PreviewClient previewClient = Apptimize.core.getPreviewClient();
                    if (previewClient != null) {
                        previewClient.sendVariables();
                    }
                }
            }
            return resolved;
        }
    }
}
