/*
 * Shows the settings screen by borrowing the send screen's layout, turning on the toolbar's home
 * button and placing a single MainSettingsFragment in the container on the first creation only.
 */
package pt.solnotra.solnotra.settings;

import android.os.Bundle;

import pt.smsptapp.R;
import pt.solnotra.solnotra.ToolbarActivity;

/**
 * Hosts MainSettingsFragment under the toolbar.
 */
public class SettingsActivity extends ToolbarActivity {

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
			// The platform fragment manager is used, not the support one, so MainSettingsFragment
			// has to be a platform fragment.
			getFragmentManager().beginTransaction()
					.add(R.id.container, new MainSettingsFragment()).commit();
		}
	}
}
