package com.cydaren.livewidget;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * AlarmManager as a phone runs it for an app that targets API 23: cancel(null) is logged and
 * ignored (it throws only from API 24 targets on). AlarmReceiver stops a fresh AlarmService,
 * whose sender is still null.
 */
@Implements(AlarmManager.class)
public class Target23AlarmManager extends ShadowAlarmManager {
	@Implementation
	@Override
	protected void cancel(PendingIntent operation) {
		// Only null is skipped. A real PendingIntent still reaches Robolectric's shadow, so its
		// alarm is cleared there.
		if (operation != null) {
			super.cancel(operation);
		}
	}
}
