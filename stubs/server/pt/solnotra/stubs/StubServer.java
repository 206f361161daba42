// Stand-in for the outside web that the app talks to (the SMS service's sites, the registration
// site, the captcha images, the Facebook sign-in dialog, the update file and the app's cloud
// backend), written from the requests the app makes and the text it looks for. Not the real sites.
package pt.solnotra.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One small HTTP/HTTPS server for every outside host, routed by the request's Host header. The
 * hosts file given to the JVM (-Djdk.net.hosts.file) points the hosts at the address it binds.
 * <p>
 * It speaks plain HTTP/1.1 over sockets rather than com.sun.net.httpserver, because that server
 * rewrites header names ("Set-cookie") and the app, on the JVM's HttpURLConnection, looks its
 * cookies up as getHeaderFields().get("Set-Cookie"), a case-sensitive map there.
 * <p>
 * Everything a run needs is static: start(), reset() and the methods below it.
 */
public final class StubServer {
    /** SMS that each account may send per day. */
    static final int DAILY_SMS = 10;
    /** The SMS service account of the Facebook user who signs in at the dialog. */
    public static final String FACEBOOK_ACCOUNT = "utilizador.facebook@facebook.com";

    private static final String STOP_KEY = StubServer.class.getName() + ".stop";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StubServer instance;
    private static Runnable stopper;

    final Map<String, Account> accounts = new HashMap<>();
    SmsService sms;
    Registration registration;
    Facebook facebook;
    Backend backend;
    String updateFile;

    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();

    private StubServer() {
        clear();
    }

    /**
     * Starts the server on ports 80 (http) and 443 (https) of the address that "smsborlix.clix.pt"
     * resolves to. Once per JVM: later calls return the running server. A copy of this class
     * loaded by another class loader (another Robolectric sandbox) takes the ports over, and
     * this one takes them back when its sandbox runs again.
     */
    public static synchronized StubServer start() {
        if (instance == null || System.getProperties().get(STOP_KEY) != stopper) {
            Object previous = System.getProperties().get(STOP_KEY);
            if (previous instanceof Runnable) {
                ((Runnable) previous).run();
            }
            StubServer server = new StubServer();
            try {
                InetAddress address = InetAddress.getByName("smsborlix.clix.pt");
                server.listen(new ServerSocket(), address, 80, false);
                server.listen(httpsContext().getServerSocketFactory().createServerSocket(), address, 443, true);
            } catch (Exception e) {
                server.stop();
                throw new IllegalStateException("stand-in server did not start", e);
            }
            stopper = server::stop;
            System.getProperties().put(STOP_KEY, stopper);
            instance = server;
        }
        return instance;
    }

    /** Forgets every account, session, token, captcha, code, SMS and e-mail; default update file. */
    public static synchronized void reset() {
        start().clear();
    }

    /** Adds an account with the whole daily allowance (10 SMS). */
    public static void addAccount(String email, String password, boolean phoneValidated) {
        addAccount(email, password, phoneValidated, DAILY_SMS);
    }

    /** Adds an account with {@code remaining} SMS left today (0 to 10). */
    public static synchronized void addAccount(String email, String password, boolean phoneValidated, int remaining) {
        Account account = start().newAccount(email, password);
        account.phoneValidated = phoneValidated;
        account.sentToday = DAILY_SMS - remaining;
    }

    /** Changes the account's password, as its owner would on the site. */
    public static synchronized void setPassword(String email, String password) {
        start().account(email).password = password;
    }

    /** SMS that the account may still send today. */
    public static synchronized int remaining(String email) {
        return start().account(email).remaining();
    }

    /** Every SMS delivered through the send form, oldest first. */
    public static synchronized List<Sms> deliveredSms() {
        return new ArrayList<>(start().sms.delivered);
    }

    /** Sets the text served as http://updates.example/solnotra.txt ("x.y-m"). */
    public static synchronized void setUpdateFile(String text) {
        start().updateFile = text;
    }

    /** Issues a token for the Facebook user, as the sign-in dialog does. */
    public static synchronized String issueFacebookToken() {
        return start().facebook.issue();
    }

    /** Makes every token issued so far invalid (and ends the sessions opened with them). */
    public static synchronized void invalidateFacebookTokens() {
        start().facebook.invalidateAll();
    }

    /** The text drawn in the captcha with this id, or null. */
    public static synchronized String captchaText(String id) {
        return start().registration.captchas.get(id);
    }

