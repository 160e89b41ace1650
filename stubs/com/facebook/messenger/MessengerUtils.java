package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Messenger SDK's share call (the SDK is not served): it hands the content on to
 * Messenger as a plain ACTION_SEND share intent.
 */
public class MessengerUtils {
    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.facebook.orca");
        intent.setType(params.mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        // There is no check that Messenger is installed, unlike the SDK, which falls back to the
        // Play Store.
        activity.startActivityForResult(intent, requestCode);
    }
}
