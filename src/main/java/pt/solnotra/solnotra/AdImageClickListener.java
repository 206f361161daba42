/*
 * Sends a view intent for the fragment's adUrl, so the system picks the app that opens it.
 */
package pt.solnotra.solnotra;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the address of the service's ad shown in the sending dialog.
 */
class AdImageClickListener implements View.OnClickListener {
    final SendMessageFragment fragment;

    AdImageClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(View v) {
        // adUrl is read at click time, so a value the fragment sets after the listener was made
        // still applies.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.adUrl));
        fragment.startActivity(i);
    }
}
