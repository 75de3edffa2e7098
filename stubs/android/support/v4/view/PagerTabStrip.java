/*
 * Stand-in for the support library's PagerTabStrip, which support-v4 r7 lacks: r7's
 * PagerTitleStrip plus the three setters the app calls. The indicator is a bar drawn under the
 * current title; text size and the side titles' alpha apply to the strip's title views.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Unlike the support library's PagerTabStrip, tapping a side title here does not change page.
 */
public class PagerTabStrip extends PagerTitleStrip {
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;

	public PagerTabStrip(Context context) {
		this(context, null);
	}

	public PagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	public void setTabIndicatorColor(int color) {
		indicatorPaint.setColor(color);
		invalidate();
	}

	/** Children 0, 1 and 2 are r7's previous, current and next titles. */
	public void setTextSize(int unit, float size) {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextSize(unit, size);
		}
	}

	public void setNonPrimaryAlpha(float alpha) {
		int color = ((TextView) getChildAt(1)).getCurrentTextColor();
		int sideColor = Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
		((TextView) getChildAt(0)).setTextColor(sideColor);
		((TextView) getChildAt(2)).setTextColor(sideColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TextView current = (TextView) getChildAt(1);
		canvas.drawRect(current.getLeft(), getHeight() - indicatorHeight, current.getRight(), getHeight(), indicatorPaint);
	}
}
