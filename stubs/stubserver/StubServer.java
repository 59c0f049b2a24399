package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the app's own REST server, which can't be had here: a small in-memory HTTP server
 * (the JDK's com.sun.net.httpserver) on localhost that keeps what the app sends and serves it back.
 * It serves the API under /api/v1/, the app backend's config/default and config/{id} (from
 * stubserver/app.json, its URLs filled with this server's address) and uploaded files under /files/.
 * Generic rules do most of it: POST to a collection stores the body with a new id, owner and created
 * date; GET lists a collection (page, size, field filters) or returns an item; PUT replaces; DELETE
 * removes. Accounts, friendships, memberships, walls, counters and notifications follow the requests.
 * Run alone: java -cp target/classes:<gson> stubserver.StubServer [port]
 */
public final class StubServer {
    private static final String API = "/api/v1/";
    /** The type tag the server gives what is posted to a collection, as the app's models read it. */
    private static final Map<String, String> TYPES = Map.of("status", "Status", "wall/message", "TextWallMessage",
            "photo", "Photo", "ride", "Ride", "event", "Event", "group", "Group", "album", "PhotoAlbum");
    /** Per-user settings that are one object, with the server's default until one is posted. */
    private static final Map<String, String> SETTINGS = Map.of("rideshare/fuzz", "{\"radius_distance\":0}",
            "rideshare/meet/setting", "{\"active\":false,\"maximum_distance\":5000}");
    private static final java.util.regex.Pattern HASHTAG = java.util.regex.Pattern.compile("#(\\w+)");
    private final HttpServer http;
    private final Map<String, List<JsonObject>> collections = new HashMap<>();
    private final Map<String, JsonObject> singletons = new HashMap<>();
    private final java.util.Set<String> seenMeets = new java.util.HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, String> passwords = new HashMap<>();
    private final Map<Long, java.util.Set<Long>> readBy = new HashMap<>();
    private String deviceId;
    private long nextId = 1;
    /** Fields that replace app.json's in the served config, as when the config is edited on the backend. */
    public final JsonObject appChanges = new JsonObject();

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an item defined on the backend (not by the app), e.g. a custom field to group/customfield. */
    public synchronized void seed(String path, String json) {
        collection(path).add(JsonParser.parseString(json).getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on " + server.url());
    }

    /** An answer: status and JSON (or raw bytes for files). */
    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, JsonElement json) {
            this(status, json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String fullPath = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] raw = readAll(exchange.getRequestBody());
        if (fullPath.startsWith("/files/")) {
            byte[] file = files.get(fullPath.substring(7));
            return file == null ? error(404, "no such file") : new Reply(200, file, "image/jpeg");
        }
        if (fullPath.startsWith("/config/")) {
            return config(fullPath.substring(8));
        }
        String path = trim(fullPath.startsWith(API) ? fullPath.substring(API.length()) : fullPath);
        if (method.equals("GET") && path.matches("(ride/\\d+|rideshare/data/[^/]+)/(gpx|kml|itn)/[^/]+")) {
            // A roadbook or ride-share export, opened in a browser (without the app's token).
            String[] seg = path.split("/");
            JsonArray points = seg[0].equals("ride") ? array(collection(path(seg, 2) + "/location")) : sharedPoints(seg[2].split("-")[2], Long.MIN_VALUE);
            return export(seg[seg.length - 2], seg[seg.length - 1].replaceFirst("\\.\\w+$", ""), points, "true".equals(query.get("partial")));
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonElement body = null;
        if (contentType != null && contentType.startsWith("multipart/")) {
            body = upload(raw, contentType);
        } else if (raw.length > 0) {
            body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
        }
        switch (path) {
            case "register":
                return register(body.getAsJsonObject());
            case "login":
                return login(body.getAsJsonObject());
            case "reset":
                return reset(body.getAsJsonObject());
            default:
        }
        JsonObject me = user(exchange.getRequestHeaders().getFirst("Authorization"));
        deviceId = exchange.getRequestHeaders().getFirst("Device-Id");
        if (me == null) {
            return error(401, "authentication required");
        }
        return api(method, path, query, body, me, exchange.getRequestHeaders().getFirst("Authorization"));
    }

    // ---- accounts

    private Reply register(JsonObject user) {
        String email = string(user, "email");
        String password = string(user, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return error(400, "email and password are required");
        }
        if (findUserByEmail(email) != null) {
            return error(409, "this email is already registered");
        }
        user.remove("password");
        user.addProperty("type", "User");
        if (!user.has("full_name") && user.has("first_name")) {
            user.addProperty("full_name", (string(user, "first_name") + " " + (user.has("last_name") ? string(user, "last_name") : "")).trim());
        }
        user.addProperty("displayed_name", user.has("full_name") ? string(user, "full_name") : email);
        JsonObject stored = stamp(user, null);
        collection("user").add(stored);
        passwords.put(stored.get("id").getAsLong(), password);
        return new Reply(200, stored);
    }

    private Reply login(JsonObject login) {
        String email = string(login, "email") != null ? string(login, "email") : string(login, "username");
        JsonObject user = email == null ? null : findUserByEmail(email);
        if (user == null || !String.valueOf(string(login, "password")).equals(passwords.get(id(user)))) {
            return error(403, "wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id(user));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id(user));
        answer.addProperty("access_token", token);
        if (user.has("user_settings")) {
            answer.add("user_settings", user.get("user_settings"));
        }
        return new Reply(200, answer);
    }

    private Reply reset(JsonObject reset) {
        String email = string(reset, "email");
        return email != null && findUserByEmail(email) != null ? new Reply(200, reset) : error(404, "unknown email");
    }

    private JsonObject user(String authorization) {
        if (authorization == null) {
            return null;
        }
        Long id = tokens.get(authorization.replaceFirst("^Bearer ", ""));
        return id == null ? null : find(collection("user"), id);
    }

    private JsonObject findUserByEmail(String email) {
        for (JsonObject user : collection("user")) {
            if (email.equalsIgnoreCase(string(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    private Reply config(String configId) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("app.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8).replace("${server}", url());
            JsonObject app = JsonParser.parseString(text).getAsJsonObject();
            if (!configId.equals("default") && !configId.equals(string(app, "config_id"))) {
                return error(404, "unknown config");
            }
            appChanges.entrySet().forEach(e -> app.add(e.getKey(), e.getValue()));
            return new Reply(200, app);
        }
    }

    // ---- the API

    private Reply api(String method, String path, Map<String, String> query, JsonElement body, JsonObject me,
                      String authorization) {
        if (path.startsWith("user/0/")) {
            // User id 0 names the caller (the app deletes and updates its own wall messages so).
            path = "user/" + id(me) + path.substring(6);
        }
        String[] seg = path.split("/");
        if (path.equals("account")) {
            if (method.equals("PUT")) {
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
                    if (!e.getKey().equals("id") && !e.getKey().equals("password")) {
                        me.add(e.getKey(), e.getValue());
                    }
                }
                // The full name, and the name shown, follow the names, as on register.
                if (me.has("first_name")) {
                    me.addProperty("full_name", (string(me, "first_name") + " " + nonNull(string(me, "last_name"))).trim());
                    displayedName(me);
                }
            }
            return new Reply(200, me);
        }
        if (path.equals("account/delete")) {
            if (!String.valueOf(string(body.getAsJsonObject(), "password")).equals(passwords.get(id(me)))) {
                return error(403, "wrong password");
            }
            collection("user").remove(me);
            tokens.values().removeIf(v -> v == id(me));
            return new Reply(200, (JsonElement) null);
        }
        if (path.equals("logout")) {
            tokens.remove(authorization.replaceFirst("^Bearer ", ""));
            return new Reply(200, (JsonElement) null);
        }
        if (path.equals("account/event")) {
            return new Reply(200, accountEvent(me));
        }
        if (seg.length == 3 && seg[0].equals("user") && seg[2].equals("friend") && !method.equals("GET")) {
            return friend(method, Long.parseLong(seg[1]), me);
        }
        if (method.equals("POST") && path.matches("(account|\\w+/\\d+)/profile(/cover)?/photo")) {
            // A new profile or cover photo becomes the account's (or that group's, event's) own.
            JsonObject owner = seg[0].equals("account") ? me : find(collection(seg[0]), Long.parseLong(seg[1]));
            JsonObject photo = stamp(body.getAsJsonObject(), null);
            if (owner != null) {
                owner.add(path.contains("cover") ? "profile_cover_photo" : "profile_photo", photo.deepCopy());
            }
            photo.add("owner", me);
            collection("photo").add(photo);
            return new Reply(200, photo);
        }
        if (method.equals("POST") && path.matches("conversation/\\d+/message/photo")) {
            // A photo message joins its conversation's messages (newest first), its text and tags beside the photo.
            JsonObject photo = stamp(body.getAsJsonObject(), me);
            JsonObject message = stamp(new JsonObject(), me);
            if (photo.has("message")) {
                message.add("message", photo.remove("message"));
            }
            if (photo.has("tag_entities")) {
                message.add("tag_entities", JsonParser.parseString(photo.remove("tag_entities").getAsString()));
            }
            message.add("photo", photo);
            collection(parent(seg)).add(0, message);
            return new Reply(200, message);
        }
        if (path.startsWith("notification/") && path.endsWith("consume")) {
            List<JsonObject> unread = collection("notification/unread/" + id(me));
            JsonArray consumed = list(unread, query);
            collection("notification/read/" + id(me)).addAll(0, unread);
            unread.clear();
            return new Reply(200, consumed);
        }
        if (path.endsWith("/consume") && method.equals("GET")) {
            // Reading through consume marks what it returns as read by the caller.
            JsonArray consumed = list(collection(path.substring(0, path.length() - 8)), query);
            for (JsonElement e : consumed) {
                readBy.computeIfAbsent(id(e.getAsJsonObject()), k -> new java.util.HashSet<>()).add(id(me));
            }
            return new Reply(200, consumed);
        }
        if (seg.length >= 4 && path.startsWith("rideshare/ride/") && seg[3].equals("meet")) {
            return meets(seg[2], seg.length == 5 && seg[4].equals("consume"));
        }
        JsonObject shared = seg.length == 3 && path.startsWith("rideshare/ride/") ? rideShareRide(seg[2]) : null;
        if (shared != null) {
            // A shared ride is kept by its ride id: PUT changes it (name, favourite), DELETE removes it.
            if (method.equals("PUT")) {
                body.getAsJsonObject().entrySet().forEach(e -> shared.add(e.getKey(), e.getValue()));
            } else if (method.equals("DELETE")) {
                collection("rideshare/ride").remove(shared);
            }
            return new Reply(200, method.equals("DELETE") ? null : shared);
        }
        if (path.equals("friend")) {
            return new Reply(200, list(collection("user/" + id(me) + "/friend"), query));
        }
        if (path.equals("friend/request")) {
            JsonObject requests = new JsonObject();
            requests.add("incoming", new JsonArray());
            requests.add("outgoing", new JsonArray());
            for (JsonObject r : collection("friend/request/" + id(me))) {
                boolean incoming = id(r.getAsJsonObject("to")) == id(me);
                requests.getAsJsonArray(incoming ? "incoming" : "outgoing").add(r.get(incoming ? "from" : "to"));
            }
            return new Reply(200, requests);
        }
        if (seg.length == 3 && seg[0].equals("notification") && seg[2].equals("ack")) {
            List<JsonObject> unread = collection("notification/unread/" + id(me));
            for (JsonObject n : new ArrayList<>(unread)) {
                if (seg[1].equals(string(n, "notification_key"))) {
                    unread.remove(n);
                    collection("notification/read/" + id(me)).add(0, n);
                }
            }
            return new Reply(200, (JsonElement) null);
        }
        if (path.equals("notification/unread") || path.equals("notification/read")) {
            return new Reply(200, list(collection(path + "/" + id(me)), query));
        }
        if (path.startsWith("rideshare/notification/lock/")) {
            // The caller's lock of that ride-share notice: open until the caller posts it.
            if (method.equals("POST")) {
                JsonObject lock = new JsonObject();
                lock.addProperty("lock", true);
                lock.addProperty("lock_type", seg[3].toUpperCase());
                singletons.put(path + "/" + id(me), lock);
            }
            return new Reply(200, singletons.getOrDefault(path + "/" + id(me), JsonParser.parseString("{\"lock\":false}").getAsJsonObject()));
        }
        if (path.equals("rideshare/ride") && method.equals("GET")) {
            // The caller's shared rides.
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject ride : collection(path)) {
                if (ride.get("user_id").getAsLong() == id(me)) {
                    mine.add(ride);
                }
            }
            return new Reply(200, list(mine, query));
        }
        if (path.equals("user/riding")) {
            // The caller's friends who share a ride.
            List<JsonObject> riding = new ArrayList<>();
            for (JsonObject friend : collection("user/" + id(me) + "/friend")) {
                if (collection("rideshare/ride").stream().anyMatch(r -> r.get("user_id").getAsLong() == id(friend))) {
                    riding.add(friend);
                }
            }
            return new Reply(200, list(riding, query));
        }
        if (path.equals("conversation") && method.equals("GET")) {
            // The conversations the caller takes part in.
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject c : collection(path)) {
                if (member(c, id(me)) != null) {
                    mine.add(c);
                }
            }
            return new Reply(200, list(mine, query));
        }
        if (seg.length == 2 && seg[0].equals("conversation") && isId(seg[1]) && method.equals("GET")
                && find(collection("conversation"), Long.parseLong(seg[1])) != null) {
            // A conversation tells the caller how many of its messages they have not read.
            int unread = 0;
            for (JsonObject m : collection(path + "/message")) {
                if (m.has("owner") && id(m.getAsJsonObject("owner")) != id(me)
                        && !readBy.getOrDefault(id(m), java.util.Collections.emptySet()).contains(id(me))) {
                    unread++;
                }
            }
            JsonObject conversation = find(collection("conversation"), Long.parseLong(seg[1])).deepCopy();
            conversation.add("messages", counter("total_unreads", unread));
            return new Reply(200, conversation);
        }
        switch (method) {
            case "GET":
                return get(path, seg, query, me);
            case "POST":
                return post(path, seg, body, me, query);
            case "PUT":
                return put(path, seg, body);
            case "DELETE":
                return delete(path, seg, me);
            default:
                return error(405, method);
        }
    }

    private Reply get(String path, String[] seg, Map<String, String> query, JsonObject me) {
        if (singletons.containsKey(path) || SETTINGS.containsKey(path)) {
            return new Reply(200, singletons.containsKey(path) ? singletons.get(path) : JsonParser.parseString(SETTINGS.get(path)).getAsJsonObject());
        }
        if (seg.length == 3 && seg[0].equals("user") && isId(seg[1]) && seg[2].equals("stat")) {
            // A user's figures: how many friends they have and, as their status, the last one they posted.
            JsonObject stat = new JsonObject();
            stat.add("friend", counter("total", collection(path(seg, 2) + "/friend").size()));
            for (JsonObject status : collection("status")) {
                if (status.has("owner") && id(status.getAsJsonObject("owner")) == Long.parseLong(seg[1])) {
                    JsonObject current = new JsonObject();
                    current.add("text", status.get("message"));
                    stat.add("status", current);
                }
            }
            return new Reply(200, stat);
        }
        if (seg.length == 3 && path.startsWith("rideshare/data/")) {
            // A tracking id is device-user-ride: the ride's points, after the timestamp if given.
            return new Reply(200, sharedPoints(seg[2].split("-")[2], Long.parseLong(query.getOrDefault("timestamp", "0"))));
        }
        if (seg.length == 4 && path.startsWith("rideshare/user/") && seg[3].equals("distance")) {
            // The metres a user shared over all their rides, ranked among the users who shared.
            Map<Long, Long> metres = new HashMap<>();
            collection("rideshare/ride").forEach(r -> metres.merge(r.get("user_id").getAsLong(), r.get("distance").getAsLong(), Long::sum));
            long user = Long.parseLong(seg[2]);
            JsonObject distance = new JsonObject();
            distance.addProperty("distance", metres.getOrDefault(user, 0L));
            if (metres.containsKey(user)) {
                distance.addProperty("ranking", 1 + metres.values().stream().filter(m -> m > metres.get(user)).count());
                distance.addProperty("total_ranked", metres.size());
            }
            return new Reply(200, distance);
        }
        if (path.equals("user")) {
            JsonObject users = new JsonObject();
            JsonArray found = new JsonArray();
            for (JsonElement user : list(collection("user"), query)) {
                found.add(id(user.getAsJsonObject()) == id(me) ? user : seenBy(user.getAsJsonObject(), me));
            }
            users.add("users", found);
            return new Reply(200, users);
        }
        if (path.equals("hashtag")) {
            // The #tags of posted texts whose name starts with the query.
            java.util.Set<String> names = new java.util.TreeSet<>();
            for (List<JsonObject> items : collections.values()) {
                for (JsonObject item : items) {
                    java.util.regex.Matcher tag = HASHTAG.matcher(string(item, "text") + " " + string(item, "message"));
                    while (tag.find()) {
                        if (tag.group(1).toLowerCase().startsWith(query.getOrDefault("q", "").toLowerCase())) {
                            names.add(tag.group(1));
                        }
                    }
                }
            }
            JsonArray tags = new JsonArray();
            for (String name : names) {
                JsonObject tag = new JsonObject();
                tag.addProperty("name", name);
                tag.addProperty("displayed_name", name);
                tags.add(tag);
            }
            return new Reply(200, tags);
        }
        if (seg.length == 4 && seg[0].equals("ride") && seg[2].equals("location") && seg[3].equals("detail")) {
            // The detailed track of a plain (straight) route is its points.
            return new Reply(200, array(collection(path(seg, 3))));
        }
        if (seg.length == 3 && seg[2].equals("detail") && isId(seg[1])) {
            // An item's detail: the item itself, its owner stamped in.
            JsonObject item = find(collection(seg[0]), Long.parseLong(seg[1]));
            return item == null ? error(404, "not found: " + path) : new Reply(200, item);
        }
        if (isId(seg[seg.length - 1])) {
            JsonObject item = find(collection(parent(seg)), Long.parseLong(seg[seg.length - 1]));
            if (item != null && collections.containsKey(path + "/location")) {
                // A ride comes with its track.
                item = item.deepCopy();
                item.add("locations", array(collection(path + "/location")));
            }
            if (item != null) {
                item = seen(parent(seg), item, me);
            }
            if (item != null && parent(seg).equals("user") && me != null && id(item) != id(me)) {
                item = seenBy(item, me);
            }
            return item == null ? error(404, "not found: " + path) : new Reply(200, album(item, query));
        }
        if (seg.length >= 3 && seg[0].equals("user") && isId(seg[1]) && !collections.containsKey(path)) {
            // A user's rides, trips, albums...: the items of that collection they own.
            List<JsonObject> owned = new ArrayList<>();
            for (JsonObject item : collection(path.substring(seg[0].length() + seg[1].length() + 2))) {
                if (item.has("owner") && item.get("owner").isJsonObject() && id(item.getAsJsonObject("owner")) == Long.parseLong(seg[1])) {
                    owned.add(seen(seg[seg.length - 1], album(item, Map.of()), me));
                }
            }
            return new Reply(200, list(owned, query));
        }
        if (seg.length == 3 && seg[0].equals("trip") && isId(seg[1]) && seg[2].matches("step|ride|contributor")) {
            // A trip's steps carry what they point to, its rides are its roadbook steps' rides and its
            // contributors the users it names.
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject step : collection(path(seg, 2) + "/step")) {
                String type = string(step, "parent_type");
                JsonObject target = step.has("parent_id") && type != null && !type.equals("FREE")
                        ? find(collection(type.equals("ROADBOOK") ? "ride" : "event"), Long.parseLong(string(step, "parent_id"))) : null;
                if (seg[2].equals("step")) {
                    step = step.deepCopy();
                    step.add("parent", target);
                    items.add(step);
                } else if (seg[2].equals("ride") && target != null && type.equals("ROADBOOK") && !items.contains(target)) {
                    items.add(target);
                }
            }
            JsonObject trip = find(collection("trip"), Long.parseLong(seg[1]));
            if (seg[2].equals("contributor") && trip != null && trip.has("contributors") && trip.get("contributors").isJsonArray()) {
                for (JsonElement id : trip.getAsJsonArray("contributors")) {
                    JsonObject user = find(collection("user"), id.getAsLong());
                    if (user != null) {
                        items.add(user);
                    }
                }
            }
            return new Reply(200, list(items, query));
        }
        if (path.equals("feed") && "hashtag".equals(query.get("q_type"))) {
            // A hashtag search finds the texts that carry the #tag.
            query = new java.util.HashMap<>(query);
            query.put("q", "#" + query.get("q"));
        }
        if (path.equals("feed") && query.containsKey("q_from_id")) {
            // A search from a wall (user, group, event...) looks in that wall's feed only.
            List<JsonObject> wall = new ArrayList<>();
            for (Map.Entry<String, List<JsonObject>> e : collections.entrySet()) {
                if (e.getKey().endsWith("/" + query.get("q_from_id") + "/wall")) {
                    wall.addAll(e.getValue());
                }
            }
            return new Reply(200, list(wall, query));
        }
        // What the caller hid (POST feed/{id}/ignore) is left out of what they read.
        List<JsonObject> shown = new ArrayList<>(collection(path));
        shown.removeIf(item -> collections.getOrDefault("feed/" + item.get("id") + "/ignore", List.of()).contains(me));
        JsonArray page = new JsonArray();
        list(shown, query).forEach(item -> page.add(seen(seg[seg.length - 1], item.getAsJsonObject(), me)));
        return new Reply(200, page);
    }

    private Reply post(String path, String[] seg, JsonElement body, JsonObject me, Map<String, String> query) {
        if (seg.length == 4 && path.startsWith("rideshare/data/") && seg[3].equals("poi")) {
            // A point of interest added on a ride share is stored with the others.
            body.getAsJsonObject().addProperty("tracking_id", seg[2]);
            path = "poi";
            seg = new String[]{"poi"};
        }
        if (path.equals("ride/reader/text")) {
            return new Reply(200, readRide(string(body.getAsJsonObject(), "file_content")));
        }
        if (path.equals("public/ride/direction")) {
            // A plain route: straight segments through the points, ridden at 60 km/h.
            if ("ROUND_TRIP".equals(query.get("road_type")) && body.getAsJsonArray().size() > 0) {
                // A round trip: a loop (a polygon) of the asked distance that leaves the start, heading as the seed
                // draws, and comes back to it; a generated route types only the points it adds.
                JsonObject start = body.getAsJsonArray().get(0).getAsJsonObject().deepCopy();
                start.remove("location_type");
                JsonArray loop = new JsonArray();
                loop.add(start);
                double lat = start.get("latitude").getAsDouble(), lon = start.get("longitude").getAsDouble();
                int sides = 8;
                double radius = Double.parseDouble(query.get("distance")) / (2 * sides * Math.sin(Math.PI / sides));
                double heading = new java.util.Random(Long.parseLong(query.getOrDefault("seed", "0"))).nextDouble() * 2 * Math.PI;
                for (int k = 1; k <= sides; k++) {
                    double bearing = heading + Math.PI + 2 * Math.PI * k / sides;
                    JsonObject point = new JsonObject();
                    point.addProperty("latitude", k == sides ? lat : lat + Math.toDegrees(radius * (Math.cos(heading) + Math.cos(bearing)) / 6371000));
                    point.addProperty("longitude", k == sides ? lon
                            : lon + Math.toDegrees(radius * (Math.sin(heading) + Math.sin(bearing)) / (6371000 * Math.cos(Math.toRadians(lat)))));
                    point.addProperty("location_type", k == sides ? "FINISH" : "VISIBLE_POINT");
                    loop.add(point);
                }
                body = loop;
            }
            JsonObject direction = new JsonObject();
            long metres = Math.round(length(body.getAsJsonArray()));
            direction.addProperty("distance_in_meters", metres);
            direction.addProperty("duration_in_seconds", rideTime(metres));
            direction.add("locations", body);
            return new Reply(200, direction);
        }
        if (seg.length == 3 && seg[0].equals("ride") && seg[2].equals("location")) {
            // The posted points are the ride's whole track; the ride takes its length and its time to ride it.
            collection(path).clear();
            JsonObject ride = find(collection("ride"), Long.parseLong(seg[1]));
            if (ride != null) {
                long metres = Math.round(length(body.getAsJsonArray()));
                ride.addProperty("total_distance", metres);
                ride.addProperty("estimated_ride_time", rideTime(metres));
            }
        }
        if (body != null && body.isJsonArray()) {
            JsonArray stored = new JsonArray();
            for (JsonElement e : body.getAsJsonArray()) {
                JsonObject item = stamp(e.getAsJsonObject(), me);
                collection(path).add(item);
                stored.add(item);
            }
            return new Reply(200, stored);
        }
        if (SETTINGS.containsKey(path)) {
            singletons.put(path, body.getAsJsonObject());
            return new Reply(200, body);
        }
        JsonObject cancelled = seg.length == 3 && isId(seg[1]) && seg[2].equals("cancel") ? find(collection(seg[0]), Long.parseLong(seg[1])) : null;
        if (cancelled != null) {
            // Cancelling an item (an event) marks it cancelled.
            cancelled.addProperty("cancelled", true);
            return new Reply(200, (JsonElement) null);
        }
        if (seg.length == 4 && isId(seg[1]) && isId(seg[3])) {
            // Linking two items (an event and a ride): each is then listed under the other.
            JsonObject a = find(collection(seg[0]), Long.parseLong(seg[1])), b = find(collection(seg[2]), Long.parseLong(seg[3]));
            if (a == null || b == null) {
                return error(404, "not found: " + path);
            }
            collection(parent(seg)).remove(b);
            collection(parent(seg)).add(b);
            collection(seg[2] + "/" + seg[3] + "/" + seg[0]).remove(a);
            collection(seg[2] + "/" + seg[3] + "/" + seg[0]).add(a);
            return new Reply(200, b);
        }
        JsonObject item;
        if (body == null || body.isJsonNull()) {
            // A POST with no body puts the caller in that collection (join, take part, follow, like).
            item = me;
            if (seg.length == 3 && seg[2].equals("member")) {
                // A membership of a group or event: the user and where they stand.
                item = new JsonObject();
                item.addProperty("id", id(me));
                item.add("user", me);
                item.addProperty("status", seg[0].equals("group") ? "MEMBER"
                        : freeSeats(Long.parseLong(seg[1])) > 0 ? "WANT_TO_PARTICIPATE" : "WAITING_FOR_FREE_SEAT");
            }
            if (seg.length >= 3 && seg[seg.length - 1].equals("like")) {
                // A like: the caller is its owner; it is kept under the caller's id.
                item = new JsonObject();
                item.addProperty("id", id(me));
                item.add("owner", me);
            }
            JsonObject mine = find(collection(path), id(me));
            if (mine == null) {
                collection(path).add(item);
            } else if ("WAITING_CONFIRMATION".equals(string(mine, "status"))) {
                // Taking part again when a seat is offered confirms it.
                mine.addProperty("status", "CONFIRMED");
                item = mine;
            }
        } else {
            item = stamp(body.getAsJsonObject(), me);
            if (path.equals("conversation") && member(item, id(me)) == null) {
                // The caller who makes a conversation is one of its members.
                if (!(item.get("members") instanceof JsonArray)) {
                    item.add("members", new JsonArray());
                }
                item.getAsJsonArray("members").add(me);
            }
            if (path.equals("event") && item.has("max_seats")) {
                item.add("free_seats", item.get("max_seats"));
            }
            String type = TYPES.get(path.endsWith("wall/message") ? "wall/message" : seg[seg.length - 1]);
            if (type != null && !item.has("type")) {
                item.addProperty("type", type);
            }
            tags(path, item);
            // A conversation's messages are listed newest first.
            collection(path).add(path.matches("conversation/\\d+/message") ? 0 : collection(path).size(), item);
        }
        if (path.equals("rideshare/data") && item.has("ride_id")) {
            // The first point of a ride share makes the ride, listed to its owner; each point renews its
            // distance (metres along its points) and last update (its latest point's time).
            JsonObject ride = rideShareRide(string(item, "ride_id"));
            if (ride == null) {
                ride = new JsonObject();
                ride.add("ride_id", item.get("ride_id"));
                ride.addProperty("user_id", id(me));
                ride.addProperty("device_id", deviceId);
                collection("rideshare/ride").add(ride);
            }
            JsonArray points = sharedPoints(string(item, "ride_id"), Long.MIN_VALUE);
            long latest = Long.MIN_VALUE;
            for (JsonElement point : points) {
                latest = Math.max(latest, point.getAsJsonObject().get("timestamp").getAsLong());
            }
            ride.addProperty("distance", Math.round(length(points)));
            ride.addProperty("last_update", iso(new Date(latest)));
        }
        String last = seg[seg.length - 1];
        steps(seg);
        if (seg.length >= 3 && (last.equals("like") || last.equals("comment"))) {
            count(seg, last.equals("like") ? "likers_total" : "comments_total", 1);
            notifyOwner(liked(seg), me, last);
        }
        boolean wallPhoto = last.equals("photo") && (seg.length == 1 || (seg.length == 3 && seg[0].matches("group|event|ride")));
        if (path.endsWith("wall/message") || (seg.length == 1 && last.equals("status")) || wallPhoto) {
            JsonObject feed = stamp(new JsonObject(), me);
            feed.add("actor", me);
            feed.add("object", item);
            collection("feed").add(0, feed);
            if (seg.length >= 4) {
                collection(path(seg, seg.length - 1)).add(0, feed);
            }
            if (path.endsWith("wall/message") || wallPhoto) {
                return new Reply(200, feed);
            }
        }
        return new Reply(200, item);
    }

    private Reply put(String path, String[] seg, JsonElement body) {
        if (body.isJsonArray()) {
            List<JsonObject> items = collection(path);
            items.clear();
            for (JsonElement e : body.getAsJsonArray()) {
                items.add(stamp(e.getAsJsonObject(), null));
            }
            return new Reply(200, body);
        }
        if (!isId(seg[seg.length - 1])) {
            singletons.put(path, body.getAsJsonObject());
            return new Reply(200, body);
        }
        List<JsonObject> items = collection(parent(seg));
        JsonObject old = find(items, Long.parseLong(seg[seg.length - 1]));
        if (old == null) {
            return error(404, "not found: " + path);
        }
        JsonObject item = body.getAsJsonObject();
        for (String kept : new String[]{"id", "owner", "created_date"}) {
            if (old.has(kept)) {
                item.add(kept, old.get(kept));
            }
        }
        displayedName(item);
        tags(path(seg, seg.length - 1), item);
        items.set(items.indexOf(old), item);
        // The feed entries that show the item show the new one.
        for (List<JsonObject> list : collections.values()) {
            list.stream().filter(f -> f.has("object") && f.get("object").equals(old)).forEach(f -> f.add("object", item));
        }
        return new Reply(200, item);
    }

    private Reply delete(String path, String[] seg, JsonObject me) {
        JsonObject quitted = seg.length == 2 && seg[0].equals("conversation") && isId(seg[1]) ? find(collection("conversation"), Long.parseLong(seg[1])) : null;
        if (quitted != null && member(quitted, id(me)) != null) {
            // A member who quits a conversation leaves it; the others keep it.
            quitted.getAsJsonArray("members").remove(member(quitted, id(me)));
            return new Reply(200, (JsonElement) null);
        }
        if (isId(seg[seg.length - 1])) {
            List<JsonObject> items = collection(parent(seg));
            JsonObject item = find(items, Long.parseLong(seg[seg.length - 1]));
            if (item == null) {
                return error(404, "not found: " + path);
            }
            items.remove(item);
            steps(parent(seg).split("/"));
            if (seg.length == 4 && isId(seg[1]) && collections.containsKey(seg[2] + "/" + seg[3] + "/" + seg[0])) {
                collection(seg[2] + "/" + seg[3] + "/" + seg[0]).removeIf(o -> id(o) == Long.parseLong(seg[1]));
            }
            for (List<JsonObject> list : collections.values()) {
                list.removeIf(f -> f.has("object") && f.get("object").equals(item));
            }
            return new Reply(200, (JsonElement) null);
        }
        // DELETE on a collection takes the caller out of it (leave, withdraw, unlike) and answers what it removed.
        JsonObject removed = find(collection(path), id(me));
        if (collection(path).remove(removed) && path.endsWith("like")) {
            count(seg, "likers_total", -1);
        }
        if (seg.length == 3 && seg[0].equals("event") && seg[2].equals("member")) {
            freeSeats(Long.parseLong(seg[1]));
        }
        return new Reply(200, removed);
    }

    /** A trip counts its steps. */
    private void steps(String[] seg) {
        JsonObject trip = seg.length == 3 && seg[0].equals("trip") && isId(seg[1]) && seg[2].equals("step") ? find(collection("trip"), Long.parseLong(seg[1])) : null;
        if (trip != null) {
            trip.addProperty("steps", collection(String.join("/", seg)).size());
        }
    }

    /** An event as the caller sees it: its members, whether the caller is one, the seats left. */
    private JsonObject event(JsonObject event, JsonObject me) {
        int free = freeSeats(id(event)); // first: it may offer a freed seat to a waiting member
        JsonObject seen = withMembers(event, "event", "event_members", "member", me);
        seen.addProperty("free_seats", free);
        return seen;
    }

    /** A copy of a group or event ([type]) with its members under [listField] and whether the caller is one under [flagField]. */
    private JsonObject withMembers(JsonObject item, String type, String listField, String flagField, JsonObject me) {
        JsonObject seen = item.deepCopy();
        List<JsonObject> members = collection(type + "/" + id(item) + "/member");
        seen.add(listField, array(members));
        seen.addProperty(flagField, find(members, id(me)) != null);
        return seen;
    }

    /** A group or event (listed under [type]) as the caller sees it; other items as they are. */
    private JsonObject seen(String type, JsonObject item, JsonObject me) {
        return type.equals("event") ? event(item, me) : type.equals("group") ? withMembers(item, "group", "members", "is_member", me) : item;
    }

    /** The seats left; a free seat goes to the first member waiting for one, who must then confirm. */
    private int freeSeats(long eventId) {
        JsonObject event = find(collection("event"), eventId);
        int free = event == null || !event.has("max_seats") ? 0 : event.get("max_seats").getAsInt();
        List<JsonObject> members = collection("event/" + eventId + "/member");
        for (JsonObject m : members) {
            if (java.util.Set.of("WANT_TO_PARTICIPATE", "WAITING_CONFIRMATION", "CONFIRMED").contains(string(m, "status"))) {
                free--;
            }
        }
        for (JsonObject m : members) {
            if (free > 0 && "WAITING_FOR_FREE_SEAT".equals(string(m, "status"))) {
                m.addProperty("status", "WAITING_CONFIRMATION");
                free--;
            }
        }
        return free;
    }

    /** A friend request from me to other, or the friendship when other already asked me. */
    private Reply friend(String method, long other, JsonObject me) {
        JsonObject them = find(collection("user"), other);
        if (them == null) {
            return error(404, "no such user");
        }
        List<JsonObject> myRequests = collection("friend/request/" + id(me));
        List<JsonObject> theirRequests = collection("friend/request/" + other);
        if (method.equals("DELETE")) {
            collection("user/" + id(me) + "/friend").remove(them);
            collection("user/" + other + "/friend").remove(me);
            myRequests.removeIf(r -> involves(r, other));
            theirRequests.removeIf(r -> involves(r, id(me)));
            return new Reply(200, (JsonElement) null);
        }
        JsonObject incoming = null;
        for (JsonObject r : myRequests) {
            if (id(r.getAsJsonObject("from")) == other) {
                incoming = r;
            }
        }
        if (incoming != null) {
            myRequests.remove(incoming);
            theirRequests.removeIf(r -> involves(r, id(me)));
            collection("user/" + id(me) + "/friend").add(them);
            collection("user/" + other + "/friend").add(me);
            notify(other, me, "FRIEND");
        } else if (find(collection("user/" + id(me) + "/friend"), other) == null && myRequests.stream().noneMatch(r -> involves(r, other))) {
            JsonObject request = stamp(new JsonObject(), null);
            request.add("from", me);
            request.add("to", them);
            myRequests.add(request);
            theirRequests.add(request);
            notify(other, me, "FRIEND_REQUEST");
        }
        return new Reply(200, them);
    }

    /** The user's entry among a conversation's members, or null. */
    private static JsonElement member(JsonObject conversation, long userId) {
        for (JsonElement m : conversation.get("members") instanceof JsonArray ? conversation.getAsJsonArray("members") : new JsonArray()) {
            if (id(m.getAsJsonObject()) == userId) {
                return m;
            }
        }
        return null;
    }

    /** A user as another sees them: whether they are friends or asked to be, and their friends in common. */
    private JsonObject seenBy(JsonObject user, JsonObject me) {
        JsonObject seen = user.deepCopy();
        List<JsonObject> myFriends = collection("user/" + id(me) + "/friend");
        seen.addProperty("is_friend", find(myFriends, id(user)) != null);
        seen.addProperty("is_requested_as_friend", collection("friend/request/" + id(me)).stream()
                .anyMatch(r -> id(r.getAsJsonObject("to")) == id(user)));
        JsonArray common = new JsonArray();
        for (JsonObject friend : collection("user/" + id(user) + "/friend")) {
            if (find(myFriends, id(friend)) != null) {
                common.add(friend);
            }
        }
        seen.add("common_friends", common);
        return seen;
    }

    /** An album (a stored item with a name and no photos of its own) holds its owner's photos sent under its name. */
    private JsonObject album(JsonObject item, Map<String, String> query) {
        if (!"PhotoAlbum".equals(string(item, "type")) || !item.has("owner")) {
            return item;
        }
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject photo : collection("photo")) {
            if (photo.has("album") && photo.get("album").equals(item.get("name")) && photo.has("owner")
                    && id(photo.getAsJsonObject("owner")) == id(item.getAsJsonObject("owner"))) {
                kept.add(photo);
            }
        }
        JsonArray photos = array(kept);
        JsonObject preview = new JsonObject();
        preview.addProperty("total", photos.size());
        preview.add("samples", photos);
        // Asked with a page, the album holds that page of its photos.
        item.add("photos", query.containsKey("page") ? list(kept, query) : photos);
        item.add("preview_photos", preview);
        return item;
    }

    private static boolean involves(JsonObject request, long userId) {
        return id(request.getAsJsonObject("from")) == userId || id(request.getAsJsonObject("to")) == userId;
    }

    private JsonObject accountEvent(JsonObject me) {
        int incoming = 0;
        for (JsonObject r : collection("friend/request/" + id(me))) {
            if (id(r.getAsJsonObject("to")) == id(me)) {
                incoming++;
            }
        }
        int unreadConversations = 0;
        for (Map.Entry<String, List<JsonObject>> e : collections.entrySet()) {
            if (e.getKey().matches("conversation/\\d+/message")) {
                for (JsonObject m : e.getValue()) {
                    if (m.has("owner") && id(m.getAsJsonObject("owner")) != id(me)
                            && !readBy.getOrDefault(id(m), java.util.Collections.emptySet()).contains(id(me))) {
                        unreadConversations++;
                    }
                }
            }
        }
        JsonObject event = new JsonObject();
        event.add("conversation", counter("total_unreads", unreadConversations));
        event.add("friend_request", counter("total_incoming_requests", incoming));
        event.add("notification", counter("total_unreads", collection("notification/unread/" + id(me)).size()));
        return event;
    }

    /** The users whose shared points came within the meet distance of a ride's points; new until consumed. */
    private Reply meets(String rideId, boolean consume) {
        double max = singletons.getOrDefault("rideshare/meet/setting",
                JsonParser.parseString(SETTINGS.get("rideshare/meet/setting")).getAsJsonObject()).get("maximum_distance").getAsDouble();
        Map<Long, JsonObject> meets = new java.util.LinkedHashMap<>();
        for (JsonObject mine : collection("rideshare/data")) {
            for (JsonObject other : rideId.equals(string(mine, "ride_id")) ? collection("rideshare/data") : List.<JsonObject>of()) {
                long user = id(other.getAsJsonObject("owner"));
                JsonArray pair = new JsonArray();
                pair.add(mine);
                pair.add(other);
                double distance = length(pair);
                if (user != id(mine.getAsJsonObject("owner")) && distance <= max
                        && (!meets.containsKey(user) || distance < meets.get(user).get("distance").getAsDouble())) {
                    JsonObject meet = new JsonObject(), location = new JsonObject();
                    location.add("latitude", other.get("latitude"));
                    location.add("longitude", other.get("longitude"));
                    meet.add("date", other.get("created_date"));
                    meet.addProperty("user_id", user);
                    meet.addProperty("distance", distance);
                    meet.add("location", location);
                    meet.addProperty("new", !seenMeets.contains(rideId + "/" + user));
                    meet.add("owner", other.get("owner"));
                    meets.put(user, meet);
                }
            }
        }
        if (consume) {
            meets.keySet().forEach(user -> seenMeets.add(rideId + "/" + user));
            return new Reply(200, (JsonElement) null);
        }
        return new Reply(200, array(meets.values()));
    }

    private static JsonObject counter(String name, int value) {
        JsonObject counter = new JsonObject();
        counter.addProperty(name, value);
        return counter;
    }

    private void notifyOwner(JsonObject item, JsonObject me, String what) {
        if (item != null && item.has("owner") && id(item.getAsJsonObject("owner")) != id(me)) {
            notify(id(item.getAsJsonObject("owner")), me, what.toUpperCase());
        }
    }

    private void notify(long userId, JsonObject from, String type) {
        JsonObject notification = stamp(new JsonObject(), from);
        notification.addProperty("type", type);
        notification.addProperty("notification_key", UUID.randomUUID().toString());
        notification.addProperty("title", string(from, "first_name") != null ? string(from, "first_name") : string(from, "email"));
        notification.addProperty("url", url() + "/user/" + id(from));
        notification.addProperty("request_ack", true);
        // Lists answer previews of the latest notification of each kind.
        notification.add("last_notification", notification.deepCopy());
        collection("notification/unread/" + userId).add(0, notification);
    }

    /**
     * What a like or comment path names: the item of that id, or the object of that id a feed entry shows
     * (a wall message's likes and comments go to feed/{its id}).
     */
    private JsonObject liked(String[] seg) {
        long id = Long.parseLong(seg[seg.length - 2]);
        JsonObject item = find(collection(path(seg, seg.length - 2)), id);
        for (JsonObject entry : collection("feed")) {
            if (item == null && entry.has("object") && entry.get("object").isJsonObject() && id(entry.getAsJsonObject("object")) == id) {
                item = entry.getAsJsonObject("object");
            }
        }
        return item;
    }

    /** Wall messages and comments keep their tags (sent as JSON or as a multipart's text), each kind a list. */
    private static void tags(String path, JsonObject item) {
        if (!path.endsWith("wall/message") && !path.endsWith("comment")) {
            return;
        }
        JsonElement sent = item.get("tag_entities");
        JsonObject tags = sent != null && sent.isJsonObject() ? sent.getAsJsonObject()
                : sent != null && sent.isJsonPrimitive() ? JsonParser.parseString(sent.getAsString()).getAsJsonObject() : new JsonObject();
        for (String kind : new String[]{"user_mention_tags", "hash_tags", "url_tags"}) {
            if (!tags.has(kind) || !tags.get(kind).isJsonArray()) {
                tags.add(kind, new JsonArray());
            }
        }
        item.add("tag_entities", tags);
    }

    /** The name the app shows for an item: a user's full name, a group's, event's or ride's name, a title, or a text. */
    private static void displayedName(JsonObject item) {
        for (String field : new String[]{"full_name", "name", "title", "message"}) {
            if (item.has(field) && item.get(field).isJsonPrimitive()) {
                item.add("displayed_name", item.get(field));
                return;
            }
        }
    }

    private void count(String[] seg, String field, int delta) {
        JsonObject item = liked(seg);
        if (item != null) {
            item.addProperty(field, (item.has(field) ? item.get(field).getAsInt() : 0) + delta);
        }
    }

    // ---- uploads

    /** Keeps the multipart's file part and answers a photo whose URLs this server serves. */
    private JsonObject upload(byte[] raw, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        JsonObject photo = new JsonObject();
        photo.addProperty("type", "Photo");
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (name.group(1).equals("file")) {
                String fileName = UUID.randomUUID() + ".jpg";
                files.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
                String url = url() + "/files/" + fileName;
                for (String size : new String[]{"url", "small_url", "medium_url", "high_url"}) {
                    photo.addProperty(size, url);
                }
            } else {
                photo.addProperty(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return photo;
    }

    /** The points of a GPX (wpt/rtept/trkpt), KML (coordinates) or ITN (lon|lat|name|type, 1e-5 degrees) file. */
    private static JsonArray readRide(String text) {
        List<double[]> points = new ArrayList<>();
        java.util.regex.Matcher gpx = java.util.regex.Pattern.compile("<(?:wpt|rtept|trkpt)\\b([^>]*)>").matcher(text);
        while (gpx.find()) {
            java.util.regex.Matcher lat = java.util.regex.Pattern.compile("lat=\"([-\\d.]+)\"").matcher(gpx.group(1));
            java.util.regex.Matcher lon = java.util.regex.Pattern.compile("lon=\"([-\\d.]+)\"").matcher(gpx.group(1));
            if (lat.find() && lon.find()) {
                points.add(new double[]{Double.parseDouble(lat.group(1)), Double.parseDouble(lon.group(1))});
            }
        }
        java.util.regex.Matcher kml = java.util.regex.Pattern.compile("<coordinates>([^<]*)</coordinates>").matcher(text);
        while (kml.find()) {
            for (String point : kml.group(1).trim().split("\\s+")) {
                String[] c = point.split(",");
                points.add(new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[0])});
            }
        }
        for (String line : text.split("\\r?\\n")) {
            if (line.matches("-?\\d+\\|-?\\d+\\|.*")) {
                String[] c = line.split("\\|");
                points.add(new double[]{Integer.parseInt(c[1]) / 100000.0, Integer.parseInt(c[0]) / 100000.0});
            }
        }
        JsonArray locations = new JsonArray();
        for (double[] point : points) {
            JsonObject location = new JsonObject();
            location.addProperty("position", locations.size());
            location.addProperty("latitude", point[0]);
            location.addProperty("longitude", point[1]);
            locations.add(location);
        }
        return locations;
    }

    /** The length in metres of the straight (haversine) segments through the points. */
    private static double length(JsonArray points) {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            JsonObject a = points.get(i - 1).getAsJsonObject(), b = points.get(i).getAsJsonObject();
            double lat1 = Math.toRadians(a.get("latitude").getAsDouble()), lat2 = Math.toRadians(b.get("latitude").getAsDouble());
            double dLon = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            metres += 2 * 6371000 * Math.asin(Math.sqrt(h));
        }
        return metres;
    }

    /** The seconds to ride that many metres at 60 km/h. */
    private static long rideTime(long metres) {
        return metres * 60 / 1000;
    }

    /**
     * The points as a GPX, KML or ITN file named [name]: the full export is the route (a GPX track, a KML line), the
     * partial one the waypoints, each named by its type and note. ITN lists the points either way (start 4, finish 2).
     */
    private static Reply export(String format, String name, JsonArray points, boolean partial) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            JsonObject p = points.get(i).getAsJsonObject();
            double lat = p.get("latitude").getAsDouble(), lon = p.get("longitude").getAsDouble();
            String label = (nonNull(string(p, "location_type")) + " " + nonNull(string(p, "note"))).trim();
            label = label.isEmpty() ? String.valueOf(i + 1) : label;
            if (format.equals("itn")) {
                out.append(Math.round(lon * 1e5)).append('|').append(Math.round(lat * 1e5)).append('|').append(label.replace('|', ' '))
                        .append('|').append(i == 0 ? 4 : i == points.size() - 1 ? 2 : 0).append("|\r\n");
            } else if (format.equals("gpx")) {
                out.append(partial ? "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\"><name>" + xml(label) + "</name></wpt>" : "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\"/>");
            } else {
                out.append(partial ? "<Placemark><name>" + xml(label) + "</name><Point><coordinates>" + lon + "," + lat + "</coordinates></Point></Placemark>" : lon + "," + lat + " ");
            }
        }
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", title = "<name>" + xml(name) + "</name>";
        String file = format.equals("itn") ? out.toString() : format.equals("gpx")
                ? head + "<gpx version=\"1.1\" creator=\"StubServer\" xmlns=\"http://www.topografix.com/GPX/1/1\"><metadata>" + title + "</metadata>"
                        + (partial ? out : "<trk>" + title + "<trkseg>" + out + "</trkseg></trk>") + "</gpx>\n"
                : head + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" + title
                        + (partial ? out : "<Placemark>" + title + "<LineString><coordinates>" + out.toString().trim() + "</coordinates></LineString></Placemark>") + "</Document></kml>\n";
        return new Reply(200, file.getBytes(StandardCharsets.UTF_8), Map.of("gpx", "application/gpx+xml", "kml",
                "application/vnd.google-earth.kml+xml", "itn", "application/itn").get(format));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- storage helpers

    private List<JsonObject> collection(String path) {
        return collections.computeIfAbsent(path, p -> new ArrayList<>());
    }

    private JsonArray list(List<JsonObject> items, Map<String, String> query) {
        int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : 20;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 0;
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject item : items) {
            if (matches(item, query)) {
                kept.add(item);
            }
        }
        JsonArray answer = new JsonArray();
        for (int i = page * size; i < Math.min(kept.size(), (page + 1) * size); i++) {
            answer.add(kept.get(i));
        }
        return answer;
    }

    /** A query key that names a plain field of the item filters on it (minimum_/maximum_ bound a number); q/query/name match text. */
    private static boolean matches(JsonObject item, Map<String, String> query) {
        for (Map.Entry<String, String> e : query.entrySet()) {
            String key = e.getKey();
            String value = e.getValue().toLowerCase();
            if (key.equals("q") || key.equals("query") || key.equals("search")) {
                if (!item.toString().toLowerCase().contains(value)) {
                    return false;
                }
            } else if (key.matches("(minimum|maximum)_.+") && item.has(key.substring(8)) && item.get(key.substring(8)).isJsonPrimitive()) {
                // A bound on a numeric field: minimum_total_distance=10000 keeps a total_distance of 10000 or more.
                double field = item.get(key.substring(8)).getAsDouble(), bound = Double.parseDouble(value);
                if (key.startsWith("minimum") ? field < bound : field > bound) {
                    return false;
                }
            } else if (item.has(key) && item.get(key).isJsonPrimitive()
                    && !item.get(key).getAsString().toLowerCase().contains(value)) {
                return false;
            }
        }
        return true;
    }

    private JsonObject stamp(JsonObject item, JsonObject owner) {
        item.addProperty("id_str", String.valueOf(nextId));
        item.addProperty("id", nextId++);
        item.addProperty("created_date", iso(new Date()));
        if (owner != null) {
            item.add("owner", owner);
        }
        displayedName(item);
        return item;
    }

    private static JsonArray array(Collection<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    /** A ride share's points (by its ride id), those after the timestamp. */
    private JsonArray sharedPoints(String rideId, long after) {
        JsonArray points = new JsonArray();
        for (JsonObject point : collection("rideshare/data")) {
            if (rideId.equals(string(point, "ride_id")) && point.get("timestamp").getAsLong() > after) {
                points.add(point);
            }
        }
        return points;
    }

    private JsonObject rideShareRide(String rideId) {
        for (JsonObject ride : collection("rideshare/ride")) {
            if (rideId.equals(string(ride, "ride_id"))) {
                return ride;
            }
        }
        return null;
    }

    private static JsonObject find(List<JsonObject> items, long id) {
        for (JsonObject item : items) {
            if (item.has("id") && !item.get("id").isJsonNull() && item.get("id").getAsLong() == id) {
                return item;
            }
        }
        return null;
    }

    private static long id(JsonObject item) {
        return item.get("id").getAsLong();
    }

    private static String iso(Date date) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(date);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e instanceof JsonNull ? null : e.getAsString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static boolean isId(String s) {
        return s.matches("\\d+");
    }

    private static String parent(String[] seg) {
        return path(seg, seg.length - 1);
    }

    private static String path(String[] seg, int count) {
        return String.join("/", java.util.Arrays.copyOf(seg, count));
    }

    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return new Reply(status, error);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
