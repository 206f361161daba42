// Stand-in for account creation: the registration site (registo.clix.pt), the captcha images
// (captcha.services.clix.pt) and the SMS service's phone validation (smsborlix.clix.pt/register/),
// written from the requests that the app's SMSBorlixHTTPConnector makes and the text it looks for.
package pt.solnotra.stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import pt.solnotra.stubs.SmsService.Session;
import pt.solnotra.stubs.StubServer.Account;
import pt.solnotra.stubs.StubServer.Request;
import pt.solnotra.stubs.StubServer.Response;

/**
 * A registration lives under the CLIXREGID cookie: form (with captcha) -> e-mail offer page ->
 * confirmation. The account exists from the e-mail choice on, with its phone not validated, and
 * can log in once confirmed. Phone validation sends a code "by SMS" (kept per number).
 */
final class Registration {
    static final String COOKIE = "CLIXREGID";
    private static final String FORM = "/criar_conta_embedded/";
    private static final String OFFER = "/criar_conta_embedded/email/";
    private static final String DONE = "/criar_conta_embedded/fim/";

    private final StubServer server;
    private final Map<String, Reg> registrations = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    String lastCaptchaText;
    final Map<String, String> codes = new HashMap<>();
    boolean leaveNextUnconfirmed;

    /** One registration in progress. */
    private static final class Reg {
        final String id = StubServer.randomToken(12);
        String cookie;
        String captchaId;
        String email;
        String password;
        Account account;

        String offerUrl() {
            return "https://registo.clix.pt" + OFFER + "?reg=" + id;
        }
    }

    Registration(StubServer server) {
        this.server = server;
    }

    /** registo.clix.pt */
    Response site(Request request) {
        switch (request.path) {
            case FORM:
                if (!request.isPost()) {
                    Reg reg = newRegistration();
                    return formPage(reg, "").cookie(cookie(reg));
                }
                return create(request);
            case OFFER:
                return request.isPost() ? chooseEmail(request) : offerPage(request);
            case DONE:
                return confirmation(request);
            default:
                return Response.notFound();
        }
    }

    /** captcha.services.clix.pt/?id=ID: the captcha's text drawn into a PNG. */
    Response captcha(Request request) {
        String text = captchas.get(request.param("id"));
        if (!request.path.equals("/") || text == null) {
            return Response.notFound();
        }
        return new Response(200, "image/png", draw(text));
    }

    /** smsborlix.clix.pt/register/index.html: the phone validation of a logged-in account. */
    Response phoneValidation(Request request) {
        if (!request.path.equals("/register/index.html")) {
            return Response.notFound();
        }
        Session session = server.sms.live(request);
        if (session == null) {
            return server.sms.loginPage();
        }
        if (session.account.phoneValidated) {
            return Response.html(Response.page("SMS Borlix - Registo", "<p>O teu n&uacute;mero j&aacute; est&aacute; validado.</p>"));
        }
        boolean codeStep = request.query.containsKey("no_top");
        if (!codeStep) {
            return request.isPost() ? submitPhone(request, session) : registerPage(session, "", "", "");
        }
        if (!request.isPost()) {
            return session.pendingPhone != null ? codePage("") : registerPage(session, "", "", "");
        }
        return submitCode(request, session);
    }

    /** The cloud backend completes a registration that the site left unconfirmed. */
    boolean complete(String cookie, String offerUrl) {
        Reg reg = cookie == null ? null : registrations.get(cookie.substring(cookie.indexOf('=') + 1));
        if (reg == null || reg.email == null || !reg.offerUrl().equals(offerUrl)) {
            return false;
        }
        if (reg.account == null) {
            reg.account = server.newAccount(reg.email, reg.password);
        }
        reg.account.confirmed = true;
        return true;
    }

    private Reg newRegistration() {
        Reg reg = new Reg();
        reg.cookie = StubServer.randomToken(24);
        registrations.put(reg.cookie, reg);
        return reg;
    }

