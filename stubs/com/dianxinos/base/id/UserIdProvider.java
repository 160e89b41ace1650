package com.dianxinos.base.id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the id SDK's user id: a random id made on first use and kept in the SDK's own
 * preferences file.
 */
public class UserIdProvider {

    public static synchronized String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dx_id", Context.MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }
}
