/*
 * Long-press handler that opens the program in the editor with firstEdit false, marking an
 * existing program rather than a new one. It returns true, so no click follows.
 */
package com.rennerex.cerrgb;

import android.view.View;
import android.view.View.OnLongClickListener;

import com.rennerex.cerrgb.MainActivity.ProgramFragment;

class ProgramLongClickListener implements OnLongClickListener {

	final ProgramFragment fragment;

	private final MainActivity	activity;
	private final cProgram			program;

	ProgramLongClickListener(ProgramFragment fragment, MainActivity activity, cProgram program) {

		this.fragment = fragment;

		this.activity = activity;

		this.program = program;

	}

	@Override
	public boolean onLongClick(View v) {
		activity.editProgram(program);
		activity.firstEdit = false;
		return true;
	}

}