    private static String cookie(Reg reg) {
        return COOKIE + "=" + reg.cookie + "; path=/; secure";
    }

    private Response formPage(Reg reg, String error) {
        captchas.remove(reg.captchaId);
        reg.captchaId = newCaptcha();
        return Response.html(Response.page("Clix - Criar conta",
                (error.isEmpty() ? "" : "<p class=\"erro\">" + error + "</p>\n")
                + "<form method=\"post\" action=\"" + FORM + "\">\n"
                + "<label>Nome</label> <input type=\"text\" name=\"name\" />\n"
                + "<label>Palavra-passe</label> <input type=\"password\" name=\"pass\" />\n"
                + "<label>Repita a palavra-passe</label> <input type=\"password\" name=\"pass_again\" />\n"
                + "<label>Pergunta</label> <input type=\"text\" name=\"rem_question\" />\n"
                + "<label>Resposta</label> <input type=\"text\" name=\"rem_answer\" />\n"
                + "<img src=\"http://captcha.services.clix.pt/?id=" + reg.captchaId + "\" alt=\"\" />\n"
                + "<input type=\"hidden\" name=\"captcha_id\" value=\"" + reg.captchaId + "\">\n"
                + "<label>Escreva os n&uacute;meros da imagem</label> <input type=\"text\" name=\"captcha_value\" />\n"
                + "<input type=\"hidden\" name=\"mw_step\" value=\"formulario_registo\" />\n"
                + "<input type=\"hidden\" name=\"skin\" value=\"clix\" />\n"
                + "<input type=\"image\" name=\"btn_continuar\" src=\"/img/continuar.png\" />\n</form>"));
    }

    private Response create(Request request) {
        Reg reg = registrations.get(request.cookie(COOKIE));
        if (reg == null || reg.email != null) {
            Reg fresh = newRegistration();
            return formPage(fresh, "A sua sess&atilde;o expirou. Comece de novo.").cookie(cookie(fresh));
        }
        String expected = captchas.get(reg.captchaId);
        String value = request.param("captcha_value");
        if (expected == null || !reg.captchaId.equals(request.param("captcha_id")) || value == null || !expected.equals(value.trim())) {
            return formPage(reg, "Não foram inseridos os números corretos.");
        }
        String name = request.param("name");
        String password = request.param("pass");
        boolean valid = name != null && name.trim().matches("[\\p{L}][\\p{L} .'-]*")
                && password != null && password.length() >= 6 && password.equals(request.param("pass_again"))
                && notEmpty(request.param("rem_question")) && notEmpty(request.param("rem_answer"))
                && "formulario_registo".equals(request.param("mw_step"));
        if (!valid) {
            return formPage(reg, "Preencha correctamente todos os campos.");
        }
        captchas.remove(reg.captchaId);
        reg.captchaId = null;
        reg.email = freeEmail(name);
        reg.password = password;
        // A new cookie for the next step
        registrations.remove(reg.cookie);
        reg.cookie = StubServer.randomToken(24);
        registrations.put(reg.cookie, reg);
        return Response.redirect(reg.offerUrl()).cookie(cookie(reg));
    }

    private Reg registration(Request request) {
        Reg reg = registrations.get(request.cookie(COOKIE));
        return reg != null && reg.email != null && reg.id.equals(request.param("reg")) ? reg : null;
    }

    private Response offerPage(Request request) {
        Reg reg = registration(request);
        if (reg == null) {
            return expired();
        }
        return Response.html(Response.page("Clix - Criar conta",
                "<p>O Optimus Clix sugere-lhe o seguinte endere&ccedil;o de e-mail:</p>\n"
                + "<form method=\"post\" action=\"" + OFFER + "?reg=" + reg.id + "\">\n"
                + "<input type=\"radio\" name=\"mail\" id=\"mail_1\" value=\"offer_1\" checked=\"checked\" /> "
                + "<label for=\"mail_1\"><b>" + reg.email + "</b></label>\n"
                + "<input type=\"hidden\" name=\"mail_personalizado\" value=\"\" />\n"
                + "<input type=\"image\" name=\"btn_continuar_email\" src=\"/img/continuar.png\" />\n</form>"))
                .cookie(cookie(reg));
    }

