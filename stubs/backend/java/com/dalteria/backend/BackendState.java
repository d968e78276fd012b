/*
 * Stand-in for the app's REST backend (a server that can't be had here): the in-memory state
 * loaded from backend-data.json (settings, categories, channels, insertions, regions, users,
 * subscriptions, likes, comments, cities, image colours) and the rules every route applies.
 */
package com.dalteria.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Data and rules of the backend. Every public operation returns a {@link Reply} computed from its
 * arguments and the current state; callers hold the instance's lock (BackendServer synchronises
 * on it) so one request sees one consistent state.
 */
public class BackendState {

    /** Name of the data file on the classpath. */
    public static final String DATA_FILE = "backend-data.json";

    /** Error codes the app's managers map to exceptions (UserManagerImpl). */
    public static final int CODE_EMAIL_ALREADY_REGISTERED = 1006;
    public static final int CODE_INVALID_USERNAME_OR_PASSWORD = 1007;
    public static final int CODE_SOCIAL_USER_NOT_REGISTERED = 1008;
    public static final int CODE_UNKNOWN_USER = 1009;
    public static final int CODE_SOCIAL_USER_ALREADY_REGISTERED = 1010;
    public static final int CODE_WRONG_PASSWORD = 1011;
    public static final int CODE_INVALID_PERSONAL_CODE = 8001;

    private static final Pattern USERNAME = Pattern.compile("[-a-zA-Z0-9._\\u00C0-\\u017F]{3,32}");
    private static final Pattern PASSWORD = Pattern.compile("[-a-zA-Z0-9.@#!$_\\u00C0-\\u017F]{6,32}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final String baseUrl;
    private final long loadedAt = System.currentTimeMillis() / 1000;

    private JsonObject settings;
    private final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> channels = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> insertions = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> regions = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> subscriptions = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> comments = new LinkedHashMap<>();
    private final Set<String> likes = new HashSet<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Set<Integer>> hiddenSuggestions = new HashMap<>();
    private final List<JsonObject> cities = new ArrayList<>();
    private final Map<String, String> imageColours = new HashMap<>();
    private final Map<String, byte[]> uploadedImages = new HashMap<>();
    private final List<JsonObject> userActivities = new ArrayList<>();
    private final List<JsonObject> passwordRecoveries = new ArrayList<>();
    private final List<JsonObject> fcmMessages = new ArrayList<>();
    private final List<JsonObject> requests = new ArrayList<>();
    private int nextUserId = 1;
    private int nextSubscriptionId = 1001;
    private int nextCommentId = 5001;
    private int nextMessageId = 1;

    /**
     * Loads the data file from the classpath.
     *
     * @param baseUrl the server's own address ("http://localhost:18080/"), used for uploaded pictures
     */
    public BackendState(String baseUrl) {
        this.baseUrl = baseUrl;
        InputStream in = BackendState.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IllegalStateException(DATA_FILE + " is not on the classpath");
        }
        JsonObject data;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        settings = data.getAsJsonObject("settings");
        for (JsonElement e : Json.array(data, "categories")) {
            categories.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : Json.array(data, "channels")) {
            channels.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : Json.array(data, "insertions")) {
            JsonObject ins = e.getAsJsonObject();
            ins.addProperty("publishingDate", hoursFromLoad(ins, "publishedHoursAgo", -1));
            ins.addProperty("startDate", hoursFromLoad(ins, "startsInHours", 1));
            ins.addProperty("endDate", hoursFromLoad(ins, "endsInHours", 1));
            insertions.put(ins.get("id").getAsInt(), ins);
        }
        for (JsonElement e : Json.array(data, "regions")) {
            regions.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : Json.array(data, "users")) {
            JsonObject u = e.getAsJsonObject();
            int id = u.get("id").getAsInt();
            users.put(id, u);
            nextUserId = Math.max(nextUserId, id + 1);
            for (JsonElement t : Json.array(u, "tokens")) {
                tokens.put(t.getAsString(), id);
            }
        }
        for (JsonElement e : Json.array(data, "subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            subscriptions.put(s.get("id").getAsInt(), s);
            nextSubscriptionId = Math.max(nextSubscriptionId, s.get("id").getAsInt() + 1);
        }
        for (JsonElement e : Json.array(data, "likes")) {
            JsonObject l = e.getAsJsonObject();
            likes.add(l.get("userId").getAsInt() + ":" + l.get("insertionId").getAsInt());
        }
        for (JsonElement e : Json.array(data, "comments")) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("date", hoursFromLoad(c, "hoursAgo", -1));
            comments.put(c.get("id").getAsInt(), c);
            nextCommentId = Math.max(nextCommentId, c.get("id").getAsInt() + 1);
        }
        for (JsonElement e : Json.array(data, "cities")) {
            cities.add(e.getAsJsonObject());
        }
        if (data.has("images")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("images").entrySet()) {
                imageColours.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    private long hoursFromLoad(JsonObject o, String key, int sign) {
        Double hours = Json.dbl(o, key);
        o.remove(key);
        return hours == null ? 0 : loadedAt + sign * Math.round(hours * 3600);
    }

    // ------------------------------------------------------------------ accessors for tests

    /** The live settings object; tests may change a value (e.g. "forceUpgrade") until reset(). */
    public JsonObject settings() {
        return settings;
    }

    /** The live stored channel, or null; tests may change it (e.g. a property) until reset(). */
    public JsonObject channel(int id) {
        return channels.get(id);
    }

    /** Messages accepted by POST /fcm/send, oldest first (copies). */
    public List<JsonObject> fcmMessages() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject m : fcmMessages) {
            copy.add(m.deepCopy());
        }
        return copy;
    }

