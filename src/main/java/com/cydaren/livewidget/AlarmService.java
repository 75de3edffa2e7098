package com.cydaren.livewidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Schedules the unlock alarm and keeps its due time in preferences, so a reboot or a reschedule
 * can reuse it.
 */
public class AlarmService {
    public static final String ACTION_SHOW_NOTIFICATION_SUFFIX = ".AlarmService.action.SHOW_NOTIFICATION";
    public static final String KEY_NEXT_NOTIFICATION_TIME = "key_NextNotificationTime";
    private PendingIntent mAlarmSender;


    public void startAlarm(Context context, boolean notificationFired) {
        String thisAppPackageName = BuildConfig.APPLICATION_ID;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(thisAppPackageName + ACTION_SHOW_NOTIFICATION_SUFFIX);
        // Flags 0 with the same request code and action yields a matching PendingIntent, so a
        // later set replaces the earlier alarm.
        mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);
        SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
        long nextNotificationTime;

        //Find next notification time, if notification has just fired or no time is saved, find regular time
        //If we are waiting for online, find last ok time for today
        //If saved time is too close, push it 5 minutes from now
        //Otherwise keep the saved time
        nextNotificationTime = prefs.getLong(KEY_NEXT_NOTIFICATION_TIME, 0);
        // The order of checks matters: a fired notification always starts a fresh interval, even
        // while waiting for online.
        if (notificationFired) {
            nextNotificationTime = findOkNotificationTime();
        } else if (!prefs.contains(KEY_NEXT_NOTIFICATION_TIME)) {
            nextNotificationTime = findOkNotificationTime();
        } else if (prefs.getBoolean(context.getString(R.string.key_WaitingForOnline), false)){
            nextNotificationTime = findLastTodayOkNotificationTime();
        } else if (nextNotificationTime < System.currentTimeMillis() + 300000L) {
            nextNotificationTime = System.currentTimeMillis() + 300000L;
        }

        //Save next notification time
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_NEXT_NOTIFICATION_TIME, nextNotificationTime);
        editor.apply();

        //Set alarm to notification time
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy kk:mm");
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.setTimeInMillis(nextNotificationTime);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at this wall-clock time.
        am.set(AlarmManager.RTC_WAKEUP, nextNotificationTime, mAlarmSender);
    }

    private long findOkNotificationTime() {
        long retvalMS;
        Calendar calendar = Calendar.getInstance();
        int onlineDelayInHours;

        //Find how many hours to online
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // The delay depends on the current hour: at 08h 34 h lands on 18h the next day, at 15h 24
        // h lands on 15h, at 22h 14 h lands on 12h.
        if (currentHour < 10)
            onlineDelayInHours = 34;
        else if (currentHour < 20)
            onlineDelayInHours = 24;
        else
            onlineDelayInHours = 14;

        //Set alarm to next notification time
        retvalMS = System.currentTimeMillis() + onlineDelayInHours * 60 * 60 * 1000;

        return retvalMS;
    }

    private long findLastTodayOkNotificationTime() {
        long retvalMS;
        Calendar cal = Calendar.getInstance();

        //Set it to today's next 20h
        if (cal.get(Calendar.HOUR_OF_DAY) < 20) {
            // Seconds and milliseconds stay as they are; only hour and minute are set to 20:00.
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 0);
        } else {
            //Set it to tomorrow's 10h
            cal.setTimeInMillis(cal.getTimeInMillis() + 14 * 60 * 60 * 1000);
        }

        retvalMS = cal.getTimeInMillis();

        return retvalMS;
    }

    public void stopAlarm(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // On an instance whose startAlarm never ran, the sender is null here.
        am.cancel(mAlarmSender);
        mAlarmSender = null;
    }
}
