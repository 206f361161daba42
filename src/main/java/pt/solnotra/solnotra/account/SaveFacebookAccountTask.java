/*
 * Logs in to the server with a Facebook access token on a background thread to read the remaining
 * SMS count. On success it stores the token as an account under the fixed name "Facebook", makes
 * that account active if none is set, and opens the send-message screen. Each failure sets a
 * message resource id and returns before anything is stored. onPostExecute shows the message and
 * finishes the login activity.
 */
package pt.solnotra.solnotra.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;

import pt.smsptapp.R;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.SolnoTraApplication;
import pt.solnotra.solnotra.SendMessageActivity;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.solnotra.web.PhoneNotValidatedException;
import pt.solnotra.solnotra.web.PageException;
import pt.solnotra.solnotra.web.FacebookLoginException;
import pt.solnotra.solnotra.web.SMSBorlixHTTPConnector;
import pt.solnotra.solnotra.web.WrongLoginException;

/**
 * Background task that saves the user's Facebook access token as an account in the database.
 * The token is only stored if the server accepts it.
 */
class SaveFacebookAccountTask extends AsyncTask<String, String, Void>
{
	/**
	 * Starts at -1. onPostExecute neither shows a toast nor finishes the activity while it is
	 * still -1.
	 */
	private int messageResId;

	final AddClixFacebookLoginActivity activity;

	SaveFacebookAccountTask(AddClixFacebookLoginActivity activity)
	{
		this.activity = activity;
		this.messageResId = -1;
	}

	protected Void doInBackground(String... tokens)
	{
		// Only the first argument is read, so execute must be given at least one token.
		String accessToken = tokens[0];

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		int remainingSms;

		try
		{
			// The literal "Facebook" goes in the username position and the token in the password
			// position.
			remainingSms = SMSBorlixHTTPConnector.getInstance(activity.getApplicationContext()).loginAndGetRemainingSms("Facebook", accessToken);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			messageResId = R.string.labelNetworkUnavailable;
			return null;
		}
		catch (PageException e)
		{
			e.printStackTrace();
			messageResId = R.string.labelGeneralErrorAddAccount;
			return null;
		}
		catch (PhoneNotValidatedException e)
		{
			e.printStackTrace();
			messageResId = R.string.labelClixAccountNotValid;
			return null;
		}
		catch (WrongLoginException e)
		{
			// A wrong-login failure is also sent to the exception reporter and shown as the
			// general error. The Facebook-login case below does the same.
			SolnoTraApplication.reportException(new Exception("CUSTOM ACRA: Isto nunca vai aparecer."));
			e.printStackTrace();

			messageResId = R.string.labelGeneralErrorAddAccount;
			return null;
		}
		catch (FacebookLoginException e)
		{
			SolnoTraApplication.reportException(new Exception("CUSTOM ACRA: Isto nunca vai aparecer."));
			e.printStackTrace();

			messageResId = R.string.labelGeneralErrorAddAccount;
			return null;
		}

		// Stored with the same "Facebook" key string that CheckFacebookAccountTask queries, with
		// the token in the password slot.
		DatabaseHelper.getInstance(activity).insertAccount("Facebook", accessToken, null, null, null, "Facebook", null, null, null, remainingSms);

		String currentActiveAccount = settings.getString(activity.getString(R.string.prefSettingsChooseActiveAccountKey), "");

		// The first account added becomes the active one
		if (currentActiveAccount == null || currentActiveAccount.equals(""))
		{
			SharedPreferences.Editor prefs = settings.edit();
			prefs.putString(activity.getString(R.string.prefSettingsChooseActiveAccountKey), "Facebook");
			prefs.commit();
		}

		Intent sendMessageIntent = new Intent(activity, SendMessageActivity.class);
		sendMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(sendMessageIntent);

		// A true INVALID_FACEBOOK_TOKEN_KEY extra on the launching intent selects the
		// successful-login message instead of the added-account one. A missing extra counts as
		// false.
		if (activity.getIntent().getBooleanExtra("INVALID_FACEBOOK_TOKEN_KEY", false))
		{
			messageResId = R.string.labelSuccessfullLogin;
		}
		else
		{
			messageResId = R.string.labelSuccessfullyAddedAccount;
		}

		// The count is taken after the insert, so the analytics value includes the new account.
		Cursor cursor = DatabaseHelper.getInstance(activity).getAccounts();
		int numberOfAccounts = cursor.getCount();
		cursor.close();

		((SolnoTraApplication) activity.getApplication()).sendEventWithValue("account", "added: facebook", numberOfAccounts);

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// The activity is finished here on the UI thread, after the toast, instead of in
		// doInBackground.
		if (messageResId != -1)
		{
			MessageUtils.showToast(activity.getString(messageResId), activity);
			activity.finish();
		}
	}
}
