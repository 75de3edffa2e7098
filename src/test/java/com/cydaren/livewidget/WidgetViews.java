/*
 * Turns a view tree into plain values for assertions and saves views as PNG files. shownFlippers
 * walks the tree depth first and records each visible ViewFlipper as its id entry name followed by
 * the resource names of its frames. It does not look inside a flipper. saveScreenshot measures and
 * lays out a view at the given size, then draws it into a bitmap and writes that bitmap to disk.
 */
package com.cydaren.livewidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Reads what the flippers of a widget layout show, and saves views as pictures. */
public class WidgetViews {

	/** One entry per visible flipper: "widget_flipper_3x3_1: a_1 a_2 a_3". */
	public static List<String> shownFlippers(View root) {
		// Entries keep the view-tree order in which the flippers are met.
		List<String> shown = new ArrayList<>();
		collect(root, shown);
		return shown;
	}

	private static void collect(View view, List<String> shown) {
		if (view instanceof ViewFlipper) {
			ViewFlipper flipper = (ViewFlipper) view;
			// Only the flipper's own visibility is checked, not the visibility of its parents.
			if (flipper.getVisibility() == View.VISIBLE) {
				// The flipper must have a resource id, or getResourceEntryName throws.
				StringBuilder frames = new StringBuilder(view.getResources().getResourceEntryName(view.getId()) + ":");
				for (int i = 0; i < flipper.getChildCount(); i++) {
					frames.append(' ').append(frameName(flipper.getChildAt(i)));
				}
				shown.add(frames.toString());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}

	/**
	 * Returns root first, then matches found depth first in its children, including nested ones.
	 */
	public static List<View> allWithId(View root, int id) {
		List<View> found = new ArrayList<>();
		if (root.getId() == id) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(allWithId(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return found;
	}

	static String frameName(View frame) {
		// Each frame must be an ImageView whose drawable was created from a resource, because the
		// shadow records that resource id.
		int resId = shadowOf(((ImageView) frame).getDrawable()).getCreatedFromResId();
		return frame.getResources().getResourceEntryName(resId);
	}

	public static File saveScreenshot(View view, int width, int height, String name) throws Exception {
		// EXACTLY forces the given size. A width or height of 0 makes createBitmap throw.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The screenshots.dir system property overrides the default folder.
		File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
		dir.mkdirs();
		File file = new File(dir, name);
		// try-with-resources closes the stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
