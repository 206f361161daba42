/*
 * Dialog button handler that dismisses the static Facebook warning dialog and clears its
 * reference. Unlike the cancel handler, it leaves the login activity open.
 */
package pt.solnotra.solnotra.account;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener
{
	final AddClixFacebookLoginActivity activity;

	DismissDialogClickListener(AddClixFacebookLoginActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AddClixFacebookLoginActivity.facebookWarningDialog.dismiss();
		AddClixFacebookLoginActivity.facebookWarningDialog = null;
	}
}
