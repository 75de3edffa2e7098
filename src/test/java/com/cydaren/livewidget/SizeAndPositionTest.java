/*
 * Drives the size and position dialog. openEditor places a widget and stores any per-widget prefs
 * for it. It then opens the app, shows tab 3 and taps the adjust button. The dialog's grid fields,
 * found by row and column, are read through pixel (0, 0) of their image or background bitmaps.
 * Touches run on the fields, and each step idles the looper. Results are checked in the saved
 * prefs and in the flippers that the widget and the in-app preview show.
 */
package com.cydaren.livewidget;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static com.cydaren.livewidget.HomeScreen.click;
import static com.cydaren.livewidget.HomeScreen.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The size and position editor: tab "Size & position", the adjust button, the grid dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SizeAndPositionTest {
	/**
	 * These are compared with pixel (0, 0) of a field's bitmap, so they must match the app's drawn
	 * colours exactly, alpha included.
	 */
	static final int GREEN = 0xFF28C828;
	static final int WHITE = 0xFFFFFFFF;
	static final int RED = 0xFFDC1E1E;

	/**
	 * widgetId, activity and dialog are set by openEditor, which each test must call first.
	 */
	int widgetId;
	MainActivity activity;
	AlertDialog dialog;

	/**
	 * Arguments come in key/value pairs, and each key gets "_" plus the widget id. A Boolean value
	 * is stored with putBoolean, and any other value is cast to Integer. An odd count or a
	 * non-integer value throws.
	 */
	void openEditor(Object... prefsToSet) {
		widgetId = HomeScreen.placeWidget();
		for (int i = 0; i < prefsToSet.length; i += 2) {
			String key = prefsToSet[i] + "_" + widgetId;
			if (prefsToSet[i + 1] instanceof Boolean) {
				prefs().edit().putBoolean(key, (Boolean) prefsToSet[i + 1]).apply();
			} else {
				prefs().edit().putInt(key, (Integer) prefsToSet[i + 1]).apply();
			}
		}
		activity = HomeScreen.openApp();
		// Tab 3 is "SIZE & POSITION" in the tab order that MainActivityTest checks.
		click(HomeScreen.showTab(activity, 3).getView().findViewById(R.id.adjust_size_and_position_button));
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	View field(int row, int column) {
		// Fields are named field_<row>_<column> and counted from 1. field(5, 4) is the
		// bottom-right field of the 5 by 4 grid.
		return dialog.findViewById(activity.getResources().getIdentifier("field_" + row + "_" + column, "id", activity.getPackageName()));
	}

	/** The outline colour a field shows: its image, or its background where it overlaps. */
	static int outline(View field) {
		// A field with no image falls back to its background. Either one must be a BitmapDrawable,
		// or the cast throws.
		BitmapDrawable drawable = (BitmapDrawable) (((ImageView) field).getDrawable() != null ? ((ImageView) field).getDrawable() : field.getBackground());
		return drawable.getBitmap().getPixel(0, 0);
	}

	static int background(View field) {
		return ((BitmapDrawable) field.getBackground()).getBitmap().getPixel(0, 0);
	}

	static void touch(View field, int action, float x, float y) {
		// Both times are 0 and the coordinates are relative to the field. The event is delivered
		// straight to that view.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		HomeScreen.idle();
	}

	/** Puts a finger on the field, moves it by whole fields, and lifts it. */
	static void drag(View field, int right, int down) {
		float width = field.getWidth(), height = field.getHeight();
		touch(field, MotionEvent.ACTION_DOWN, width / 2, height / 2);
		// The finger starts at the field's centre. With right 1 and a 100-pixel field, it moves
		// from x 50 to x 150, the centre of the next field.
		touch(field, MotionEvent.ACTION_MOVE, width / 2 + right * width, height / 2 + down * height);
		touch(field, MotionEvent.ACTION_UP, width / 2 + right * width, height / 2 + down * height);
	}

	int saved(String key) {
		return prefs().getInt(key + "_" + widgetId, -1);
	}

	@Test
	public void touchSelectsResizeAndDragAreSavedAndReachTheWidget() {
		openEditor();
		// A width above 0 shows that the dialog was laid out, so touch coordinates and drags fall
		// on real fields.
		assertTrue(field(5, 4).getWidth() > 0);
		assertEquals(GREEN, outline(field(1, 1)));
		assertEquals(WHITE, outline(field(4, 1)));

		touch(field(4, 1), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(GREEN, outline(field(4, 1)));
		assertEquals(WHITE, outline(field(1, 1)));
		// Animation 1 is selected again, so the size buttons below act on it.
		touch(field(1, 1), MotionEvent.ACTION_DOWN, 1, 1);

		click(dialog.findViewById(R.id.set_medium_button));
		assertEquals(2, saved("Animation_1_Size"));
		assertEquals(0, saved("Animation_1_Position"));
		// The saved change is pushed to the home-screen widget at once.
		assertEquals(Collections.singletonList("widget_flipper_2x2_1_1_1: a_1 a_2 a_3"), WidgetViews.shownFlippers(HomeScreen.widgetView(widgetId)));

		drag(field(1, 1), 1, 0);
		assertEquals(8, saved("Animation_1_Position"));
		assertEquals(Collections.singletonList("widget_flipper_2x2_3_1_1: a_1 a_2 a_3"), WidgetViews.shownFlippers(HomeScreen.widgetView(widgetId)));
		// The preview also shows animations 2 and 3, because only this widget's animation 1 was
		// changed.
		assertEquals(Arrays.asList("widget_flipper_2x2_2_2_1: a_1 a_2 a_3", "widget_flipper_2x2_2_2_2: a_1 a_2 a_3",
				"widget_flipper_2x2_3_1_1: a_1 a_2 a_3"), WidgetViews.shownFlippers(activity.findViewById(R.id.widget_preview)));
	}

	@Test
	public void resizeInTheCornerShiftsTheAnimationToWhereItFits() {
		// Animations 2 and 3 are turned off so that nothing blocks the move.
		openEditor("Animation_1_Size", 1, "Animation_1_Position", 19, "Animation_2_Enabled", false, "Animation_3_Enabled", false);
		click(dialog.findViewById(R.id.set_medium_button));
		assertEquals(2, saved("Animation_1_Size"));
		// Medium cannot grow in place from position 19. The editor saves position 7 instead, and
		// the selection is then outlined at field (4, 3).
		assertEquals(7, saved("Animation_1_Position"));
		assertEquals(GREEN, outline(field(4, 3)));
	}

	@Test
	public void resizeThatCannotFitShowsTheOverlapAndSavesNothing() {
		openEditor("Animation_1_Size", 1, "Animation_1_Position", 19, "Animation_2_Size", 3, "Animation_2_Position", 0,
				"Animation_3_Enabled", false);
		click(dialog.findViewById(R.id.set_large_button));
		// A failed resize leaves both prefs as they were set.
		assertEquals(1, saved("Animation_1_Size"));
		assertEquals(19, saved("Animation_1_Position"));
		// the 3x3 area tried last: red where animation 2 stands, green where it is free
		assertEquals(RED, background(field(3, 2)));
		assertEquals(GREEN, background(field(5, 4)));
		// closed before the overlap is cleared a second later
		dialog.dismiss();
		// Advancing the clock one second runs the delayed clear while the dialog is already
		// closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void dragOntoAnotherAnimationShowsRedAndSnapsBackOnRelease() {
		openEditor("Animation_1_Size", 1, "Animation_1_Position", 0, "Animation_2_Size", 1, "Animation_2_Position", 1,
				"Animation_3_Enabled", false);
		View start = field(1, 1);
		touch(start, MotionEvent.ACTION_DOWN, start.getWidth() / 2, start.getHeight() / 2);
		// At 1.5 field widths from the left edge, the finger is over field (1, 2), where animation
		// 2 stands.
		touch(start, MotionEvent.ACTION_MOVE, start.getWidth() * 1.5f, start.getHeight() / 2);
		// While the finger is held over animation 2, the position already reads 1.
		assertEquals(1, saved("Animation_1_Position"));
		assertEquals(RED, outline(field(1, 2)));
		touch(start, MotionEvent.ACTION_UP, start.getWidth() * 1.5f, start.getHeight() / 2);
		// Release over an occupied place snaps back, and position 0 is saved again.
		assertEquals(0, saved("Animation_1_Position"));
		assertEquals(GREEN, outline(field(1, 1)));
	}

	@Test
	public void adjustWithEveryAnimationOffAsksToTurnOneOn() {
		openEditor("Animation_1_Enabled", false, "Animation_2_Enabled", false, "Animation_3_Enabled", false);
		// With every animation off, the dialog is a message asking to turn one on, not the grid.
		assertEquals(activity.getString(R.string.alert_enable_animation_message), shadowOf(dialog).getMessage());
	}
}
