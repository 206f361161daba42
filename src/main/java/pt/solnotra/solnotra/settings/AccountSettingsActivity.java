/*
 * Puts AccountSettingsFragment into the toolbar layout's container on first creation, with the
 * home button shown.
 */
package pt.solnotra.solnotra.settings;

import android.os.Bundle;

import pt.smsptapp.R;
import pt.solnotra.solnotra.ToolbarActivity;

/**
 * Hosts AccountSettingsFragment under the toolbar. The account to edit is the one whose
 * fields AccountClickListener copied into the default shared preferences.
 */
public class AccountSettingsActivity extends ToolbarActivity {

	@Override
	protected int getLayoutResId() {
		// The send screen's layout: a toolbar over an empty container.
		return R.layout.activity_send_message;
	}

	@Override
	protected boolean shouldShowHomeButton() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			// Uses the platform fragment manager, where SendMessageActivity uses the support
			// manager.
			getFragmentManager().beginTransaction()
					.add(R.id.container, new AccountSettingsFragment()).commit();
		}
	}
}
