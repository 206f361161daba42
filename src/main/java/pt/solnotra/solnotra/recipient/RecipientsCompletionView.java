/*
 * Token-based recipient field: typed or chosen entries become Recipient tokens drawn with the
 * contact_token layout. Each token added or removed is passed on to the SendMessageFragment set
 * through RecipientsInput. Duplicates are not allowed, and tapping a token deletes it. The
 * fragment must be set before any token changes, since the listener calls it without a null check.
 */
package pt.solnotra.solnotra.recipient;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import pt.smsptapp.R;
import pt.solnotra.solnotra.SendMessageFragment;

public class RecipientsCompletionView extends TokenCompleteTextView implements
        TokenCompleteTextView.TokenListener, RecipientsInput {

    private SendMessageFragment sendMessageFragment;

    public RecipientsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        allowDuplicates(false);

        super.setTokenListener(this);

        setTokenClickStyle(TokenClickStyle.Delete);
    }

    @Override
    protected View getViewForObject(Object object) {
        Recipient recipient = (Recipient) object;

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(recipient.getName());

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Free text with no matching suggestion becomes a placeholder Recipient whose name and
        // address are that text.
        return  new Recipient(completionText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Opens the suggestion list on every touch, before normal touch handling.
        showDropDown();
        return super.onTouchEvent(event);
    }

    @Override
    public void setSendMessageFragment(SendMessageFragment sendMessageFragment) {
        this.sendMessageFragment = sendMessageFragment;
    }

    @Override
    public void clearInputFocus() {
        super.clearFocus();
    }

    @Override
    public void clearAllTokens() {
        // Uses the library's clear instead of removing tokens one at a time.
        super.clear();
    }

    @Override
    public void setRecipientsAdapter(RecipientAdapter recipientsAdapter) {
        // Suggestions appear only after two characters are typed.
        super.setThreshold(2);
        super.setAdapter(recipientsAdapter);
    }

    @Override
    public void onTokenAdded(Object token) {
        sendMessageFragment.addRecipient((Recipient) token);
    }

    @Override
    public void onTokenRemoved(Object token) {
        sendMessageFragment.removeRecipient((Recipient) token);
    }
}
