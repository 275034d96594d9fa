/*
 * Opens HTTP connections and sends requests, either directly or through an HTTP proxy parsed once
 * in the constructor from a "host:port" string. send writes the optional body and reads the status
 * before it returns the connection. readBody then uses that status to choose the normal or the
 * error stream and decodes it as UTF-8.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

// Opens HTTP connections, directly or through a "host:port" proxy (debug mode).
final class HttpTransport {
    /**
     * Null means connections are opened directly, without a proxy.
     */
    private final Proxy proxy;

    HttpTransport() {
        this(null);
    }

    HttpTransport(String proxyHost) {
        Proxy p = null;
        if (proxyHost != null && proxyHost.length() > 0) {
            int colon = proxyHost.lastIndexOf(':');
            String host = colon > 0 ? proxyHost.substring(0, colon) : proxyHost;
            int port = colon > 0 ? Integer.parseInt(proxyHost.substring(colon + 1)) : 8080;
            p = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
        }
        this.proxy = p;
    }

    // Sends the request (body may be null) and returns the connection with the reply ready to read.
    HttpURLConnection send(String method, URL url, String contentType, byte[] body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        // Headers come as name/value pairs; with three elements only the first pair is set and the
        // trailing name is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // contentType is used only when there is a body to send.
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        // Blocks until the status line arrives, so connection failures surface here as IOException
        // instead of in the caller's later reads.
        connection.getResponseCode();
        return connection;
    }

    static String readBody(HttpURLConnection connection) throws IOException {
        // Statuses of 400 and above read the error stream, which can be null when there is no
        // body, giving "".
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return "";
        }
        return new String(ArrayUtils.readAll(in), "UTF-8");
    }
}
