/*
 * Receives each Firebase message and hands its data payload, with the application context, to
 * NotificationHelper, which builds and posts the notification.
 */
package com.welravo.mygenie.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        NotificationHelper.handleMessageData(remoteMessage.getData(), getApplicationContext());
    }
}