    /** The text drawn in the last captcha handed out, or null. */
    public static synchronized String lastCaptchaText() {
        return start().registration.lastCaptchaText;
    }

    /** The last phone-validation code sent by SMS to this number, or null. */
    public static synchronized String smsCodeSentTo(String number) {
        return start().registration.codes.get(number);
    }

    /** The next registration stops before its confirmation; only the backend can complete it. */
    public static synchronized void leaveNextRegistrationUnconfirmed() {
        start().registration.leaveNextUnconfirmed = true;
    }

    /** Every e-mail with login details that the backend "sent", oldest first. */
    public static synchronized List<Email> backendEmails() {
        return new ArrayList<>(start().backend.emails);
    }

    /** Ends every live session of the SMS service, as if they had expired. */
    public static synchronized void expireSessions() {
        start().sms.expireAll();
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server on " + instance.listeners.get(0).getInetAddress().getHostAddress() + ":80 and :443");
        Thread.currentThread().join();
    }

    /** An SMS delivered by the service. */
    public static final class Sms {
        public final String number;
        public final String text;

        Sms(String number, String text) {
            this.number = number;
            this.text = text;
        }

        @Override
        public String toString() {
            return number + ": " + text;
        }
    }

    /** An e-mail with login details, as the backend would send it. */
    public static final class Email {
        public final String recipient;
        public final String email;
        public final String password;

        Email(String recipient, String email, String password) {
            this.recipient = recipient;
            this.email = email;
            this.password = password;
        }

        @Override
        public String toString() {
            return recipient + ": " + email + " / " + password;
        }
    }

    /** An account of the SMS service. */
    static final class Account {
        final String email;
        String password;
        boolean phoneValidated;
        String phone;
        /** False while a registration waits for its confirmation: the account can't log in. */
        boolean confirmed = true;
        int sentToday;
        private LocalDate day = LocalDate.now();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }

        int remaining() {
            if (!LocalDate.now().equals(day)) {
                day = LocalDate.now();
                sentToday = 0;
            }
            return DAILY_SMS - sentToday;
        }

