/*
 * Stand-in for the vendor's API server (login, register, password reset, Facebook sign-in and the
 * server check that ApiStores calls), run on 127.0.0.1 by the start and the tests. Not part of the
 * app. Reset codes are "mailed" into an outbox in memory; FACEBOOK_ACCOUNTS stands in for
 * Facebook's user directory.
 */
package com.lorvorio.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts by e-mail (passwords as the md5 the app sends), the tokens it gave out and the
 * pending reset codes. Answers use the field names of the app's beans; a refusal is an error
 * status with {"error": text}.
 */
public class ApiServer {

    /** Facebook tokens with the account each belongs to: {"accounts": [{token, id, name, email}]}. */
    public static final String FACEBOOK_ACCOUNTS = "stubs/server/facebook-accounts.json";

    /** Picked once: the app's HttpClient keeps the base URL of its first call. */
    private static int sPort;
    private static ApiServer sRunning;

    private final Gson mGson = new Gson();
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Map<String, String>> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final List<Mail> mOutbox = new ArrayList<>();

    /** A mail the server sent: the reset code for one address. */
    public static class Mail {
        public final String to;
        public final String code;

        Mail(String to, String code) {
            this.to = to;
            this.code = code;
        }

        @Override
        public String toString() {
            return "mail to " + to + ": your password reset code is " + code;
        }
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The port of this JVM's stand-in, picked free at the first call. */
    public static synchronized int port() throws IOException {
        if (sPort == 0) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                sPort = socket.getLocalPort();
            }
        }
        return sPort;
    }

    /** The base URL to give HttpClient.retrofit(url). */
    public static String url() throws IOException {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Stops the running stand-in, if any, and starts one with no accounts on the same port. */
    public static synchronized ApiServer start() throws IOException {
        stopRunning();
        sRunning = new ApiServer();
        return sRunning;
    }

    public static synchronized void stopRunning() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
    }

    /** The mails sent so far, oldest first. */
    public synchronized List<Mail> outbox() {
        return new ArrayList<>(mOutbox);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            JsonObject in = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
                in = mGson.fromJson(reader, JsonObject.class);
            }
            body = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    in == null ? new JsonObject() : in);
        } catch (Refused e) {
            status = e.status;
            body = one("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            body = one("error", "Bad request: " + e);
        } catch (IOException e) {
            status = 500;
            body = one("error", "Server error: " + e);
        }
        byte[] bytes = mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // no kept-alive connections: a client must not reuse one into a stand-in restarted since
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object answer(String call, JsonObject in) throws Refused, IOException {
        switch (call) {
            case "GET /":
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("server", "api stand-in");
                state.put("users", mUsers.size());
                state.put("tokens", mTokens.size());
                state.put("mails", mOutbox.size());
                return state;
            case "POST /register": {
                String email = field(in, "email");
                if (mUsers.containsKey(email)) {
                    throw new Refused(409, "User exists: " + email);
                }
                Map<String, String> user = new HashMap<>();
                user.put("id", String.valueOf(mUsers.size() + 1));
                user.put("username", field(in, "username"));
                user.put("email", email);
                user.put("password", field(in, "password"));
                mUsers.put(email, user);
                return tokenResp(user);
            }
            case "POST /login": {
                Map<String, String> user = mUsers.get(field(in, "email"));
                if (user == null || !user.get("password").equals(field(in, "password"))) {
                    throw new Refused(401, "Wrong e-mail or password");
                }
                return tokenResp(user);
            }
            case "POST /resetpwd": {
                String email = field(in, "email");
                if (!mUsers.containsKey(email)) {
                    throw new Refused(404, "User not found/exists");
                }
                String code = String.format("%06d", mRandom.nextInt(1000000));
                mCodes.put(email, code);
                Mail mail = new Mail(email, code);
                mOutbox.add(mail);
                System.out.println("[api stand-in] " + mail);
                return one("message", "A reset code was mailed to " + email);
            }
            case "POST /verifyresetpwd": {
                String email = field(in, "email");
                if (!field(in, "code").equals(mCodes.get(email))) {
                    throw new Refused(403, "Wrong or used code");
                }
                mCodes.remove(email);
                Map<String, String> user = mUsers.get(email);
                user.put("password", field(in, "password"));
                return tokenResp(user);
            }
            case "POST /facebook":
                Map<String, String> account = facebookAccount(field(in, "token"));
                if (account == null) {
                    throw new Refused(401, "Unknown Facebook token");
                }
                Map<String, String> fbResp = new LinkedHashMap<>();
                fbResp.put("id", account.get("id"));
                fbResp.put("name", account.get("name"));
                fbResp.put("email", account.get("email"));
                return fbResp;
            default:
                throw new Refused(404, "No such call: " + call);
        }
    }

    /** Gives the user a new token and answers it as the app's TokenResp. */
    private Map<String, String> tokenResp(Map<String, String> user) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, user.get("email"));
        Map<String, String> resp = new LinkedHashMap<>();
        resp.put("id", user.get("id"));
        resp.put("token", token);
        resp.put("username", user.get("username"));
        resp.put("email", user.get("email"));
        return resp;
    }

    private Map<String, String> facebookAccount(String token) throws IOException {
        try (Reader reader = new FileReader(FACEBOOK_ACCOUNTS)) {
            JsonObject file = mGson.fromJson(reader, JsonObject.class);
            List<Map<String, String>> accounts = mGson.fromJson(file.get("accounts"),
                    new TypeToken<List<Map<String, String>>>() { }.getType());
            for (Map<String, String> account : accounts) {
                if (token.equals(account.get("token"))) {
                    return account;
                }
            }
        }
        return null;
    }

    private static String field(JsonObject in, String name) throws Refused {
        if (!in.has(name) || in.get(name).isJsonNull() || in.get(name).getAsString().isEmpty()) {
            throw new Refused(400, "Missing " + name);
        }
        return in.get(name).getAsString();
    }

    private static Map<String, String> one(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
