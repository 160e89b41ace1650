/*
 * Maps the numeric target ids carried in push payloads to activity classes; only id 1,
 * MainActivity, is registered, and any other id gives null.
 */
package com.rennemex.bmoji.push;

import android.util.SparseArray;

import com.rennemex.bmoji.activity.common.MainActivity;

public class LauncherTargets {

    private static SparseArray<Class> targets = new SparseArray<>();

    static {
        targets.put(1, MainActivity.class);
    }

    public static Class getTarget(int target) {
        return targets.get(target, null);
    }
}
