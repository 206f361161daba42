/*
 * Dialog button handler that dismisses the shared static Facebook warning dialog, clears its
 * reference, and then finishes the login activity.
 */
package pt.solnotra.solnotra.account;

import android.content.DialogInterface;

class CancelLoginClickListener implements DialogInterface.OnClickListener
{
	final AddClixFacebookLoginActivity activity;

	CancelLoginClickListener(AddClixFacebookLoginActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AddClixFacebookLoginActivity.facebookWarningDialog.dismiss();
		AddClixFacebookLoginActivity.facebookWarningDialog = null;
		activity.finish();
	}
}
