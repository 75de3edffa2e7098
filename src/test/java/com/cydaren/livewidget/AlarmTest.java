/*
 * Runs the skin-unlock cycle through the broadcasts the system would send: the alarm's action,
 * boot completed and a connectivity change. Before each broadcast, the saved next-alarm time is
 * overwritten with a mark. A changed mark shows the alarm was armed again, and an unchanged one
 * shows it was not. The network state is set through the ConnectivityManager shadow.
 */
package com.cydaren.livewidget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.cydaren.livewidget.noblesse.LordOfTheSkins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

import static com.cydaren.livewidget.HomeScreen.app;
import static com.cydaren.livewidget.HomeScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The skin unlock cycle, started as the system does: the alarm, a reboot, a connectivity change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target23AlarmManager.class)
public class AlarmTest {
	/**
	 * The alarm's action, sent by hand here instead of waiting for the alarm to fire.
	 */
	static final String ALARM_ACTION = "com.DolphinLiveWidget.AlarmService.action.SHOW_NOTIFICATION";
	/**
	 * A next-alarm time of 1 ms after the epoch, which no real schedule would produce.
	 */
	static final long NOT_REARMED = 1L;

	SharedPreferences alarmPrefs;
	ShadowAlarmManager alarms;
	ShadowNotificationManager notifications;
	LordOfTheSkins skins;

	@Before
	public void setUp() {
		// Opened with a null name; the next-alarm time and the waiting-for-online flag are read
		// from these preferences.
		alarmPrefs = app().getSharedPreferences((String) null, Context.MODE_PRIVATE);
		alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		skins = LordOfTheSkins.getInstance(app());
		// Each test starts online; a test that needs to be offline switches it off itself.
		online(true);
	}

	static void online(boolean connected) {
		// A null active network is what makes the app count as offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	/** Sends the broadcast with the next-alarm time set to a mark, to see whether it was re-armed. */
	void broadcast(String action) {
		alarmPrefs.edit().putLong(AlarmService.KEY_NEXT_NOTIFICATION_TIME, NOT_REARMED).apply();
		app().sendBroadcast(new Intent(action));
		HomeScreen.idle();
	}

	/**
	 * Checks that the saved time matches the next scheduled alarm and that this alarm wakes the
	 * device at a wall-clock time, then returns the saved time.
	 */
	long armedTime() {
		long saved = alarmPrefs.getLong(AlarmService.KEY_NEXT_NOTIFICATION_TIME, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(saved, alarm.getTriggerAtMs());
		return saved;
	}

	boolean waitingForOnline() {
		return alarmPrefs.getBoolean(app().getString(R.string.key_WaitingForOnline), false);
	}

	@Test
	public void openAppArmsTheAlarmWhichUnlocksEachSkinWithANotificationToTheEnd() {
		MainActivity activity = HomeScreen.openApp();
		assertTrue(armedTime() > System.currentTimeMillis());
		click(HomeScreen.showTab(activity, 0).getView().findViewById(R.id.selectClipAnimation1_Layout));
		List<View> rows = WidgetViews.allWithId(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), R.id.clip_selection_lock_image);
		// Row 0 is skin 0, which is always unlocked, so the first lock image to check is on row 1.
		assertEquals(View.VISIBLE, rows.get(1).getVisibility());

		broadcast(ALARM_ACTION);
		assertTrue(skins.isUnlocked(1));
		assertFalse(skins.isUnlocked(2));
		// The clip dialog that is already open updates without being reopened.
		assertEquals(View.INVISIBLE, rows.get(1).getVisibility());
		Notification notification = notifications.getNotification(1250);
		assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNotEquals(NOT_REARMED, armedTime());

		broadcast(ALARM_ACTION);
		assertTrue(skins.isUnlocked(2));
		assertNotEquals(NOT_REARMED, armedTime());
		broadcast(ALARM_ACTION);
		assertTrue(skins.isUnlocked(3));
		assertFalse(skins.isThereAnyLockedSkin());
		// Once no skin is locked, the mark stays, meaning no new alarm was armed.
		assertEquals(NOT_REARMED, alarmPrefs.getLong(AlarmService.KEY_NEXT_NOTIFICATION_TIME, 0));
	}

	@Test
	public void offlineTheSkinUnlocksAndTheNotificationWaitsForTheConnection() {
		online(false);
		// While offline, the skin still unlocks, but the notification is held back and the waiting
		// flag is set.
		broadcast(ALARM_ACTION);
		assertTrue(skins.isUnlocked(1));
		assertNull(notifications.getNotification(1250));
		assertTrue(waitingForOnline());
		Calendar armed = Calendar.getInstance();
		armed.setTimeInMillis(armedTime());
		// Before 20:00 the retry is armed for 20:00 today. From 20:00 on it is armed 14 hours from
		// now, to within one second; for example, 21:30 gives 11:30 the next day.
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20) {
			assertEquals(20, armed.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, armed.get(Calendar.MINUTE));
		} else {
			assertEquals(System.currentTimeMillis() + 14 * 60 * 60 * 1000L, armed.getTimeInMillis(), 1000);
		}

		online(true);
		// The connectivity broadcast posts the held notification and clears the waiting flag.
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertNotNull(notifications.getNotification(1250));
		assertFalse(waitingForOnline());
		boolean thirdSkin = skins.isUnlocked(3);
		// With nothing waiting, a second connectivity broadcast must not unlock another skin.
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(thirdSkin, skins.isUnlocked(3));
	}

	@Test
	public void bootReArmsOnlyWhileASkinIsLocked() {
		// Boot arms the alarm again without unlocking a skin or posting a notification.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNotEquals(NOT_REARMED, armedTime());
		assertFalse(skins.isUnlocked(1));
		assertNull(notifications.getNotification(1250));

		// Unlocks skins 1 to 3 directly; the first test shows that this leaves no skin locked.
		for (int skin = 1; skin < 4; skin++) {
			skins.setOrderNumOfSkinToUnlock(skin);
			skins.unlockSkin();
		}
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(NOT_REARMED, alarmPrefs.getLong(AlarmService.KEY_NEXT_NOTIFICATION_TIME, 0));
	}
}
