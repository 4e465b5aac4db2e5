/*
 * A tap on either button steps the value by one. A long press posts the ticker on the handler,
 * which repeats the step and speeds up until the button's touch listener sees release or cancel.
 * setValue clamps to min..max and rewrites the label as the label text plus value + displayOffset,
 * zero-padded to zeroCount digits. It then calls the listener. setMin, setMax and setDisplayOffset
 * all go through setValue.
 */
package com.rennerex.cerrgb;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

/**************************************************/
/*  NumberChanger
 * 
 *  Shows a label and gives buttons to change a certain integer value.
 */

public class NumberChanger extends LinearLayout {

	private String												labelText;
	/**
	 * displayOffset affects only the shown number; value and the listener's argument do not
	 * include it. For example, value 0, offset 1 and zeroCount 3 show 001.
	 */
	private int														min, max, displayOffset;
	private OnValueChangedListener				listener;
	private int														value;
	private int														zeroCount	= 3;
	private Handler												handler;
	/**
	 * Each run steps by longdir and reschedules itself. On run 21 the delay drops from 50 to 16
	 * ms; on run 51 it drops to 8 ms and the step doubles, once. Clamping at min or max does not
	 * stop the ticker; only release or cancel does.
	 */
	private Runnable											ticker		= new Runnable() {
																									@Override
																									public void run() {
																										setValue(value + longdir);
																										accel++;
																										if (timeout > 16 && accel > 20) {
																											timeout = 16;
																										} else if (timeout > 8 && accel > 50) {
																											timeout = 8;
																											longdir = longdir * 2;
																										}
																										handler.postAtTime(this, SystemClock.uptimeMillis() + timeout);
																									}
																								};

	/**
	 * Repeat state shared by both buttons: longdir is the step (0 when idle), accel counts runs,
	 * and timeout is the delay in ms. Release restores 0, 0 and 50.
	 */
	private int														longdir		= 0;
	private int														accel			= 0;
	private int														timeout		= 50;

	private TextView											label;

	public void setListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
		setValue(value);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
		setValue(value);
	}

	public int getDisplayOffset() {
		return displayOffset;
	}

	public void setDisplayOffset(int displayOffset) {
		this.displayOffset = displayOffset;
		setValue(value);
	}

	public NumberChanger(Context context, String label, int value, int min, int max, int displayOffset) {
		super(context);
		labelText = label;
		this.min = min;
		this.max = max;
		this.displayOffset = displayOffset;

		// Created on the constructing thread, so the ticker runs on that thread's looper.
		handler = new Handler();

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		this.setPadding(0, 15, 0, 15);

		ImageView plus = new ImageView(context);
		plus.setId(2);
		plus.setImageResource(R.drawable.number_plus_selector);
		plus.setScaleType(ScaleType.FIT_CENTER);
		plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setValue(NumberChanger.this.value + 1);
			}
		});
		plus.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Removing first keeps a second long press from running two tickers at once.
				handler.removeCallbacks(ticker);
				longdir = 1;
				handler.postAtTime(ticker, SystemClock.uptimeMillis() + timeout);
				return true;
			}
		});
		plus.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Release or cancel resets the repeat state. Returning false lets the click and
				// long-click handling still run.
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					longdir = 0;
					accel = 0;
					timeout = 50;
					handler.removeCallbacks(ticker);
				}
				return false;
			}
		});

		ImageView minus = new ImageView(context);
		minus.setId(3);
		minus.setImageResource(R.drawable.number_minus_selector);
		minus.setScaleType(ScaleType.FIT_CENTER);
		minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setValue(NumberChanger.this.value - 1);
			}
		});
		minus.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				handler.removeCallbacks(ticker);
				longdir = -1;
				handler.postAtTime(ticker, SystemClock.uptimeMillis() + timeout);
				return true;
			}
		});
		minus.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same reset as the plus button, since both buttons share one ticker.
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					longdir = 0;
					accel = 0;
					timeout = 50;
					handler.removeCallbacks(ticker);
				}
				return false;
			}
		});

		this.label = new TextView(context);
		this.label.setId(1);
		this.label.setGravity(Gravity.CENTER);
		this.label.setTypeface(Typeface.DEFAULT_BOLD);
		// Text size is one twenty-fourth of the screen height.
		this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.dm.heightPixels / 24.0f);
		// Zero width with equal weights splits the row into three equal columns.
		LinearLayout.LayoutParams plusLP = new LayoutParams(0, LayoutParams.MATCH_PARENT); // set params with weight
		plusLP.weight = 1.0f;
		LinearLayout.LayoutParams labelLP = new LayoutParams(0, LayoutParams.MATCH_PARENT); // set params with weight
		labelLP.weight = 1.0f;
		LinearLayout.LayoutParams minusLP = new LayoutParams(0, LayoutParams.MATCH_PARENT); // set params with weight
		minusLP.weight = 1.0f;

		this.addView(minus, minusLP);
		this.addView(this.label, labelLP);
		this.addView(plus, plusLP);

		// The listener is not set yet, so the initial value is clamped and shown without a
		// callback.
		setLabel(label);
		setValue(value);

	}

	/**
	 * Redraws the label without notifying the listener.
	 */
	public void setZeroCount(int count) {
		zeroCount = count;
		label.setText(labelText + String.format("\n%0" + zeroCount + "d", value + displayOffset));
	}

	public int getValue() {
		return value;
	}

	/**
	 * Notifies on every call, even when the value is unchanged. If max is below min, min wins
	 * because it is checked last.
	 */
	public void setValue(int value) {
		if (value >= max)
			value = max;
		if (value <= min)
			value = min;
		this.value = value;
		label.setText(labelText + String.format("\n%0" + zeroCount + "d", value + displayOffset));
		if (listener != null)
			listener.valueChanged(this, value);
	}

	/**
	 * Changes only the text and does not notify.
	 */
	public void setLabel(String label) {
		labelText = label;
		this.label.setText(labelText + String.format("\n%0" + zeroCount + "d", value + displayOffset));
	}

	public interface OnValueChangedListener {

		public void valueChanged(NumberChanger changer, int value);

	}

}
