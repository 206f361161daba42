/*
 * Negative button of the rating dialog: it sets the same already-rated flag as the rate button,
 * but closes the dialog without opening the store.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pt.smsptapp.R;

class RateNeverClickListener implements DialogInterface.OnClickListener {
    final SendMessageFragment fragment;

    RateNeverClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Don't show dialog again.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(fragment.getString(R.string.prefAppAlreadyRated), true);
        // apply() writes to disk in the background, so the dismiss below does not wait for the
        // write.
        editor.apply();
        dialog.dismiss();
    }
}
