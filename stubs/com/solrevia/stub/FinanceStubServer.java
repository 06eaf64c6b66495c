// Stand-in for the finance web server, for local runs and tests only. It answers the JSON HTTP
// API the Android app calls (GET /api/session, POST /api/login, /api/logout, /api/action) from
// the MariaDB tables the app's own services use. Sign-in is a plain stand-in (stub_* tables).
package com.solrevia.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FinanceStubServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String BAD_LOGIN = "Usu\u00e1rio ou senha inv\u00e1lidos.";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String jdbcUrl, dbUser, dbPassword, prefix;
    private final FinanceStubActions actions;
    private final HttpServer http;
    private final ExecutorService pool;

    private FinanceStubServer(int port, String jdbcUrl, String dbUser, String dbPassword, String prefix) throws IOException, SQLException {
        if (prefix == null || !prefix.matches("[A-Za-z0-9_]{1,32}")) throw new IllegalArgumentException("Invalid table prefix: " + prefix);
        this.jdbcUrl = jdbcUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.prefix = prefix;
        this.actions = new FinanceStubActions(prefix);
        try (Connection c = connect(); Statement st = c.createStatement()) {
            actions.ensureSchema(c);
            for (String sql : stubSchema()) st.execute(sql);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.start();
    }

    /** Applies the schema it needs, then serves on 127.0.0.1:port (0 = any free port). */
    public static FinanceStubServer start(int port, String jdbcUrl, String dbUser, String dbPassword, String prefix) throws IOException, SQLException {
        return new FinanceStubServer(port, jdbcUrl, dbUser, dbPassword, prefix);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        FinanceStubServer s = start(Integer.parseInt(System.getProperty("stub.port", "8080")),
                System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/solrevia"),
                System.getProperty("db.user", "solrevia"), System.getProperty("db.password", "solrevia"),
                System.getProperty("db.prefix", "solrevia_"));
        System.out.println("Finance stub server (stand-in) serving http://127.0.0.1:" + s.port() + "/");
        new CountDownLatch(1).await();
    }

    private Connection connect() throws SQLException { return DriverManager.getConnection(jdbcUrl, dbUser, dbPassword); }

    /**
     * The statements of stubs/schema.sql (one copy of the DDL), with the solrevia_ prefix swapped for
     * the configured one. Looked up at -Dstub.schema, else stubs/schema.sql under the working directory
     * or under a parent of the directory these classes were loaded from.
     */
    private String[] stubSchema() throws IOException {
        Path file = Paths.get(System.getProperty("stub.schema", "stubs/schema.sql"));
        try {
            for (Path dir = Paths.get(FinanceStubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                 !Files.isRegularFile(file) && dir != null; dir = dir.getParent()) {
                file = dir.resolve("stubs/schema.sql");
            }
        } catch (Exception ignored) {
            // no code source to search from
        }
        if (!Files.isRegularFile(file)) throw new IOException("stubs/schema.sql not found; run from the project directory or set -Dstub.schema=<path>");
        StringBuilder sql = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().startsWith("--")) sql.append(line).append('\n');
        }
        return java.util.Arrays.stream(sql.toString().replace("solrevia_stub_", prefix + "stub_").split(";"))
                .map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject out;
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String expected = "/api/session".equals(path) ? "GET" : "POST";
            if (!path.matches("/api/(session|login|logout|action)")) {
                code = 404;
                out = FinanceStubActions.fail("Not found.");
            } else if (!expected.equals(method)) {
                code = 405;
                out = FinanceStubActions.fail("Method not allowed.");
            } else {
                try (Connection c = connect()) {
                    JsonObject user = userForToken(c, bearer(ex));
                    switch (path) {
                        case "/api/session":
                            out = user == null ? new FinanceStubActions.Out().with("authenticated", false).json
                                    : new FinanceStubActions.Out().with("authenticated", true).with("user", user).json;
                            if (user == null) code = 401;
                            break;
                        case "/api/login":
                            out = login(c, body(ex));
                            break;
                        case "/api/logout":
                            String token = bearer(ex);
                            if (token != null) {
                                try (var ps = c.prepareStatement("DELETE FROM " + prefix + "stub_tokens WHERE token=?")) { ps.setString(1, token); ps.executeUpdate(); }
                            }
                            out = FinanceStubActions.ok().json;
                            break;
                        default: // /api/action
                            if (user == null) {
                                code = 401;
                                out = FinanceStubActions.fail("Sess\u00e3o expirada. Entre novamente.");
                            } else {
                                JsonObject req = body(ex);
                                JsonElement payload = req.get("payload");
                                out = actions.run(c, FinanceStubActions.str(req, "action", ""),
                                        payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : new JsonObject());
                            }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = FinanceStubActions.fail("Falha no servidor: " + e.getClass().getSimpleName());
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Login failures are HTTP 200 with ok:false, since the app reads the body only on 2xx replies. */
    private JsonObject login(Connection c, JsonObject in) throws SQLException {
        String username = FinanceStubActions.str(in, "username", "").trim(), password = FinanceStubActions.str(in, "password", "");
        if (username.isEmpty() || password.isEmpty()) return FinanceStubActions.fail(BAD_LOGIN);
        var rows = FinanceStubActions.rows(c, "SELECT id,password_hash,salt FROM " + prefix + "stub_users WHERE username=?", username);
        if (rows.isEmpty()) return FinanceStubActions.fail(BAD_LOGIN);
        JsonObject u = rows.get(0).getAsJsonObject();
        byte[] expected = u.get("password_hash").getAsString().toLowerCase().getBytes(StandardCharsets.US_ASCII);
        byte[] actual = sha256Hex(u.get("salt").getAsString() + password).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, actual)) return FinanceStubActions.fail(BAD_LOGIN);
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String token = HexFormat.of().formatHex(raw);
        try (var ps = c.prepareStatement("INSERT INTO " + prefix + "stub_tokens(token,user_id) VALUES(?,?)")) {
            ps.setString(1, token);
            ps.setLong(2, u.get("id").getAsLong());
            ps.executeUpdate();
        }
        return FinanceStubActions.ok().with("user", userForToken(c, token)).with("access_token", token).with("token_type", "Bearer").json;
    }

    /** {id, username, display_name, role, person_id} of the token's user, or null. */
    private JsonObject userForToken(Connection c, String token) throws SQLException {
        if (token == null || token.isEmpty()) return null;
        var rows = FinanceStubActions.rows(c, "SELECT u.id,u.username,u.display_name,u.role,u.person_id FROM " + prefix + "stub_tokens t JOIN "
                + prefix + "stub_users u ON u.id=t.user_id WHERE t.token=?", token);
        return rows.isEmpty() ? null : rows.get(0).getAsJsonObject();
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    /** The request body as a JSON object; empty or malformed bodies read as {}. */
    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement e = JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
