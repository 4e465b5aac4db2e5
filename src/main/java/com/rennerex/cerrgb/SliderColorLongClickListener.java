/*
 * Long press on a slider opens a single-choice dialog titled with the slider's one-based number
 * and listing six colours. The list order has to match the colour indices, because
 * sliderColors[sliderPos] selects the checked item and the chosen position is stored as the
 * colour.
 */
package com.rennerex.cerrgb;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnLongClickListener;

import com.rennerex.cerrgb.MainActivity.SliderFragment;

class SliderColorLongClickListener implements OnLongClickListener {

	final SliderFragment fragment;

	private final int				sliderPos;
	private final NewSlider	slider;

	SliderColorLongClickListener(SliderFragment fragment, int sliderPos, NewSlider slider) {

		this.fragment = fragment;

		this.sliderPos = sliderPos;

		this.slider = slider;

	}

	@Override
	public boolean onLongClick(View v) {
		// Tapping outside the dialog cancels it without changing the colour.
		new AlertDialog.Builder(v.getContext()).setTitle(String.valueOf(sliderPos + 1) + ". " + fragment.getActivity().getResources().getString(R.string.Slider_color)).setSingleChoiceItems(new String[] { fragment.getResources().getString(R.string.black), fragment.getResources().getString(R.string.red), fragment.getResources().getString(R.string.green), fragment.getResources().getString(R.string.blue), fragment.getResources().getString(R.string.amber), fragment.getResources().getString(R.string.white) }, MainActivity.sliderColors[sliderPos], new SliderColorChoiceListener(this, sliderPos, slider)).show().setCanceledOnTouchOutside(true);
		return true;
	}

}
