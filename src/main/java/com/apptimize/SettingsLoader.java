package com.apptimize;

import android.content.ClipData;
import android.content.Context;

// Fills the pairing info from the clipboard, where the dashboard's pairing secret is copied.
final class SettingsLoader {
    private SettingsLoader() {
    }

    static PairingInfo load(Context context, PairingInfo pairingInfo) {
        ClipData clip = new ClipboardRequest(context).read();
        if (clip != null && clip.getItemCount() > 0) {
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            if (text != null && text.toString().trim().length() > 0) {
                pairingInfo.pairingSecret = text.toString().trim();
            }
        }
        return pairingInfo;
    }
}
