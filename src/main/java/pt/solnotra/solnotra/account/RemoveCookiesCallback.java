package pt.solnotra.solnotra.account;

import android.webkit.ValueCallback;

class FacebookLoginCallback implements ValueCallback<Boolean>
{
	final AddClixFacebookLoginActivity activity;

	FacebookLoginCallback(AddClixFacebookLoginActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceiveValue(Boolean success)
	{
		// onLoginResult does nothing, so the login result is ignored.
		onLoginResult(success);
	}

	public void onLoginResult(Boolean success)
	{
		// Intentionally empty.
	}
}
