package jp.live2d.i.a;

import android.content.Context;

/**
 * Stand-in for the model runtime's start-up call, with the letter names its caller uses:
 * a(Context) hands the runtime the application context.
 */
public class a {
    public static Context context;

    public static void a(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
