/*
 * Receives the result of a cookie removal for AddClixFacebookLoginActivity and passes it to a
 * method that does nothing with it.
 */
package pt.solnotra.solnotra.account;

import android.webkit.ValueCallback;

class RemoveCookiesCallback implements ValueCallback<Boolean>
{
	final AddClixFacebookLoginActivity activity;

	RemoveCookiesCallback(AddClixFacebookLoginActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceiveValue(Boolean removed)
	{
		// onCookiesRemoved does nothing, so the result is ignored.
		onCookiesRemoved(removed);
	}

	public void onCookiesRemoved(Boolean removed)
	{
		// Intentionally empty.
	}
}
