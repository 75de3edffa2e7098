/*
 * Tests the home-screen widget through LiveWidgetProvider and LiveWidgetEngine. Widgets are placed
 * through HomeScreen and given per-widget prefs. Broadcasts for SMS and phone state are sent, and
 * each is followed by idle() so the receivers have run. What each widget shows is read back as
 * flipper entries. A tap on a flipper starts an intent, which is then fed to openApp to check the
 * tab, widget id and sound it opens with.
 */
package com.cydaren.livewidget;

import android.content.Intent;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.cydaren.livewidget.HomeScreen.app;
import static com.cydaren.livewidget.HomeScreen.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget as a home screen drives it: placed, updated, tapped, and the broadcasts it takes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * These are the default flipper entries for animations 1, 2 and 3 on a 5-row widget, in the
	 * format shownFlippers returns.
	 */
	static final String ANIMATION_1 = "widget_flipper_3x3_1: a_1 a_2 a_3";
	static final String ANIMATION_2 = "widget_flipper_2x2_2_2_1: a_1 a_2 a_3";
	static final String ANIMATION_3 = "widget_flipper_2x2_2_2_2: a_1 a_2 a_3";

	@Before
	public void nothingPending() {
		// The pending SMS, missed-call and ringing flags are static. They are reset so no test
		// starts with another test's notifications.
		LiveWidgetEngine.showNotificationSMS = false;
		LiveWidgetEngine.showNotificationMissedCall = false;
		LiveWidgetProvider.isRinging = false;
	}

	static List<String> shown(int widgetId) {
		return WidgetViews.shownFlippers(HomeScreen.widgetView(widgetId));
	}

	static void phoneState(String state) {
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		HomeScreen.idle();
	}

	@Test
	public void eachWidgetShowsItsOwnSettingsAndATapOpensThatAnimationWithItsSound() {
		int first = HomeScreen.placeWidget();
		int second = HomeScreen.placeWidget();
		// Only the second widget gets these keys, so the first keeps its defaults.
		prefs().edit().putBoolean("Animation_1_Animated_" + second, false).putInt("Animation_3_SelectedUsage_" + second, 0)
				.putInt("Animation_1_SelectedSoundClip_" + second, 0).putInt("Animation_3_SelectedSoundClip_" + second, 2).apply();
		LiveWidgetProvider.updateAllWidgets(app());

		assertEquals(Collections.singletonList(ANIMATION_1), shown(first));
		ViewFlipper flipper = (ViewFlipper) HomeScreen.widgetView(first).findViewById(R.id.widget_flipper_3x3_1);
		// mFlipInterval is ViewFlipper's private delay between frames, read by reflection.
		assertEquals(200, (int) ReflectionHelpers.getField(flipper, "mFlipInterval"));
		// With Animated false, animation 1 shows the single frame a_0.
		assertEquals(Arrays.asList(ANIMATION_3, "widget_flipper_3x3_1: a_0"), shown(second));

		HomeScreen.widgetView(second).findViewById(R.id.widget_flipper_2x2_2_2_2).performClick();
		Intent tap = shadowOf(app()).getNextStartedActivity();
		// The tap intent carries the animation's index and the widget it came from.
		assertEquals(2, tap.getIntExtra(PrefsKeys.CLICKED_ANIMATION_INDEX, -1));
		assertEquals(second, tap.getIntExtra(PrefsKeys.CLICKED_ANIMATION_WIDGET_ID, -1));

		MainActivity activity = HomeScreen.openApp(tap);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The app opens on tab 2, the tab of the tapped animation.
		assertEquals(2, pager.getCurrentItem());
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
		// Clip index 2 was stored for animation 3, so tab 2's player holds sound_3.
		assertTrue(HomeScreen.plays(((AnimationOneFragment) tabs.getItem(2)).mediaPlayer, R.raw.sound_3));
		assertNull(((AnimationOneFragment) tabs.getItem(1)).mediaPlayer);
		assertEquals(second, ((AnimationOneFragment) tabs.getItem(2)).currWidgetId);
	}

	@Test
	public void smsAndMissedCallShowTheirAnimationsUntilTheAppIsOpenedFromTheWidget() {
		int widgetId = HomeScreen.placeWidget();
		assertEquals(Collections.singletonList(ANIMATION_1), shown(widgetId));

		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		HomeScreen.idle();
		// The SMS adds animation 2's flipper next to animation 1.
		assertEquals(Arrays.asList(ANIMATION_2, ANIMATION_1), shown(widgetId));

		// answered: no missed call
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(shown(widgetId).contains(ANIMATION_3));
		// Ringing that goes straight to idle, without off-hook, counts as a missed call.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(Arrays.asList(ANIMATION_2, ANIMATION_3, ANIMATION_1), shown(widgetId));

		HomeScreen.widgetView(widgetId).findViewById(R.id.widget_flipper_2x2_2_2_1).performClick();
		HomeScreen.openApp(shadowOf(app()).getNextStartedActivity());
		// Opening the app from the widget clears both pending animations.
		assertEquals(Collections.singletonList(ANIMATION_1), shown(widgetId));
	}

	@Test
	public void oneAnimationBuildShowsAnimationOneAloneOnTheWholeWidget() {
		LiveWidgetEngine engine = new LiveWidgetEngine();
		engine.init(app());
		// The flag is set before initDefaults, so the defaults for widget 7 are written for the
		// one-animation build.
		engine.isVersion_ONLY_ONE = true;
		engine.initDefaults(7);
		// Prefs that would turn on other animations are written on purpose; the layout must still
		// show only one.
		prefs().edit().putInt("Animation_2_SelectedUsage_7", 0).putBoolean("Animation_4_Enabled_7", true).apply();
		RemoteViews widget = new RemoteViews(app().getPackageName(), R.layout.live_widget);
		// The views are cleaned before the animations are set on the same RemoteViews.
		engine.cleanAnimations(widget);
		engine.setAnimations(widget, 7);

		// apply() inflates the RemoteViews into real views, so they can be read like a placed
		// widget.
		View applied = widget.apply(app(), new FrameLayout(app()));
		assertEquals(Collections.singletonList("widget_flipper_only_one: a_1 a_2 a_3"), WidgetViews.shownFlippers(applied));
		// A null FragmentManager is enough here, because only the page titles are read.
		SectionsPagerAdapterFor_ONLY_ONE tabs = new SectionsPagerAdapterFor_ONLY_ONE(null, app(), 7);
		assertEquals(Arrays.asList("ANIMATION 1", "HELP"), Arrays.asList(tabs.getPageTitle(0), tabs.getPageTitle(1)));
	}
}
