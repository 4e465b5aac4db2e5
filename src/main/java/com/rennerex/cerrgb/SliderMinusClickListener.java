/*
 * Steps the slider down by one, with vibration and listener notification. At 0 it calls the
 * button's stopCallbacks instead of changing the value.
 */
package com.rennerex.cerrgb;

import android.view.View;
import android.view.View.OnClickListener;

import com.rennerex.cerrgb.MainActivity.SliderFragment;
import com.wyvern.android.views.ClickerButton;

class SliderMinusClickListener implements OnClickListener {

	final SliderFragment fragment;

	private final NewSlider		slider;
	private final ClickerButton	minus;

	SliderMinusClickListener(SliderFragment fragment, NewSlider slider, ClickerButton minus) {

		this.fragment = fragment;

		this.slider = slider;

		this.minus = minus;

	}

	@Override
	public void onClick(View v) {
		if (slider.getValue() == 0)
			minus.stopCallbacks();
		else
			slider.setValue(slider.getValue() - 1, true, true);
	}

}
