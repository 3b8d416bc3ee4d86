/*
 * The backend.url setting: where that system property is set (e.g. http://127.0.0.1:3007), it
 * replaces the scheme, host and port of https://api.backend.example[:port] and https://api.example;
 * unset, URLs stay as written.
 */
package com.quaronor.partner;

public final class BackendUrl {
    public static String of(String url) {
        // The property is read on every call, so setting it at any time redirects all later URLs.
        String backend = System.getProperty("backend.url");
        // Only a prefix at the very start is replaced and the path is kept; any other URL passes
        // through unchanged.
        return backend == null ? url : url.replaceFirst("^https://api(\\.backend)?\\.example(:\\d+)?", backend);
    }
}
