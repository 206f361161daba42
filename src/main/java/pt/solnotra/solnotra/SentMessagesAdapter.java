/*
 * Cursor-backed list adapter for sent-message history rows. newView inflates a row and attaches a
 * MessageViewHolder as its tag, and bindView reads the cursor columns by position into that
 * holder. The showAccount flag, set at construction or through setShowAccount, decides whether the
 * sending account is shown.
 */
package pt.solnotra.solnotra;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.smsptapp.R;

public class SentMessagesAdapter extends CursorAdapter {

    /**
     * Read on each bindView, so a change affects rows bound afterwards, not rows already drawn.
     */
    boolean showAccount;

    public SentMessagesAdapter(Context context, Cursor cursor, boolean showAccount) {
        // Flags 0 turns off both auto-requery and content observer registration, so new data
        // appears only when a new cursor is supplied.
        super(context, cursor, 0);
        this.showAccount = showAccount;
    }

    public void setShowAccount(boolean showAccount) {
        this.showAccount = showAccount;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_sent_message, parent, false);
        view.setTag(new MessageViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are read by position: 1 recipient, 2 timestamp, 3 body, 4 account, 5 account
        // number; the query must keep this order.
        String recipientName = cursor.getString(1);
        String sentDate = MessageUtils.formatDisplayDate(cursor.getString(2));
        String messageBody = cursor.getString(3);
        String sentFromAccount = cursor.getString(4);
        String sentFromAccountNumber = cursor.getString(5);

        MessageViewHolder vh = (MessageViewHolder) view.getTag();
        vh.recipientName.setText(recipientName);
        vh.sentDate.setText(sentDate);
        vh.messageBody.setText(messageBody);
        // The shown name is "Conta Facebook" for a Facebook account, otherwise the stored number,
        // or the account text before @ when no number is stored.
        if (showAccount)
            vh.sentFromAccount.setText(MessageUtils.getAccountDisplayName(sentFromAccount, sentFromAccountNumber));
        else
            vh.sentFromAccount.setVisibility(View.GONE);
    }
}
