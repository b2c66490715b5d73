/*
 * Carries one HTTP call: its method, URL, query parameters, headers and JSON body. It can also add
 * a signature of that body as a header. All fields but the headers are fixed at construction. The
 * maps are stored as given, not copied, so generateHMACHeader puts the HMAC header into the
 * caller's headers map when one was passed, or into a new HashMap when it was null.
 */
package com.melderen.locationsynclib.model.networking;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Request {

    public static final String HMAC_HEADER = "HMAC";

    private final String requestMethod;
    private final String url;
    private final Map<String, Object> params;
    /**
     * Not final because generateHMACHeader replaces a null map; if a map passed in rejects put, as
     * one from Map.of does, signing throws UnsupportedOperationException.
     */
    private Map<String, String> headers;
    private final String jsonData;

    public Request(String requestMethod, String url, Map<String, Object> params, Map<String, String> headers, String jsonData) {
        this.requestMethod = requestMethod;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.jsonData = jsonData;
    }

    /**
     * Signs the body: HMAC-SHA256 of its UTF-8 bytes keyed with the secret, in lowercase hex, in
     * the HMAC header. A null or empty secret adds no header.
     */
    public void generateHMACHeader(String secret) {
        if (secret == null || secret.isEmpty()) {
            return;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(jsonData.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes exactly two lowercase digits, so the result is always 64
                // characters: the byte 10 gives "0a" and the byte -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(HMAC_HEADER, hex.toString());
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked, so callers need no throws clause for a missing algorithm or a
            // rejected key.
            throw new IllegalStateException(e);
        }
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getJsonData() {
        return jsonData;
    }
}
