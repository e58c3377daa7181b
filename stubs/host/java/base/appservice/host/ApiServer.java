/*
 * Stands in for the app's API server (every call of retrofit.APIInterface). It listens on
 * 127.0.0.1 only and computes each answer from the JSON files of its data folder (accounts,
 * version, options, servers, magic, notifications) and from its own state: the tokens it issued
 * and the notifications marked read. Server and magic payloads are encrypted the way
 * utils.AES256Manager decrypts them.
 */
package base.appservice.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    /** The app's R.string.app_key, used when a request names no app_key. */
    public static final String APP_KEY = "appservice-android";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Path dataDir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Notification id -> uuids that marked it read. */
    private final Map<Long, Set<String>> read = new ConcurrentHashMap<>();

    private ApiServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/", this::handle);
    }

    public static ApiServer start(int port, Path dataDir) throws IOException {
        ApiServer api = new ApiServer(port, dataDir);
        api.server.start();
        return api;
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = start(Integer.getInteger("api.port", 8089),
                Paths.get(System.getProperty("api.data", "stubs/api-data")));
        System.err.println("API server at " + api.baseUrl() + " with data from " + api.dataDir.toAbsolutePath());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public boolean isRead(String uuid, long id) {
        return read.getOrDefault(id, Set.of()).contains(uuid);
    }

    public boolean isRead(long id) {
        return read.containsKey(id);
    }

    /** Base64 of a random 16-byte IV followed by AES/CBC/PKCS5Padding of plain under SHA-256(appKey). */
    public static String encrypt(String plain, String appKey) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(appKey.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] joined = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, joined, 0, 16);
        System.arraycopy(encrypted, 0, joined, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(joined);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonObject answer;
        try {
            JsonObject body = method.equals("POST")
                    ? JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            answer = answer(method + " " + path.substring("/api/".length()), body);
        } catch (Status s) {
            status = s.code;
            answer = object("error", s.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = object("error", e.toString());
        }
        System.err.println("API " + method + " " + path + " " + status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String call, JsonObject body) throws IOException, GeneralSecurityException {
        switch (call) {
            case "GET base-url":
            case "GET base-url/fallback":
                return object("server", baseUrl());
            case "POST application/version":
                return object("data", data("version.json"));
            case "POST options":
                return object("data", object("system_settings", data("options.json")));
            case "POST login": {
                JsonObject credentials = new JsonObject();
                credentials.add("username", body.get("username"));
                credentials.add("password", body.get("password"));
                if (!data("accounts.json").getAsJsonArray().contains(credentials)) {
                    throw new Status(401, "wrong username or password");
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return object("data", object("token", token));
            }
            case "POST servers": {
                checkToken(body);
                JsonElement items = data("servers.json").getAsJsonObject().get(text(body, "type"));
                JsonObject answer = object("data", object("items", new JsonArray()));
                answer.addProperty("data_encrypted", encrypt(object("items", items == null ? new JsonArray() : items).toString(), appKey(body)));
                return answer;
            }
            case "POST magic": {
                checkToken(body);
                JsonObject answer = new JsonObject();
                answer.addProperty("data_encrypted", encrypt(data("magic.json").toString(), appKey(body)));
                return answer;
            }
            case "POST notifications":
                checkToken(body);
                return object("data", object("items", data("notifications.json")));
            case "POST notifications/read": {
                checkToken(body);
                long id = body.get("id").getAsLong();
                for (JsonElement item : data("notifications.json").getAsJsonArray()) {
                    if (item.getAsJsonObject().get("id").getAsLong() == id) {
                        read.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(text(body, "uuid"));
                        JsonObject done = new JsonObject();
                        done.addProperty("success", true);
                        return done;
                    }
                }
                throw new Status(404, "no notification " + id);
            }
            default:
                throw new Status(404, "no such call");
        }
    }

    private void checkToken(JsonObject body) {
        if (!tokens.contains(text(body, "token"))) {
            throw new Status(401, "unknown token");
        }
    }

    private String appKey(JsonObject body) {
        String key = text(body, "app_key");
        return key == null ? APP_KEY : key;
    }

    private JsonElement data(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(name)));
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject object(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) {
            object.add(name, (JsonElement) value);
        } else {
            object.addProperty(name, (String) value);
        }
        return object;
    }

    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
