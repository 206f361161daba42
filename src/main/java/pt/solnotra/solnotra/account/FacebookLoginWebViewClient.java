/*
 * Watches the login WebView for any URL containing "access_token" and passes the extracted token
 * to SaveFacebookAccountTask. Both a redirect and a finished page can carry the token.
 * tokenHandled ensures the save runs once and keeps the progress bar visible after the token is
 * found.
 */
package pt.solnotra.solnotra.account;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.solnotra.solnotra.MessageUtils;

class FacebookLoginWebViewClient extends WebViewClient
{
	final AddClixFacebookLoginActivity activity;

	boolean tokenHandled = false;

	FacebookLoginWebViewClient(AddClixFacebookLoginActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		if (url.contains("access_token"))
		{
			handleToken(url);
		}

		if (!tokenHandled) activity.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		activity.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Returning true stops the WebView from loading a token URL. Every other URL loads
		// normally.
		boolean handled = false;
		if (url.contains("access_token"))
		{
			handleToken(url);
			handled = true;
		}
		return handled;
	}

	private void handleToken(String url)
	{
		// Only the first URL carrying a token is handled
		if (!tokenHandled)
		{
			tokenHandled = true;

			String accessToken = MessageUtils.extractAccessToken(url);
			new SaveFacebookAccountTask(activity).execute(accessToken);
		}
	}
}
