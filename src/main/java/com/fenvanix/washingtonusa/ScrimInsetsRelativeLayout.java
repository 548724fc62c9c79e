/*
 * Relative layout that draws a scrim drawable over the inset strips on top of its children,
 * reading the ScrimInsetsFrameLayout styleable like the other scrim layouts. fitSystemWindows
 * stores a copy of the system window insets and enables drawing when a drawable exists; draw then
 * fills the top, bottom, left and right strips. Attaching and detaching set the drawable's
 * callback so it can invalidate this view.
 */
package com.fenvanix.washingtonusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

	/**
	 * Null when the attribute is unset, in which case draw paints nothing.
	 */
	private Drawable scrimDrawable;

	/**
	 * Null until fitSystemWindows runs, so no scrim is drawn before then.
	 */
	private Rect insets;

	/**
	 * Shared by all four strips so no Rect is allocated per frame.
	 */
	private Rect scrimBounds = new Rect();

	private InsetsCallback insetsCallback;
	public interface InsetsCallback {
	};

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if(attributesArray == null)
			return;

		// Reads index 0, the styleable's first attribute, then recycles the array.
		scrimDrawable = attributesArray.getDrawable(0);

		attributesArray.recycle();

		// Drawing stays off until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		// Example: 1080x1920 with insets top 63, bottom 126, left 0, right 0 fills (0,0,1080,63)
		// and (0,1794,1080,1920), and the side strips have zero width.
		if(insets != null && scrimDrawable != null) {
			int savedCount = canvas.save();
			// Compensates for scrolling so the strips stay on the visible edges.
			canvas.translate(getScrollX(), getScrollY());

			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// The side strips start below the top strip and end above the bottom strip, so the
			// corners are painted once.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(savedCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the caller's Rect do not alter the stored insets.
		this.insets = new Rect(insets);

		setWillNotDraw(scrimDrawable == null);

		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// Returning true consumes the insets; super is skipped, so they are not applied as
		// padding.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if(scrimDrawable != null)
			scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if(scrimDrawable != null)
			scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
