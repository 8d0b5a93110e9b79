/*
 * Stand-in for the app's backend and for the Facebook and Google profile look-ups, which are not
 * part of this project and can't be reached: a small HTTPS server on 127.0.0.1 (port 3001 for the
 * backend, 443 for the profile covers). It keeps users, sessions, posts and votes in memory, loads
 * its posts (their age in hours) and their authors from data.json beside it, and computes every answer from what it
 * holds. E-mails it would send (activation codes, new passwords) are written to its output.
 * Start it alone with: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.spatial4j.io.GeohashUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    private static BackendServer running;

    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> usersByEmail = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> posts = new LinkedHashMap<>();
    private final Set<String> votes = new HashSet<>();
    private final Map<String, String> covers = new HashMap<>();
    private final List<HttpsServer> servers = new ArrayList<>();
    private int nextUserId = 1;

    /** What the app sent to /registerdevice, /logerror and /deviceconfig, in order. */
    public final List<JSONObject> devices = new ArrayList<>();
    public final List<JSONObject> errors = new ArrayList<>();
    public final List<JSONObject> deviceConfigs = new ArrayList<>();
    /** Each request line, as a server's access log keeps it. */
    public final List<String> requestLines = new CopyOnWriteArrayList<>();

    public BackendServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            user.put("active", true);
            usersByEmail.put(user.getString("email"), user);
            nextUserId = Math.max(nextUserId, user.getInt("id") + 1);
        }
        JSONArray postList = data.getJSONArray("posts");
        for (int i = 0; i < postList.length(); i++) {
            JSONObject post = postList.getJSONObject(i);
            post.put("created", System.currentTimeMillis() - post.getLong("hours_ago") * 3600000L);
            posts.put(post.getString("id"), post);
        }
        JSONObject coverList = data.getJSONObject("covers");
        for (String id : iterable(coverList.keys())) {
            covers.put(id, coverList.getString(id));
        }
    }

    /** Starts the shared instance once in this process, from stubs/backend. */
    public static synchronized BackendServer startShared() throws Exception {
        if (running == null) {
            BackendServer server = new BackendServer(new File(System.getProperty("stub.data", "stubs/backend")));
            server.start(3001, 443);
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        startShared();
        System.out.println("Backend stand-in listening on 127.0.0.1:3001 and 127.0.0.1:443");
    }

    public void start(int backendPort, int profilePort) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        for (int port : new int[]{backendPort, profilePort}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpsServer server : servers) server.stop(0);
    }

    public synchronized JSONObject user(String email) {
        return usersByEmail.get(email);
    }

    public synchronized JSONObject post(String id) {
        return posts.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            String contentType = "application/json";
            int code = 200;
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/download/")) {
                File file = new File(new File(dataDir, "images"), new File(path.substring(17)).getName());
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    contentType = "image/png";
                } else {
                    body = new byte[0];
                    code = 404;
                }
            } else {
                Object answer;
                synchronized (this) {
                    answer = answer(exchange, path);
                }
                if (answer instanceof Integer) {
                    code = (Integer) answer;
                    body = new byte[0];
                } else {
                    if (((JSONObject) answer).has("error")) code = 400;
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** A JSONObject to send, or an Integer status code with no body. */
    private Object answer(HttpExchange exchange, String path) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        requestLines.add(method + " " + exchange.getRequestURI());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject body = readBody(exchange);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-session")));

        if (host != null && (host.startsWith("graph.facebook.com") || host.startsWith("www.googleapis.com"))) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            JSONObject answer = new JSONObject();
            if (host.startsWith("graph.facebook.com") && id.equals("me")) {
                // Only access_token is read from the query. Graph answers /me with the fields
                // named in its fields parameter, but this stub ignores that parameter and always
                // gives id, name, first_name and last_name.
                return me(userWith("fb_token", String.valueOf(query.get("access_token"))));
            }
            if (covers.containsKey(id)) {
                answer.put("cover", new JSONObject().put("coverPhoto", new JSONObject().put("url", covers.get(id))));
            }
            return answer;
        }
        switch (path) {
            case "/users/register":
                return register(body);
            case "/users/login":
                return login(query, body);
            case "/registerdevice":
                devices.add(body);
                return ok(null);
            case "/logerror":
                errors.add(body);
                return ok(null);
            case "/posts/aggregate/":
                return aggregate(Integer.parseInt(query.get("precision")));
            case "/posts/search":
                return search(body);
        }
        if (path.startsWith("/deviceconfig/")) {
            deviceConfigs.add(body.put("uid", path.substring(14)).put("email", query.get("email")));
            return ok(null);
        }
        if (session == null) {
            return 401;
        }
        if (path.equals("/myprofile/")) {
            usersByEmail.get(session).put("fb_headicon", body.optString("fb_headicon", ""));
            return ok(null);
        }
        if (path.startsWith("/posts/rate/") || path.startsWith("/posts/unrate/")) {
            return vote(session, path.substring(path.lastIndexOf('/') + 1), path.startsWith("/posts/rate/"));
        }
        if (path.startsWith("/posts/")) {
            JSONObject post = posts.get(path.substring(7));
            if (post == null || !post.getString("owner_email").equals(session)) {
                return fail("Not your post", "notowner");
            }
            if (method.equals("DELETE")) {
                posts.remove(post.getString("id"));
            } else {
                for (String key : new String[]{"message", "tags", "categorycode", "locationname", "location", "anylocation", "image"}) {
                    if (body.has(key)) post.put(key, body.get(key));
                }
                post.put("updated", System.currentTimeMillis());
            }
            return ok(null);
        }
        return 404;
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String email = body.getString("email");
        if (usersByEmail.containsKey(email)) {
            return ok(new JSONObject().put("action", "alreadyregistered"));
        }
        JSONObject user = new JSONObject();
        user.put("id", nextUserId++);
        user.put("email", email);
        user.put("name", body.getString("name"));
        user.put("password", body.getString("password"));
        user.put("active", false);
        usersByEmail.put(email, user);
        sendCode(user);
        return ok(new JSONObject().put("action", "sendregcode"));
    }

    private JSONObject login(Map<String, String> query, JSONObject body) throws JSONException {
        String action = String.valueOf(query.get("loginaction"));
        JSONObject user;
        switch (action) {
            case "passreset":
                user = usersByEmail.get(query.get("email"));
                if (user == null) return fail("Unknown e-mail address", "unknownuser");
                user.put("password", Integer.toString(100000 + random.nextInt(900000)));
                System.out.println("[backend stand-in] mail to " + user.getString("email") + ": your new password is " + user.getString("password"));
                return ok(new JSONObject().put("action", "sendpassreset"));
            case "fblogin":
                user = userWith("fb_token", body.optString("fb_oauth"));
                break;
            case "gpluslogin":
                user = userWith("gplus_token", body.optString("gplus_idtoken"));
                break;
            case "dologin":
                user = usersByEmail.get(String.valueOf(query.get("email")).toLowerCase());
                String regcode = query.get("regcode");
                if (user != null && !user.getBoolean("active") && regcode != null && !regcode.isEmpty()
                        && regcode.equals(user.optString("regcode"))) {
                    user.put("active", true);
                }
                if (user != null && !user.getString("password").equals(body.optString("password"))) {
                    user = null;
                }
                if (user != null && !user.getBoolean("active")) {
                    sendCode(user);
                    return ok(new JSONObject().put("action", "sendregcode"));
                }
                break;
            default:
                return fail("Unknown login action", "unknownaction");
        }
        if (user == null) {
            return fail("Wrong e-mail, password or token", "wrongcredentials");
        }
        String key = UUID.randomUUID().toString();
        sessions.put(key, user.getString("email"));
        String uid = query.get("uid");
        return ok(new JSONObject()
                .put("action", "loginok")
                .put("sessionkey", key)
                .put("user_email", user.getString("email"))
                .put("user_name", user.getString("name"))
                .put("user_id", user.getInt("id"))
                .put("uid", uid == null || uid.isEmpty() || uid.equals("null") ? JSONObject.NULL : uid)
                .put("fb_headicon", user.optString("fb_headicon", "")));
    }

    private void sendCode(JSONObject user) throws JSONException {
        user.put("regcode", Integer.toString(100000 + random.nextInt(900000)));
        System.out.println("[backend stand-in] mail to " + user.getString("email") + ": your activation code is " + user.getString("regcode"));
    }

    private JSONObject userWith(String key, String value) throws JSONException {
        for (JSONObject user : usersByEmail.values()) {
            if (!value.isEmpty() && value.equals(user.optString(key))) return user;
        }
        return null;
    }

    /** Graph's "me" for the user that holds the token, or Graph's error for an unknown token. */
    private static JSONObject me(JSONObject user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token.")
                    .put("type", "OAuthException").put("code", 190));
        }
        String[] names = user.getString("name").split(" ", 2);
        return new JSONObject().put("id", user.getString("fb_id")).put("name", user.getString("name"))
                .put("first_name", names[0]).put("last_name", names.length > 1 ? names[1] : "");
    }

    private JSONObject vote(String email, String postId, boolean up) throws JSONException {
        JSONObject post = posts.get(postId);
        if (post == null) return fail("No such post", "nopost");
        String key = email + "|" + postId;
        if (up && votes.contains(key)) return fail("You have already rated this post", "alreadyrated");
        if (!up && !votes.contains(key)) return fail("You have not rated this post", "notrated");
        if (up) votes.add(key); else votes.remove(key);
        post.put("currentscore", post.optLong("currentscore") + (up ? 1 : -1));
        return ok(null);
    }

    /**
     * Posts by author (e-mail or id) and by distance from a place, without those that carry a
     * skipped tag, each with its author's public record. Posts with a favourite tag or in a
     * favourite category come first; newest first within each group.
     */
    private JSONObject search(JSONObject body) throws JSONException {
        JSONObject owner = body.optJSONObject("owner");
        JSONObject place = body.optJSONObject("location");
        Set<String> favouriteTags = strings(body.optJSONArray("tagsfavourite"));
        Set<String> skippedTags = strings(body.optJSONArray("tagsnotinteresting"));
        Set<String> favouriteCategories = strings(body.optJSONArray("categoriesfavourite"));
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject post : posts.values()) {
            JSONObject author = usersByEmail.get(post.getString("owner_email"));
            Set<String> tags = strings(post.optJSONArray("tags"));
            if (!Collections.disjoint(tags, skippedTags)) continue;
            if (owner != null && owner.has("email")) {
                String wanted = owner.getString("email");
                if (!wanted.equals(author.getString("email")) && !wanted.equals(author.getString("id"))) continue;
            }
            if (place != null && place.has("lat")) {
                JSONObject location = post.optJSONObject("location");
                if (location == null || metres(place.getDouble("lat"), place.getDouble("lon"),
                        location.getDouble("lat"), location.getDouble("lon")) > distance(place.optString("distance", "25km"))) continue;
            }
            boolean favourite = favouriteCategories.contains(post.optString("categorycode")) || !Collections.disjoint(tags, favouriteTags);
            (favourite ? found : others).add(post);
        }
        Comparator<JSONObject> newestFirst = (a, b) -> Long.compare(b.optLong("created"), a.optLong("created"));
        found.sort(newestFirst);
        others.sort(newestFirst);
        found.addAll(others);
        JSONArray hits = new JSONArray();
        for (JSONObject post : found) {
            JSONObject author = usersByEmail.get(post.getString("owner_email"));
            int count = 0;
            for (JSONObject other : posts.values()) {
                if (other.getString("owner_email").equals(author.getString("email"))) count++;
            }
            JSONObject authorDoc = new JSONObject().put("user_name", author.getString("name")).put("posts_counter", count);
            if (author.has("fb_headicon")) authorDoc.put("fb_headicon", author.getString("fb_headicon"));
            hits.put(new JSONObject()
                    .put("id", post.getString("id"))
                    .put("doc", post)
                    .put("owner", new JSONObject().put("id", author.getString("id")).put("doc", authorDoc)));
        }
        return ok(hits);
    }

    /** "25km" or "500m" in metres. */
    private static double distance(String text) {
        if (text.endsWith("km")) return Double.parseDouble(text.substring(0, text.length() - 2)) * 1000;
        if (text.endsWith("m")) return Double.parseDouble(text.substring(0, text.length() - 1));
        return Double.parseDouble(text);
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * The posts' locations bucketed by geohash of the given length; a cell's size in metres is
     * taken at the posts' mean latitude.
     */
    private JSONObject aggregate(int precision) throws JSONException {
        Map<String, Integer> buckets = new TreeMap<>();
        int total = 0;
        double latSum = 0;
        for (JSONObject post : posts.values()) {
            JSONObject location = post.optJSONObject("location");
            if (location == null) continue;
            String hash = GeohashUtils.encodeLatLon(location.getDouble("lat"), location.getDouble("lon"), precision);
            buckets.merge(hash, 1, Integer::sum);
            latSum += location.getDouble("lat");
            total++;
        }
        JSONArray clusters = new JSONArray();
        for (Map.Entry<String, Integer> bucket : buckets.entrySet()) {
            clusters.put(new JSONObject().put("key", bucket.getKey()).put("doc_count", bucket.getValue()));
        }
        double[] degrees = GeohashUtils.lookupDegreesSizeForHashLen(precision);
        double meanLat = total == 0 ? 0 : latSum / total;
        double metresPerDegree = 2 * Math.PI * 6371000 / 360;
        JSONObject agginfo = new JSONObject()
                .put("precision", precision)
                .put("width", (int) (degrees[1] * metresPerDegree * Math.cos(Math.toRadians(meanLat))))
                .put("height", (int) (degrees[0] * metresPerDegree));
        return ok(new JSONObject().put("clusters", clusters).put("agginfo", agginfo).put("total", total));
    }

    private static JSONObject ok(Object hits) throws JSONException {
        JSONObject answer = new JSONObject().put("success", true);
        if (hits != null) answer.put("hits", hits);
        return answer;
    }

    private static JSONObject fail(String message, String code) throws JSONException {
        return new JSONObject().put("success", false).put("message", message).put("code", code);
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8.name()).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> result = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.optString(i));
        return result;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        return () -> iterator;
    }
}
