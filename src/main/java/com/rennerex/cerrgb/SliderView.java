package com.rennerex.cerrgb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A labelled vertical slider from 0 to 255: the name on top, the value label under it, then the
 * slider. The value is shown plain ("%03d"), as a percent of 255, or as seconds (see getSecond).
 * WAIT and SPEED show a program's fade/hold progress in a bar right of the slider; a level slider
 * can have a dimmer strip left of it. Both strips span the travel of the knob's centre.
 */
public class SliderView extends RelativeLayout {

	/** WAIT: 0..255 maps linearly to 0..10 s, so 255 is 10000 ms and 128 is 5020 ms ("5.02s"). */
	private static final int				MAX_SECOND_MS	= 10000;

	private OnValueChangedListener	onValueChangedListener;

	/**
	 * The number the caller gives the slider: 0 for the masters, and for the palette's amber and
	 * white their places in the lamp's R, G, B, W, A order (4 and 3). Only kept with the slider.
	 */
	private final int								identifier;

	private final NewSlider					slider;
	private final TextView					idTv;
	public final TextView						valTv;
	private ProgressView						progress;
	private BrightnessSelectView		dimmer;
	private int											dimmerColor		= Color.WHITE;

	private boolean									showAsSecond	= false;
	private boolean									showAsPercent	= false;
	private boolean									coloredOut		= false;

	private final int								knobHeight;

	public SliderView(Context context, int identifier, String idText) {
		this(context, identifier, idText, false, 0);
	}

	public SliderView(Context context, int identifier, String idText, int startValue) {
		this(context, identifier, idText, false, startValue);
	}

