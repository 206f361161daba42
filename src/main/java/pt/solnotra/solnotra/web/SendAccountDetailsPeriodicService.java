/*
 * Each run reads the pending list once, sends one backend request per row on the IntentService
 * worker thread and decides each row's deletion on its own. A fresh count afterwards decides
 * whether to set a one-shot alarm, so the retries form a chain in which every run schedules at
 * most the next.
 */
package pt.solnotra.solnotra.web;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import java.io.IOException;

import pt.solnotra.backend.myApi.model.ResponseSMSBorlixClixAccount;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.SolnoTraApplication;
import pt.solnotra.solnotra.store.DatabaseHelper;

/**
 * E-mails, through the cloud backend, the login details of every account that has a recipient
 * address waiting (CreateClixAccountIntentService stores them). A row is deleted once its e-mail
 * went; while rows remain, the service starts itself again later.
 */
public class SendAccountDetailsPeriodicService extends IntentService {

	/**
	 * Wait before the next try while e-mails are still waiting.
	 */
	private static final long RETRY_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	/**
	 * The name is used for the IntentService's worker thread.
	 */
	public SendAccountDetailsPeriodicService() {
		super(SendAccountDetailsPeriodicService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
		Cursor recipientEmails = db.getRecipientEmails();
		while (recipientEmails.moveToNext()) {
			// The account column holds the login e-mail, which keys both the password lookup and
			// the row's deletion.
			String accountEmail = recipientEmails.getString(recipientEmails
					.getColumnIndex("borlix_account_id"));
			String recipientEmail = recipientEmails.getString(recipientEmails
					.getColumnIndex("recipient_email"));
			Cursor account = db.getAccount(accountEmail);
			// Only the first matching account row is read.
			if (account.moveToNext()) {
				String password = account.getString(account.getColumnIndex("password"));
				if (sendLoginDetails(recipientEmail, accountEmail, password))
					db.deleteRecipientEmail(accountEmail);
			} else {
				// The account was removed meanwhile, so there is nothing left to send.
				db.deleteRecipientEmail(accountEmail);
			}
			account.close();
		}
		recipientEmails.close();

		// Counted afresh after the deletions, so only rows still left after this pass keep the
		// chain going; an empty table ends it.
		Cursor pending = db.getRecipientEmails();
		boolean hasPending = pending.getCount() > 0;
		pending.close();
		if (hasPending) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Same service intent, request code and flags each time, so the PendingIntent is the
			// same one and setting it again replaces any earlier alarm instead of adding a second.
			PendingIntent nextRun = PendingIntent.getService(this, 0,
					new Intent(this, SendAccountDetailsPeriodicService.class), 0);
			// ELAPSED_REALTIME doesn't wake the device, so the run may come later than fifteen
			// minutes, at the next wake; a reboot clears the alarm.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + RETRY_INTERVAL, nextRun);
		}
	}

	/**
	 * True when the backend took the e-mail. A network failure or an error code leaves it for the
	 * next run.
	 */
	private boolean sendLoginDetails(String recipientEmail, String email, String password) {
		ResponseSMSBorlixClixAccount response;
		try {
			// execute() blocks this worker thread until the backend answers.
			response = MessageUtils.getApi().sendLoginDetails(
					"YOUR_CLOUD_API_TOKEN", recipientEmail, email, password).execute();
		} catch (IOException e) {
			return false;
		}
		// Zero means accepted; any other code is reported and the row kept.
		if (response.getResponseCode() != 0) {
			SolnoTraApplication.reportException(
					new Exception("CUSTOM ACRA: SendAccountDetailsPeriodicService, sendLoginDetails: error code "
							+ response.getResponseCode()));
			return false;
		}
		return true;
	}
}
