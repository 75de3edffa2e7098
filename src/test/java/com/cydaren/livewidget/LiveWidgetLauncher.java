package com.cydaren.livewidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: a home screen places one widget, the user
 * opens the app. Prints the tabs and what the widget and the in-app preview show, and saves
 * screenshots of both under target/screenshots. Run: mvn -q test -Dtest=LiveWidgetLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWidgetLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager homeScreen = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = homeScreen.createWidget(LiveWidgetProvider.class, R.layout.live_widget);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		System.out.println("Tabs:");
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("  " + pager.getAdapter().getPageTitle(i));
		}
		View widget = homeScreen.getViewFor(widgetId);
		System.out.println("Home-screen widget " + widgetId + ":");
		for (String flipper : WidgetViews.shownFlippers(widget)) {
			System.out.println("  " + flipper);
		}
		View preview = activity.findViewById(R.id.widget_preview);
		System.out.println("In-app preview:");
		for (String flipper : WidgetViews.shownFlippers(preview)) {
			System.out.println("  " + flipper);
		}

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screenshots: " + WidgetViews.saveScreenshot(screen, screen.getWidth(), screen.getHeight(), "app.png"));
		System.out.println("             " + WidgetViews.saveScreenshot(widget, preview.getWidth(), preview.getHeight(), "widget.png"));
	}
}