    /** Requests received since the last start or reset, oldest first: method, path, query. */
    public synchronized List<JsonObject> requests() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject r : requests) {
            copy.add(r.deepCopy());
        }
        return copy;
    }

    /** Adds a channel written as in the data file; it lasts until reset(). */
    public synchronized void addChannel(JsonObject channel) {
        channels.put(channel.get("id").getAsInt(), channel.deepCopy());
    }

    /** Adds an insertion written as in the data file (hours counted from load); until reset(). */
    public synchronized void addInsertion(JsonObject insertion) {
        JsonObject ins = insertion.deepCopy();
        ins.addProperty("publishingDate", hoursFromLoad(ins, "publishedHoursAgo", -1));
        ins.addProperty("startDate", hoursFromLoad(ins, "startsInHours", 1));
        ins.addProperty("endDate", hoursFromLoad(ins, "endsInHours", 1));
        insertions.put(ins.get("id").getAsInt(), ins);
    }

    void logRequest(String method, String path, JsonObject query) {
        JsonObject r = Json.obj("method", method, "path", path);
        r.add("query", query.deepCopy());
        requests.add(r);
    }

    /** Bodies posted to /api/v1/geofences/user-activities, with the poster's userId. */
    public List<JsonObject> userActivities() {
        return new ArrayList<>(userActivities);
    }

    /** Password recovery requests accepted, with the user they were sent to. */
    public List<JsonObject> passwordRecoveries() {
        return new ArrayList<>(passwordRecoveries);
    }

    /** A copy of the stored user with that username, or null. */
    public JsonObject user(String username) {
        JsonObject u = findUser(username);
        return u == null ? null : u.deepCopy();
    }

    /** The user id a bearer token belongs to, or null (guest or unknown token). */
    public Integer userIdForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    // ------------------------------------------------------------------ settings and auth

    boolean forceUpgrade() {
        return Json.bool(settings, "forceUpgrade", false);
    }

    boolean isGuestToken(String token) {
        return token != null && token.equals(Json.str(settings, "guestToken"));
    }

    String fcmServerKey() {
        return Json.str(settings, "fcmServerKey");
    }

    private int setting(String key, int fallback) {
        Integer v = Json.integer(settings, key);
        return v == null ? fallback : v;
    }

    private JsonObject findUser(String login) {
        if (login == null) {
            return null;
        }
        for (JsonObject u : users.values()) {
            if (login.equalsIgnoreCase(Json.str(u, "username"))
                    || (!Json.isBlank(Json.str(u, "email")) && login.equalsIgnoreCase(Json.str(u, "email")))) {
                return u;
            }
        }
        return null;
    }

    private JsonObject userWithEmail(String email, int exceptId) {
        for (JsonObject u : users.values()) {
            if (u.get("id").getAsInt() != exceptId && email.equalsIgnoreCase(Json.str(u, "email"))) {
                return u;
            }
        }
        return null;
    }

    private Reply issueToken(JsonObject user) {
        String token = "tok-" + user.get("id").getAsInt() + "-" + UUID.randomUUID().toString().substring(0, 8);
        tokens.put(token, user.get("id").getAsInt());
        long now = System.currentTimeMillis();
        user.addProperty("lastLoginOn", now);
        return Reply.ok(Json.obj(
                "accessToken", token,
                "accessExpiresOn", iso(now + setting("tokenLifetimeDays", 30) * 86400000L),
                "lastUserRequestOn", iso(now),
                "lastUserLoginOn", iso(now),
                "userCreatedOn", iso(loadedAt * 1000)));
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ------------------------------------------------------------------ accounts

    /** GET /api/v1/startup-check: 412 when an upgrade is forced. */
    public Reply startupCheck() {
        if (forceUpgrade()) {
            return Reply.error(412, "Please upgrade the app");
        }
        return Reply.ok(new JsonObject());
    }

    /** POST /api/v1/account/authenticate: username or email plus password. */
    public Reply authenticate(String login, String password) {
        JsonObject user = findUser(login);
        if (user == null || Json.isBlank(login)) {
            return Reply.error(401, CODE_UNKNOWN_USER, "Unknown username or email");
        }
        if (password == null || !password.equals(Json.str(user, "password"))) {
            return Reply.error(401, CODE_WRONG_PASSWORD, "Wrong password");
        }
        return issueToken(user);
    }

    /** POST /api/v1/users: a new own account. */
    public Reply register(String firstname, String lastname, String email, String username, String password,
                          String language) {
        if (Json.isBlank(username) || !USERNAME.matcher(username).matches()
                || Json.isBlank(password) || !PASSWORD.matcher(password).matches()) {
            return Reply.error(400, CODE_INVALID_USERNAME_OR_PASSWORD, "Invalid username or password");
        }
        if (Json.isBlank(email) || !EMAIL.matcher(email).matches()) {
            return Reply.error(400, "Invalid email");
        }
        if (findUser(username) != null) {
            return Reply.error(409, CODE_INVALID_USERNAME_OR_PASSWORD, "Username already taken");
        }
        if (userWithEmail(email, -1) != null) {
            return Reply.error(409, CODE_EMAIL_ALREADY_REGISTERED, "Email already registered");
        }
        JsonObject u = newUser("DALTERIA", username, firstname, lastname, email);
        u.addProperty("password", password);
        u.addProperty("language", language);
        return Reply.status(201, Json.obj("id", u.get("id").getAsInt()));
    }

    private JsonObject newUser(String type, String username, String firstname, String lastname, String email) {
        int id = nextUserId++;
        JsonObject u = Json.obj("id", id, "type", type, "username", username, "firstname", firstname,
                "lastname", lastname, "email", email == null ? "" : email, "city", "", "birthyear", null,
                "gender", null, "profilePictureUrl", null, "personalCode", Json.str(settings, "newUserPersonalCode"));
        u.add("tokens", new JsonArray());
        u.add("canChat", new JsonArray());
        users.put(id, u);
        return u;
    }

    /** POST /api/v1/account/fb-authenticate: 1008 until the Facebook user id is registered. */
    public Reply facebookAuthenticate(String facebookUserId, String facebookAccessToken) {
        if (Json.isBlank(facebookUserId) || Json.isBlank(facebookAccessToken)) {
            return Reply.error(400, "FacebookUserId and FacebookAccessToken are required");
        }
        for (JsonObject u : users.values()) {
            if (facebookUserId.equals(Json.str(u, "facebookUserId"))) {
                return issueToken(u);
            }
        }
        return Reply.error(404, CODE_SOCIAL_USER_NOT_REGISTERED, "Facebook user not registered");
    }

    /** POST /api/v1/fb-users. */
    public Reply facebookRegister(JsonObject body) {
        String fbId = Json.str(body, "FacebookUserId");
        if (Json.isBlank(fbId) || Json.isBlank(Json.str(body, "FacebookAccessToken"))) {
            return Reply.error(400, "FacebookUserId and FacebookAccessToken are required");
        }
        for (JsonObject u : users.values()) {
            if (fbId.equals(Json.str(u, "facebookUserId"))) {
                return Reply.error(409, CODE_SOCIAL_USER_ALREADY_REGISTERED, "Facebook user already registered");
            }
        }
        String email = Json.str(body, "Email");
        if (!Json.isBlank(email) && userWithEmail(email, -1) != null) {
            return Reply.error(409, CODE_EMAIL_ALREADY_REGISTERED, "Email already registered");
        }
        String username = Json.str(body, "FacebookUsername");
        JsonObject u = newUser("FB", uniqueUsername(Json.isBlank(username) ? "fb_" + fbId : username),
                Json.str(body, "Firstname"), Json.str(body, "Lastname"), email);
        u.addProperty("facebookUserId", fbId);
        return Reply.status(201, Json.obj("id", u.get("id").getAsInt()));
    }

    /** POST /api/v1/account/tw-authenticate: finds the user the OAuth token was registered with. */
    public Reply twitterAuthenticate(String oauthToken, String oauthTokenSecret) {
        if (Json.isBlank(oauthToken) || Json.isBlank(oauthTokenSecret)) {
            return Reply.error(400, "OAuthToken and OAuthTokenSecret are required");
        }
        for (JsonObject u : users.values()) {
            if (Json.arrayHas(Json.array(u, "twitterTokens"), oauthToken)) {
                return issueToken(u);
            }
        }
        return Reply.error(404, CODE_SOCIAL_USER_NOT_REGISTERED, "Twitter user not registered");
    }

    /**
     * POST /api/v1/tw-users: registers the Twitter user, or links a new OAuth token to the account
     * already registered with the same Twitter user id (tokens change between sessions).
     */
    public Reply twitterRegister(JsonObject body) {
        String token = Json.str(body, "Oauth_Token");
        String twId = Json.str(body, "User_Id");
        if (Json.isBlank(token) || Json.isBlank(Json.str(body, "Oauth_Token_Secret")) || Json.isBlank(twId)) {
            return Reply.error(400, "Oauth_Token, Oauth_Token_Secret and User_Id are required");
        }
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (twId.equals(Json.str(u, "twitterUserId"))) {
                user = u;
            }
        }
        if (user == null) {
            String screenName = Json.str(body, "Screen_Name");
            user = newUser("TW", uniqueUsername(Json.isBlank(screenName) ? "tw_" + twId : screenName),
                    Json.str(body, "Firstname"), Json.str(body, "Lastname"), "");
            user.addProperty("twitterUserId", Long.parseLong(twId));
            user.add("twitterTokens", new JsonArray());
        }
        if (!Json.arrayHas(Json.array(user, "twitterTokens"), token)) {
            user.getAsJsonArray("twitterTokens").add(token);
        }
        return Reply.status(201, Json.obj("id", user.get("id").getAsInt()));
    }

    private String uniqueUsername(String wanted) {
        String name = wanted;
        for (int i = 2; findUser(name) != null; i++) {
            name = wanted + i;
        }
        return name;
    }

    /** POST /api/v1/account/request-password-recovery: by email or by username. */
    public Reply requestPasswordRecovery(String email, String username, String language) {
        JsonObject user = !Json.isBlank(email) ? userWithEmail(email, -1) : null;
        if (user == null && !Json.isBlank(username)) {
            user = findUser(username);
        }
        if (user == null) {
            return Reply.error(404, CODE_UNKNOWN_USER, "Unknown email or username");
        }
        if (Json.isBlank(Json.str(user, "email"))) {
            return Reply.error(409, "The account has no email to send the recovery link to");
        }
        passwordRecoveries.add(Json.obj("userId", user.get("id").getAsInt(), "email", Json.str(user, "email"),
                "lang", language, "date", System.currentTimeMillis() / 1000));
        return Reply.ok(Json.obj("email", Json.str(user, "email")));
    }

    /** PUT /api/v1/account/change-password: the old password must match. */
    public Reply changePassword(int userId, String oldPassword, String newPassword) {
        JsonObject u = users.get(userId);
        if (Json.isBlank(Json.str(u, "password"))) {
            return Reply.error(403, "Facebook and Twitter accounts have no password");
        }
        if (oldPassword == null || !oldPassword.equals(Json.str(u, "password"))) {
            return Reply.error(400, CODE_WRONG_PASSWORD, "Wrong password");
        }
        if (newPassword == null || !PASSWORD.matcher(newPassword).matches()) {
            return Reply.error(400, CODE_INVALID_USERNAME_OR_PASSWORD, "Invalid new password");
        }
        u.addProperty("password", newPassword);
        return Reply.ok(null);
    }

    /** GET /api/v1/account/getfirebasetoken: a custom token the Firebase Auth stand-in reads. */
    public Reply firebaseToken(int userId) {
        // The token is a plain "fbtoken:" string followed by the user id, unlike a Firebase Auth
        // custom token, which is a signed JWT that Firebase verifies.
        return Reply.ok(Json.obj("token", "fbtoken:" + userId));
    }

    /** GET /api/v1/users/me. */
    public Reply profile(int userId) {
        return Reply.ok(profileView(users.get(userId)));
    }

    JsonObject profileView(JsonObject u) {
        return Json.obj("userId", u.get("id").getAsInt(), "username", Json.str(u, "username"),
                "firstname", Json.str(u, "firstname"), "lastname", Json.str(u, "lastname"),
                "email", Json.str(u, "email"), "city", Json.str(u, "city"), "birthyear", Json.str(u, "birthyear"),
                "gender", Json.str(u, "gender"), "profilePictureUrl", Json.str(u, "profilePictureUrl"),
                "type", Json.str(u, "type"));
    }

    /**
     * PUT /api/v1/users/me. An email held by another user answers 1006. Setting an email other
     * than the stored one (also where none is stored yet) needs the user's personal code when the
     * setting personalCodeRequiredOnEmailChange is on: missing or wrong answers 8001.
     */
    public Reply updateProfile(int userId, JsonObject body) {
        JsonObject u = users.get(userId);
        String email = Json.str(body, "email");
        if (!Json.isBlank(email) && !email.equalsIgnoreCase(Json.str(u, "email"))) {
            if (!EMAIL.matcher(email).matches()) {
                return Reply.error(400, "Invalid email");
            }
            if (userWithEmail(email, userId) != null) {
                return Reply.error(409, CODE_EMAIL_ALREADY_REGISTERED, "Email already registered");
            }
            String code = Json.str(body, "personalCode");
            if (Json.bool(settings, "personalCodeRequiredOnEmailChange", true)
                    && (Json.isBlank(code) || !code.trim().equals(Json.str(u, "personalCode")))) {
                return Reply.error(400, CODE_INVALID_PERSONAL_CODE, "Personal code missing or wrong");
            }
            u.addProperty("email", email.trim());
        }
        for (String key : new String[] {"firstname", "lastname", "city", "birthyear", "gender"}) {
            String value = Json.str(body, key);
            if (value != null) {
                u.addProperty(key, value);
            }
        }
        Double lat = Json.dbl(body, "latitude");
        Double lng = Json.dbl(body, "longitude");
        if (lat != null && lng != null && (lat != 0 || lng != 0)) {
            u.addProperty("latitude", lat);
            u.addProperty("longitude", lng);
        }
        String picture = Json.str(body, "profilePicture");
        if (!Json.isBlank(picture)) {
            byte[] png;
            try {
                png = Base64.getMimeDecoder().decode(picture.replaceFirst("^data:[^,]*,", ""));
            } catch (IllegalArgumentException e) {
                return Reply.error(400, "profilePicture is not Base64");
            }
            if (png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                return Reply.error(400, "profilePicture is not a PNG");
            }
            String name = "user-" + userId + "-" + (uploadedImages.size() + 1);
            uploadedImages.put(name, png);
            u.addProperty("profilePictureUrl", baseUrl + "images/" + name + ".png");
        }
        return Reply.ok(profileView(u));
    }

    // ------------------------------------------------------------------ channels

    private JsonObject subscriptionOf(Integer userId, int channelId) {
        if (userId == null) {
            return null;
        }
        for (JsonObject s : subscriptions.values()) {
            if (s.get("userId").getAsInt() == userId && s.get("channelId").getAsInt() == channelId) {
                return s;
            }
        }
        return null;
    }

    /** The channel as the app's Channel DTO reads it, for this user (null = guest). */
    JsonObject channelView(JsonObject stored, Integer userId) {
        JsonObject c = stored.deepCopy();
        int id = c.get("id").getAsInt();
        JsonObject category = categories.get(Json.integer(c, "categoryId"));
        c.add("mainCategory", category == null ? null : category.deepCopy());
        c.remove("categoryId");
        c.remove("linkedChannelIds");
        c.remove("commentsEnabled");
        int followers = 0;
        for (JsonObject s : subscriptions.values()) {
            if (s.get("channelId").getAsInt() == id) {
                followers++;
            }
        }
        c.addProperty("followersNumber", followers);
        JsonObject sub = subscriptionOf(userId, id);
        c.addProperty("userIsFollower", sub != null);
        c.addProperty("subscriptionId", sub == null ? 0 : sub.get("id").getAsInt());
        return c;
    }

    private JsonArray channelList(List<JsonObject> list, Integer userId) {
        JsonArray a = new JsonArray();
        for (JsonObject c : list) {
            a.add(channelView(c, userId));
        }
        return a;
    }

    private static double distance(JsonObject o, double lat, double lng) {
        return Json.distanceMeters(lat, lng, o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble());
    }

    /** GET /api/v1/channels/categories. */
    public Reply categories() {
        JsonArray a = new JsonArray();
        for (JsonObject c : categories.values()) {
            a.add(c.deepCopy());
        }
        return Reply.ok(a);
    }

    /**
     * GET /api/v1/channels: channels within radius metres of the point, of the category (if any),
     * whose name, description or category contains the search text (if any), nearest first, paged.
     */
    public Reply searchChannels(Integer userId, Integer categoryId, double lat, double lng, int radius,
                                int limit, int offset, String text) {
        List<JsonObject> found = new ArrayList<>();
        String needle = Json.isBlank(text) ? null : text.trim().toLowerCase(Locale.ROOT);
        for (JsonObject c : channels.values()) {
            if (distance(c, lat, lng) > radius) {
                continue;
            }
            if (categoryId != null && !categoryId.equals(Json.integer(c, "categoryId"))) {
                continue;
            }
            if (needle != null) {
                JsonObject cat = categories.get(Json.integer(c, "categoryId"));
                String hay = (Json.str(c, "name") + " " + Json.str(c, "description") + " "
                        + (cat == null ? "" : Json.str(cat, "name"))).toLowerCase(Locale.ROOT);
                if (!hay.contains(needle)) {
                    continue;
                }
            }
            found.add(c);
        }
        sortByDistance(found, lat, lng);
        return Reply.ok(channelList(page(found, limit, offset), userId));
    }

    private static void sortByDistance(List<JsonObject> list, final double lat, final double lng) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
            }
        });
    }

    private static <T> List<T> page(List<T> list, int limit, int offset) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = limit <= 0 ? list.size() : Math.min(list.size(), from + limit);
        return new ArrayList<>(list.subList(from, to));
    }

    /**
     * GET /api/v1/channels/suggested-channels: channels near the point the user does not follow
     * and has not dismissed, nearest first.
     */
    public Reply suggestedChannels(Integer userId, double lat, double lng) {
        List<JsonObject> found = new ArrayList<>();
        Set<Integer> hidden = userId == null ? null : hiddenSuggestions.get(userId);
        for (JsonObject c : channels.values()) {
            int id = c.get("id").getAsInt();
            if (distance(c, lat, lng) <= setting("suggestedChannelsRadiusMeters", 30000)
                    && subscriptionOf(userId, id) == null && (hidden == null || !hidden.contains(id))) {
                found.add(c);
            }
        }
        sortByDistance(found, lat, lng);
        return Reply.ok(channelList(page(found, setting("suggestedChannelsLimit", 10), 0), userId));
    }

    /** Dismisses a suggested channel for the user (deleteSuggestedChannel). */
    public Reply hideSuggestedChannel(int userId, int channelId) {
        if (!channels.containsKey(channelId)) {
            return Reply.error(404, "Unknown channel");
        }
        Set<Integer> hidden = hiddenSuggestions.get(userId);
        if (hidden == null) {
            hidden = new HashSet<>();
            hiddenSuggestions.put(userId, hidden);
        }
        hidden.add(channelId);
        return Reply.ok(null);
    }

    /** GET /api/v1/channels/{id}. */
    public Reply channelDetail(Integer userId, int channelId) {
        JsonObject c = channels.get(channelId);
        return c == null ? Reply.error(404, "Unknown channel") : Reply.ok(channelView(c, userId));
    }

    /** GET /api/v1/channels/linked-channels?channelId=. */
    public Reply linkedChannels(Integer userId, Integer channelId) {
        JsonObject c = channelId == null ? null : channels.get(channelId);
        if (c == null) {
            return Reply.error(404, "Unknown channel");
        }
        List<JsonObject> linked = new ArrayList<>();
        for (JsonElement id : Json.array(c, "linkedChannelIds")) {
            JsonObject other = channels.get(id.getAsInt());
            if (other != null) {
                linked.add(other);
            }
        }
        JsonObject data = new JsonObject();
        data.add("linkedChannels", channelList(linked, userId));
        return Reply.ok(data);
    }

    /** GET /api/v1/users/me/resources/bycapability/CanChat: channels the user answers chats for. */
    public Reply channelsUserCanChat(int userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : Json.array(users.get(userId), "canChat")) {
            JsonObject c = channels.get(id.getAsInt());
            if (c != null) {
                list.add(c);
            }
        }
        return Reply.ok(channelList(list, userId));
    }

    // ------------------------------------------------------------------ subscriptions

    /** POST /api/v1/channel-subscriptions: returns the (new or existing) subscription id. */
    public Reply subscribe(int userId, Integer channelId) {
        if (channelId == null || !channels.containsKey(channelId)) {
            return Reply.error(404, "Unknown channel");
        }
        JsonObject sub = subscriptionOf(userId, channelId);
        if (sub == null) {
            sub = Json.obj("id", nextSubscriptionId++, "userId", userId, "channelId", channelId);
            sub.add("preferences", settings.getAsJsonObject("defaultPreferences").deepCopy());
            subscriptions.put(sub.get("id").getAsInt(), sub);
            return Reply.status(201, Json.obj("id", sub.get("id").getAsInt()));
        }
        return Reply.ok(Json.obj("id", sub.get("id").getAsInt()));
    }

    /** DELETE /api/v1/channel-subscriptions/{subscriptionId}. */
    public Reply unsubscribe(int userId, int subscriptionId) {
        JsonObject sub = subscriptions.get(subscriptionId);
        if (sub == null || sub.get("userId").getAsInt() != userId) {
            return Reply.error(404, "Unknown subscription");
        }
        subscriptions.remove(subscriptionId);
        return Reply.ok(null);
    }

    /** GET /api/v1/channel-subscriptions/me: the channels the user follows. */
    public Reply myChannels(int userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : subscriptions.values()) {
            if (s.get("userId").getAsInt() == userId && channels.containsKey(s.get("channelId").getAsInt())) {
                list.add(channels.get(s.get("channelId").getAsInt()));
            }
        }
        return Reply.ok(channelList(list, userId));
    }

    /** The user's subscription with this id, or else the user's subscription to the channel with this id. */
    private JsonObject ownSubscription(int userId, int id) {
        JsonObject sub = subscriptions.get(id);
        if (sub != null && sub.get("userId").getAsInt() == userId) {
            return sub;
        }
        return subscriptionOf(userId, id);
    }

    /** GET /api/v1/preferences/channel-subscriptions/{id}: name/value pairs. */
    public Reply preferences(int userId, int id) {
        JsonObject sub = ownSubscription(userId, id);
        if (sub == null) {
            return Reply.error(404, "Not subscribed");
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : sub.getAsJsonObject("preferences").entrySet()) {
            list.add(Json.obj("name", e.getKey(), "value", e.getValue().getAsString()));
        }
        return Reply.ok(list);
    }

    /** POST or PUT /api/v1/preferences/channel-subscriptions/{id}: one name/value pair. */
    public Reply updatePreference(int userId, int id, String name, String value) {
        JsonObject sub = ownSubscription(userId, id);
        if (sub == null) {
            return Reply.error(404, "Not subscribed");
        }
        JsonObject prefs = sub.getAsJsonObject("preferences");
        if (Json.isBlank(name) || !settings.getAsJsonObject("defaultPreferences").has(name)) {
            return Reply.error(400, "Unknown preference " + name);
        }
        if (value == null || !(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
            return Reply.error(400, "Value must be True or False");
        }
        prefs.addProperty(name, value.equalsIgnoreCase("true") ? "True" : "False");
        return preferences(userId, id);
    }

    // ------------------------------------------------------------------ insertions

    private boolean published(JsonObject ins) {
        return "PUBLISHED".equalsIgnoreCase(Json.str(ins, "insertionStatus"))
                && ins.get("publishingDate").getAsLong() <= System.currentTimeMillis() / 1000 + 60;
    }

    private static boolean isAdvertisement(JsonObject ins) {
        return "Advertisement".equalsIgnoreCase(Json.str(ins, "type"));
    }

    /** The insertion as the Insertion DTO reads it, with counts and the caller's like. */
    JsonObject insertionView(JsonObject stored, Integer userId) {
        JsonObject ins = stored.deepCopy();
        int id = ins.get("id").getAsInt();
        JsonObject channel = channels.get(Json.integer(ins, "channelId"));
        ins.add("channel", channel == null ? null : channelView(channel, userId));
        ins.remove("channelId");
        // A post whose only media is its picture carries that picture as its one item.
        String picture = Json.str(ins, "showCasePictureUrl");
        if (!Json.isBlank(picture) && Json.array(ins, "multimediaItems").size() == 0) {
            JsonArray items = new JsonArray();
            items.add(Json.obj("type", "image", "thumbUrl", picture, "originalUrl", picture));
            ins.add("multimediaItems", items);
        }
        int likeCount = 0;
        for (String like : likes) {
            if (like.endsWith(":" + id)) {
                likeCount++;
            }
        }
        ins.addProperty("likesNumber", likeCount);
        ins.addProperty("commentsNumber", commentsOf(id).size());
        ins.addProperty("userIsLiker", userId != null && likes.contains(userId + ":" + id));
        if (isAdvertisement(ins)) {
            ins.addProperty("advType", "ADVERTISEMENT");
        }
        return ins;
    }

    private List<JsonObject> sortedInsertions(Integer channelId, boolean advertisements, Set<Integer> channelFilter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ins : insertions.values()) {
            int ch = ins.get("channelId").getAsInt();
            // Media announcements reach the app only through their regions (the insertion page
            // reads their stored media notification), so the lists leave them out.
            if (published(ins) && isAdvertisement(ins) == advertisements && !"Media".equalsIgnoreCase(Json.str(ins, "type"))
                    && (channelId == null || channelId == ch)
                    && (channelFilter == null || channelFilter.contains(ch))) {
                list.add(ins);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("publishingDate").getAsLong(), a.get("publishingDate").getAsLong());
            }
        });
        return list;
    }

    private JsonArray insertionList(List<JsonObject> list, Integer userId) {
        JsonArray a = new JsonArray();
        for (JsonObject ins : list) {
            a.add(insertionView(ins, userId));
        }
        return a;
    }

    /** GET /api/v1/insertions?channelId=: the channel's published insertions, newest first. */
    public Reply channelInsertions(Integer userId, int channelId) {
        if (!channels.containsKey(channelId)) {
            return Reply.error(404, "Unknown channel");
        }
        return Reply.ok(insertionList(sortedInsertions(channelId, false, null), userId));
    }

    /**
     * GET /api/v1/insertions?limit&offset: the home feed, newest first. A user who follows channels
     * sees their insertions; a guest, or a user who follows none, sees every channel's.
     */
    public Reply feed(Integer userId, Integer limit, Integer offset) {
        Set<Integer> followed = null;
        if (userId != null) {
            for (JsonObject s : subscriptions.values()) {
                if (s.get("userId").getAsInt() == userId) {
                    if (followed == null) {
                        followed = new HashSet<>();
                    }
                    followed.add(s.get("channelId").getAsInt());
                }
            }
        }
        List<JsonObject> list = sortedInsertions(null, false, followed);
        return Reply.ok(insertionList(page(list, limit == null ? setting("pageSize", 20) : limit,
                offset == null ? 0 : offset), userId));
    }

    /** GET /api/v1/insertions/advertisement. */
    public Reply advertisements(Integer userId) {
        return Reply.ok(insertionList(sortedInsertions(null, true, null), userId));
    }

    /** GET /api/v1/insertions/{id} (optionally ?channelId= which must match). */
    public Reply insertionDetail(Integer userId, int insertionId, Integer channelId) {
        JsonObject ins = insertions.get(insertionId);
        if (ins == null || !published(ins)
                || (channelId != null && channelId != 0 && channelId != ins.get("channelId").getAsInt())) {
            return Reply.error(404, "Unknown insertion");
        }
        return Reply.ok(insertionView(ins, userId));
    }

    /**
     * POST /api/v1/likes/insertions/: status is the like the app showed before the tap; true
     * removes the user's like, false adds it.
     */
    public Reply like(int userId, Integer insertionId, boolean status) {
        JsonObject ins = insertionId == null ? null : insertions.get(insertionId);
        if (ins == null || !published(ins)) {
            return Reply.error(404, "Unknown insertion");
        }
        String key = userId + ":" + insertionId;
        if (status) {
            likes.remove(key);
        } else {
            likes.add(key);
        }
        JsonObject view = insertionView(ins, userId);
        return Reply.ok(Json.obj("insertionId", insertionId, "userIsLiker", view.get("userIsLiker"),
                "likesNumber", view.get("likesNumber")));
    }

    // ------------------------------------------------------------------ comments

    private List<JsonObject> commentsOf(int insertionId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : comments.values()) {
            if (c.get("insertionId").getAsInt() == insertionId) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * GET /api/v1/comments/status/{id}: "true" when the channel (the app sends the insertion's
     * channel id; an insertion id is resolved to its channel) takes comments.
     */
    public Reply commentStatus(int id) {
        JsonObject channel = channels.get(id);
        if (channel == null && insertions.containsKey(id)) {
            channel = channels.get(insertions.get(id).get("channelId").getAsInt());
        }
        if (channel == null) {
            return Reply.error(404, "Unknown channel");
        }
        boolean open = Json.bool(channel, "commentsEnabled", false);
        if (!channels.containsKey(id)) {
            open = open && Json.bool(insertions.get(id), "commentsAllowed", false);
        }
        return Reply.ok(Json.obj("status", String.valueOf(open)));
    }

    /** GET /api/v1/comments/insertions/{id}: oldest first. */
    public Reply comments(int insertionId) {
        if (!insertions.containsKey(insertionId)) {
            return Reply.error(404, "Unknown insertion");
        }
        JsonArray a = new JsonArray();
        for (JsonObject c : commentsOf(insertionId)) {
            a.add(commentView(c));
        }
        return Reply.ok(a);
    }

    private JsonObject commentView(JsonObject c) {
        JsonObject author = users.get(c.get("userId").getAsInt());
        JsonObject authorView = null;
        if (author != null) {
            // The public part of the profile only: no email.
            authorView = profileView(author);
            authorView.remove("email");
        }
        return Json.obj("id", c.get("id").getAsInt(), "insertionId", c.get("insertionId").getAsInt(),
                "text", Json.str(c, "text"), "date", c.get("date").getAsLong(), "author", authorView);
    }

    /** POST /api/v1/comments: on a published insertion that allows comments. */
    public Reply addComment(int userId, Integer insertionId, String text) {
        JsonObject ins = insertionId == null ? null : insertions.get(insertionId);
        if (ins == null || !published(ins)) {
            return Reply.error(404, "Unknown insertion");
        }
        JsonObject channel = channels.get(ins.get("channelId").getAsInt());
        if (!Json.bool(ins, "commentsAllowed", false) || !Json.bool(channel, "commentsEnabled", false)) {
            return Reply.error(403, "Comments are closed");
        }
        if (Json.isBlank(text)) {
            return Reply.error(400, "Empty comment");
        }
        int id = nextCommentId++;
        comments.put(id, Json.obj("id", id, "insertionId", insertionId, "userId", userId, "text", text.trim(),
                "date", System.currentTimeMillis() / 1000));
        return Reply.status(201, Json.obj("id", id));
    }

    /** DELETE /api/v1/comments/{id}: only the author, only within commentDeleteWindowSeconds. */
    public Reply deleteComment(int userId, int commentId) {
        JsonObject c = comments.get(commentId);
        if (c == null) {
            return Reply.error(404, "Unknown comment");
        }
        if (c.get("userId").getAsInt() != userId) {
            return Reply.error(403, "Not your comment");
        }
        if (System.currentTimeMillis() / 1000 - c.get("date").getAsLong() > setting("commentDeleteWindowSeconds", 86400)) {
            return Reply.error(403, "Too late to delete this comment");
        }
        comments.remove(commentId);
        return Reply.ok(null);
    }

    // ------------------------------------------------------------------ geofences

    /**
     * GET /api/v1/geofences: regions within geofenceSearchRadiusMeters of the point, nearest
     * first, at most downloadLimit, as the Region DTO reads them.
     */
    public Reply regions(Integer userId, double lat, double lng, int downloadLimit) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : regions.values()) {
            if (distance(r, lat, lng) <= setting("geofenceSearchRadiusMeters", 100000)) {
                found.add(r);
            }
        }
        sortByDistance(found, lat, lng);
        JsonArray a = new JsonArray();
        for (JsonObject r : page(found, Math.max(downloadLimit, 0), 0)) {
            a.add(regionView(r, userId));
        }
        return Reply.ok(a);
    }

    private JsonObject regionView(JsonObject r, Integer userId) {
        JsonObject v = Json.obj("id", r.get("id").getAsInt(), "latitude", r.get("latitude").getAsDouble(),
                "longitude", r.get("longitude").getAsDouble(), "radius", r.get("radius").getAsFloat());
        JsonObject channel = channels.get(Json.integer(r, "channelId"));
        if (channel != null) {
            JsonObject cat = categories.get(Json.integer(channel, "categoryId"));
            JsonObject sub = subscriptionOf(userId, channel.get("id").getAsInt());
            v.addProperty("channelId", channel.get("id").getAsInt());
            v.addProperty("channelName", Json.str(channel, "name"));
            v.addProperty("channelCategoryName", cat == null ? null : Json.str(cat, "name"));
            v.addProperty("channelProfilePictureUrl", Json.str(channel, "profilePictureUrl"));
            v.addProperty("userIsFollower", sub != null);
            v.addProperty("channelIsSilenced", sub != null
                    && "False".equalsIgnoreCase(Json.str(sub.getAsJsonObject("preferences"), "AllowPushNotifications")));
        }
        JsonObject ins = insertions.get(Json.integer(r, "insertionId"));
        if (ins != null && published(ins)) {
            v.addProperty("announcementId", ins.get("id").getAsInt());
            v.addProperty("announcementType", Json.str(ins, "type"));
            v.addProperty("announcementText", Json.str(ins, "title"));
            v.addProperty("announcementPicturePreviewUrl", Json.str(ins, "showCasePictureUrl"));
            long end = ins.get("endDate").getAsLong();
            long validity = end != 0 ? end : ins.get("publishingDate").getAsLong() + 7 * 86400;
            v.addProperty("announcementValidityDate", validity);
            v.addProperty("announcementExpirationDate", validity);
        }
        return v;
    }

    /** POST /api/v1/geofences/user-activities: stored with the user and the time. */
    public Reply userActivity(Integer userId, JsonObject body) {
        Integer geofenceId = Json.integer(body, "geofenceId");
        String activity = Json.str(body, "activity");
        if (Json.isBlank(activity)) {
            return Reply.error(400, "activity is required");
        }
        if (geofenceId == null || !regions.containsKey(geofenceId)) {
            return Reply.error(404, "Unknown geofence");
        }
        userActivities.add(Json.obj("userId", userId, "geofenceId", geofenceId, "activity", activity,
                "date", System.currentTimeMillis() / 1000));
        return Reply.status(201, Json.obj("count", userActivities.size()));
    }

    // ------------------------------------------------------------------ FCM, maps, images

    /** POST /fcm/send (legacy HTTP API), to a topic as the app sends. */
    public Reply sendFcm(JsonObject message) {
        // The message is only kept for fcmMessages() and nothing is delivered. Its target and
        // fields are not looked at here. The reply has the message_id form that FCM's legacy HTTP
        // API gives for a topic send, with ids counting up from 1.
        fcmMessages.add(message.deepCopy());
        return Reply.raw(200, Json.obj("message_id", nextMessageId++));
    }

    /** Places autocomplete: the data's cities whose name starts with (or contains) the input. */
    public Reply placesAutocomplete(String input) {
        if (Json.isBlank(input)) {
            return Reply.raw(200, Json.obj("predictions", new JsonArray(), "status", "INVALID_REQUEST"));
        }
        String needle = input.trim().toLowerCase(Locale.ROOT);
        // Matching is a case-insensitive search over the data file's cities only: names that start
        // with the input come first, then names that only contain it, each group in file order.
        // Google Places Autocomplete instead searches its own place index.
        List<JsonObject> starts = new ArrayList<>();
        List<JsonObject> contains = new ArrayList<>();
        for (JsonObject c : cities) {
            String name = Json.str(c, "name").toLowerCase(Locale.ROOT);
            if (name.startsWith(needle)) {
                starts.add(c);
            } else if (name.contains(needle)) {
                contains.add(c);
            }
        }
        starts.addAll(contains);
        JsonArray predictions = new JsonArray();
        for (JsonObject c : starts) {
            // What the app reads: the description and the place's location.
            JsonObject p = Json.obj("description", Json.str(c, "name") + ", " + Json.str(c, "region") + ", " + Json.str(c, "country"));
            // Google Places Autocomplete predictions carry no geometry, since a place's location
            // needs a separate Place Details request. This stub puts the city's lat and lng
            // straight into each prediction.
            p.add("geometry", Json.obj("location", Json.obj("lat", c.get("lat").getAsDouble(), "lng", c.get("lng").getAsDouble())));
            predictions.add(p);
        }
        return Reply.raw(200, Json.obj("predictions", predictions,
                "status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK"));
    }

    /** The colour of a named placeholder image ("#RRGGBB"), or null when the name is unknown. */
    String imageColour(String name) {
        return imageColours.get(name);
    }

    /** A profile picture uploaded through PUT users/me, or null. */
    byte[] uploadedImage(String name) {
        return uploadedImages.get(name);
    }
}
