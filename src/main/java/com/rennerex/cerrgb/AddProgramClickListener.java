/*
 * Handles the tap that creates a new program. The new id is one above the last listed program's
 * id, or 0 when the list is empty. The program is appended, the adapter is refreshed, and the
 * program opens in the editor as a first edit.
 */
package com.rennerex.cerrgb;

import android.view.View;
import android.view.View.OnClickListener;

import com.rennerex.cerrgb.MainActivity.ProgramFragment;

class AddProgramClickListener implements OnClickListener {

	final ProgramFragment fragment;

	private final MainActivity activity;

	AddProgramClickListener(ProgramFragment fragment, MainActivity activity) {

		this.fragment = fragment;

		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Ids follow list order. For example, if the last entry has id 4, the new program gets id
		// 5.
		int newid = activity.programs.size() == 0 ? 0 : activity.programs.get(activity.programs.size() - 1).getId() + 1;
		cProgram newprog = new cProgram(activity, newid);
		activity.programs.add(newprog);
		activity.programAdapter.notifyDataSetChanged();
		activity.editProgram(newprog);
		// These flags mark the program as newly created; a long press on an existing program opens
		// the editor with firstEdit false instead.
		activity.firstEdit = true;
		activity.okToSaveNewProgram = false;
	}

}
