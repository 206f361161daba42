/*
 * Dialog button handler that starts AddClixFacebookLoginActivity from the owning fragment with the
 * INVALID_FACEBOOK_TOKEN_KEY extra set to true; SendMessageFragment attaches it to the positive
 * button of its invalid Facebook token dialog.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;
import android.content.Intent;

import pt.solnotra.solnotra.account.AddClixFacebookLoginActivity;

class FacebookLoginClickListener implements DialogInterface.OnClickListener {

    final SendMessageFragment fragment;

    FacebookLoginClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Open Facebook login
        Intent intent = new Intent(fragment.getActivity(), AddClixFacebookLoginActivity.class);
        intent.putExtra("INVALID_FACEBOOK_TOKEN_KEY", true);
        fragment.startActivity(intent);
    }
}
