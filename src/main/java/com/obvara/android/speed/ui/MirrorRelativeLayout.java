package com.obvara.android.speed.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * Mirror mode capable RelativeLayout. Scales relative to a horizontal axis in mirror mode
 * @see setMirrorModeEnabled
 */
public class MirrorRelativeLayout extends RelativeLayout {

	private final static String STATE_INSTANCESTATE = "com.obvara.speed.STATE_INSTANCE";
	private final static String STATE_MIRROR_ENABLED = "com.obvara.speed.STATE_MIRROR";

	private boolean mirrorModeEnabled = false;

	public MirrorRelativeLayout(Context context) {
		super(context);
	}

	public MirrorRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MirrorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Disables the drawing cache
	 */
	public void init() {
		// Drawing cache is turned off here, so this must be called explicitly; the constructors do
		// not call it.
		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(true);
	}

	/**
	 * Enable or disable mirror mode
	 * @param mirrorModeEnabled enables or disables mirror mode
	 */
	public void setMirrorModeEnabled(final boolean mirrorModeEnabled) {
		this.mirrorModeEnabled = mirrorModeEnabled;
		// postInvalidate lets this be called off the UI thread and redraws with the new
		// orientation.
		postInvalidate();
	}

	/**
	 * Helper method to toggle mirror mode
	 */
	public void toggleMirrorMode() {
		setMirrorModeEnabled(!mirrorModeEnabled);
	}

	/**
	 * Returns boolean which indicates if mirror mode is enabled
	 * @return boolean which indicates if mirror mode is enabled
	 */
	public boolean isMirrorModeEnabled() {
		return mirrorModeEnabled;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The flag is read once, so a change from another thread can't split the save from the
		// restore below.
		final boolean mirrored = mirrorModeEnabled;
		if (mirrored) {
			// upside down
			canvas.save();
			// The pivot is the vertical centre, so y maps to height - y; the save here is matched
			// only by the restore below.
			canvas.scale(1f, -1f, 0f, getHeight() / 2f);
		}

		super.dispatchDraw(canvas);

		if (mirrored) {
			canvas.restore();
		}
	}

	@Override
	public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
		// invalidate whole layout
		invalidate();
		return super.invalidateChildInParent(location, dirty);
	}

	/*
	 * Fix touch functions for mirror mode
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		if (mirrorModeEnabled) {
			// Touch coordinates are flipped the same way as the drawing (y becomes height - y), so
			// children receive events where they appear on screen. The event object is changed in
			// place.
			ev.setLocation(ev.getX(), getHeight() - ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The superclass state is nested inside the Bundle under its own key so it can be handed
		// back unchanged on restore.
		bundle.putParcelable(STATE_INSTANCESTATE, super.onSaveInstanceState());
		bundle.putBoolean(STATE_MIRROR_ENABLED, mirrorModeEnabled);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// The flag is read before the superclass state is restored; a Bundle without the key
			// yields false.
			mirrorModeEnabled = bundle.getBoolean(STATE_MIRROR_ENABLED);
			super.onRestoreInstanceState(bundle.getParcelable(STATE_INSTANCESTATE));
		} else {
			// States not produced by onSaveInstanceState above go to the superclass unchanged.
			super.onRestoreInstanceState(state);
		}
	}

}
