/*
 * Request initializer that turns off gzip compression of request content on each API client
 * request it is given, before that request is sent.
 */
package pt.solnotra.solnotra;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;

final class GzipDisablingInitializer implements GoogleClientRequestInitializer {
    @Override
    public void initialize(AbstractGoogleClientRequest<?> request) {
        request.setDisableGZipContent(true);
    }
}
