package com.welravo.mygenie.fcm;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM data messages and hands their payload to NotificationHelper.
 */
public class FCMService extends FirebaseMessagingService {

    Context context;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data map is used; any notification part of the message is ignored here.
        Map<String, String> data = remoteMessage.getData();

        context = getApplicationContext();

        NotificationHelper.handleMessageData(data, context);
    }
}
