// Stand-in for the Facebook sign-in dialog (www.facebook.com/dialog/oauth), written from the
// address that the app's AddClixFacebookLoginActivity loads and the redirect that its
// FacebookLoginWebViewClient reads.
package pt.solnotra.stubs;

import java.util.HashSet;
import java.util.Set;

import pt.solnotra.stubs.StubServer.Account;
import pt.solnotra.stubs.StubServer.Request;
import pt.solnotra.stubs.StubServer.Response;

/**
 * The browser is signed in as one Facebook user; the dialog grants the app a token for that user
 * at once. The SMS service accepts valid tokens and logs them in to the user's account.
 */
final class Facebook {
    private final StubServer server;
    private final Set<String> validTokens = new HashSet<>();

    Facebook(StubServer server) {
        this.server = server;
    }

    /** /dialog/oauth?client_id=..&response_type=token&redirect_uri=R -> R#access_token=..&expires_in=.. */
    Response dialog(Request request) {
        String redirectUri = request.param("redirect_uri");
        if (!request.path.equals("/dialog/oauth")) {
            return Response.notFound();
        }
        // Only presence of client_id and redirect_uri is checked, unlike Facebook, which refuses
        // unknown apps and unregistered addresses.
        if (redirectUri == null || request.param("client_id") == null || !"token".equals(request.param("response_type"))) {
            return Response.html(400, Response.page("Facebook", "<p>Erro: par&acirc;metros inv&aacute;lidos.</p>"));
        }
        return Response.redirect(redirectUri + "#access_token=" + issue() + "&expires_in=5183999");
    }

    String issue() {
        if (server.findAccount(StubServer.FACEBOOK_ACCOUNT) == null) {
            server.newAccount(StubServer.FACEBOOK_ACCOUNT, StubServer.randomToken(12)).phoneValidated = true;
        }
        String token = "EAAB" + StubServer.randomToken(60);
        // Tokens here lapse only through invalidateAll, unlike Facebook, where they expire after
        // expires_in seconds.
        validTokens.add(token);
        return token;
    }

    void invalidateAll() {
        validTokens.clear();
    }

    boolean isValid(String token) {
        return validTokens.contains(token);
    }

    /** The account that a valid token logs in to, or null. */
    Account accountOf(String token) {
        return isValid(token) ? server.findAccount(StubServer.FACEBOOK_ACCOUNT) : null;
    }
}
