/*
 * A horizontal progress dialog for a file transfer that later becomes either a Done notice or an
 * import prompt. Each button's visibility and the progress are kept in fields, and onShow
 * reapplies them when the dialog appears, so state set before showing is kept. It starts
 * non-cancelable with only Cancel visible.
 */
package com.rennerex.cerrgb.transfer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.rennerex.cerrgb.R;

public class CerProgressDialog extends ProgressDialog implements DialogInterface.OnShowListener {

	private int posVis=View.GONE;
	private int neuVis=View.GONE;
	private int negVis=View.VISIBLE;
	private int progress=0;
	
	public CerProgressDialog(Context context,int max) {
		super(context);
		setCancelable(false);
		// Null listeners leave the default click action, which dismisses the dialog.
		setButton(DialogInterface.BUTTON_NEGATIVE,context.getString(R.string.Cancel),(DialogInterface.OnClickListener)null);
		setButton(DialogInterface.BUTTON_NEUTRAL,context.getString(R.string.Rename),(DialogInterface.OnClickListener)null);
		setButton(DialogInterface.BUTTON_POSITIVE,context.getString(R.string.Yes),(DialogInterface.OnClickListener)null);
		setMessage(context.getResources().getString(R.string.File_transferring));
		setTitle(R.string.update_dialog_progress_title);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setProgress(0);
		setMax(max);
		super.setOnShowListener(this);
	}

	/**
	 * Keeps the value so onShow can apply it again.
	 */
	@Override
	public void setProgress(int value){
		progress=value;
		super.setProgress(value);
	}
	
	/**
	 * Uses getButton, so call it once the dialog is showing. It hides Yes but leaves the Rename
	 * button as it was.
	 */
	public void done(){
		setMessage(getContext().getResources().getString(R.string.Done));
		Button ok=getButton(DialogInterface.BUTTON_NEGATIVE);
		ok.setText(R.string.Done);
		negVis=View.VISIBLE;
		ok.setVisibility(View.VISIBLE);
		Button yes=getButton(DialogInterface.BUTTON_POSITIVE);
		posVis=View.GONE;
		yes.setVisibility(View.GONE);
		setCancelable(true);
	}
	
	public void wantImportRename(View.OnClickListener yesListener,View.OnClickListener renameListener){
		setMessage(getContext().getString(R.string.Do_you_want_to_import_the_received_file_));
		Button no=getButton(DialogInterface.BUTTON_NEGATIVE);
		no.setText(R.string.No);
		negVis=View.VISIBLE;
		no.setVisibility(View.VISIBLE);
		Button rename=getButton(DialogInterface.BUTTON_NEUTRAL);
		rename.setText(R.string.Rename);
		// Setting a listener on the Button itself replaces the dialog's click handler, so these
		// buttons no longer dismiss the dialog; the listeners must do that themselves.
		rename.setOnClickListener(renameListener);
		neuVis=View.VISIBLE;
		rename.setVisibility(View.VISIBLE);
		Button yes=getButton(DialogInterface.BUTTON_POSITIVE);
		yes.setText(R.string.Yes);
		yes.setOnClickListener(yesListener);
		posVis=View.VISIBLE;
		yes.setVisibility(View.VISIBLE);
		setCancelable(true);
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		setProgress(progress);
		getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(posVis);
		getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(negVis);
		getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(neuVis);
	}
}
