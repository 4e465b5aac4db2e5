/*
 * Stand-in for the outside library com.wyvern (not served by any registry): a dialog that lists the
 * entries of a folder that pass the filter. A folder opens, "Up" goes to the parent, and when the
 * filter accepts folders, Select picks the folder shown.
 */
package com.wyvern.android.dialog.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennerex.library.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog
{
	private final Context context;
	private File folder;
	private FileFilter filter;
	private FileSelectListener listener;
	private AlertDialog dialog;

	public FileDialog(Context context, File folder)
	{
		this.context = context;
		this.folder = folder;
	}

	public FileDialog setFilter(FileFilter filter)
	{
		this.filter = filter;
		return this;
	}

	public FileDialog setOnFileSelectedListener(FileSelectListener listener)
	{
		this.listener = listener;
		return this;
	}

	public void show()
	{
		final List<File> entries = new ArrayList<File>();
		if (folder.getParentFile() != null)
			entries.add(folder.getParentFile());
		File[] files = filter == null ? folder.listFiles() : folder.listFiles(filter);
		if (files != null)
		{
			Arrays.sort(files);
			entries.addAll(Arrays.asList(files));
		}
		final boolean hasUp = folder.getParentFile() != null;
		ArrayAdapter<File> adapter = new ArrayAdapter<File>(context, android.R.layout.simple_list_item_1, entries)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView tv = (TextView)super.getView(position, convertView, parent);
				File f = entries.get(position);
				tv.setText(hasUp && position == 0 ? context.getString(R.string.Up) : f.getName());
				tv.setCompoundDrawablesWithIntrinsicBounds(f.isDirectory() ? R.drawable.folder : R.drawable.file, 0, 0, 0);
				return tv;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.Select_file) + "\n" + folder.getPath())
			.setAdapter(adapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int which)
				{
					File f = entries.get(which);
					if (f.isDirectory())
					{
						folder = f;
						show();
					}
					else
						select(f);
				}
			})
			.setNegativeButton(R.string.Cancel, null);
		if (filter == null || filter.accept(folder))
		{
			builder.setPositiveButton(R.string.Select, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int which)
				{
					select(folder);
				}
			});
		}
		dialog = builder.show();
	}

	private void select(File f)
	{
		if ((listener == null || listener.onFileSelected(this, f)) && dialog != null)
			dialog.dismiss();
	}
}
