/*
 * Applies a colour picked in the slider colour dialog. which serves both as the sliderColors entry
 * and as the index into SliderFragment.knobRes. Every colour except black can belong to only one
 * slider: sliders already holding it are set back to black, and their knobs are updated if their
 * page fragment is active. The chosen slider then takes the colour and its knob, and the dialog
 * closes.
 */
package com.rennerex.cerrgb;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import com.rennerex.cerrgb.MainActivity.SliderFragment;
import com.rennerex.cerrgb.MainActivity.SliderPagerAdapter;

class SliderColorChoiceListener implements DialogInterface.OnClickListener {

	final SliderColorLongClickListener owner;

	private final int				sliderPos;
	private final NewSlider	slider;

	SliderColorChoiceListener(SliderColorLongClickListener owner, int sliderPos, NewSlider slider) {

		this.owner = owner;

		this.sliderPos = sliderPos;

		this.slider = slider;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SliderPagerAdapter adapter = ((MainActivity) owner.fragment.getActivity()).sliderAdapter;
		ViewPager pager = ((MainActivity) owner.fragment.getActivity()).sliderPager;

		if (which != MainActivity.COLOR_BLACK) // black may be used by several sliders
		{
			// clear other sliders from this color
			for (int j = 0; j < MainActivity.sliderColors.length; j++)
				if (MainActivity.sliderColors[j] == which) {
					MainActivity.sliderColors[j] = MainActivity.COLOR_BLACK;
					// Sliders are grouped five per page, so global index j is page j / 5, slot j %
					// 5. For example, 7 is page 1, slot 2.
					SliderFragment f = adapter.getActiveFragment(pager, j / 5);
					if (f != null && f.sliders[j % 5] != null)
						f.sliders[j % 5].setKnobResource(SliderFragment.knobRes[MainActivity.COLOR_BLACK]);
				}
		}

		MainActivity.sliderColors[sliderPos] = which;
		slider.setKnobResource(SliderFragment.knobRes[which]);

		dialog.dismiss();
	}

}
