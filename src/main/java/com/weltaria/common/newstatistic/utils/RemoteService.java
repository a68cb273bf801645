package com.weltaria.common.newstatistic.utils;

import org.json.JSONException;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one request of the statistics to its server and returns the server's reply; a reply that
 * is not accepted is thrown as ServiceUnavailableException.
 */
public interface RemoteService {

    /**
     * Takes the url, the body text, a gzip flag and an optional socket factory; the agents here
     * pass false and null. Callers treat any exception as a failed send.
     */
    String performRequest(String url, String params, boolean isGzipped, SSLSocketFactory socketFactory)
            throws IOException, JSONException, ServiceUnavailableException;

    class ServiceUnavailableException extends Exception {
        public ServiceUnavailableException(String message) {
            super(message);
        }
    }
}
