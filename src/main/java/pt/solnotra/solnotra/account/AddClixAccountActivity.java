/*
 * Collects the e-mail and password of an existing account and starts a background task to add it.
 * The button is disabled and progress shown while it runs. The task sits in a static field so that
 * only one runs at a time.
 */
package pt.solnotra.solnotra.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import pt.smsptapp.R;
import pt.solnotra.solnotra.ToolbarActivity;

public class AddClixAccountActivity extends ToolbarActivity {

    /**
     * Static, so a later instance of this activity can find a task started by an earlier one.
     */
    static AddClixAccountTask addAccountTask;

    Button loginButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginButton = (Button) findViewById(R.id.buttonLogin);
        progressBar = (ProgressBar) findViewById(R.id.progressBarProccessing);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_clix_account;
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return true;
    }

    public void addClixAccountButtonClick(View v) {
        EditText emailEdit = (EditText) findViewById(R.id.editTextEmail);
        String email = emailEdit.getText().toString() + "@clix.pt";

        EditText passwordEdit = (EditText) findViewById(R.id.editTextPassword);
        String password = passwordEdit.getText().toString();

        loginButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // A second click does not start another task; it only points the running task at this
        // activity, and the newly typed e-mail and password are not used.
        if (addAccountTask == null) {
            addAccountTask = new AddClixAccountTask(this, email, password);
            addAccountTask.execute();
        } else
            addAccountTask.activity = this;
    }

}