	public SliderView(Context context, int identifier, String idText, boolean showProgress, int startValue) {
		super(context);
		this.identifier = identifier;

		RelativeLayout.LayoutParams lp;

		// The ids let the RelativeLayout rules below refer to siblings, so they must stay distinct
		// within this layout.
		idTv = new TextView(context);
		idTv.setId(1);
		idTv.setText(idText);
		idTv.setGravity(Gravity.CENTER);
		idTv.setTextColor(Color.WHITE);
		idTv.setTypeface(null, Typeface.BOLD);
		idTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(30, 1327));
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MainActivity.getYOnScreen(50, 1327));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(idTv, lp);

		// Same size and look as the palette's value boxes, so amber and white (name hidden) line
		// up with them.
		valTv = new TextView(context);
		valTv.setId(2);
		valTv.setGravity(Gravity.CENTER);
		valTv.setSingleLine();
		valTv.setBackgroundColor(Color.BLACK);
		valTv.setTextColor(Color.YELLOW);
		valTv.setTypeface(null, Typeface.BOLD);
		valTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.037707392f * MainActivity.dm.heightPixels));
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MainActivity.getYOnScreen(100, 1326));
		lp.addRule(RelativeLayout.BELOW, idTv.getId());
		// With the name GONE the label moves up to the top.
		lp.alignWithParent = true;
		addView(valTv, lp);

		// Knob and background as on the channel sliders of the slider pager.
		knobHeight = MainActivity.getYOnScreen(184, 1327);
		slider = new NewSlider(context, R.drawable.slider_bg, 0.03916449086161127f, 0.05613577023498695f,
				R.drawable.slider_knob_black, MainActivity.getXOnScreen(125, 2365), knobHeight, startValue);
		slider.setId(3);
		slider.setOnValueChangedListener(new NewSlider.OnValueChangedListener() {

			public void onValueChanged(NewSlider s, int val) {
				updateText();
				if (onValueChangedListener != null)
					onValueChangedListener.onValueChanged(SliderView.this, val);
			}
		});
		lp = new RelativeLayout.LayoutParams(MainActivity.getXOnScreen(145, 2365), RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, valTv.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.topMargin = MainActivity.getYOnScreen(10, 1327);
		addView(slider, lp);

		if (showProgress) {
			progress = new ProgressView(context);
			addView(progress, stripParams(RelativeLayout.RIGHT_OF));
		}

		updateText();
	}

	// A narrow strip beside the slider, from the knob centre's highest to its lowest position.
	private RelativeLayout.LayoutParams stripParams(int side) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MainActivity.getXOnScreen(25, 2365), RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(side, slider.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, slider.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, slider.getId());
		lp.topMargin = knobHeight / 2;
		lp.bottomMargin = knobHeight / 2;
		return lp;
	}

	public void setOnValueChangedListener(OnValueChangedListener l) {
		onValueChangedListener = l;
	}

	/** Calls the listener with the current value, e.g. after setValue, which does not. */
	public void callListener() {
		if (onValueChangedListener != null)
			onValueChangedListener.onValueChanged(this, getValue());
	}

	public void setKnobResource(int resource) {
		slider.setKnobResource(resource);
	}

	public void setShowAsSecond(boolean b) {
		showAsSecond = b;
		updateText();
	}

	public void setShowAsPercent(boolean b) {
		showAsPercent = b;
		updateText();
	}

	/**
	 * The value label shows the level the slider puts out: its background is the dimmer colour
	 * (white without a dimmer) scaled by the value, with black text on light levels.
	 */
	public void setColoredOut() {
		coloredOut = true;
		updateText();
	}

	public void addDimmer(int color) {
		dimmerColor = color;
		if (dimmer == null) {
			dimmer = new BrightnessSelectView(getContext(), color);
			addView(dimmer, stripParams(RelativeLayout.LEFT_OF));
		} else
			dimmer.setColor(color);
		updateText();
	}

	/** The listener is not called; see callListener. Values are clamped to 0..255. */
	public void setValue(int value) {
		slider.setValue(value, false, false);
		updateText();
	}

	public int getValue() {
		return slider.getValue();
	}

	/** Value over 255; for example, 128 gives about 0.502. */
	public float getPercent() {
		return (float) getValue() / 255f;
	}

	/** The WAIT time in milliseconds: 0..255 gives 0..10000 ms (MAX_SECOND_MS). */
	public int getSecond() {
		return Math.round(getValue() * (float) MAX_SECOND_MS / 255f);
	}

	/** Overrides the label until the value next changes (e.g. "120bpm"). */
	public void setValTvText(String text) {
		valTv.setText(text);
	}

	public void setIdTvVisibility(int visibility) {
		idTv.setVisibility(visibility);
	}

	/**
	 * Fade/hold progress of a running program: 0 is empty, 1 and above full. NaN (0 / 0 from a
	 * zero time) counts as full, since nothing is left to wait for.
	 */
	public void setProgress(float percent) {
		if (progress != null)
			progress.setPercent(Float.isNaN(percent) ? 1 : percent);
	}

	public void setProgressColor(int color) {
		if (progress != null)
			progress.setColor(color);
	}

	private void updateText() {
		int value = getValue();
		if (showAsSecond)
			valTv.setText(myApplication.mFormat.format(getSecond() / 1000f) + "s");
		else if (showAsPercent)
			valTv.setText(myApplication.mFormat.format(getPercent() * 100f) + "%");
		else
			valTv.setText(String.format("%03d", value));

		if (coloredOut) {
			float p = getPercent();
			int out = Color.rgb(Math.round(Color.red(dimmerColor) * p), Math.round(Color.green(dimmerColor) * p),
					Math.round(Color.blue(dimmerColor) * p));
			// Rec. 601 luma decides between black and yellow text.
			float luma = 0.299f * Color.red(out) + 0.587f * Color.green(out) + 0.114f * Color.blue(out);
			valTv.setBackgroundColor(out);
			valTv.setTextColor(luma >= 128 ? Color.BLACK : Color.YELLOW);
		}
	}

	public interface OnValueChangedListener {

		void onValueChanged(SliderView v, int newValue);

	}

}
