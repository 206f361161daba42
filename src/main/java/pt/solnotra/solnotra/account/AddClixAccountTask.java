/*
 * Checks a Clix username and password off the UI thread in a fixed order: a valid email, then a
 * non-empty password, then no stored account with that name, then a server login that returns the
 * remaining SMS count. Only a successful login stores the account, makes it active if none is set
 * yet, and opens the send-message screen. Every outcome sets one string resource id in
 * messageResId. onPostExecute shows that id as a toast, clears the activity's static task
 * reference, re-enables the login button and hides the progress bar.
 */
package pt.solnotra.solnotra.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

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
 * Background task that adds a Clix account to the local database. The account is only stored if
 * the server accepts the credentials and the account is not stored already.
 */
class AddClixAccountTask extends AsyncTask<Void, String, Void>
{
	/**
	 * Resource id of the toast for the outcome. It starts at -1, and onPostExecute shows no toast
	 * while it is still -1.
	 */
	private int messageResId;

	private String username;
	private String password;

	AddClixAccountActivity activity;

	AddClixAccountTask(AddClixAccountActivity activity, String username, String password)
	{
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.messageResId = -1;
	}

	protected Void doInBackground(Void... params)
	{
		if (username != null && MessageUtils.isValidEmail(username))
		{
			if (password != null && !password.equals(""))
			{
				// Checked before the network call, so a duplicate username never reaches the
				// server.
				if (DatabaseHelper.getInstance(activity).accountExists(username))
				{
					messageResId = R.string.labelClixAccountAlreadyExists;
				}
				else
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

					int remainingSms;

					try
					{
						// Only a normal return gets past this block. Each caught exception sets
						// its own message and ends the task before anything is stored.
						remainingSms = SMSBorlixHTTPConnector.getInstance(activity.getApplicationContext()).loginAndGetRemainingSms(username, password);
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
					catch (WrongLoginException e)
					{
						e.printStackTrace();
						messageResId = R.string.labelLoginError;
						return null;
					}
					catch (PhoneNotValidatedException e)
					{
						e.printStackTrace();
						messageResId = R.string.labelClixAccountNotValid;
						return null;
					}
					catch (FacebookLoginException e)
					{
						// This case is also sent to the application's exception reporter before
						// falling back to the general error message.
						SolnoTraApplication.reportException(new Exception("CUSTOM ACRA: Isto nunca vai aparecer."));
						e.printStackTrace();

						messageResId = R.string.labelGeneralErrorAddAccount;
						return null;
					}

					// Stored with the provider "Clix" and the SMS count the login just returned.
					DatabaseHelper.getInstance(activity).insertAccount(username, password, null, null, null, "Clix", null, null, null, remainingSms);

					// The "" default makes a missing preference count the same as having no active
					// account.
					String currentActiveAccount = settings.getString(activity.getString(R.string.prefSettingsChooseActiveAccountKey), "");

					// The first account added becomes the active one
					if (currentActiveAccount == null || currentActiveAccount.equals(""))
					{
						SharedPreferences.Editor prefs = settings.edit();
						prefs.putString(activity.getString(R.string.prefSettingsChooseActiveAccountKey), username);
						prefs.commit();
					}

					// With these flags the existing task is cleared, so the send-message screen
					// becomes the new root of the task.
					Intent sendMessageIntent = new Intent(activity, SendMessageActivity.class);
					sendMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(sendMessageIntent);
					activity.finish();

					messageResId = R.string.labelSuccessfullyAddedAccount;

					// The count is read after the insert, so the event value includes the new
					// account. For example, it sends 1 for a first account.
					Cursor cursor = DatabaseHelper.getInstance(activity).getAccounts();
					int numberOfAccounts = cursor.getCount();
					cursor.close();

					((SolnoTraApplication) activity.getApplication()).sendEventWithValue("account", "added: clix", numberOfAccounts);
				}
			}
			else
			{
				messageResId = R.string.labelEmptyLogin;
			}
		}
		else
		{
			messageResId = R.string.toastInvalidEmail;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (messageResId != -1)
		{
			MessageUtils.showToast(activity.getString(messageResId), activity);
		}

		// Clears the static task reference held by AddClixAccountActivity once the task has
		// finished.
		AddClixAccountActivity.addAccountTask = null;
		if (activity.loginButton != null)
		{
			activity.loginButton.setEnabled(true);
		}

		if (activity.progressBar != null)
		{
			activity.progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
