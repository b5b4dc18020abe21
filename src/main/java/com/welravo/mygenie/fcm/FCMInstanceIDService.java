/*
 * When Firebase issues a new instance ID token, fetches it, saves it in the shared session and
 * then sets the session's registration status flag back to false.
 */
package com.welravo.mygenie.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welravo.mygenie.GCApplication;

public class FCMInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = FCMInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {

        // Get Updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        GCApplication.session.saveFcmToken(refreshedToken);

        GCApplication.session.setFcmRegIdStatus(false);

    }
}
