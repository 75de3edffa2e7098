package com.cydaren.livewidget.customComponents;

import android.content.Context;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

/**
 * Text view whose text size shrinks to fit its width; the served AutofitTextView does the work.
 */
public class AutoResizeTextView extends AutofitTextView {

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * All constructors only forward, so the view inflates from XML with or without a style.
	 */
	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
