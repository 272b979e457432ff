/*
 * Turns each incoming GCM broadcast into a system notification that opens RBCActivity. A
 * send-error or deleted broadcast ends early. Other typed broadcasts supply the text and an
 * optional url from their extras, and the url is passed on as the "appUrl" extra. The notification
 * title is the app's label, and each post gets its own request code and notification id.
 */
package com.talribex.mobile.android.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    /**
     * Counts upward for the whole process and is never reset.
     */
    private static int currentPendingId;

    @Override
    public void onReceive(Context context, Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        String messageType = gcm.getMessageType(intent);
        String message = "";
        String url = null;

        // Send errors and deletions post no notification; for unknown types, message stays empty
        // and url stays null.
        if (messageType != null && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            Bundle extras = intent.getExtras();
            if (extras != null) {

                message = extras.getString("message");
                url = extras.getString("url");
            }
        } else if (messageType != null) {

            // Send-error and deleted broadcasts end here, before any notification is built.
            return;
        }

        // find activity to open
        Intent notificationIntent = new Intent(context, RBCActivity.class);
        // A missing or empty url adds no extra, so RBCActivity opens without a target url.
        if (!TextUtils.isEmpty(url)) {

            notificationIntent.putExtra("appUrl", url);
        }
        // CLEAR_TOP reuses a running RBCActivity and finishes the activities above it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A distinct request code per call (static: each broadcast gets a new receiver) keeps
        // earlier pending intents from being replaced; FLAG_ONE_SHOT lets each be used only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, currentPendingId++, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // get application name
        String title = "";
        if (context.getApplicationInfo() != null) {

            // The app label as the manifest shows it is used as the notification title.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            if (title == null) {

                title = "";
            }
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(contentIntent);

         NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         // The cast keeps the low 32 bits of the current millis. Each post therefore gets a new id
         // and does not replace earlier notifications, unless two posts fall in the same
         // millisecond.
         mNotifyMgr.notify((int) System.currentTimeMillis(), builder.build());
    }
}
