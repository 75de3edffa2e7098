/*
 * Covers the Help tab's three buttons and the explanation screen they open. The explanation screen
 * is built for a chosen phone maker, with and without a widget placed. A custom activity shadow
 * keeps the result code from the first finish call so that it can still be checked afterwards.
 */
package com.cydaren.livewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.cydaren.livewidget.HomeScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Help tab and the explanation screen it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the explanation title is fitted to the screen by measuring its text
public class HelpTest {

	@Test
	public void helpTabOpensTheExplanationMoreAppsAndThePrivacyPolicy() {
		MainActivity activity = HomeScreen.openApp();
		View help = HomeScreen.showTab(activity, 4).getView();
		ShadowActivity shadow = shadowOf(activity);

		click(help.findViewById(R.id.help_button));
		ShadowActivity.IntentForResult explanation = shadow.getNextStartedActivityForResult();
		assertEquals(ExplanationActivity.class.getName(), explanation.intent.getComponent().getClassName());
		assertEquals(233, explanation.requestCode);

		click(help.findViewById(R.id.more_apps_button));
		Intent moreApps = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
		assertEquals(activity.getString(R.string.more_apps), moreApps.getDataString());

		click(help.findViewById(R.id.privacy_policy_button));
		Intent privacyPolicy = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacyPolicy.getAction());
		assertEquals(activity.getString(R.string.privacyPolicyUrl), privacyPolicy.getDataString());
	}

	ExplanationActivity openExplanation(String manufacturer) {
		// Build.MANUFACTURER is a static final field, so it can only be changed through
		// reflection.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		HomeScreen.openApp();
		// Clears the dialogs shown while opening the app, so getLatestDialog afterwards returns
		// only one the explanation screen shows.
		ShadowDialog.reset();
		ExplanationActivity explanation = Robolectric.buildActivity(ExplanationActivity.class).setup().get();
		HomeScreen.idle();
		return explanation;
	}

	/** As on a phone, the caller gets the result that was set when the activity first finished. */
	@Implements(Activity.class)
	public static class ResultOnFinish extends ShadowActivity {
		Integer resultSentOnFinish;

		@Implementation
		@Override
		protected void finish() {
			// Only the first call to finish records the result code; later calls leave it as it
			// is.
			if (resultSentOnFinish == null) resultSentOnFinish = getResultCode();
			super.finish();
		}
	}

	@Test
	@Config(shadows = ResultOnFinish.class)
	public void explanationShowsTheMakersTabAndAsksForTheWidgetUntilOneIsPlaced() {
		// For HTC the pager has 5 pages and opens on page 1, whose fragment has been created. With
		// no widget placed, the add-widget alert appears.
		ExplanationActivity explanation = openExplanation("HTC");
		ViewPager pager = (ViewPager) explanation.findViewById(R.id.pagerExp);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(explanation.getString(R.string.title_expanation_2), pager.getAdapter().getPageTitle(1));
		assertTrue(explanation.getSectionsPagerAdapter().htcExplanation.getView() != null);
		assertEquals(View.GONE, explanation.findViewById(R.id.loadingContainerR).getVisibility());
		AlertDialog noWidget = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(explanation.getString(R.string.alert_message_add_widget), shadowOf(noWidget).getMessage());

		// The exit button finishes the screen with RESULT_OK.
		click(explanation.findViewById(R.id.exit_explanations));
		assertTrue(explanation.isFinishing());
		assertEquals(Integer.valueOf(Activity.RESULT_OK), ((ResultOnFinish) Shadow.extract(explanation)).resultSentOnFinish);

		// Once a widget is placed, a samsung phone opens on page 0 and no alert appears.
		HomeScreen.placeWidget();
		explanation = openExplanation("samsung");
		assertEquals(0, ((ViewPager) explanation.findViewById(R.id.pagerExp)).getCurrentItem());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
