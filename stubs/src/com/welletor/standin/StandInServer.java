/*
 * Stand-in for the app's web service: the API hosts (www. of pano-service, panofeed, panoshare, panoapp, galleryhost,
 * pano-gallery), the upload hosts (www.uploads.example, www.panorama-upload.example) and the picture hosts (static.*).
 * A plain HTTPS server on 127.0.0.1:443 (stubs/hosts maps every host there, stubs/standin.p12 holds its certificate),
 * keeping users, panoramas, votes, favourites, follows and sessions in memory, loaded from stubs/seed.json.
 * It answers every request the app sends (browse lists, feeds, votes, favourites, follows, auth.php, uploads, pictures,
 * reports, panorama info, profile pictures, user lists); paths are the same on every host.
 */
package com.welletor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String DIR = "stubs/";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final double NEARBY_KM = 50;
    private static StandInServer instance;

    private static final class User {
        String name, id, password, ppeid, bio;
        byte[] picture;
        final Set<String> upvoters = new LinkedHashSet<>();
    }

    private static final class Pano {
        String id, title, description, tags, owner, ctime;
        long time;
        double lat, lon;
        boolean pub;
        byte[] picture;
        final Set<String> voters = new LinkedHashSet<>();
    }

    /** A favourite (target = panorama id) or a follow (target = user name), made by actor at time (seconds). */
    private static final class Event {
        final String type, actor, target;
        final long time;

        Event(String type, String actor, String target, long time) {
            this.type = type;
            this.actor = actor;
            this.target = target;
            this.time = time;
        }
    }

    private static final class Part {
        String name, filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Pano> panos = new LinkedHashMap<>();
    private final List<Event> favorites = new ArrayList<>();
    private final List<Event> follows = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> lastUpload = new LinkedHashMap<>();
    private String lastReport;
    private final SecureRandom random = new SecureRandom();

    private StandInServer() {
    }

    /** Starts the one server of this JVM on 127.0.0.1:443 (later calls return it unchanged). */
    public static synchronized StandInServer start() {
        if (instance == null) {
            StandInServer s = new StandInServer();
            s.reset();
            try {
                s.listen();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server could not start", e);
            }
            instance = s;
        }
        return instance;
    }

    private void listen() throws Exception {
        System.setProperty("java.awt.headless", "true");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "standin.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Drops all changes, sessions, the request log and the last upload/report: the state of the seed again. */
    public synchronized void reset() {
        users.clear();
        panos.clear();
        favorites.clear();
        follows.clear();
        sessions.clear();
        requests.clear();
        lastUpload.clear();
        lastReport = null;
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "seed.json")),
                    StandardCharsets.UTF_8));
            JSONArray a = seed.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                User u = new User();
                u.name = o.getString("username");
                u.id = o.getString("publicid");
                u.password = o.getString("password");
                u.ppeid = o.optString("ppeid");
                u.bio = o.optString("bio");
                u.upvoters.addAll(strings(o.optJSONArray("upvoters")));
                users.put(u.name, u);
            }
            a = seed.getJSONArray("panoramas");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Pano p = new Pano();
                p.id = o.getString("publicid");
                p.title = o.getString("title");
                p.description = o.optString("description");
                p.tags = o.optString("tags");
                p.owner = o.optString("username");
                p.time = o.getLong("timestamp");
                p.lat = o.getDouble("lat");
                p.lon = o.getDouble("lon");
                p.pub = o.optBoolean("pub", true);
                p.voters.addAll(strings(o.optJSONArray("voters")));
                panos.put(p.id, p);
            }
            a = seed.getJSONArray("favorites");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                favorites.add(new Event("fav_pan", o.getString("username"), o.getString("publicid"), o.getLong("timestamp")));
            }
            a = seed.getJSONArray("follows");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                follows.add(new Event("fav_usr", o.getString("username"), o.getString("follows"), o.getLong("timestamp")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("bad stubs/seed.json", e);
        }
    }

    // ---------------------------------------------------------------- read access for tests

    /** Every request received since the last reset: "METHOD path?query body-summary". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** A panorama as a signed-out user sees it, plus lat, lon, pub, ctime and voters; null if unknown. */
    public synchronized JSONObject panorama(String publicId) {
        Pano p = panos.get(publicId);
        if (p == null) return null;
        try {
            return panoJson(p, null).put("lat", p.lat).put("lon", p.lon).put("pub", p.pub)
                    .put("ctime", p.ctime == null ? "" : p.ctime).put("voters", new JSONArray(p.voters));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user as a signed-out user sees him, plus follows (names), favorites (panorama ids) and upvoters; null if unknown. */
    public synchronized JSONObject user(String name) {
        User u = users.get(name);
        if (u == null) return null;
        try {
            JSONArray followed = new JSONArray(), favs = new JSONArray();
            for (Event e : follows) if (e.actor.equals(name)) followed.put(e.target);
            for (Event e : favorites) if (e.actor.equals(name)) favs.put(e.target);
            return userJson(name, null).put("follows", followed).put("favorites", favs)
                    .put("upvoters", new JSONArray(u.upvoters));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of the last upload.php or setpicture.php body; for file parts the file names joined by ",". */
    public synchronized String lastUploadField(String name) {
        return lastUpload.get(name);
    }

    /** The last report as "<publicid>: <reason>", null if none. */
    public synchronized String lastReport() {
        return lastReport;
    }

    /** Signs the user in without a login request; returns the cookie element "session=<token>". */
    public synchronized String newSession(String username) {
        String token = token(32);
        sessions.put(token, username);
        return "session=" + token;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Object reply;
            synchronized (this) {
                reply = route(ex, body);
            }
            if (reply == null) {
                status = 404;
                out = "{\"error\":\"not found\"}".getBytes(StandardCharsets.US_ASCII);
            } else if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = out.length > 1 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
            } else {
                out = ascii(reply.toString()).getBytes(StandardCharsets.US_ASCII);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.US_ASCII);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one request: a JSONObject, image bytes, or null for 404. */
    private Object route(HttpExchange ex, byte[] body) throws JSONException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/");
        List<Part> parts = multipart ? multipart(contentType, body) : null;
        String summary = new String(body, StandardCharsets.ISO_8859_1);
        if (multipart) {
            List<String> names = new ArrayList<>();
            if (parts != null) for (Part p : parts) names.add(p.name);
            summary = "multipart" + names;
        }
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (summary.isEmpty() ? "" : " " + summary));

        Map<String, String> form = multipart ? new HashMap<>() : form(new String(body, StandardCharsets.ISO_8859_1));
        Map<String, String> q = form(query);
        String me = sessionUser(ex);
        String[] s = path.substring(1).split("/");
        String p = path.endsWith("/") ? path : path + "/";

        switch (p) {
            case "/php/auth.php/": return auth(ex, form, me);
            case "/php/upload.php/": return upload(parts, me);
            case "/php/setpicture.php/": return setPicture(parts, me);
            case "/php/getimage.php/": return userImage(q);
            case "/php/getpano.php/": return panoImage(q);
            case "/api/vote/": return vote(form, me);
            case "/api/report/": return report(form);
            case "/api/edit/addfav/": return favorite(form, me, true);
            case "/api/edit/remfav/": return favorite(form, me, false);
            case "/api/edit/addfavuser/": return follow(form, me, true);
            case "/api/edit/remfavuser/": return follow(form, me, false);
            case "/api/edit/info/": return editInfo(form, me);
            case "/api/browse/feed2/": return feed(me, false);
            case "/api/browse/private_feed2/": return feed(me, true);
            default:
        }
        if (s.length < 3 || !s[0].equals("api") || !s[1].equals("browse")) return null;
        switch (s[2]) {
            case "trending":
                return withMe(page(sorted(visible(me), Comparator.comparingInt((Pano x) -> -x.voters.size())
                        .thenComparing(newest())), seg(s, 3), seg(s, 4), me), me);
            case "nearby": {
                double lat = Double.parseDouble(seg(s, 3)), lon = Double.parseDouble(seg(s, 4));
                List<Pano> near = new ArrayList<>();
                for (Pano x : visible(me)) if (km(lat, lon, x.lat, x.lon) <= NEARBY_KM) near.add(x);
                near.sort(Comparator.comparingDouble((Pano x) -> km(lat, lon, x.lat, x.lon)));
                return withMe(page(near, seg(s, 5), seg(s, 6), me), me);
            }
            case "explore": {
                String search = seg(s, 6).toLowerCase(Locale.ROOT);
                List<Pano> found = new ArrayList<>();
                for (Pano x : sorted(visible(me), newest())) {
                    if (search.equals("null") || x.title.toLowerCase(Locale.ROOT).contains(search)
                            || x.tags.toLowerCase(Locale.ROOT).contains(search)
                            || x.owner.toLowerCase(Locale.ROOT).contains(search)) found.add(x);
                }
                return page(found, seg(s, 4), seg(s, 5), me);
            }
            case "user": {
                User u = users.get(seg(s, 3));
                List<Pano> own = new ArrayList<>();
                for (Pano x : sorted(visible(me), newest())) if (u != null && x.owner.equals(u.name)) own.add(x);
                JSONObject page = page(own, seg(s, 4), seg(s, 5), me);
                return u == null ? page : page.put("user", userJson(u.name, me));
            }
            case "user_search": {
                String search = seg(s, 3).toLowerCase(Locale.ROOT);
                List<String> found = new ArrayList<>();
                for (String name : users.keySet()) {
                    if (search.equals("null") || name.toLowerCase(Locale.ROOT).contains(search)) found.add(name);
                }
                Collections.sort(found);
                return userPage(window(found, seg(s, 4), seg(s, 5)), found.size(), me);
            }
            case "following":
            case "followers": {
                boolean following = s[2].equals("following");
                String name = seg(s, 3);
                List<String> found = new ArrayList<>();
                for (Event e : newestFirst(follows)) {
                    if (following && e.actor.equals(name)) found.add(e.target);
                    if (!following && e.target.equals(name)) found.add(e.actor);
                }
                return userPage(found, found.size(), me);
            }
            case "upvoters": {
                User u = userById(seg(s, 3));
                List<String> found = u == null ? new ArrayList<>() : new ArrayList<>(u.upvoters);
                return userPage(found, found.size(), me);
            }
            case "favorites": {
                List<Pano> found = new ArrayList<>();
                for (Event e : newestFirst(favorites)) {
                    Pano x = panos.get(e.target);
                    if (e.actor.equals(seg(s, 3)) && x != null && visible(x, me)) found.add(x);
                }
                return page(found, "0", String.valueOf(found.size()), me);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- requests that change state

    private JSONObject auth(HttpExchange ex, Map<String, String> form, String me) throws JSONException {
        String action = String.valueOf(form.get("action"));
        switch (action) {
            case "login": {
                User u = users.get(form.get("username"));
                if (u == null || !u.password.equals(form.get("password"))) return new JSONObject().put("error", 1);
                String cookie = newSession(u.name);
                ex.getResponseHeaders().add("Set-Cookie", cookie);
                return new JSONObject().put("error", 0).put("account", userJson(u.name, u.name));
            }
            case "check_session":
                return me == null ? new JSONObject().put("error", 1)
                        : new JSONObject().put("error", 0).put("account", userJson(me, me));
            case "logout":
                sessions.remove(sessionToken(ex));
                return new JSONObject().put("error", 0);
            case "clear_notification":
                return new JSONObject().put("error", 0);
            case "update_user_info":
                if (me == null || !form.containsKey("bio")) return new JSONObject().put("success", false);
                users.get(me).bio = form.get("bio");
                return new JSONObject().put("success", true).put("account", userJson(me, me));
            default:
                return new JSONObject().put("error", 1);
        }
    }

    private JSONObject vote(Map<String, String> form, String me) throws JSONException {
        String value = form.get("value"), id = form.get("publicid");
        boolean ok = me != null && ("1".equals(value) || "0".equals(value));
        if (ok && "p".equals(form.get("on")) && panos.containsKey(id) && visible(panos.get(id), me)) {
            if (value.equals("1")) panos.get(id).voters.add(me);
            else panos.get(id).voters.remove(me);
        } else if (ok && "u".equals(form.get("on")) && userById(id) != null) {
            if (value.equals("1")) userById(id).upvoters.add(me);
            else userById(id).upvoters.remove(me);
        } else {
            ok = false;
        }
        return success(ok);
    }

    private JSONObject favorite(Map<String, String> form, String me, boolean add) throws JSONException {
        Pano p = panos.get(form.get("publicid"));
        if (me == null || p == null || !visible(p, me)) return success(false);
        favorites.removeIf(e -> e.actor.equals(me) && e.target.equals(p.id));
        if (add) favorites.add(new Event("fav_pan", me, p.id, now()));
        return success(true);
    }

    private JSONObject follow(Map<String, String> form, String me, boolean add) throws JSONException {
        User u = userById(form.get("publicid"));
        if (me == null || u == null || u.name.equals(me)) return success(false);
        follows.removeIf(e -> e.actor.equals(me) && e.target.equals(u.name));
        if (add) follows.add(new Event("fav_usr", me, u.name, now()));
        return success(true);
    }

    private JSONObject editInfo(Map<String, String> form, String me) throws JSONException {
        Pano p = panos.get(form.get("publicid"));
        if (me == null || p == null || !p.owner.equals(me)) return success(false);
        if (form.containsKey("title")) p.title = form.get("title");
        if (form.containsKey("description")) p.description = form.get("description");
        if (form.containsKey("tags")) p.tags = form.get("tags");
        return success(true);
    }

    private JSONObject report(Map<String, String> form) throws JSONException {
        if (!panos.containsKey(form.get("publicid"))) return success(false);
        lastReport = form.get("publicid") + ": " + form.get("reason");
        return success(true);
    }

    /** upload.php?android=1: a "data" part, one or more "uploaded_file[]" parts (the first is the picture) and fields. */
    private JSONObject upload(List<Part> parts, String me) throws JSONException {
        if (parts == null) return uploadError("BAD_REQUEST");
        remember(parts);
        Map<String, Part> first = new HashMap<>();
        for (Part p : parts) first.putIfAbsent(p.name, p);
        if (me == null && !first.containsKey("api_key")) return uploadError("NO_AUTH");
        if (!first.containsKey("data")) return uploadError("BAD_DATA");
        if (!first.containsKey("uploaded_file[]")) return uploadError("MISSING_UPLOAD");
        if (!isImage(first.get("uploaded_file[]").data)) return uploadError("BAD_UPLOAD");
        if (!first.containsKey("pano")) return uploadError("INCOMPLETE_REQUEST");
        Pano p = new Pano();
        try {
            p.lat = Double.parseDouble(field(first, "lat", "0"));
            p.lon = Double.parseDouble(field(first, "lon", "0"));
        } catch (NumberFormatException e) {
            return uploadError("IMPOSSIBLE_VALUES");
        }
        if (Math.abs(p.lat) > 90 || Math.abs(p.lon) > 180) return uploadError("IMPOSSIBLE_VALUES");
        p.id = token(8);
        p.title = field(first, "pano", "Untitled");
        p.tags = field(first, "tags", "");
        p.description = field(first, "description", "");
        p.pub = !field(first, "pub", "1").equals("0");
        p.ctime = field(first, "ctime", "");
        p.owner = first.containsKey("api_key") ? "" : me;
        p.time = now();
        p.picture = first.get("uploaded_file[]").data;
        panos.put(p.id, p);
        return new JSONObject().put("status", "ok").put("epid", p.id);
    }

    /** setpicture.php: the file part "picture" becomes the signed-in user's profile picture under a new id. */
    private JSONObject setPicture(List<Part> parts, String me) throws JSONException {
        if (parts == null) return uploadError("BAD_REQUEST");
        remember(parts);
        if (me == null) return uploadError("NO_AUTH");
        Part picture = null;
        for (Part p : parts) if (p.name.equals("picture") && picture == null) picture = p;
        if (picture == null) return uploadError("MISSING_UPLOAD");
        if (!isImage(picture.data)) return uploadError("BAD_UPLOAD");
        User u = users.get(me);
        u.picture = picture.data;
        u.ppeid = token(8);
        return new JSONObject().put("status", "ok").put("ppeid", u.ppeid);
    }

    // ---------------------------------------------------------------- pictures

    private Object userImage(Map<String, String> q) {
        User u = userById(q.get("euid"));
        if (u == null || u.ppeid.isEmpty() || !u.ppeid.equals(q.get("ppeid"))) return null;
        int h = size(q.get("h"), 128);
        return u.picture != null ? u.picture : placeholder(h, h, u.id);
    }

    private Object panoImage(Map<String, String> q) {
        Pano p = panos.get(q.get("publicid"));
        if (p == null) return null;
        return p.picture != null ? p.picture : placeholder(size(q.get("w"), 1000), size(q.get("h"), 400), p.id);
    }

    /** A plain JPEG of one colour chosen by the id. */
    private static byte[] placeholder(int w, int h, String id) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int hash = id.hashCode();
        int rgb = 0x404040 | (hash & 0x3f3f3f) << 2;
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static int size(String value, int fallback) {
        try {
            return Math.max(1, Math.min(2048, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isImage(byte[] data) {
        return data.length > 3 && ((data[0] == (byte) 0xFF && data[1] == (byte) 0xD8)
                || (data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'));
    }

    // ---------------------------------------------------------------- lists and JSON

    private JSONObject panoJson(Pano p, String me) throws JSONException {
        User owner = users.get(p.owner);
        return new JSONObject().put("publicid", p.id).put("title", p.title).put("description", p.description)
                .put("tags", p.tags).put("timestamp", p.time).put("username", owner == null ? "" : owner.name)
                .put("userid", owner == null ? "" : owner.id).put("ppeid", owner == null ? "" : owner.ppeid)
                .put("vote", p.voters.contains(me) ? 1 : 0).put("votes", p.voters.size())
                .put("favorite", isFavorite(me, p.id));
    }

    /** The user object; an unknown or empty name gives the anonymous user (empty name and ids). */
    private JSONObject userJson(String name, String me) throws JSONException {
        User u = users.get(name);
        int following = 0, followers = 0, favs = 0, count = 0;
        boolean followed = false;
        for (Event e : follows) {
            if (e.actor.equals(name)) following++;
            if (e.target.equals(name)) followers++;
            if (e.target.equals(name) && e.actor.equals(me)) followed = true;
        }
        for (Event e : favorites) if (e.actor.equals(name)) favs++;
        for (Pano p : panos.values()) if (p.owner.equals(name) && visible(p, me)) count++;
        return new JSONObject().put("username", u == null ? "" : u.name).put("publicid", u == null ? "" : u.id)
                .put("ppeid", u == null ? "" : u.ppeid).put("bio", u == null ? "" : u.bio)
                .put("upvoted", u != null && u.upvoters.contains(me) ? 1 : 0).put("following", followed)
                .put("following_count", following).put("followers_count", followers)
                .put("upvoters_count", u == null ? 0 : u.upvoters.size()).put("pano_count", count)
                .put("favorites_count", favs);
    }

    private JSONObject page(List<Pano> list, String from, String to, String me) throws JSONException {
        JSONArray array = new JSONArray();
        for (Pano p : window(list, from, to)) array.put(panoJson(p, me));
        return new JSONObject().put("max_results", list.size()).put("panos", array);
    }

    private JSONObject userPage(List<String> names, int total, String me) throws JSONException {
        JSONArray array = new JSONArray();
        for (String name : names) array.put(userJson(name, me));
        return new JSONObject().put("max_results", total).put("users", array);
    }

    private JSONObject withMe(JSONObject page, String me) throws JSONException {
        return me == null ? page : page.put("user", userJson(me, me));
    }

    /**
     * feed2 / private_feed2: every visible panorama with its upload and favourite events, and every follow, newest
     * first; private: only events by users the signed-in user follows.
     */
    private JSONObject feed(String me, boolean onlyFollowed) throws JSONException {
        Set<String> followed = new LinkedHashSet<>();
        for (Event e : follows) if (e.actor.equals(me)) followed.add(e.target);
        Map<String, List<Event>> byPano = new LinkedHashMap<>();
        List<Event> all = new ArrayList<>(favorites);
        for (Pano p : panos.values()) all.add(new Event("upl_pan", p.owner, p.id, p.time));
        for (Event e : newestFirst(all)) {
            if ((onlyFollowed && !followed.contains(e.actor)) || !visible(panos.get(e.target), me)) continue;
            byPano.computeIfAbsent(e.target, k -> new ArrayList<>()).add(e);
        }
        List<Object[]> entries = new ArrayList<>(); // {time, entry}
        for (List<Event> events : byPano.values()) {
            Pano p = panos.get(events.get(0).target);
            boolean upload = false, favorite = false;
            JSONArray array = new JSONArray();
            for (Event e : events) {
                upload |= e.type.equals("upl_pan");
                favorite |= e.type.equals("fav_pan");
                array.put(new JSONObject().put("type", e.type).put("user", userJson(e.actor, me)));
            }
            String kind = upload && favorite ? "uploaded_favorited_panorama" : upload ? "uploaded_panorama"
                    : "favorited_panorama";
            entries.add(new Object[] {events.get(0).time, new JSONObject().put("id", p.id + "-" + events.get(0).time)
                    .put("kind", kind).put("panorama", panoJson(p, me)).put("events", array)
                    .put("user", userJson(p.owner, me))});
        }
        for (Event e : follows) {
            if (onlyFollowed && !followed.contains(e.actor)) continue;
            JSONArray array = new JSONArray().put(new JSONObject().put("type", "fav_usr").put("user", userJson(e.actor, me)));
            entries.add(new Object[] {e.time, new JSONObject().put("id", e.actor + "-" + e.target + "-" + e.time)
                    .put("kind", "followed_user").put("events", array).put("user", userJson(e.target, me))});
        }
        entries.sort(Comparator.comparingLong(x -> -(Long) x[0]));
        JSONArray feed = new JSONArray();
        for (Object[] x : entries) feed.put(x[1]);
        return new JSONObject().put("max_results", feed.length()).put("feed", feed);
    }

    // ---------------------------------------------------------------- helpers

    private boolean visible(Pano p, String me) {
        return p != null && (p.pub || p.owner.equals(me));
    }

    private List<Pano> visible(String me) {
        List<Pano> list = new ArrayList<>();
        for (Pano p : panos.values()) if (visible(p, me)) list.add(p);
        return list;
    }

    private boolean isFavorite(String me, String id) {
        for (Event e : favorites) if (e.actor.equals(me) && e.target.equals(id)) return true;
        return false;
    }

    private User userById(String id) {
        for (User u : users.values()) if (u.id.equals(id)) return u;
        return null;
    }

    private static Comparator<Pano> newest() {
        return Comparator.comparingLong((Pano p) -> -p.time).thenComparing(p -> p.id);
    }

    private static List<Pano> sorted(List<Pano> list, Comparator<Pano> order) {
        list.sort(order);
        return list;
    }

    private static List<Event> newestFirst(List<Event> events) {
        List<Event> list = new ArrayList<>(events);
        list.sort(Comparator.comparingLong(e -> -e.time));
        return list;
    }

    /** Items from (inclusive) to to (exclusive), clamped to the list. */
    private static <T> List<T> window(List<T> list, String from, String to) {
        int a = Math.max(0, Math.min(list.size(), Integer.parseInt(from)));
        int b = Math.max(a, Math.min(list.size(), Integer.parseInt(to)));
        return new ArrayList<>(list.subList(a, b));
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Path segment i, percent-decoded; "" when absent. */
    private static String seg(String[] s, int i) {
        return i < s.length ? decode(s[i].replace("+", "%2B")) : "";
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return value;
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) map.put(decode(pair), "");
            else map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return map;
    }

    private String sessionToken(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("session=")) return cookie.trim().substring(8);
            }
        }
        return null;
    }

    private String sessionUser(HttpExchange ex) {
        String token = sessionToken(ex);
        return token == null ? null : sessions.get(token);
    }

    private static JSONObject success(boolean ok) throws JSONException {
        return new JSONObject().put("success", ok);
    }

    private static JSONObject uploadError(String code) throws JSONException {
        return new JSONObject().put("status", "error").put("error", code);
    }

    private static String field(Map<String, Part> parts, String name, String fallback) {
        Part p = parts.get(name);
        return p == null ? fallback : p.text();
    }

    private void remember(List<Part> parts) {
        lastUpload.clear();
        for (Part p : parts) {
            String value = p.filename != null ? p.filename : p.text();
            lastUpload.merge(p.name, value, (a, b) -> a + "," + b);
        }
    }

    /** Splits a multipart body at "--boundary" (the boundary may be unquoted and contain '='). */
    private static List<Part> multipart(String contentType, byte[] body) {
        int i = contentType.indexOf("boundary=");
        if (i < 0) return null;
        String boundary = contentType.substring(i + 9).split(";")[0].trim().replace("\"", "");
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) return null;
        pos += first.length;
        List<Part> parts = new ArrayList<>();
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int end = indexOf(body, next, pos);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (end < 0 || headersEnd < 0 || headersEnd > end) return null;
            Part part = new Part();
            for (String line : new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                }
            }
            if (part.name == null) return null;
            part.data = Arrays.copyOfRange(body, headersEnd + 4, end);
            parts.add(part);
            pos = end + next.length;
        }
        if (parts.isEmpty()) return null;
        return parts;
    }

    private static String attribute(String line, String name) {
        int i = line.indexOf("; " + name + "=\"");
        if (i < 0) return null;
        int start = i + name.length() + 4;
        return line.substring(start, line.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** JSON with every non-ASCII character written as \\uXXXX (the app reads replies as ISO-8859-1). */
    private static String ascii(String json) {
        StringBuilder b = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    /** Seconds of the real clock (Robolectric fakes the one System.currentTimeMillis() reads). */
    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getString(i));
        return list;
    }
}
