/*
 * Steps the slider up by one, with vibration and listener notification. At 255, the slider's
 * default maximum, it calls the button's stopCallbacks instead of changing the value.
 */
package com.rennerex.cerrgb;

import android.view.View;
import android.view.View.OnClickListener;

import com.rennerex.cerrgb.MainActivity.SliderFragment;
import com.wyvern.android.views.ClickerButton;

class SliderPlusClickListener implements OnClickListener {

	final SliderFragment fragment;

	private final NewSlider		slider;
	private final ClickerButton	plus;

	SliderPlusClickListener(SliderFragment fragment, NewSlider slider, ClickerButton plus) {

		this.fragment = fragment;

		this.slider = slider;

		this.plus = plus;

	}

	@Override
	public void onClick(View v) {
		if (slider.getValue() == 255)
			plus.stopCallbacks();
		else
			slider.setValue(slider.getValue() + 1, true, true);
	}

}
