/*
 * Returns one stable user id, cached in a static field after the first successful lookup. It
 * checks preferences first, then the files kept by StorageUtils, and finally creates a random id.
 * An id taken from the files or newly created is written back to both preferences and files. Only
 * uppercase hex ids in the 8-4-4-4-12 layout are accepted.
 */
package com.rennemex.bmoji.util;

import android.content.Context;
import android.text.TextUtils;

import com.rennemex.bmoji.common.prefs.PreferenceHelper;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manager for user id.
 */
public class UserIdManager {
    private static String userId;
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    };

    public synchronized static String getUserId(Context context) {
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }

        String id = PreferenceHelper.getString(context, "key_simeji_user_id", null);
        if (TextUtils.isEmpty(id) || !isValidUserId(id)) {
            id = StorageUtils.loadUserId(context);
            if (TextUtils.isEmpty(id) || !isValidUserId(id)) {
                id = generateUserId();
            }
            PreferenceHelper.putString(context, "key_simeji_user_id", id);
            StorageUtils.saveUserId(context, id);
        }

        userId = id;

        return userId == null ? "" : userId;
    }

    private static boolean isValidUserId(String userId) {
        // Lowercase hex, as produced by UUID.toString, does not match, so such an id would be
        // replaced.
        Pattern p = Pattern.compile("^[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}$");
        Matcher s = p.matcher(userId);
        return s.matches();
    }

    private static String generateUserId() {
        // Random uppercase hex string in the 8-4-4-4-12 layout of a UUID.
        Random r = new Random();
        return randomHex(r, 8) + "-" + randomHex(r, 4) + "-" + randomHex(r, 4) + "-" +
                randomHex(r, 4) + "-" + randomHex(r, 12);
    }

    private static String randomHex(Random random, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(16) gives 0 to 15, one index into HEX_DIGITS for each character.
            sb.append(HEX_DIGITS[random.nextInt(16)]);
        }
        return sb.toString();
    }
}
