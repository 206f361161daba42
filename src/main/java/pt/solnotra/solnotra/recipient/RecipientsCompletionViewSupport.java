/*
 * The same token-based recipient field as RecipientsCompletionView, with two differences. Losing
 * focus turns leftover typed text into a token. Clearing removes, one at a time, each recipient
 * the SendMessageFragment holds, instead of calling clear. Token additions and removals are
 * reported to the fragment, which must be set before any token changes or the field is cleared.
 */
package pt.solnotra.solnotra.recipient;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;

import pt.smsptapp.R;
import pt.solnotra.solnotra.SendMessageFragment;

public class RecipientsCompletionViewSupport extends TokenCompleteTextView implements
        TokenCompleteTextView.TokenListener, RecipientsInput {

    private SendMessageFragment sendMessageFragment;

    public RecipientsCompletionViewSupport(Context context, AttributeSet attrs) {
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
        // Unmatched free text becomes a placeholder Recipient.
        return new Recipient(completionText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Opens the suggestion list on every touch.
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
    public void onFocusChanged(boolean hasFocus, int direction,
            Rect previouslyFocusedRect) {
        // if we are losing focus add the current text as a token
        if (!hasFocus) {
            String text = getText().toString().trim();
            // Skips empty text and text ending in a comma; for example, "ab" triggers completion
            // but "ab," does not.
            if (text.length() > 0 && text.charAt(text.length() - 1) != ',') {
                performCompletion();
            }
        }
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void clearAllTokens() {
        // The tokens to remove come from the fragment's recipient list, so the field and that list
        // must agree for every token to be removed.
        for (Recipient recipient: (ArrayList<Recipient>) sendMessageFragment.getRecipients()) {
            super.removeObject(recipient);
        }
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
