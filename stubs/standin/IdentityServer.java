// Stand-in for the identity server (a sign-in service that can't be had here): a small HTTPS server
// on this machine serving the endpoints PinkfongIDConfig names, for one account given by its settings.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IdentityServer {
    public static final String AUTHORIZE = "/authorize", TOKEN = "/token", LOGOUT = "/logout",
            USER_INFO = "/userinfo", PROFILE = "/profile", GEO_IP = "/geoip";

    private final String host;
    private final long userId;
    private final String email;
    private final boolean available;
    private final String country;
    private final Set<String> legacyTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final byte[] signingKey = new byte[32];
    private HttpsServer server;
    private int port;

    /**
     * @param settings user_id, email, available, country, legacy_tokens (comma separated refresh
     *                 tokens of the old api server that are accepted)
     */
    public IdentityServer(String host, int port, Map<String, String> settings) {
        this.host = host;
        this.port = port;
        userId = Long.parseLong(settings.getOrDefault("user_id", "1"));
        email = settings.getOrDefault("email", "user@localhost");
        available = Boolean.parseBoolean(settings.getOrDefault("available", "true"));
        country = settings.getOrDefault("country", "KR");
        for (String token : settings.getOrDefault("legacy_tokens", "").split(",")) {
            if (!token.isEmpty()) legacyTokens.add(token);
        }
        new SecureRandom().nextBytes(signingKey);
    }

    /**
     * Serves HTTPS with the key of the keystore that javax.net.ssl.trustStore names (made at build time).
     */
    public IdentityServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{\"error\":\"server_error\"}", "application/json");
            }
        });
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String uri(String path) {
        return "https://" + host + ":" + port + path;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized = bearer != null && bearer.startsWith("Bearer ") && accessTokens.contains(bearer.substring(7));
        switch (path) {
            case AUTHORIZE:
                authorize(exchange, params);
                break;
            case TOKEN:
                token(exchange, params);
                break;
            case LOGOUT:
                if (!authorized) {
                    send(exchange, 401, "{\"error\":\"invalid_token\"}", "application/json");
                    break;
                }
                refreshTokens.remove(params.get("refresh_token"));
                accessTokens.remove(bearer.substring(7));
                send(exchange, 200, "{\"result\":\"logged_out\"}", "application/json");
                break;
            case USER_INFO:
                if (authorized) {
                    send(exchange, 200, account(), "application/json");
                } else {
                    send(exchange, 401, "{\"error\":\"invalid_token\"}", "application/json");
                }
                break;
            case PROFILE:
                if (accessTokens.contains(params.get("token"))) {
                    send(exchange, 200, "<html><body><h1>Profile</h1><p>" + email + "</p></body></html>", "text/html");
                } else {
                    send(exchange, 401, "<html><body>Not signed in</body></html>", "text/html");
                }
                break;
            case GEO_IP:
                // The answer is fixed by the settings whatever address the caller has, whereas a
                // geo-IP lookup depends on the client's address.
                send(exchange, 200, "{\"available\":" + available + ",\"country\":\"" + country + "\"}", "application/json");
                break;
            default:
                send(exchange, 404, "{\"error\":\"not_found\"}", "application/json");
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        // Every well-formed request gets a 302 with a new code right away, with no sign-in page; a
        // real sign-in service would first have the user sign in.
        if (redirectUri == null || !"code".equals(params.get("response_type"))) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}", "application/json");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, params);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8) : "");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws Exception {
        String refreshToken = null;
        if ("authorization_code".equals(params.get("grant_type"))) {
            Map<String, String> request = codes.remove(String.valueOf(params.get("code")));
            if (request != null && Objects.equals(request.get("redirect_uri"), params.get("redirect_uri"))
                    && Objects.equals(request.get("client_id"), params.get("client_id"))
                    && verifier(request, params.get("code_verifier"))) {
                refreshToken = UUID.randomUUID().toString();
            }
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            String given = params.get("refresh_token");
            if (refreshTokens.contains(given)) {
                refreshToken = given;
            } else if (given != null && legacyTokens.remove(given)) {
                refreshToken = UUID.randomUUID().toString();
            }
        }
        if (refreshToken == null) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}", "application/json");
            return;
        }
        refreshTokens.add(refreshToken);
        String accessToken = accessToken();
        accessTokens.add(accessToken);
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"" + refreshToken + "\"}", "application/json");
    }

    private static boolean verifier(Map<String, String> request, String verifier) throws Exception {
        String challenge = request.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if ("S256".equals(request.get("code_challenge_method"))) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        }
        return challenge.equals(verifier);
    }

    private String account() {
        return "{\"user_id\":" + userId + ",\"email\":\"" + email + "\"}";
    }

    /**
     * A JWT (HS256) whose payload holds the account's user_id and email.
     */
    private String accessToken() throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String payload = account().replace("}", ",\"iat\":" + now + ",\"exp\":" + (now + 3600) + ",\"jti\":\"" + UUID.randomUUID() + "\"}");
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
