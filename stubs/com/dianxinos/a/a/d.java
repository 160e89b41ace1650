package com.dianxinos.a.a;

import android.content.Context;

import com.dianxinos.base.id.UserIdProvider;

/**
 * Stand-in for the id SDK's device id call, with the letter names its caller uses: a(Context)
 * returns the SDK's id.
 */
public class d {

    public static String a(Context context) {
        return UserIdProvider.getUserId(context);
    }
}