    private Response chooseEmail(Request request) {
        Reg reg = registration(request);
        if (reg == null) {
            return expired();
        }
        if (reg.account == null) {
            if (!"offer_1".equals(request.param("mail"))) {
                return offerPage(request);
            }
            reg.account = server.newAccount(reg.email, reg.password);
            reg.account.confirmed = !leaveNextUnconfirmed;
            leaveNextUnconfirmed = false;
        }
        return Response.redirect("https://registo.clix.pt" + DONE + "?reg=" + reg.id)
                .cookie(cookie(reg));
    }

    private Response confirmation(Request request) {
        Reg reg = registration(request);
        if (reg == null || reg.account == null) {
            return expired();
        }
        if (!reg.account.confirmed) {
            return Response.html(Response.page("Clix - Criar conta",
                    "<p>O seu pedido de registo est&aacute; a ser processado. Receber&aacute; a confirma&ccedil;&atilde;o por e-mail.</p>"));
        }
        return Response.html(Response.page("Clix - Criar conta",
                "<p>A sua conta foi criada com sucesso!</p>\n<p>O seu endere&ccedil;o: <b>" + reg.email + "</b></p>"));
    }

    private static Response expired() {
        return Response.html(Response.page("Clix - Criar conta", "<p>A sua sess&atilde;o expirou. Comece de novo.</p>"));
    }

