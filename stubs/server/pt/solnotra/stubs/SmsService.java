// Stand-in for the SMS service's sites (smsborlix.clix.pt and its login at auth.clix.pt), written
// from the requests that the app's SMSBorlixHTTPConnector makes and the text it looks for.
package pt.solnotra.stubs;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import pt.solnotra.stubs.StubServer.Account;
import pt.solnotra.stubs.StubServer.Request;
import pt.solnotra.stubs.StubServer.Response;

/**
 * Sessions live under the PHPSESSID cookie. A Clix login at auth.clix.pt hands out the
 * CLIX_PTICK/CLIX_STICK tickets; the first page of the site that sees a session with live tickets
 * ties the session to the tickets' account. A Facebook login ties it to the token's account.
 */
final class SmsService {
    static final String SESSION_COOKIE = "PHPSESSID";
    static final String AD_URL = "http://smsborlix.clix.pt/openx/clique.php?bannerid=12";
    static final String AD_IMAGE_URL = "http://smsborlix.clix.pt/openx/banner.jpg";
    private static byte[] adImage;

    private final StubServer server;
    private final Map<String, Session> sessions = new HashMap<>();
    /** Live Clix tickets ("ptick/stick") and their accounts. */
    private final Map<String, Account> tickets = new HashMap<>();
    final List<StubServer.Sms> delivered = new ArrayList<>();

    /** A visitor of the site. */
    static final class Session {
        final String id = StubServer.randomToken(26);
        Account account;
        /** The Clix tickets or the Facebook token that logged the session in. */
        String ticket;
        String token;
        /** The send form's hidden keys, and whether the preparatory call was made for them. */
        String submitKey;
        String formKey;
        boolean prepared;
        /** Phone validation: the captcha on the form, the number the code went to, wrong codes. */
        String captchaId;
        String pendingPhone;
        int wrongCodes;
    }

    SmsService(StubServer server) {
        this.server = server;
    }

    Response site(Request request) {
        switch (request.path) {
            case "/":
                return request.isPost() ? send(request) : home(request);
            case "/ajax/video/":
                return prepare(request);
            case "/logout.html":
                return logout(request);
            case "/fblogin/":
                return facebookLogin(request);
            case "/openx/banner.jpg":
                return new Response(200, "image/jpeg", adImage());
            default:
                return Response.notFound();
        }
    }

    /** auth.clix.pt: the credential login. */
    Response auth(Request request) {
        if (!request.path.equals("/login/") || !request.isPost()) {
            return Response.notFound();
        }
        String login = request.param("login");
        String password = request.param("pass");
        Account account = login == null ? null : server.findAccount(login);
        if (account == null || !account.confirmed || !account.password.equals(password)) {
            return Response.html(Response.page("Clix - Entrar",
                    "<p class=\"erro\">Introduza correctamente o seu Username/Email e a sua password.</p>\n" + loginForm()));
        }
        String ptick = StubServer.randomToken(32);
        String stick = StubServer.randomToken(32);
        tickets.put(ptick + "/" + stick, account);
        String back = request.param("request_uri");
        String location = back == null || !back.startsWith("http://smsborlix.clix.pt") ? "http://smsborlix.clix.pt/" : back;
        if (location.equals("http://smsborlix.clix.pt")) {
            location += "/";
        }
        // The JVM's HttpURLConnection lists repeated headers last first: sent in this order, the
        // app reads CLIX_PTICK as cookie 0 and CLIX_STICK as cookie 1
        return Response.redirect(location)
                .cookie("CLIX_STICK=" + stick + "; path=/; domain=.clix.pt")
                .cookie("CLIX_PTICK=" + ptick + "; path=/; domain=.clix.pt");
    }

