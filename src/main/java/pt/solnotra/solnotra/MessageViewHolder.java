/*
 * Holds the four text views of one sent-message list row, looked up once when the row is created
 * so later binding reuses them without further lookups.
 */
package pt.solnotra.solnotra;

import android.view.View;
import android.widget.TextView;

import pt.smsptapp.R;

public class MessageViewHolder
{
    public final TextView recipientName;
    public final TextView sentDate;
    public final TextView messageBody;
    public final TextView sentFromAccount;

    /**
     * The view must contain all four ids; a missing one leaves its field null and fails only when
     * a row is bound.
     */
    public MessageViewHolder(View view)
    {
        recipientName = (TextView)view.findViewById(R.id.textViewRecipientName);
        sentDate = (TextView)view.findViewById(R.id.textViewSentDate);
        messageBody = (TextView)view.findViewById(R.id.textViewMessageBody);
        sentFromAccount = (TextView)view.findViewById(R.id.textViewSentFromAccount);
    }
}
