package com.cydaren.livewidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Fires the notification that was held back while offline, once the device connects.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isOnline(context)) {
            //If we are online and we are waiting for near notification to fire, fire it.
            SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
            if (prefs.getBoolean(context.getString(R.string.key_WaitingForOnline), false)) {
                //Mark that we doesnt wait for online anymore
                SharedPreferences.Editor editor = prefs.edit();
                // The flag is cleared before the broadcast is sent, so a second connectivity
                // change does not send the action again.
                editor.putBoolean(context.getString(R.string.key_WaitingForOnline), false);
                editor.apply();

                //Call receiver to fire notification and resetup alarm
                context.sendBroadcast(new Intent("com.DolphinLiveWidget.AlarmService.action.SHOW_NOTIFICATION"));
            }
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return (netInfo != null && netInfo.isConnected());
    }
}
