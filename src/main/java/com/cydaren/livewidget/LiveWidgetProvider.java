package com.cydaren.livewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

/**
 * Home-screen widget: each widget id is drawn from its own preferences by LiveWidgetEngine, and a
 * tap on an animation opens MainActivity on that animation. An incoming SMS or a missed call
 * makes the animations that wait for one show.
 */
public class LiveWidgetProvider extends AppWidgetProvider {

	/**
	 * A call rang and was not answered yet; kept across broadcasts, each of which gets a new
	 * receiver.
	 */
	static boolean isRinging = false;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		LiveWidgetEngine engine = new LiveWidgetEngine();
		engine.init(context);

		for (int widgetId : appWidgetIds) {
			engine.initDefaults(widgetId);
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.live_widget);
			engine.cleanAnimations(rv);
			// The view ids are set only for the animations shown on this widget.
			LiveWidgetEngine.animation1_viewId = 0;
			LiveWidgetEngine.animation2_viewId = 0;
			LiveWidgetEngine.animation3_viewId = 0;
			LiveWidgetEngine.animation4_viewId = 0;
			engine.setAnimations(rv, widgetId);

			// These are read right after setAnimations, before the next widget's pass resets them.
			int[] animationViewIds = { LiveWidgetEngine.animation1_viewId, LiveWidgetEngine.animation2_viewId,
					LiveWidgetEngine.animation3_viewId, LiveWidgetEngine.animation4_viewId };
			for (int i = 0; i < animationViewIds.length; i++) {
				if (animationViewIds[i] != 0) {
					Intent intent = new Intent(context, MainActivity.class);
					// CLEAR_TASK replaces a running MainActivity, so onCreate runs again and reads
					// the new tap's extras.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra(PrefsKeys.CLICKED_ANIMATION_INDEX, i);
					intent.putExtra(PrefsKeys.CLICKED_ANIMATION_WIDGET_ID, widgetId);
					// The request code must differ per widget and animation, or
					// FLAG_UPDATE_CURRENT would overwrite the extras of another tap. Widget 7,
					// animation 2 gives 7 * 4 + 2 = 30. This holds while there are at most four
					// animations.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId * 4 + i, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(animationViewIds[i], pendingIntent);
				}
			}
			appWidgetManager.updateAppWidget(widgetId, rv);
		}
	}

	public static void updateAllWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, LiveWidgetProvider.class));
		// The new receiver only forwards to onUpdate, which keeps no instance state.
		new LiveWidgetProvider().onUpdate(context, appWidgetManager, ids);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
			LiveWidgetEngine.showNotificationSMS = true;
			updateAllWidgets(context);
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				isRinging = true;
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				isRinging = false;
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && isRinging) {
				// Rang and went idle without being answered: a missed call.
				isRinging = false;
				LiveWidgetEngine.showNotificationMissedCall = true;
				updateAllWidgets(context);
			}
		} else {
			// Widget broadcasts such as APPWIDGET_UPDATE reach onUpdate through AppWidgetProvider.
			super.onReceive(context, intent);
		}
	}
}