        /** Takes one SMS of today's allowance; false when none is left. */
        boolean useOne() {
            if (remaining() <= 0) {
                return false;
            }
            sentToday++;
            return true;
        }
    }

    private void clear() {
        accounts.clear();
        sms = new SmsService(this);
        registration = new Registration(this);
        facebook = new Facebook(this);
        backend = new Backend(this);
        // The app's own version: the app is up to date, whatever the letter (w, u and o only
        // apply to older versions), so nothing happens
        updateFile = appVersionName() + "-n";
    }

    Account newAccount(String email, String password) {
        Account account = new Account(email.toLowerCase(Locale.ROOT), password);
        accounts.put(account.email, account);
        return account;
    }

    /** The account with this e-mail (or user name at clix.pt), or null. */
    Account findAccount(String login) {
        String key = login.trim().toLowerCase(Locale.ROOT);
        Account account = accounts.get(key);
        if (account == null && !key.contains("@")) {
            account = accounts.get(key + "@clix.pt");
        }
        return account;
    }

    private Account account(String email) {
        Account account = findAccount(email);
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        return account;
    }

    private Response handle(Request request) {
        switch (request.host) {
            case "smsborlix.clix.pt":
                if (request.path.startsWith("/register/")) {
                    return registration.phoneValidation(request);
                }
                return sms.site(request);
            case "auth.clix.pt":
                return sms.auth(request);
            case "registo.clix.pt":
                return registration.site(request);
            case "captcha.services.clix.pt":
                return registration.captcha(request);
            case "www.facebook.com":
                return facebook.dialog(request);
            case "api.example":
                return backend.call(request);
            case "updates.example":
                if (request.path.equals("/solnotra.txt")) {
                    return Response.text("text/plain; charset=utf-8", updateFile + "\n");
                }
                return Response.notFound();
            default:
                return Response.notFound();
        }
    }

    private static String appVersionName() {
        try {
            String manifest = new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"),
                    "src", "main", "AndroidManifest.xml")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("android:versionName=\"([^\"]+)\"").matcher(manifest);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IOException e) {
            // no manifest where the run started: fall through
        }
        throw new IllegalStateException("android:versionName not found in src/main/AndroidManifest.xml");
    }

    private static SSLContext httpsContext() throws Exception {
        String path = System.getProperty("stub.keystore",
                Paths.get(System.getProperty("user.dir"), "target", "stub-keystore.jks").toString());
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void listen(ServerSocket socket, InetAddress address, int port, boolean secure) throws IOException {
        listeners.add(socket);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Thread worker = new Thread(() -> serve(connection, secure), "stub-" + port);
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stub-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        acceptors.add(acceptor);
    }

    private void stop() {
        for (ServerSocket socket : listeners) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        // A socket closed while a thread waits in accept frees its port when that thread leaves
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One request per connection, answered with "Connection: close". */
    private void serve(Socket socket, boolean secure) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            // Only a Content-Length body is read here, so a chunked request body, which HTTP/1.1
            // servers accept, arrives as empty.
            byte[] body = new byte[Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0")];
            new DataInputStream(in).readFully(body);
            Request request = new Request(secure, requestLine, headers, body);
            Response response;
            synchronized (StubServer.class) {
                response = handle(request);
            }
            response.write(s.getOutputStream(), headers.get("accept-encoding"));
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }

    static String randomDigits(int length) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < length; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    /** A request as the handlers see it: host without port, path, query, form body, cookies. */
    static final class Request {
        final boolean secure;
        final String method;
        final String host;
        final String path;
        final String target;
        final Map<String, String> headers;
        final Map<String, List<String>> query;
        final Map<String, List<String>> form;
        final Map<String, String> cookies = new HashMap<>();

        Request(boolean secure, String requestLine, Map<String, String> headers, byte[] body) {
            this.secure = secure;
            String[] parts = requestLine.split(" ");
            method = parts[0];
            target = parts.length > 1 ? parts[1] : "/";
            int question = target.indexOf('?');
            path = question < 0 ? target : target.substring(0, question);
            query = parse(question < 0 ? "" : target.substring(question + 1));
            this.headers = headers;
            String hostHeader = headers.containsKey("host") ? headers.get("host") : "";
            host = hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String type = headers.get("content-type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.ISO_8859_1)) : Collections.<String, List<String>>emptyMap();
            String cookieHeader = headers.get("cookie");
            if (cookieHeader != null) {
                for (String cookie : cookieHeader.split(";")) {
                    int equals = cookie.indexOf('=');
                    if (equals > 0) {
                        cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1).trim());
                    }
                }
            }
        }

        boolean isPost() {
            return method.equals("POST");
        }

        /** First value of a form field, else of a query parameter, or null. */
        String param(String name) {
            List<String> values = form.containsKey(name) ? form.get(name) : query.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = form.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        String cookie(String name) {
            return cookies.get(name);
        }

        private static Map<String, List<String>> parse(String text) {
            Map<String, List<String>> values = new HashMap<>();
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
                if (!values.containsKey(name)) {
                    values.put(name, new ArrayList<String>());
                }
                values.get(name).add(value);
            }
            return values;
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return text;
            }
        }
    }

    /** A response; headers keep the case and order given (see the class comment). */
    static final class Response {
        final int status;
        final List<String[]> headers = new ArrayList<>();
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            if (type != null) {
                headers.add(new String[] {"Content-Type", type});
            }
        }

        static Response text(String type, String text) {
            return new Response(200, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Response html(String text) {
            return text("text/html; charset=utf-8", text);
        }

        static Response html(int status, String text) {
            return new Response(status, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response redirect(String location) {
            return new Response(302, null, new byte[0]).header("Location", location);
        }

        static Response notFound() {
            return html(404, page("Não encontrado", "<p>A página pedida não existe.</p>"));
        }

        /** A page of the sites: the title and the content, on separate lines. */
        static String page(String title, String content) {
            return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\" />\n<title>" + title
                    + "</title>\n</head>\n<body>\n" + content + "\n</body>\n</html>\n";
        }

        Response header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        Response cookie(String cookie) {
            return header("Set-Cookie", cookie);
        }

        /** Writes the response, its body compressed when the request accepts gzip, as the sites do. */
        void write(OutputStream out, String acceptEncoding) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
            for (String[] header : headers) {
                head.append(header[0]).append(": ").append(header[1]).append("\r\n");
            }
            byte[] body = this.body;
            if (acceptEncoding != null && acceptEncoding.contains("gzip") && body.length > 0) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                head.append("Content-Encoding: gzip\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\n");
            // Every response closes its connection, whereas HTTP/1.1 keeps connections open by
            // default for further requests.
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }

        private String reason() {
            switch (status) {
                case 200: return "OK";
                case 302: return "Found";
                case 400: return "Bad Request";
                case 405: return "Method Not Allowed";
                default: return "Not Found";
            }
        }
    }
}
