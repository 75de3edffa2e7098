/*
 * Test helpers that act as the widget host and the user. They place widgets through Robolectric's
 * app widget manager, open MainActivity, switch tabs and click views. Each step that can post work
 * then drains the main looper, so a caller can assert on the result right away. Before any widget
 * or activity exists, the three sound_N raw resources are registered with ShadowMediaPlayer. The
 * same resource-URI form is later used to check which sound a player holds.
 */
package com.cydaren.livewidget;

import android.app.Application;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** The host's side: places widgets, starts the app as a user does, and runs what it posted. */
public class HomeScreen {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	public static int placeWidget() {
		// Registers the sounds before the provider runs, so that media players created from them
		// can be prepared.
		registerSounds();
		return widgets().createWidget(LiveWidgetProvider.class, R.layout.live_widget);
	}

	public static View widgetView(int widgetId) {
		return widgets().getViewFor(widgetId);
	}

	public static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. Tests write per-widget keys here before opening the app.
		return app().getSharedPreferences("app_prefs", 0);
	}

	public static MainActivity openApp() {
		return openApp(new Intent(app(), MainActivity.class));
	}

	public static MainActivity openApp(Intent intent) {
		registerSounds();
		// setup() takes the activity through create, start and resume. idle() then runs whatever
		// those steps posted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Shows tab position of the pager and returns its fragment. */
	public static Fragment showTab(MainActivity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Passing false switches the page without a smooth scroll, so idle() is enough to settle
		// it.
		pager.setCurrentItem(position, false);
		idle();
		// This relies on getItem returning the fragment the pager added, because the adapter adds
		// whatever getItem gives. A new fragment would have no view.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
	}

	public static void click(View view) {
		view.performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MediaPlayer.create prepares only sources the shadow knows. */
	static void registerSounds() {
		for (int i = 1; i <= 3; i++) {
			int resId = app().getResources().getIdentifier("sound_" + i, "raw", app().getPackageName());
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(soundUri(resId)), new ShadowMediaPlayer.MediaInfo(400, 0));
		}
	}

	static String soundUri(int resId) {
		return "android.resource://" + app().getPackageName() + "/" + resId;
	}

	static boolean plays(MediaPlayer player, int soundResId) {
		// This matches only a player whose data source was built from exactly this resource URI
		// string.
		return shadowOf(player).getDataSource().equals(DataSource.toDataSource(soundUri(soundResId)));
	}
}
