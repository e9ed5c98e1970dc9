/*
 * Sends one backend operation as a JSON POST and turns the reply into a ServiceResult whose body
 * type the caller picks. call and callSignedIn both build a map from alternating key and value
 * arguments, callSignedIn adds the stored username and password, and both hand the map to send.
 * send looks up the operation's address through the wrapper, writes the JSON, reads the whole
 * reply and parses it with a type built from ServiceResult and bodyType. I/O and runtime failures
 * inside send, including an HTTP error status that makes getInputStream throw, come back as a
 * ServiceResult holding only the exception message.
 */
package com.zalrebex.zangi.core.services.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls one operation of the backend: a POST of the parameters as a JSON object to the operation's
 * address, answered by {status, message, body}. Signed-in operations carry the stored credential.
 */
public final class HttpApi {
    private static final String TAG = HttpApi.class.getSimpleName();
    /**
     * A single Gson serves every call; Gson instances are thread-safe, so concurrent sends can
     * share it.
     */
    private static final Gson gson = new Gson();

    private HttpApi() {
    }

    /** An operation that needs no sign-in. */
    public static <T> ServiceResult<T> call(UrlConfigType operation, Type bodyType, Object... params) {
        return send(operation, bodyType, map(params));
    }

    /** An operation of the signed-in user: the stored username and password go with it. */
    public static <T> ServiceResult<T> callSignedIn(UrlConfigType operation, Type bodyType, Object... params) {
        Map<String, Object> request = map(params);
        ConfigurationService settings = ConfigurationService.getInstance();
        // The credential keys are put after the caller's pairs, so a caller-supplied "username" or
        // "password" entry is overwritten.
        request.put("username", settings.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        request.put("password", settings.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        return send(operation, bodyType, request);
    }

    private static Map<String, Object> map(Object... params) {
        Map<String, Object> request = new HashMap<>();
        // Arguments are read as key, value pairs, and a trailing odd argument is dropped: ("id",
        // 5, "x") gives {id=5}. A later duplicate key replaces an earlier one, and a non-String
        // key throws ClassCastException here, outside send's catch.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.put((String) params[i], params[i + 1]);
        }
        return request;
    }

    private static <T> ServiceResult<T> send(UrlConfigType operation, Type bodyType, Map<String, Object> request) {
        HttpURLConnection connection = null;
        try {
            // The address is chosen by the enum's ordinal, so it depends on the declaration order
            // of UrlConfigType.
            connection = (HttpURLConnection) new URL(ZangiWrapper.getUrlByType(operation.ordinal())).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // A connect timeout of 15 seconds or a read timeout of 30 seconds throws
            // SocketTimeoutException, an IOException that the catch below turns into a failed
            // result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The request body is written and its stream closed before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            String reply;
            try (InputStream in = connection.getInputStream()) {
                reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // getParameterized builds ServiceResult<bodyType>, so Gson fills the body with the
            // caller's type; malformed JSON throws JsonSyntaxException, a RuntimeException caught
            // below.
            return gson.fromJson(reply, TypeToken.getParameterized(ServiceResult.class, bodyType).getType());
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, operation + " failed: " + e.getMessage());
            // The failed result carries only the exception message; the other two constructor
            // arguments are null.
            return new ServiceResult<>(null, e.getMessage(), null);
        } finally {
            // connection is still null when the address lookup or openConnection threw; otherwise
            // it is disconnected after both success and failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
