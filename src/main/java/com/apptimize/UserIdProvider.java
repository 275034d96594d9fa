package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The app-set user id and a random device id, both kept in shared preferences. */
public class UserIdProvider {
    private static final String PREFS = "apptimize_user_ids";
    private final SharedPreferences prefs;

    public UserIdProvider(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized String getUserId() {
        return prefs.getString("user_id", null);
    }

    public synchronized void setUserId(String userId) {
        prefs.edit().putString("user_id", userId).apply();
    }

    public synchronized String getDeviceId() {
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Key for assigning variants: the user id when the app set one, else the device id. */
    String getBucketingId() {
        String userId = getUserId();
        return userId != null ? userId : getDeviceId();
    }
}
