/*
 * Vertical slider view that draws a scaled knob bitmap over a stretched background and maps the
 * knob's height to an integer from 0 to maxVal. A press off the knob jumps the value to the finger
 * through backTouch. A press on the knob, and every later event, goes to knobTouch, which keeps
 * the grab offset in startY. Every path ends in the int setValue, which clamps, vibrates at the
 * ends, notifies the listener and redraws. onSizeChanged lays out the knob column and background
 * from the view size, and onDraw places the knob from value.
 */
package com.rennerex.cerrgb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

public class NewSlider extends View {

	private OnValueChangedListener	onValueChangedListener;
	private int											value			= 0;
	private final static int				minVal		= 0;
	private int											maxVal		= 255;
	/**
	 * y is the last touch position. startY is the finger's distance below the knob top when a drag
	 * begins, which lets later moves be turned back into a value.
	 */
	private float										y, startY;

	private int											paddingRight	= 0;

	private int											knobWidth, knobHeight;

	/**
	 * backMinPercent is the share of the background drawn above the knob centre at its top
	 * position; backMaxPercent is the share drawn below it at its bottom position.
	 */
	private float										backMinPercent, backMaxPercent;
	private Bitmap									knob;
	private Bitmap									background;
	private final RectF							knobRect;
	private final RectF							backRect;

	private Vibrator								vibrator;

	/**
	 * Other values leave knobRect's horizontal bounds as they were.
	 */
	private int											align					= ALIGN_MIDDLE;

	public static final int					ALIGN_MIDDLE	= 0, ALIGN_LEFT = 1;

