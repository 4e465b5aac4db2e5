/*
 * Tap handler that switches the running program using the shared myApplication.running flag.
 * Tapping the running program stops and resets it and removes its blinking button. Tapping another
 * program while one runs first stops and resets every running program, then selects this one. With
 * nothing running, the program is simply selected. In both select cases the program starts only if
 * myApplication.frozen is false, its button blinks, and program-specific wait and speed values are
 * pushed into the sliders and their listeners.
 */
package com.rennerex.cerrgb;

import android.view.View;
import android.view.View.OnClickListener;

import com.rennerex.cerrgb.MainActivity.ProgramFragment;

class ProgramClickListener implements OnClickListener {

	final ProgramFragment fragment;

	private final cProgram			program;
	private final MainActivity	activity;

	ProgramClickListener(ProgramFragment fragment, cProgram program, MainActivity activity) {

		this.fragment = fragment;

		this.program = program;

		this.activity = activity;

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		if (myApplication.running && program.isRunning()) { // stop program straight
																												// away
			myApplication.running = false;
			program.stop();
			program.reset();
			activity.removeBlinkButton(program.button);

		} else if (myApplication.running && !program.isRunning()) { // stop and
																																// start
			for (cProgram p : activity.programs) {
				if (p != null && p.isRunning()) {
					p.stop();
					p.reset();
					activity.removeBlinkButton(p.button);
				}
			}
			// The selection is recorded even when freezing prevents the start.
			activity.program = program;
			if (!myApplication.frozen) // only start if not frozen
				program.start();
			activity.addBlinkbutton(program.button);
			myApplication.running = true;
			if (program.isProgramSpecificTimes()) {
				activity.waitSlider.setValue(program.getProgramWait());
				activity.waitSlider.callListener();
				activity.speedSlider.setValue(program.getProgramSpeed());
				activity.speedSlider.callListener();
			}
		} else { // start program
			if (!myApplication.frozen) // only start if not frozen
				program.start();
			activity.program = program;
			activity.addBlinkbutton(program.button);
			myApplication.running = true;
			if (program.isProgramSpecificTimes()) {
				activity.waitSlider.setValue(program.getProgramWait());
				activity.waitSlider.callListener();
				activity.speedSlider.setValue(program.getProgramSpeed());
				activity.speedSlider.callListener();
			}
		}
	}

}
