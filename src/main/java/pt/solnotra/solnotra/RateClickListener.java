/*
 * Positive button of the rating dialog: it records in default shared preferences that the app was
 * rated, closes the dialog and then tries to open the store page for this package.
 */
package pt.solnotra.solnotra;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import pt.smsptapp.R;

class RateClickListener implements DialogInterface.OnClickListener {
    final SendMessageFragment fragment;

    RateClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor editor = settings.edit();
        // This is the same preference flag that RateNeverClickListener sets, and it is written
        // before the launch attempt, so it is kept even when no app handles the market link.
        editor.putBoolean(fragment.getString(R.string.prefAppAlreadyRated), true);
        editor.apply();
        dialog.dismiss();
        // Opens the store page for this package; without an app that handles market: links
        // nothing opens.
        String marketUrl = "market://details?id=" + fragment.getActivity().getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        try {
            fragment.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
