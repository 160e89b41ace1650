/*
 * Each time Firebase refreshes the instance ID token, fetches the current token and only writes it
 * to the log.
 */
package com.rennemex.bmoji.push;

import com.rennemex.bmoji.util.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class EmojiFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.info("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
    }
}
