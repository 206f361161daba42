/*
 * Queries the database for a "Facebook" account on a background thread. Back on the UI thread, it
 * asks the login activity to show its warning dialog, but only when such an account was found.
 */
package pt.solnotra.solnotra.account;

import android.database.Cursor;
import android.os.AsyncTask;

import pt.solnotra.solnotra.store.DatabaseHelper;

class CheckFacebookAccountTask extends AsyncTask<Void, String, Void>
{
	private boolean hasAccount;

	final AddClixFacebookLoginActivity activity;

	CheckFacebookAccountTask(AddClixFacebookLoginActivity activity)
	{
		this.activity = activity;
	}

	protected Void doInBackground(Void... params)
	{
		Cursor cursor = DatabaseHelper.getInstance(activity).getAccount("Facebook");
		// moveToNext is true only when the cursor holds at least one row.
		hasAccount = cursor.moveToNext();
		cursor.close();

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (hasAccount)
		{
			activity.showFacebookWarningDialog();
		}
	}
}
