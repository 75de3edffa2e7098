/*
 * Checks the first screen of a freshly started MainActivity: the five tab titles in order, and
 * which flippers the in-app preview shows.
 */
package com.cydaren.livewidget;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithFiveTabsAndThePreviewOfTheDefaultAnimations() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The titles are read from the adapter, so a tab that is added or reordered changes this
		// list and fails the assertion.
		String[] titles = new String[pager.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = pager.getAdapter().getPageTitle(i).toString();
		}
		assertEquals(Arrays.asList("ANIMATION 1", "ANIMATION 2", "ANIMATION 3", "SIZE & POSITION", "HELP"), Arrays.asList(titles));
		// animation 1 large at the top left, 2 and 3 medium at the bottom left and right
		assertEquals(Arrays.asList("widget_flipper_2x2_2_2_1: a_1 a_2 a_3", "widget_flipper_2x2_2_2_2: a_1 a_2 a_3",
				"widget_flipper_3x3_1: a_1 a_2 a_3"), WidgetViews.shownFlippers(activity.findViewById(R.id.widget_preview)));
	}
}
