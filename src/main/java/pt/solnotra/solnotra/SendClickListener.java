/*
 * Send button handler: it makes sure an interstitial ad is loading, clears focus from the
 * recipients input, hides the keyboard, saves the text as the draft and then starts the send
 * through the fragment.
 */
package pt.solnotra.solnotra;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SendClickListener implements View.OnClickListener {

    final SendMessageFragment fragment;

    SendClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(View v) {

        // A new ad is requested only when none is ready, so an ad that has already loaded is not
        // replaced.
        if (!fragment.interstitialAd.isLoaded()) {
            fragment.loadAd();
        }

        //Remove cursor
        fragment.phoneNumberView.clearInputFocus();

        /*
         * Close the virtual keyboard.
         */
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragment.messageField.getWindowToken(), 0);
        /* Store the current draft in preferences. */
        fragment.saveDraft(fragment.messageField.getText().toString());
        fragment.sendMessage();

    }
}
