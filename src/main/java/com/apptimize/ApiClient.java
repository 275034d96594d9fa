/*
 * Sends JSON requests through HttpTransport to the SDK's API, each tagged with the device
 * description and a fresh random hex nonce. checkKey fetches this app key's configuration,
 * optionally for one device, and reports through the listener's open, response or failure, and
 * closed calls. checkToken posts the key with a pairing token and returns whether the reply was
 * 2xx. I/O and JSON errors are logged and turned into a failure result, not thrown.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

// Client of the SDK's HTTP API: app key checks (config download) and pairing token checks.
final class ApiClient {
    private static final String TAG = "ApiClient";
    private final HttpTransport transport;
    private final SecureRandom random;
    private final DeviceInfo deviceInfo;
    private final String appKey;
    private final ApiSettings apiSettings;

    ApiClient(HttpTransport transport, SecureRandom random, DeviceInfo deviceInfo, String appKey,
              ApptimizeRuntime env, ApiSettings apiSettings) {
        this.transport = transport;
        this.random = random;
        this.deviceInfo = deviceInfo;
        this.appKey = appKey;
        this.apiSettings = apiSettings;
    }

    private HttpURLConnection request(String method, String host, String path, JSONObject body) throws IOException {
        // A missing host is raised as an IOException, so both callers handle it on their ordinary
        // failure path.
        if (host == null) {
            throw new IOException("no API host configured");
        }
        return transport.send(method, new URL((host.contains("://") ? host : "https://" + host) + path), "application/json; charset=utf-8",
                body == null ? null : body.toString().getBytes("UTF-8"),
                "X-Device", deviceInfo.toString(),
                "X-Nonce", Long.toHexString(random.nextLong()));
    }

    // Asks the config server host for this app's configuration; reports the reply to the callback before returning.
    void checkKey(String host, String deviceGuid, ResponseListener<JSONObject> callback) {
        HttpURLConnection connection = null;
        // onOpen is called before any network work, and onClosed is called in finally, so the
        // listener sees closed even when the request fails.
        callback.onOpen();
        try {
            // The key and device id are URL-encoded, and without a device the query is left off:
            // key "k" gives "/api/config/k", and device "d" adds "?device=d".
            String path = "/api/config/" + URLEncoder.encode(appKey, "UTF-8")
                    + (deviceGuid == null ? "" : "?device=" + URLEncoder.encode(deviceGuid, "UTF-8"));
            connection = request("GET", host, path, null);
            int code = connection.getResponseCode();
            // Only 2xx replies are parsed. Any other code is logged and reported as a failure
            // without reading the body. A body that is not a JSON object throws JSONException,
            // which also becomes a failure.
            if (code >= 200 && code < 300) {
                callback.onResponse(new JSONObject(HttpTransport.readBody(connection)), connection);
            } else {
                ApptimizeLog.warn(TAG, "key check answered " + code);
                callback.onFailure();
            }
        } catch (IOException | JSONException e) {
            ApptimizeLog.warn(TAG, "key check failed", e);
            callback.onFailure();
        } finally {
            // The connection is still null if the request never opened, and then there is nothing
            // to disconnect.
            if (connection != null) {
                connection.disconnect();
            }
            callback.onClosed();
        }
    }

    // True when the server confirms the pairing token for this app key.
    boolean checkToken(String token) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject().put("appKey", appKey).put("token", token);
            // Unlike checkKey, the host comes from ApiSettings. When no host is configured it is
            // null, and this call returns false through the IOException above.
            connection = request("POST", apiSettings.getHost(), "/api/pairing/verify", body);
            int code = connection.getResponseCode();
            // Only the status matters here; the body is never read.
            return code >= 200 && code < 300;
        } catch (IOException | JSONException e) {
            ApptimizeLog.warn(TAG, "token check failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
