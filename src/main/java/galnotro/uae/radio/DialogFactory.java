/*
 * Builds a plain alert dialog titled with the app name and an OK button that just dismisses it.
 */
package galnotro.uae.radio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * The screens' default dialog.
 */
final class DialogFactory {
	private DialogFactory() {
	}

	static Dialog create(Context context) {
		return new AlertDialog.Builder(context).setTitle(R.string.app_name).setPositiveButton(android.R.string.ok, null).create();
	}
}