    /**
     * The visitor's session if it is logged in, tying it to live Clix tickets on its first page;
     * null for no session, a session that never logged in, or one whose login ended.
     */
    Session live(Request request) {
        Session session = sessions.get(request.cookie(SESSION_COOKIE));
        if (session == null) {
            return null;
        }
        String ticket = request.cookie("CLIX_PTICK") + "/" + request.cookie("CLIX_STICK");
        if (session.account == null && tickets.containsKey(ticket)) {
            session.account = tickets.get(ticket);
            session.ticket = ticket;
        }
        boolean ended = session.ticket != null && !tickets.containsKey(session.ticket)
                || session.token != null && !server.facebook.isValid(session.token);
        if (ended) {
            sessions.remove(session.id);
            return null;
        }
        return session.account == null ? null : session;
    }

    /** The login page, opening a new session. */
    Response loginPage() {
        Session session = new Session();
        sessions.put(session.id, session);
        String content = loginForm()
                + "\n<p><a href=\"/fblogin/?\">Entrar com o Facebook</a></p>\n" + adBlock();
        return Response.html(Response.page("SMS Borlix", content))
                .cookie(SESSION_COOKIE + "=" + session.id + "; path=/");
    }

    void expireAll() {
        sessions.clear();
        tickets.clear();
    }

    private Response home(Request request) {
        Session session = live(request);
        return session != null ? accountPage(session, "") : loginPage();
    }

    /** The page of a logged-in session: the send page, or the request to validate the phone. */
    Response accountPage(Session session, String notice) {
        if (!session.account.phoneValidated) {
            return Response.html(Response.page("SMS Borlix",
                    "<p>Completa o registo no SMS Borlix para come&ccedil;ares a enviar SMS gr&aacute;tis: "
                    + "valida o teu n&uacute;mero de telem&oacute;vel.</p>\n"
                    + "<p><a href=\"/register/index.html\">Validar o n&uacute;mero</a></p>"));
        }
        if (session.formKey == null) {
            session.submitKey = StubServer.randomToken(16);
            session.formKey = StubServer.randomToken(32);
            session.prepared = false;
        }
        int remaining = session.account.remaining();
        return Response.html(Response.page("SMS Borlix - Enviar SMS", notice
                + "\n<form id=\"smsborlix_form\" method=\"post\" action=\"/\">\n"
                + "<input type=\"hidden\" value=\"" + session.submitKey + "\" name=\"__frm__submit\" />\n"
                + "<input type=\"hidden\" value=\"" + session.formKey + "\" name=\"__frm__key\" />\n"
                + "<label>Telem&oacute;vel</label> <input type=\"text\" name=\"__frm__phone\" />\n"
                + "<label>Mensagem</label> <textarea name=\"__frm__message\"></textarea>\n"
                + "<a class=\"send\" href=\"#\">Enviar</a>\n</form>\n"
                + "<div class=\"remaining\"><!-- inicio numero sms restantes -->\n"
                + " <span class=\"number\">" + remaining + "</span> SMS restantes hoje</div>\n"
                + "<script type=\"text/javascript\">var _sms_available = " + remaining + ";</script>\n"
                + "<p><a href=\"/logout.html\">Sair</a></p>\n" + adBlock()));
    }

    /** The call the page makes before a send (it shows a video ad and enables the button). */
    private Response prepare(Request request) {
        Session session = live(request);
        if (!request.isPost() || session == null || !session.account.phoneValidated
                || session.formKey == null || !session.formKey.equals(request.param("key"))) {
            return Response.text("text/plain; charset=utf-8", "erro");
        }
        session.prepared = true;
        return Response.html("<div class=\"video\"></div>\n"
                + "<script type=\"text/javascript\">smsborlix._send_button.show();</script>\n");
    }

