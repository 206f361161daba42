/*
 * Neutral button of the rating dialog: it closes the dialog and stores today's date from
 * MessageUtils.getTodayDate under the last-shown-date preference.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pt.smsptapp.R;

class RateLaterClickListener implements DialogInterface.OnClickListener {

    final SendMessageFragment fragment;

    RateLaterClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Don't show dialog today.
        dialog.dismiss();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor editor = settings.edit();
        // Only the date is written here; unlike the other two rating buttons, this one leaves the
        // already-rated flag unchanged.
        editor.putString(fragment.getString(R.string.prefRateDialogLastShownDate), MessageUtils.getTodayDate());
        editor.apply();
    }
}
