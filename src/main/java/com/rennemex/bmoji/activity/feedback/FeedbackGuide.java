package com.rennemex.bmoji.activity.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.common.AppHolder;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;

/**
 * Counts the user's shares and saves, and once there are enough of them asks a single time for a
 * rating in the app store.
 */
public class FeedbackGuide {
    private static final String KEY_SHARE_SAVE_TIMES = "key_feedback_share_save_times";
    private static final String KEY_RATING_SHOWN = "key_feedback_rating_shown";
    /**
     * The rating dialog needs at least this many counted shares and saves.
     */
    private static final int RATING_SHARE_SAVE_TIMES = 3;
    private static final FeedbackGuide INSTANCE = new FeedbackGuide();

    public static FeedbackGuide getInstance() {
        return INSTANCE;
    }

    /**
     * This is static and uses the application context, so it can count from anywhere without an
     * activity.
     */
    public static void incrementShareSaveTimes() {
        Context context = AppHolder.application;
        PreferenceHelper.putInt(context, KEY_SHARE_SAVE_TIMES,
                PreferenceHelper.getInt(context, KEY_SHARE_SAVE_TIMES, 0) + 1);
    }

    /**
     * Shows the rating dialog when the count has been reached and it was never shown; returns
     * whether it did.
     */
    public boolean maybeShowRatingDialog(final Activity activity) {
        // No dialog is shown for a finishing activity, once the dialog has been shown, or below
        // the count.
        if (activity.isFinishing()
                || PreferenceHelper.getBoolean(activity, KEY_RATING_SHOWN, false)
                || PreferenceHelper.getInt(activity, KEY_SHARE_SAVE_TIMES, 0) < RATING_SHARE_SAVE_TIMES) {
            return false;
        }
        // The flag is stored before the dialog shows, so it appears at most once even if it is
        // dismissed or the store does not open.
        PreferenceHelper.putBoolean(activity, KEY_RATING_SHOWN, true);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.feedback_rating_title)
                .setMessage(R.string.feedback_rating_message)
                .setPositiveButton(R.string.feedback_rating_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.feedback_rating_later, null)
                .show();
        return true;
    }
}
