package com.cydaren.livewidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.cydaren.livewidget.noblesse.LordOfTheSkins;

/**
 * Unlocks one skin per alarm, posts a notification for it and re-arms the alarm while any skin
 * stays locked.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
        LordOfTheSkins skinsLord = LordOfTheSkins.getInstance(context);
        int nextClipIndexToUnlock = skinsLord.findNextOrderNumOfSkinToUnlock();

        // After a reboot only the alarm is re-armed; no skin is unlocked and no notification is
        // fired.
        if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            if (skinsLord.isThereAnyLockedSkin())
                restartAlarm(context, false);
        } else if (intent.getAction().equalsIgnoreCase("com.DolphinLiveWidget.AlarmService.action.SHOW_NOTIFICATION") && nextClipIndexToUnlock > 0) {
            //Unlock new clip
            skinsLord.setOrderNumOfSkinToUnlock(nextClipIndexToUnlock);
            skinsLord.unlockSkin();

            //Send broadcast receivers and tell them to unlock this clip for them
            Intent unlockBgdIntent = new Intent(context.getPackageName() + context.getString(R.string.intentKey_ActionUnlockIntent));
            unlockBgdIntent.putExtra(context.getString(R.string.intentKey_ClipIndexToUnlock), nextClipIndexToUnlock);
            context.sendBroadcast(unlockBgdIntent);

            //If we are not online and are not already waiting for online, set pref that tells us that we should fire notification when we get online and resetup alarm,
            //otherwise fire notification, clear the waiting flag and resetup alarm.
            if (!ConnectionChangeReceiver.isOnline(context) && !prefs.getBoolean(context.getString(R.string.key_WaitingForOnline), false)) {
                // Offline with no pending request: the skin is already unlocked, but the
                // notification waits until ConnectionChangeReceiver sees a connection.
                requestToFireNotification(context);
            } else {
                // Also reached when already waiting for online, so a second alarm while offline
                // fires the notification anyway.
                fireNotification(context, loadBackground(context, nextClipIndexToUnlock));

                //Mark that we are no longer waiting for online
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(context.getString(R.string.key_WaitingForOnline), false);
                editor.apply();

                // Once every skin is unlocked no new alarm is set, which ends the cycle.
                if (skinsLord.isThereAnyLockedSkin())
                    restartAlarm(context, true);
            }
        }
    }

    private void requestToFireNotification(Context context) {
        SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);

        //Mark that we are waiting for online to fire notification
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.key_WaitingForOnline), true);
        editor.apply();

        // Passing false lets AlarmService pick today's last allowed time, since the waiting flag
        // is now set.
        restartAlarm(context, false);
    }

    /**
     * Stop runs on a fresh AlarmService, whose sender is still null, so the alarm is only replaced
     * when the new one is set with the same intent.
     */
    private void restartAlarm(Context context, boolean notificationFired) {
        AlarmService alarm = new AlarmService();
        alarm.stopAlarm(context);
        alarm.startAlarm(context, notificationFired);
    }

    private void fireNotification(Context context, Bitmap background) {
        // Prepare intent which is triggered if the
        // notification is selected
        Intent resultIntent = new Intent(context, MainActivity.class);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.notification_from))
                .setContentText(context.getString(R.string.notification_main_text))
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(background))
                .setAutoCancel(true);
        builder.setContentIntent(resultPendingIntent);
        builder.addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text), resultPendingIntent);
        NotificationManager mNM = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notification ID needs to be unique within the app management context
        mNM.notify(1250, builder.build());
    }

    private Bitmap loadBackground(Context context, int orderNumOfBg) {
        String imageName;

        // The order number picks the letter of the drawable name: 0 gives "a_0", 2 gives "c_0". An
        // index past 25 leaves a-z, and a name with no drawable gives id 0.
        char startLetter = (char) ('a' + orderNumOfBg);
        imageName = startLetter + "_0";
        int imgResId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

        return BitmapFactory.decodeResource(context.getResources(),
                imgResId);
    }
}
