/*
 * Saves the message field's text as the stored draft each time that field loses focus, through the
 * fragment's saveDraft preference write.
 */
package pt.solnotra.solnotra;

import android.view.View;

class MessageFocusChangeListener implements View.OnFocusChangeListener {

    final SendMessageFragment fragment;

    MessageFocusChangeListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            fragment.saveDraft(fragment.messageField.getText().toString());
        }
    }
}
