/*
 * Starting screen of the app. On first creation it reads the stored data once to choose the
 * fragment. Its menu opens the history and settings screens, and addAccount opens the account
 * screen from the sad screen.
 */
package pt.solnotra.solnotra;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import pt.smsptapp.R;
import pt.solnotra.solnotra.account.AddAccountActivity;
import pt.solnotra.solnotra.settings.SettingsActivity;
import pt.solnotra.solnotra.store.DatabaseHelper;

/**
 * Launcher. Shows the send screen when an account is stored, and SadFragment otherwise.
 */
public class SendMessageActivity extends ToolbarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_send_message;
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // Checked only on first creation. Once an account is created,
            // CreateClixAccountActivity starts this activity again in a cleared task, so a fresh
            // onCreate sees the new account.
            if (DatabaseHelper.getInstance(this).hasAccount()) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new SendMessageFragment()).commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new SadFragment()).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items open their screen on top of this one; returning true marks the event as
        // handled, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.actionHistory:
                startActivity(new Intent(this, SentMessagesHistoryActivity.class));
                return true;
            case R.id.actionSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The sad screen's button. */
    public void addAccount(View view) {
        // Opens account creation above this screen, which stays in the back stack.
        startActivity(new Intent(this, AddAccountActivity.class));
    }
}
