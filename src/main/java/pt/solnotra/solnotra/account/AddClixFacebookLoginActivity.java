/*
 * Runs a Facebook OAuth login inside a WebView that asks for an access token on the redirect, and
 * FacebookLoginWebViewClient watches the pages it loads. Cookies and caching are cleared before
 * the login page loads, so an earlier session cannot be reused. Unless the intent flags an invalid
 * token, a continue-or-cancel warning comes first. When the static dialog field is still empty,
 * CheckFacebookAccountTask runs first; otherwise showFacebookWarningDialog builds the warning
 * straight away.
 */
package pt.solnotra.solnotra.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import pt.smsptapp.R;
import pt.solnotra.solnotra.ToolbarActivity;

public class AddClixFacebookLoginActivity extends ToolbarActivity {

    /**
     * Static, so it survives this instance; showFacebookWarningDialog assigns it and onDestroy
     * closes it if still showing.
     */
    static AlertDialog facebookWarningDialog;

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // When true, an earlier token was rejected, so only the title changes and no warning
        // dialog is shown.
        boolean invalidFacebookToken = intent.getBooleanExtra(
                "INVALID_FACEBOOK_TOKEN_KEY", false);
        if (invalidFacebookToken) {
            setTitle(R.string.title_activity_facebook_login_invalid_token);
        }
        else {
            // A null field means no warning has been built yet, so the check task runs.
            if (facebookWarningDialog == null) {
                new CheckFacebookAccountTask(this).execute();
            } else
                showFacebookWarningDialog();
        }

        final WebView webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBarProccessing);

        // Start the login without any previous session cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().removeAllCookies(
                    new RemoveCookiesCallback(this));
        else {
            // Below Lollipop the sync manager is created before cookies are cleared with the older
            // call; newer versions report completion through RemoveCookiesCallback.
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        }

        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The OAuth dialog page needs JavaScript to work.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new FacebookLoginWebViewClient(this));
        String facebookAppId = "YOUR_FACEBOOK_APP_ID";
        String redirectUri = "http://smsborlix.clix.pt/fblogin/";
        String scopes = "email,user_birthday";

        // response_type=token asks for the access token in the redirect URL fragment rather than
        // an authorization code; the values are joined without URL encoding.
        String url = "https://www.facebook.com/dialog/oauth?display=popup&client_id="
                + facebookAppId
                + "&response_type=token&redirect_uri=" + redirectUri + "&scope=" + scopes;

        webView.loadUrl(url);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_clix_facebook_login;
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is static, so it is closed here to keep it from outliving this activity's
        // window.
        if (facebookWarningDialog != null && facebookWarningDialog.isShowing())
            facebookWarningDialog.dismiss();
    }

    final void showFacebookWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialogTitleContinueQ);
        builder.setMessage(R.string.dialogFacebookWarning)
                .setPositiveButton(R.string.dialogPositiveButton,
                        new DismissDialogClickListener(this))
                .setNegativeButton(R.string.dialogNegativeButton,
                        new CancelLoginClickListener(this));
        facebookWarningDialog = builder.show();
        // Not cancelable, so the back key cannot skip it; the user must choose continue or cancel.
        facebookWarningDialog.setCancelable(false);
    }
}