    /** name -> "first.last@clix.pt" (without accents), numbered when taken. */
    private String freeEmail(String name) {
        String base = Normalizer.normalize(name.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", ".").replaceAll("^\\.|\\.$", "");
        if (base.isEmpty()) {
            base = "utilizador";
        }
        String email = base + "@clix.pt";
        for (int n = 2; taken(email); n++) {
            email = base + n + "@clix.pt";
        }
        return email;
    }

    private boolean taken(String email) {
        if (server.findAccount(email) != null) {
            return true;
        }
        for (Reg reg : registrations.values()) {
            if (email.equals(reg.email)) {
                return true;
            }
        }
        return false;
    }

    private Response registerPage(Session session, String phoneError, String captchaError, String error) {
        captchas.remove(session.captchaId);
        session.captchaId = newCaptcha();
        return Response.html(Response.page("SMS Borlix - Registo",
                (error.isEmpty() ? "" : "<p class=\"erro\">" + error + "</p>\n")
                + "<form method=\"post\" action=\"/register/index.html\">\n"
                + "<input type=\"hidden\" name=\"__frm__submit\" value=\"1\" />\n"
                + "<label>E-mail</label> <input type=\"text\" name=\"__frm__email\" value=\"" + session.account.email + "\" />\n"
                + "<label>Telem&oacute;vel</label> <input type=\"text\" name=\"__frm__phone\" /> <span class=\"erro\">" + phoneError + "</span>\n"
                + "<label>Sexo</label> <select name=\"__frm__sex\"><option value=\"0\">Masculino</option><option value=\"1\">Feminino</option></select>\n"
                + "<label>Data de nascimento</label> <input type=\"text\" name=\"__frm__birthday\" />"
                + " <input type=\"text\" name=\"__frm__birthday\" /> <input type=\"text\" name=\"__frm__birthday\" />\n"
                + "<img src=\"http://captcha.services.clix.pt/?id=" + session.captchaId + "\" alt=\"\" />\n"
                + "<label>C&oacute;digo de seguran&ccedil;a</label> <input type=\"text\" name=\"__frm__captcha\" /> <span class=\"erro\">" + captchaError + "</span>\n"
                + "<input type=\"image\" src=\"/img/continuar.png\" />\n</form>"));
    }

    private Response submitPhone(Request request, Session session) {
        String expected = captchas.remove(session.captchaId);
        session.captchaId = null;
        String captcha = request.param("__frm__captcha");
        String captchaError = expected != null && captcha != null && expected.equals(captcha.trim()) ? "" : "C&oacute;digo inv&aacute;lido";
        String phone = request.param("__frm__phone") == null ? "" : request.param("__frm__phone").trim();
        String phoneError = "";
        if (!phone.matches("9[1236]\\d{7}")) {
            phoneError = "Inválido";
        } else {
            for (Account other : server.accounts.values()) {
                if (other != session.account && other.phoneValidated && phone.equals(other.phone)) {
                    phoneError = "J&aacute; em uso";
                }
            }
        }
        List<String> birthday = request.params("__frm__birthday");
        boolean details = session.account.email.equalsIgnoreCase(request.param("__frm__email"))
                && ("0".equals(request.param("__frm__sex")) || "1".equals(request.param("__frm__sex")))
                && birthday.size() == 3 && birthday.get(0).matches("d\\d\\d") && birthday.get(1).matches("m\\d\\d")
                && birthday.get(2).matches("\\d{4}");
        if (!captchaError.isEmpty() || !phoneError.isEmpty() || !details) {
            return registerPage(session, phoneError, captchaError, details ? "" : "Preencha correctamente todos os campos.");
        }
        codes.put(phone, StubServer.randomDigits(4));
        session.pendingPhone = phone;
        session.wrongCodes = 0;
        return Response.html(Response.page("SMS Borlix - Registo",
                "<p>Envi&aacute;mos um SMS com um c&oacute;digo para o n&uacute;mero " + phone + ".</p>"));
    }

    private Response codePage(String error) {
        return Response.html(Response.page("SMS Borlix - Registo",
                "<p>Recebeste um SMS com um c&oacute;digo: inserir aqui para terminar o registo.</p>\n"
                + "<form method=\"post\" action=\"/register/index.html?no_top=1&amp;extra_class=1\">\n"
                + "<input type=\"hidden\" name=\"__frm__submit\" value=\"1\" />\n"
                + "<input type=\"text\" name=\"__frm__code\" /> <span class=\"erro\">" + error + "</span>\n"
                + "<input type=\"image\" src=\"/img/continuar.png\" />\n</form>"));
    }

    private Response submitCode(Request request, Session session) {
        if (session.pendingPhone == null) {
            return registerPage(session, "", "", "");
        }
        String code = request.param("__frm__code");
        if (code != null && code.trim().equals(codes.get(session.pendingPhone))) {
            session.account.phoneValidated = true;
            session.account.phone = session.pendingPhone;
            session.pendingPhone = null;
            return Response.html(Response.page("SMS Borlix - Registo",
                    "<p>Registo conclu&iacute;do: j&aacute; podes enviar SMS.</p>\n<p><a href=\"/\">Enviar SMS</a></p>"));
        }
        if (++session.wrongCodes >= 3) {
            session.pendingPhone = null;
            return Response.html(Response.page("SMS Borlix - Registo",
                    "<p>Errou o c&oacute;digo por 3 vezes, deseja receber um novo c&oacute;digo?</p>\n"
                    + "<p><a href=\"/register/index.html\">Pedir novo c&oacute;digo</a></p>"));
        }
        return codePage("C&oacute;digo inv&aacute;lido");
    }

    private String newCaptcha() {
        String id = StubServer.randomToken(32);
        lastCaptchaText = StubServer.randomDigits(5);
        captchas.put(id, lastCaptchaText);
        return id;
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static byte[] draw(String text) {
        System.setProperty("java.awt.headless", "true");
        Random random = new Random();
        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80)));
            g.drawLine(random.nextInt(160), random.nextInt(50), random.nextInt(160), random.nextInt(50));
        }
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(random.nextInt(100), random.nextInt(100), random.nextInt(100)));
            g.drawString(text.substring(i, i + 1), 12 + i * 28, 34 + random.nextInt(9) - 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
