/*
 * A name-entry dialog whose text field starts with a default name that is selected on focus.
 * Cancel just closes it. Save reads the field and passes the text, with the dialog, to the
 * registered listener.
 */
package com.rennerex.cerrgb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class RenameDialog extends AlertDialog {
	
	private EditText text;
	
	private RenameListener listener;

	public RenameDialog(Context context, String defaultName) {
		super(context);
		
		text = new EditText(context);
		text.setSelectAllOnFocus(true);
		text.setText(defaultName);
		setTitle(R.string.Name);
		setView(text);
		
		// A null listener means Cancel only dismisses the dialog.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.Cancel), (DialogInterface.OnClickListener)null);
		setButton(BUTTON_POSITIVE, context.getString(R.string.Save), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = text.getText().toString();
				// With no listener set, Save closes the dialog and the typed name is discarded.
				if (listener != null) listener.renamed(RenameDialog.this, name);				
			}
		});
	}
	
	/**
	 * Returns the dialog so the call can be chained before show().
	 */
	public RenameDialog setRenameListener(RenameListener listener) {
		this.listener = listener;
		return this;
	}

	public interface RenameListener {
		public void renamed(RenameDialog sender, String newName);
	}
}
