// Stand-in for the app's cloud backend (https://api.example/_ah/api/myApi/v1/), written from the
// calls that the app's MyApi client makes (createHackClixAccount, sendLoginDetails).
package pt.solnotra.stubs;

import java.util.ArrayList;
import java.util.List;

import pt.solnotra.stubs.StubServer.Request;
import pt.solnotra.stubs.StubServer.Response;

/**
 * Answers {"responseCode": N}: 0 done, 1 nothing to do it to (unknown registration, bad
 * address), 2 no token.
 */
final class Backend {
    private static final String ROOT = "/_ah/api/myApi/v1/";

    private final StubServer server;
    final List<StubServer.Email> emails = new ArrayList<>();

    Backend(StubServer server) {
        this.server = server;
    }

    Response call(Request request) {
        if (!request.path.startsWith(ROOT)) {
            return json(404, "{\"error\": {\"code\": 404, \"message\": \"Not Found\"}}");
        }
        if (!request.isPost()) {
            return json(405, "{\"error\": {\"code\": 405, \"message\": \"Method Not Allowed\"}}");
        }
        String token = request.param("token");
        if (token == null || token.isEmpty()) {
            return result(2);
        }
        switch (request.path.substring(ROOT.length())) {
            case "createHackClixAccount":
                // message: the registration's cookie; code: its e-mail offer page address
                return result(server.registration.complete(request.param("message"), request.param("code")) ? 0 : 1);
            case "sendLoginDetails":
                return sendLoginDetails(request);
            default:
                return json(404, "{\"error\": {\"code\": 404, \"message\": \"Not Found\"}}");
        }
    }

    private Response sendLoginDetails(Request request) {
        String recipient = request.param("recipient");
        String email = request.param("email");
        String password = request.param("password");
        if (recipient == null || !recipient.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email == null || email.isEmpty()
                || password == null) {
            return result(1);
        }
        emails.add(new StubServer.Email(recipient, email, password));
        return result(0);
    }

    private static Response result(int code) {
        return json(200, "{\"responseCode\": " + code + "}");
    }

    private static Response json(int status, String text) {
        return new Response(status, "application/json; charset=UTF-8", text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
