package com.cydaren.livewidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;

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
		// Creating the widget runs the provider's update and keeps the applied view for
		// getViewFor.
		int widgetId = homeScreen.createWidget(LiveWidgetProvider.class, R.layout.live_widget);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		System.out.println("Tabs:");
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("  " + pager.getAdapter().getPageTitle(i));
		}
		View widget = homeScreen.getViewFor(widgetId);
		View preview = activity.findViewById(R.id.widget_preview);
		View screen = activity.getWindow().getDecorView();
		// The decor view already has the size of Robolectric's default display after setup.
		File appShot = WidgetViews.saveScreenshot(screen, screen.getWidth(), screen.getHeight(), "app.png");
		// The widget is drawn at the preview's size so the two pictures compare cell for cell.
		File widgetShot = WidgetViews.saveScreenshot(widget, preview.getWidth(), preview.getHeight(), "widget.png");

		System.out.println("Home-screen widget " + widgetId + " (5 rows x 4 columns):");
		printFlippers(widget);
		System.out.println("In-app preview:");
		printFlippers(preview);
		System.out.println("Screenshots: " + appShot + "\n             " + widgetShot);
	}

	/** Each shown flipper, its frames and the cells it covers. */
	static void printFlippers(View widget) {
		// The widget is 4 columns wide, and rows are taken as the same height. Example: width 400
		// gives cell 100, so a 300-wide view at top 200 and left 0 covers rows 3-5 and columns
		// 1-3.
		int cell = widget.getWidth() / 4;
		for (String flipper : WidgetViews.shownFlippers(widget)) {
			// The id name is the text before the ':' of the shownFlippers entry.
			View view = widget.findViewById(widget.getResources().getIdentifier(flipper.substring(0, flipper.indexOf(':')), "id",
					widget.getContext().getPackageName()));
			// The span comes from the width alone, so each flipper is taken as square. Integer
			// division puts a view that starts mid-cell in the cell it starts in.
			int row = view.getTop() / cell + 1, column = view.getLeft() / cell + 1, span = view.getWidth() / cell;
			System.out.println("  rows " + row + "-" + (row + span - 1) + ", columns " + column + "-" + (column + span - 1) + "  " + flipper);
		}
	}
}
