package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Part of the uCrop replacement: builds the crop request, whose extras carry the prefix
 * "com.rennemex.bmoji." that the app reads them under.
 */
public class a_2 {
    static final String EXTRA_PREFIX = "com.rennemex.bmoji.";
    private final Bundle extras = new Bundle();

    /** The crop options. */
    public static class a {
        final Bundle extras = new Bundle();

        /** Hides the bottom controls. */
        public void a(boolean hide) {
            extras.putBoolean(EXTRA_PREFIX + "HideBottomControls", hide);
        }

        /** Lets the user resize the crop frame freely. */
        public void b(boolean enabled) {
            extras.putBoolean(EXTRA_PREFIX + "FreeStyleCrop", enabled);
        }
    }

    private a_2(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_PREFIX + "InputUri", source);
        extras.putParcelable(EXTRA_PREFIX + "OutputUri", destination);
    }

    public static a_2 a(Uri source, Uri destination) {
        return new a_2(source, destination);
    }

    public a_2 a(float x, float y) {
        extras.putFloat(EXTRA_PREFIX + "AspectRatioX", x);
        extras.putFloat(EXTRA_PREFIX + "AspectRatioY", y);
        return this;
    }

    public a_2 a(a options) {
        extras.putAll(options.extras);
        return this;
    }

    public Intent a(Context context) {
        return new Intent(context, UCropActivity.class).putExtras(extras);
    }
}
