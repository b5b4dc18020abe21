/*
 * Turns a push message's data into a system notification. handleMessageData takes the title and
 * body text from the payload and passes them to showNotification. showNotification picks a screen
 * to open from the name of the activity now visible, wraps it in a one-shot pending intent and
 * posts the notification with sound, vibration, lights and expandable text. When the visible
 * activity matches none of the listed names, the notification is still posted but has no tap
 * action.
 */
package com.welravo.mygenie.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.welravo.mygenie.GCApplication;
import com.welravo.mygenie.R;
import com.welravo.mygenie.activities.GCMainActivity;
import com.welravo.mygenie.activities.GCSplashActivity;

import java.util.Map;

public class NotificationHelper {
  private static final String TAG = NotificationHelper.class.getSimpleName();

  private static void showNotification(String title, String message, Context context) {
    Intent intent = null;
    PendingIntent pendingIntent = null;

    // An empty name means no screen of the app is showing, so a tap opens the splash screen. The
    // mobile confirmation screen also leads to splash, while the main screen reopens itself.
    if (GCApplication.getVisibleActivity(context).isEmpty() || GCApplication.getVisibleActivity(context).equals("")) {
      intent = new Intent(context, GCSplashActivity.class);
    } else if (GCApplication.getVisibleActivity(context).equals("GCMobileConfirmationActivity")) {
      intent = new Intent(context, GCSplashActivity.class);
    } else if (GCApplication.getVisibleActivity(context).equals("GCMainActivity")) {
      intent = new Intent(context, GCMainActivity.class);
    }

    if (intent != null) {
      // With FLAG_ACTIVITY_CLEAR_TOP, a target activity already in the task is brought forward and
      // the activities above it are finished, so no second copy is stacked.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // FLAG_ONE_SHOT lets the pending intent fire only once. A request code per notification
      // keeps each notification's pending intent apart, so tapping one leaves the others working.
      pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
    long[] notificationVibration = new long[]{1000, 1000};
    // ** Setup the notification
    NotificationCompat.Builder builder;
    // The two builders differ only in setContentIntent. Without a pending intent the notification
    // still shows, but tapping it opens nothing.
    if (pendingIntent != null) {
      builder = new NotificationCompat.Builder(context)
          .setSmallIcon(R.drawable.ic_status_notification)
          .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
          .setColor(context.getResources().getColor(R.color.colorPrimary))
          .setContentTitle(title)
          .setContentText(message)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
          .setAutoCancel(true)
          .setSound(defaultSoundUri)
          .setVibrate(notificationVibration)
          .setLights(Color.GREEN, 3000, 3000)
          .setContentIntent(pendingIntent);
    } else {
      builder = new NotificationCompat.Builder(context)
          .setSmallIcon(R.drawable.ic_status_notification)
          .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
          .setColor(context.getResources().getColor(R.color.colorPrimary))
          .setContentTitle(title)
          .setContentText(message)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
          .setAutoCancel(true)
          .setSound(defaultSoundUri)
          .setVibrate(notificationVibration)
          .setLights(Color.GREEN, 3000, 3000);
    }

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // ** Display the notification
    // System.currentTimeMillis() is provided to make the call unique, thereby multiple notification can be started.
    // If notification id is not unique, only one notification is displayed repeatedly.
    notificationManager.notify((int) System.currentTimeMillis(), builder.build());
  }

  /**
   * Reads the "title" and "gcm_msg" keys. A key missing from the map gives null, which is passed
   * on unchanged as the title or the text.
   */
  public static void handleMessageData(Map<String, String> dataMap,
                                       Context context) {
    String title = dataMap.get("title");
    String message = dataMap.get("gcm_msg");

    showNotification(title, message, context);

  }
}
