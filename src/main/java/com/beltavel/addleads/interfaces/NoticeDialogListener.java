package com.beltavel.addleads.interfaces;

import android.app.DialogFragment;

/**
 * Receives the button clicks of a notice dialog, together with the dialog that was clicked.
 */
public interface NoticeDialogListener {
	void onDialogPositiveClick(DialogFragment dialog);

	void onDialogNegativeClick(DialogFragment dialog);
}
