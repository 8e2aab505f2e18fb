package com.quatelin.gui;

/**
 * Told which button closed a dialog, or of the exception that ended it.
 */
public interface DialogResponseListener {

	void onDialogResponse(int which, Exception ex);
}
