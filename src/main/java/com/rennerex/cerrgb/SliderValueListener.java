/*
 * Handles slider changes by storing the value in MainActivity.sliderValues, showing it padded to
 * three digits, and forwarding it to the activity.
 */
package com.rennerex.cerrgb;

import android.widget.TextView;

import com.rennerex.cerrgb.MainActivity.SliderFragment;
import com.rennerex.cerrgb.NewSlider.OnValueChangedListener;

class SliderValueListener implements OnValueChangedListener {

	final SliderFragment fragment;

	SliderValueListener(SliderFragment fragment) {

		this.fragment = fragment;

	}

	@Override
	public void onValueChanged(NewSlider slider, int val) {
		// The content description must hold the slider's decimal index, and the tag must be its
		// value TextView.
		int pos = Integer.parseInt(slider.getContentDescription().toString());
		TextView v = (TextView) slider.getTag();
		MainActivity.sliderValues[pos] = val;
		v.setText(String.format("%03d", val));
		((MainActivity) fragment.getActivity()).sliderValueChanged(pos, val);
	}

}
