/*
 * Shows the entry screen for adding an account, where the user can create a new account or sign in
 * to an existing one. The layout depends on whether the database already holds an account, so
 * onCreate reads that flag before calling super.onCreate. Sign-in choices appear in a list dialog
 * whose clicks go to AddAccountDialogClickListener. The dialog reference is kept so onDestroy can
 * close it.
 */
package pt.solnotra.solnotra.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import pt.smsptapp.R;
import pt.solnotra.solnotra.ToolbarActivity;
import pt.solnotra.solnotra.store.DatabaseHelper;

public class AddAccountActivity extends ToolbarActivity {

    private AlertDialog existingAccountDialog;

    @Override
    protected int getLayoutResId() {
        // Reads hasAccount, which onCreate sets just before super.onCreate; until then the field
        // is false and the logo layout would be chosen.
        return hasAccount ? R.layout.activity_add_account_no_logo : R.layout.activity_add_account;
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return true;
    }
    private boolean hasAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must stay above super.onCreate so the flag is set before getLayoutResId can be
        // consulted.
        hasAccount = DatabaseHelper.getInstance(this).hasAccount();

        super.onCreate(savedInstanceState);

        TextView textView = (TextView) getWindow().getDecorView()
                .findViewById(android.R.id.content)
                .findViewById(R.id.textViewTermsAndConditions);
        // Without a movement method, links inside the terms text would show but not respond to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void goToCreateAccountActivity(View v) {
        startActivity(new Intent(this, CreateClixAccountActivity.class));
    }

    public void goToExistingAccountActivity(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.labelLoginTypeTitle));
        builder.setItems(R.array.sms_borlix_logins_array,
                new AddAccountDialogClickListener(this));
        // Kept so onDestroy can dismiss a dialog still on screen instead of leaving it attached to
        // a destroyed window.
        existingAccountDialog = builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (existingAccountDialog != null && existingAccountDialog.isShowing())
            existingAccountDialog.dismiss();
    }
}
