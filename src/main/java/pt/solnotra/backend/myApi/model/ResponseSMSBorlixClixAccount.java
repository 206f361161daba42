/*
 * Holds the one field the backend's answer carries, read through a getter.
 */
package pt.solnotra.backend.myApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * The backend's answer: {"responseCode": N}, 0 when the request was carried out.
 */
public final class ResponseSMSBorlixClixAccount extends GenericJson {

    /**
     * Boxed, so an answer without the field leaves it null instead of 0, which would read as
     * success.
     */
    @Key
    private Integer responseCode;

    public Integer getResponseCode() {
        return responseCode;
    }
}