	public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
		this.onValueChangedListener = onValueChangedListener;
	}

	/**
	 * The background is decoded at its own size and stretched into backRect when drawn. The
	 * rectangles get their real bounds in onSizeChanged.
	 */
	public NewSlider(Context context, int back, float backMinPerc, float backMaxPerc, int knob, int knobWidth, int knobHeight) {
		super(context);
		backMinPercent = backMinPerc;
		backMaxPercent = backMaxPerc;
		background = BitmapFactory.decodeResource(getResources(), back);
		Bitmap k = BitmapFactory.decodeResource(getResources(), knob);
		this.knobWidth = knobWidth;
		this.knobHeight = knobHeight;
		this.knob = Bitmap.createScaledBitmap(k, knobWidth, knobHeight, true);
		knobRect = new RectF();
		backRect = new RectF();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * startVal is stored as given, without clamping and without calling the listener.
	 */
	public NewSlider(Context context, int back, float backMinPerc, float backMaxPerc, int knob, int knobWidth, int knobHeight, int startVal) {
		this(context, back, backMinPerc, backMaxPerc, knob, knobWidth, knobHeight);
		value = startVal;
	}

	/**
	 * The knob is always recentred horizontally here, whatever align is set to.
	 */
	public void setKnobResource(int resource, int knobWidth, int knobHeight) {
		Bitmap knob = BitmapFactory.decodeResource(getResources(), resource);
		this.knobWidth = knobWidth;
		this.knobHeight = knobHeight;
		this.knob = Bitmap.createScaledBitmap(knob, knobWidth, knobHeight, true);
		knobRect.left = (getWidth() - this.knobWidth) / 2;
		knobRect.right = knobRect.left + this.knobWidth;
		invalidate();
	}

	public void setKnobResource(int resource) {
		setKnobResource(resource, knobWidth, knobHeight);
	}

	/**
	 * Uses the same formula as onSizeChanged but with the current height. Before layout,
	 * getHeight() is 0, and the next size change recomputes the rectangle anyway.
	 */
	public void setBackBitmap(int back, float backMinPerc, float backMaxPerc) {
		backMinPercent = backMinPerc;
		backMaxPercent = backMaxPerc;
		background = BitmapFactory.decodeResource(getResources(), back);
		float temp = getHeight() - knobHeight;
		temp = temp / (1.0f - backMaxPercent - backMinPercent);
		backRect.top = knobHeight / 2 - backMinPercent * temp;
		backRect.bottom = backRect.top + temp;
		backRect.right = getWidth();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		switch (align) {
		case ALIGN_MIDDLE:
			knobRect.left = (w - knobWidth) / 2;
			knobRect.right = knobRect.left + knobWidth;
			break;
		case ALIGN_LEFT:
			knobRect.left = 0;
			knobRect.right = knobRect.left + knobWidth;
			break;
		}

		// The stretched background height is the knob travel divided by the visible share. For
		// example, h 300, knob 40, min and max 0.1: travel 260, temp 325, top 20 − 32.5 = −12.5,
		// bottom 312.5.
		float temp = h - knobHeight;
		temp = temp / (1.0f - backMaxPercent - backMinPercent);
		backRect.top = knobHeight / 2 - backMinPercent * temp;
		backRect.bottom = backRect.top + temp;
		backRect.right = w;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		float temp = getHeight() - knobHeight;
		// maxVal puts the knob top at 0 and 0 puts it at height − knobHeight. For example, height
		// 300, knob 40, value 128 gives a top of about 129.5.
		float val = 1.0f - (float) value / maxVal;
		knobRect.top = temp * val;
		knobRect.bottom = knobRect.top + knobHeight;

		// The left edge stays 0. The right edge is refreshed on every draw, so a padding change
		// shows on the next redraw.
		backRect.right = getWidth() - paddingRight;

		canvas.drawBitmap(background, null, backRect, null);

		canvas.drawBitmap(knob, null, knobRect, null);
	}

	/**
	 * Does not request a redraw itself.
	 */
	public void setPaddingRight(int padd) {
		paddingRight = padd;
	}

	public void setAlign(int align) {
		this.align = align;
		switch (align) {
		case ALIGN_MIDDLE:
			knobRect.left = (getWidth() - knobWidth) / 2;
			knobRect.right = knobRect.left + knobWidth;
			break;
		case ALIGN_LEFT:
			knobRect.left = 0;
			knobRect.right = knobRect.left + knobWidth;
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Finds the knob top the same way onDraw does. A press outside top..top + knobHeight
		// counts as a background hit.
		final float maxY = getHeight() - knobHeight;

		float temp = 1.0f - (float) value / maxVal;
		temp = maxY * temp;

		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (e.getY() < temp || e.getY() > (temp + knobHeight))// back hit
				backTouch(e);
			else
				// knob hit
				knobTouch(e);

			break;

		// Moves, releases and other actions all go to knobTouch, which only acts on down and move.
		default:
			knobTouch(e);
		}

		return true;
	}

	private void backTouch(MotionEvent e) {
		final float maxY = getHeight() - knobHeight;
		y = e.getY();
		startY = knobHeight / 2.0f;
		// Centres the knob on the finger. For example, height 300, knob 40, y 150 gives 0.5, which
		// becomes 128. Setting startY to half the knob lets a following move keep dragging from
		// the knob centre.
		setValue(1.0f - ((y - knobHeight / 2) / maxY), true);
	}

	private void knobTouch(MotionEvent e) {
		float temp = getHeight() - knobHeight;
		float dest = 1.0f - (float) value / maxVal;

		dest = dest * temp;

		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			y = e.getY();
			// Keeps the finger's offset below the knob top so the knob does not jump when the drag
			// starts.
			startY = e.getY() - dest;
			break;
		case MotionEvent.ACTION_MOVE:
			// The knob follows the finger, less the grab offset; setValue clamps the result to
			// 0..maxVal.
			y = e.getY();
			if (y < startY)
				y = startY;
			if (y > startY + temp)
				y = startY + temp;
			setValue((1.0f - ((y - startY) / temp)), true);
			break;
		}

	}

	/**
	 * The float setters take a fraction of maxVal and round it. For example, 0.5 becomes
	 * round(127.5) = 128.
	 */
	public void setValue(float d, boolean vibrate) {
		setValue(Math.round(maxVal * d), vibrate);
	}

	public void setValue(float d) {
		setValue(Math.round(maxVal * d), false);
	}

	public void setValue(int v, boolean vibrate) {
		setValue(v, vibrate, true);
	}

	public void setValue(int v) {
		setValue(v, false, true);
	}

	/**
	 * Returns without effect when the clamped value equals the current one, so repeated hits at an
	 * end neither vibrate nor notify again.
	 */
	public void setValue(int v, boolean vibrate, boolean callListener) {
		if (v < minVal)
			v = minVal;
		if (v > maxVal) // border hits
			v = maxVal;
		if (v != value) {
			if (vibrate) { // vibrate on borders
				// Since v differs from value here, this fires only on arriving at 0 or maxVal.
				if ((value < maxVal) && v == maxVal || (value > minVal) && (v == minVal)) {
					vibrator.vibrate(20);
				}
			}
			value = v;
			// With callListener false the value changes silently, but the view still redraws.
			if (callListener) // callListener
				if (onValueChangedListener != null)
					onValueChangedListener.onValueChanged(this, v);
			invalidate();
		}
	}

	public int getValue() {
		return value;
	}

	public interface OnValueChangedListener {

		void onValueChanged(NewSlider slider, int val);

	}

}