    private Response send(Request request) {
        Session session = live(request);
        if (session == null) {
            return loginPage();
        }
        if (!session.account.phoneValidated) {
            return accountPage(session, "");
        }
        boolean keysMatch = session.formKey != null && session.prepared
                && session.submitKey.equals(request.param("__frm__submit"))
                && session.formKey.equals(request.param("__frm__key"));
        if (!keysMatch) {
            return accountPage(session, "<p class=\"erro\">O formul&aacute;rio expirou. Tente de novo.</p>");
        }
        session.prepared = false;
        String phone = request.param("__frm__phone");
        String message = request.param("__frm__message");
        if (phone == null || !phone.matches("9\\d{8}")) {
            return accountPage(session, "<p class=\"erro\">N&uacute;mero de telem&oacute;vel errado.</p>");
        }
        if (message == null || message.trim().isEmpty() || message.length() > 160) {
            return accountPage(session, "<p class=\"erro\">A mensagem deve ter entre 1 e 160 caracteres.</p>");
        }
        if (!session.account.useOne()) {
            return accountPage(session, "<p class=\"erro\">J&aacute; n&atilde;o tem SMS dispon&iacute;veis hoje.</p>");
        }
        delivered.add(new StubServer.Sms(phone, message));
        // Each send page carries new form keys
        session.formKey = null;
        return accountPage(session, "<p class=\"ok\">SMS enviado com sucesso!</p>");
    }

    private Response logout(Request request) {
        Session session = sessions.remove(request.cookie(SESSION_COOKIE));
        if (session != null && session.ticket != null) {
            tickets.remove(session.ticket);
        }
        String expired = "=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; path=/; domain=.clix.pt";
        return Response.html(Response.page("SMS Borlix", "<p>Sess&atilde;o terminada.</p>\n<p><a href=\"/\">Entrar</a></p>"))
                .cookie("CLIX_STICK" + expired)
                .cookie("CLIX_PTICK" + expired);
    }

    /**
     * /fblogin/: GET opens a session and shows the form that posts the Facebook token (taken by
     * the page's script from the address); POST checks the token and ties the session to its
     * account. A refused token leaves the session logged out: its next page is the login page.
     */
    private Response facebookLogin(Request request) {
        String form = "<form id=\"frmAccessToken\" method=\"post\" action=\"/fblogin/?\">\n"
                + "<input type=\"hidden\" name=\"access_token\" value=\"\" />\n</form>\n";
        if (!request.isPost()) {
            Session session = new Session();
            sessions.put(session.id, session);
            return Response.html(Response.page("SMS Borlix - Facebook", form
                    + "<script type=\"text/javascript\">var f = document.getElementById('frmAccessToken');"
                    + " f.access_token.value = location.hash.replace(/^#access_token=([^&]+).*$/, '$1'); f.submit();</script>"))
                    .cookie(SESSION_COOKIE + "=" + session.id + "; path=/");
        }
        Session session = sessions.get(request.cookie(SESSION_COOKIE));
        if (session == null) {
            return Response.html(Response.page("SMS Borlix", "<p>A sess&atilde;o expirou.</p>"));
        }
        String token = request.param("access_token");
        Account account = server.facebook.accountOf(token);
        if (account != null) {
            session.account = account;
            session.token = token;
        }
        return Response.html(Response.page("SMS Borlix - Facebook", form
                + "<script type=\"text/javascript\">location.href = 'http://smsborlix.clix.pt/';</script>"));
    }

    private static String loginForm() {
        return "<form method=\"post\" action=\"http://auth.clix.pt/login/?request_uri=http%3A%2F%2Fsmsborlix.clix.pt\">\n"
                + "<label>Username/Email</label> <input type=\"text\" name=\"login\" />\n"
                + "<label>Password</label> <input type=\"password\" name=\"pass\" />\n"
                + "<input type=\"image\" src=\"/img/entrar.png\" />\n</form>";
    }

    /** The service's own ad, as its ad server writes it into the pages. */
    private static String adBlock() {
        return "<div class=\"openx\">\n <a href='" + AD_URL + "' target='_blank'><img src='" + AD_IMAGE_URL
                + "' alt='Publicidade' border='0' /></a>\n</div>";
    }

    private static synchronized byte[] adImage() {
        if (adImage == null) {
            System.setProperty("java.awt.headless", "true");
            BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(0xE3, 0x00, 0x7B), 320, 50, new Color(0xFF, 0x9E, 0x1B)));
            g.fillRect(0, 0, 320, 50);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            adImage = out.toByteArray();
        }
        return adImage;
    }
}
