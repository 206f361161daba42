/*
 * Keeps the active-account list's summary in step with the chosen account by passing each change
 * to LoadAccountsTask.updateSummary; returning true lets the choice be saved.
 */
package pt.solnotra.solnotra.settings;

import android.preference.Preference;

class ActiveAccountChangeListener implements Preference.OnPreferenceChangeListener {
	final LoadAccountsTask accountsLoader;
	
	ActiveAccountChangeListener(LoadAccountsTask accountsLoader) {
		this.accountsLoader = accountsLoader;
	}
	
	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		accountsLoader.updateSummary(p, newValue);
		return true;
	}
}
