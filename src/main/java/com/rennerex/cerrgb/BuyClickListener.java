/*
 * Shows an information dialog with the buy title and buy message taken from the fragment's
 * resources.
 */
package com.rennerex.cerrgb;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

import com.rennerex.cerrgb.MainActivity.ProgramFragment;

class BuyClickListener implements OnClickListener {

	final ProgramFragment fragment;

	private final MainActivity activity;

	BuyClickListener(ProgramFragment fragment, MainActivity activity) {

		this.fragment = fragment;

		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The Ok button has a null listener, so pressing it only closes the dialog and nothing
		// else changes.
		new AlertDialog.Builder(activity).setTitle(fragment.getResources().getString(R.string.buy_title)).setMessage(fragment.getResources().getString(R.string.buy_msg)).setPositiveButton("Ok", null).show();
	}

}
