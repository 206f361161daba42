/*
 * Refreshes the counter label on every edit of the message field.
 */
package pt.solnotra.solnotra;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows under the message field how many characters and SMS the text takes.
 */
class MessageTextWatcher implements TextWatcher {
    final SendMessageFragment fragment;

    MessageTextWatcher(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // splitMessage cuts the current text into SMS parts, and getCharCounter turns those parts
        // into the label, so the count always matches how the text would be sent.
        fragment.remainingCharsView.setText(
                MessageUtils.getCharCounter(MessageUtils.splitMessage(s.toString())));
    }
}
