/*
 * Builds request objects for two backend calls and runs none itself. Builder fixes the root URL
 * and service path, and build() creates the client. Each factory method creates an inner request
 * bound to that client through MyApi.this, runs initialize on it and returns it. The caller then
 * calls execute(). Both calls parse their answer into ResponseSMSBorlixClixAccount, so callers
 * check responseCode the same way for either.
 */
package pt.solnotra.backend.myApi;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

import pt.solnotra.backend.myApi.model.ResponseSMSBorlixClixAccount;

/**
 * Client of the app's own cloud backend (service "myApi", version "v1"). Each method returns a
 * request whose execute() posts its parameters in the query string, with an empty body, and parses
 * the JSON answer.
 */
public class MyApi extends AbstractGoogleJsonClient {

    /**
     * The base that every request URL starts from; Builder.setRootUrl replaces it for a client
     * built afterwards.
     */
    public static final String DEFAULT_ROOT_URL = "https://api.example/_ah/api/";

    /**
     * Comes after the root URL, and each request's REST_PATH comes after it, so
     * createHackClixAccount resolves to root + myApi/v1/createHackClixAccount.
     */
    public static final String DEFAULT_SERVICE_PATH = "myApi/v1/";

    /**
     * Reached through Builder.build, which passes the builder's transport, JSON factory, URLs and
     * initializers on to the library base.
     */
    MyApi(Builder builder) {
        super(builder);
    }

    /**
     * Asks the backend to complete a registration that the registration site left unconfirmed.
     *
     * @param token   the app's backend token
     * @param message the registration session cookie
     * @param code    the address of the registration's e-mail offer page
     */
    public CreateHackClixAccount createHackClixAccount(String token, String message, String code) throws IOException {
        CreateHackClixAccount result = new CreateHackClixAccount(token, message, code);
        // initialize runs the client's GoogleClientRequestInitializer on the new request, if one
        // was set on the Builder, before the caller can execute it.
        initialize(result);
        return result;
    }

    /**
     * Asks the backend to e-mail an account's login details to a recipient.
     */
    public SendLoginDetails sendLoginDetails(String token, String recipient, String email, String password) throws IOException {
        SendLoginDetails result = new SendLoginDetails(token, recipient, email, password);
        initialize(result);
        return result;
    }

    /**
     * An inner, non-static class so the constructor can hand MyApi.this to the library as the
     * owning client.
     */
    public class CreateHackClixAccount extends AbstractGoogleJsonClientRequest<ResponseSMSBorlixClixAccount> {

        private static final String REST_PATH = "createHackClixAccount";

        @Key
        private String token;

        @Key
        private String message;

        @Key
        private String code;

        protected CreateHackClixAccount(String token, String message, String code) {
            // The null content gives an empty body, so the three fields reach the backend only
            // through the URL.
            super(MyApi.this, "POST", REST_PATH, null, ResponseSMSBorlixClixAccount.class);
            this.token = token;
            this.message = message;
            this.code = code;
        }
    }

    public class SendLoginDetails extends AbstractGoogleJsonClientRequest<ResponseSMSBorlixClixAccount> {

        private static final String REST_PATH = "sendLoginDetails";

        @Key
        private String token;

        @Key
        private String recipient;

        @Key
        private String email;

        @Key
        private String password;

        protected SendLoginDetails(String token, String recipient, String email, String password) {
            super(MyApi.this, "POST", REST_PATH, null, ResponseSMSBorlixClixAccount.class);
            this.token = token;
            this.recipient = recipient;
            this.email = email;
            this.password = password;
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The final false turns off the legacy data wrapper, so the JSON answer is parsed as
            // it arrives, with no outer data object.
            super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
        }

        @Override
        public MyApi build() {
            return new MyApi(this);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }
}
