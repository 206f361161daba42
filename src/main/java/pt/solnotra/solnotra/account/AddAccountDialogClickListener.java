/*
 * Turns the row picked in the existing-account dialog into the matching sign-in screen: row 0
 * opens the e-mail login and row 1 the Facebook login.
 */
package pt.solnotra.solnotra.account;

import android.content.DialogInterface;
import android.content.Intent;

class AddAccountDialogClickListener implements DialogInterface.OnClickListener {

    final AddAccountActivity activity;

    AddAccountDialogClickListener(AddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int choiceIndex) {
        // Indexes follow the order of sms_borlix_logins_array; any other index falls through and
        // does nothing.
        switch (choiceIndex) {
            case 0:
                Intent clixLoginIntent = new Intent(activity.getApplicationContext(), AddClixAccountActivity.class);
                activity.startActivity(clixLoginIntent);
                break;
            case 1:
                Intent facebookLoginIntent = new Intent(activity.getApplicationContext(), AddClixFacebookLoginActivity.class);
                activity.startActivity(facebookLoginIntent);
                break;
        }
    }

}
