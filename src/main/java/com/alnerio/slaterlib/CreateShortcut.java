/*
 * Shows a single-choice dialog offering voice or typed, with OK, cancel and back each handled by a
 * listener that holds this activity.
 */
package com.alnerio.slaterlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * Answers the launcher's CREATE_SHORTCUT with a dialog: a shortcut that adds a slate by voice or
 * by typing.
 */
public class CreateShortcut extends Activity
{
	/**
	 * Index into the two choices, 0 voice and 1 typed; the starting 0 preselects the voice row.
	 */
	int selectedType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
			.setTitle(R.string.create_shortcut)
			.setSingleChoiceItems(new String[] {getString(R.string.shortcut_voice), getString(R.string.shortcut_typed)},
					selectedType, new ShortcutTypeListener(this))
			.setPositiveButton(R.string.ok, new ShortcutConfirmListener(this))
			.setNegativeButton(R.string.cancel, new ShortcutCancelListener(this))
			.setOnCancelListener(new ShortcutDismissListener(this))
			.show();
	}
}
