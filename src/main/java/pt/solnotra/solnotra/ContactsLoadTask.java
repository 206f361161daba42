/*
 * Builds the recipient list off the UI thread and hands it to the fragment's phone number view.
 * doInBackground reads recent and device contacts through the shared DatabaseHelper and wraps them
 * in an adapter kept in a field. onPostExecute then installs that adapter on the UI thread.
 */
package pt.solnotra.solnotra;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.solnotra.recipient.Recipient;
import pt.solnotra.solnotra.recipient.RecipientAdapter;

public class ContactsLoadTask extends AsyncTask<Context, Void, Void> {

    final SendMessageFragment owner;
    RecipientAdapter adapter;

    public ContactsLoadTask(SendMessageFragment owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Context... params) {
        // Only the first Context passed to execute is used, so at least one must be given.
        Context ctx = params[0];

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(ctx);
        ArrayList<Recipient> recipients = dbHelper.getRecipients();

        adapter = new RecipientAdapter(
                ctx,
                R.layout.list_item_contact,
                recipients);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        owner.phoneNumberView.setRecipientsAdapter(adapter);
    }
}
