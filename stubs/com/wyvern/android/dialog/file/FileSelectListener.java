/*
 * Stand-in for the outside library com.wyvern (not served by any registry).
 */
package com.wyvern.android.dialog.file;

import java.io.File;

public interface FileSelectListener
{
	/** Returns true when the dialog may close. */
	boolean onFileSelected(FileDialog dialog, File file);
}
