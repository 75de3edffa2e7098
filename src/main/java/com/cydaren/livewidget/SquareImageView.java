/*
 * An ImageView that lets normal measuring set its width and then uses that width as its height
 * too, so it is always laid out square.
 */
package com.cydaren.livewidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView measured square: its height follows its width.
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The super call works out the width first; the height spec is then ignored.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
