/*
 * Stand-in for the app's REST backend (a server that can't be had here): a small working
 * replacement on the JDK's com.sun.net.httpserver, serving every DalteriaApi and FirebaseApi
 * route, Google Directions, Places autocomplete, placeholder images and small shop and web pages
 * on localhost, computed from the request and the in-memory BackendState.
 */
package com.dalteria.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * The backend replacement. Tests and the run command call {@link #start()}, which listens on
 * localhost:18080 (the app's base_url, firebase_url and Google addresses point there).
 * Authenticated routes read "Authorization: Bearer &lt;token&gt;"; the guest token (setting
 * guestToken) may read but not use user-only routes, which answer 401 to guests and unknown
 * tokens.
 */
public final class BackendServer {

    /** The address the app's string resources point at. */
    private static final String BASE_URL = "http://localhost:18080/";

    private static BackendServer instance;

    private final HttpServer server;
    private final ExecutorService executor;
    private volatile BackendState state;

    private BackendServer() throws IOException {
        this.state = new BackendState(BASE_URL);
        this.server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the backend on port 18080, or returns the one already running. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            try {
                instance = new BackendServer();
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on " + BASE_URL, e);
            }
        }
        return instance;
    }

    /** Stops the running backend, if any. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    /** Reloads the state from the data file (drops tokens, likes, comments etc. made since). */
    public static synchronized void reset() {
        if (instance != null) {
            instance.state = new BackendState(BASE_URL);
        }
    }

    /** The running backend's state (starts the backend if needed). */
    public static BackendState state() {
        return start().state;
    }

    /** Messages the app sent through POST /fcm/send since the last start or reset. */
    public static List<JsonObject> sentFcmMessages() {
        return state().fcmMessages();
    }

    // ------------------------------------------------------------------ HTTP

    /** One parsed request: method, normalised path, query and body fields, bearer token. */
    static final class Request {
        String method;
        String path;
        JsonObject query = new JsonObject();
        JsonObject body = new JsonObject();
        String authorization;
        String token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = parse(exchange);
            BackendState s = state;
            synchronized (s) {
                s.logRequest(r.method, r.path, r.query);
                reply = route(r, s);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "Internal error: " + e);
        }
        byte[] out;
        if (reply.bytes != null) {
            out = reply.bytes;
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        } else {
            out = reply.json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        exchange.close();
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        r.path = decode(path);
        parseForm(exchange.getRequestURI().getRawQuery(), r.query);
        String raw;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            raw = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (!raw.isEmpty()) {
            if (type.contains("x-www-form-urlencoded") || !(raw.startsWith("{") || raw.startsWith("["))) {
                parseForm(raw, r.body);
            } else {
                JsonElement json = JsonParser.parseString(raw);
                if (json.isJsonObject()) {
                    r.body = json.getAsJsonObject();
                }
            }
        }
        r.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (r.authorization != null) {
            String a = r.authorization.trim();
            r.token = a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : a;
        }
        return r;
    }

    private static void parseForm(String raw, JsonObject into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty()) {
                into.addProperty(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ routing

    /** The id after prefix + "/", when the rest of the path is exactly one number. */
    private static Integer idAfter(String path, String prefix) {
        if (!path.startsWith(prefix + "/")) {
            return null;
        }
        String rest = path.substring(prefix.length() + 1);
        return rest.matches("-?\\d{1,9}") ? Integer.valueOf(rest) : null;
    }

    private Reply route(Request r, BackendState s) {
        String p = r.path;
        String m = r.method;
        if (p.startsWith("/images/") && m.equals("GET")) {
            return image(p.substring("/images/".length()), s);
        }
        if (p.equals("/maps/api/directions/json")) {
            return Directions.route(Json.str(r.query, "origin"), Json.str(r.query, "destination"),
                    Json.str(r.query, "mode"));
        }
        if (p.equals("/maps/api/place/autocomplete/json")) {
            return s.placesAutocomplete(Json.str(r.query, "input"));
        }
        if (p.equals("/fcm/send") && m.equals("POST")) {
            String expected = "key=" + s.fcmServerKey();
            if (r.authorization == null || !r.authorization.trim().equals(expected)) {
                return Reply.raw(401, Json.obj("error", "InvalidServerKey"));
            }
            return s.sendFcm(r.body);
        }
        if (p.startsWith("/shop/") || p.startsWith("/checkout/")) {
            String html = "<html><head><title>Shop</title></head><body><h1>Local shop page</h1><p>"
                    + p.replace("<", "&lt;") + "</p></body></html>";
            return Reply.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        if (p.startsWith("/web/")) {
            String page = p.substring("/web/".length()).replace('_', ' ').replace("<", "&lt;");
            String html = "<html><head><title>" + page + "</title></head><body><h1>" + page
                    + "</h1><p>Local web page</p></body></html>";
            return Reply.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        if (!p.startsWith("/api/v1/")) {
            return Reply.error(404, "No route for " + m + " " + p);
        }
        if (s.forceUpgrade()) {
            return Reply.error(412, "Please upgrade the app");
        }
        Reply reply = publicRoute(r, s);
        if (reply != null) {
            return reply;
        }

        // Everything below needs a token: the guest token or a user's.
        boolean guest = s.isGuestToken(r.token);
        Integer userId = s.userIdForToken(r.token);
        if (!guest && userId == null) {
            return Reply.error(401, "Missing or unknown access token");
        }
        reply = readRoute(r, s, userId);
        if (reply != null) {
            return reply;
        }
        if (userId == null) {
            return userOnlyRouteExists(r) ? Reply.error(401, "Sign in to do this")
                    : Reply.error(404, "No route for " + m + " " + p);
        }
        reply = userRoute(r, s, userId);
        return reply != null ? reply : Reply.error(404, "No route for " + m + " " + p);
    }

    /** Routes that need no token. */
    private static Reply publicRoute(Request r, BackendState s) {
        String p = r.path;
        String m = r.method;
        JsonObject b = r.body;
        if (p.equals("/api/v1/startup-check") && m.equals("GET")) {
            return s.startupCheck();
        }
        if (p.equals("/api/v1/account/authenticate") && m.equals("POST")) {
            return s.authenticate(Json.str(b, "username"), Json.str(b, "password"));
        }
        if (p.equals("/api/v1/users") && m.equals("POST")) {
            return s.register(Json.str(b, "firstname"), Json.str(b, "lastname"), Json.str(b, "email"),
                    Json.str(b, "username"), Json.str(b, "password"), Json.str(b, "language"));
        }
        if (p.equals("/api/v1/account/fb-authenticate") && m.equals("POST")) {
            return s.facebookAuthenticate(Json.str(b, "FacebookUserId"), Json.str(b, "FacebookAccessToken"));
        }
        if (p.equals("/api/v1/fb-users") && m.equals("POST")) {
            return s.facebookRegister(b);
        }
        if (p.equals("/api/v1/account/tw-authenticate") && m.equals("POST")) {
            return s.twitterAuthenticate(Json.str(b, "OAuthToken"), Json.str(b, "OAuthTokenSecret"));
        }
        if (p.equals("/api/v1/tw-users") && m.equals("POST")) {
            return s.twitterRegister(b);
        }
        if (p.equals("/api/v1/account/request-password-recovery") && m.equals("POST")) {
            return s.requestPasswordRecovery(Json.str(b, "email"), Json.str(b, "username"), Json.str(b, "lang"));
        }
        return null;
    }

    /** Routes the guest token may use too (userId is null for the guest). */
    private static Reply readRoute(Request r, BackendState s, Integer userId) {
        String p = r.path;
        JsonObject q = r.query;
        if (r.method.equals("GET")) {
            if (p.equals("/api/v1/channels/categories")) {
                return s.categories();
            }
            if (p.equals("/api/v1/channels")) {
                Double lat = Json.dbl(q, "latitude");
                Double lng = Json.dbl(q, "longitude");
                Integer radius = Json.integer(q, "radius");
                if (lat == null || lng == null || radius == null) {
                    return Reply.error(400, "latitude, longitude and radius are required");
                }
                Integer limit = Json.integer(q, "limit");
                Integer offset = Json.integer(q, "offset");
                return s.searchChannels(userId, Json.integer(q, "categoryIds"), lat, lng, radius,
                        limit == null ? 20 : limit, offset == null ? 0 : offset, Json.str(q, "searchString"));
            }
            if (p.equals("/api/v1/channels/suggested-channels")) {
                Double lat = Json.dbl(q, "latitude");
                Double lng = Json.dbl(q, "longitude");
                if (lat == null || lng == null) {
                    return Reply.error(400, "latitude and longitude are required");
                }
                return s.suggestedChannels(userId, lat, lng);
            }
            if (p.equals("/api/v1/channels/linked-channels")) {
                return s.linkedChannels(userId, Json.integer(q, "channelId"));
            }
            Integer id = idAfter(p, "/api/v1/channels");
            if (id != null) {
                return s.channelDetail(userId, id);
            }
            if (p.equals("/api/v1/insertions")) {
                Integer channelId = Json.integer(q, "channelId");
                return channelId != null ? s.channelInsertions(userId, channelId)
                        : s.feed(userId, Json.integer(q, "limit"), Json.integer(q, "offset"));
            }
            if (p.equals("/api/v1/insertions/advertisement")) {
                return s.advertisements(userId);
            }
            id = idAfter(p, "/api/v1/insertions");
            if (id != null) {
                return s.insertionDetail(userId, id, Json.integer(q, "channelId"));
            }
            if (p.equals("/api/v1/geofences")) {
                Double lat = Json.dbl(q, "latitude");
                Double lng = Json.dbl(q, "longitude");
                Integer limit = Json.integer(q, "downloadLimit");
                if (lat == null || lng == null) {
                    return Reply.error(400, "latitude and longitude are required");
                }
                return s.regions(userId, lat, lng, limit == null ? 50 : limit);
            }
        }
        if (p.equals("/api/v1/geofences/user-activities") && r.method.equals("POST")) {
            return s.userActivity(userId, r.body);
        }
        return null;
    }

    /** True when the request names a user-only route (so a guest gets 401 rather than 404). */
    private static boolean userOnlyRouteExists(Request r) {
        String p = r.path;
        return p.startsWith("/api/v1/users/me") || p.startsWith("/api/v1/account/")
                || p.startsWith("/api/v1/channel-subscriptions") || p.startsWith("/api/v1/preferences/")
                || p.startsWith("/api/v1/likes/") || p.startsWith("/api/v1/comments")
                || p.startsWith("/api/v1/channels/suggested-channels/");
    }

    /** Routes for signed-in users only. */
    private static Reply userRoute(Request r, BackendState s, int userId) {
        String p = r.path;
        String m = r.method;
        JsonObject b = r.body;
        if (p.equals("/api/v1/users/me")) {
            return m.equals("GET") ? s.profile(userId) : s.updateProfile(userId, b);
        }
        if (p.equals("/api/v1/account/change-password")) {
            return s.changePassword(userId, Json.str(b, "oldPassword"), Json.str(b, "newPassword"));
        }
        if (p.equals("/api/v1/account/getfirebasetoken") && m.equals("GET")) {
            return s.firebaseToken(userId);
        }
        if (p.equals("/api/v1/users/me/resources/bycapability/CanChat") && m.equals("GET")) {
            return s.channelsUserCanChat(userId);
        }
        Integer id = idAfter(p, "/api/v1/channels/suggested-channels");
        if (id != null) {
            return s.hideSuggestedChannel(userId, id);
        }
        if (p.equals("/api/v1/channel-subscriptions") && m.equals("POST")) {
            return s.subscribe(userId, Json.integer(b, "channelId"));
        }
        if (p.equals("/api/v1/channel-subscriptions/me") && m.equals("GET")) {
            return s.myChannels(userId);
        }
        id = idAfter(p, "/api/v1/channel-subscriptions");
        if (id != null && m.equals("DELETE")) {
            return s.unsubscribe(userId, id);
        }
        id = idAfter(p, "/api/v1/preferences/channel-subscriptions");
        if (id != null) {
            return m.equals("GET") ? s.preferences(userId, id) : s.updatePreference(userId, id, Json.str(b, "name"), Json.str(b, "value"));
        }
        if (p.equals("/api/v1/likes/insertions") && m.equals("POST")) {
            return s.like(userId, Json.integer(b, "insertionId"), Json.bool(b, "status", false));
        }
        id = idAfter(p, "/api/v1/comments/status");
        if (id != null && m.equals("GET")) {
            return s.commentStatus(id);
        }
        id = idAfter(p, "/api/v1/comments/insertions");
        if (id != null && m.equals("GET")) {
            return s.comments(id);
        }
        if (p.equals("/api/v1/comments") && m.equals("POST")) {
            return s.addComment(userId, Json.integer(b, "insertionId"), Json.str(b, "text"));
        }
        id = idAfter(p, "/api/v1/comments");
        if (id != null && m.equals("DELETE")) {
            return s.deleteComment(userId, id);
        }
        return null;
    }

    // ------------------------------------------------------------------ images

    /** A solid-colour PNG for a name the data lists, or a picture uploaded by a user. */
    private static Reply image(String file, BackendState s) {
        if (!file.endsWith(".png")) {
            return Reply.error(404, "Only .png images are served");
        }
        String name = file.substring(0, file.length() - 4);
        byte[] uploaded = s.uploadedImage(name);
        if (uploaded != null) {
            return Reply.bytes(uploaded, "image/png");
        }
        String colour = s.imageColour(name);
        if (colour == null) {
            return Reply.error(404, "Unknown image " + file);
        }
        Integer size = Json.integer(s.settings(), "imageSize");
        int side = size == null ? 96 : size;
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return Reply.error(500, "Cannot encode image");
        }
        return Reply.bytes(out.toByteArray(), "image/png");
    }
}
