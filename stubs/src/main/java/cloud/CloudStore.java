package cloud;

// Stand-in for the cloud service's data: the state the replacement server (CloudServer) keeps and
// the rules it applies. Users, tokens, profiles, presets, likes, lists and the rest live in memory;
// seed artists, presets and update lists come from the data file cloud/seed.json.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CloudStore {

    /** A request the service turns down: HTTP status, cuba_error_code, validation_error_code, message. */
    public static class Refusal extends RuntimeException {
        final int status;
        final int code;
        final String validation;

        Refusal(int status, int code, String validation, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.validation = validation;
        }
    }

    public static class User {
        public String guid, email, passwordHash, fullname = "", description = "", avatar, lastConnected = "";
        public boolean artist;
        public long syncCounter;
        public final Set<String> downloads = new LinkedHashSet<>();
        public final List<Map<String, String>> deviceHistory = new ArrayList<>();
    }

    public static class Preset {
        public String guid, owner;
        public JsonObject data;
        public int downloads;
        public final Set<String> holders = new HashSet<>();
        public final Set<String> likes = new HashSet<>();
    }

    /** The preset keys the service keeps; the app also sends client-only keys, which are dropped. */
    static final String[] PRESET_KEYS = {"name", "eq_bands", "room_angle", "description", "display_name",
            "artist_owner", "ads_url", "cover_image", "featured_image", "room_size", "genre", "artist", "album",
            "song", "shared", "zik_version"};
    static final String[] TEXT_KEYS = {"name", "description", "genre", "artist", "album", "song"};
    static final int PAGE = 15;

    final String base;
    public final Map<String, String> clients = new HashMap<>();
    public String piPass;
    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(); // token -> user guid, "" for a demo token
    public final Map<String, Preset> presets = new LinkedHashMap<>();
    public final Map<String, String> artistCovers = new HashMap<>();
    public final Set<String> newsletter = new LinkedHashSet<>();
    public final List<String> passwordResets = new ArrayList<>();
    public final List<JsonElement> noisePoints = new ArrayList<>();
    public final Set<String> retiredAppVersions = new HashSet<>(); // x-version-mobile values refused with 21000
    public final Set<String> piNumbers = new LinkedHashSet<>();
    public final Map<String, String> firmware = new HashMap<>(); // "zik2"/"zik3" -> version
    public final List<String[]> voicePrompts = new ArrayList<>(); // {version, language, code}
    public final Map<String, Map<String, String>> reports = new LinkedHashMap<>(); // key -> form and upload
    final Map<String, byte[]> files = new HashMap<>(); // URL path -> uploaded bytes

    CloudStore(String base) {
        this.base = base;
        reset();
    }

    /** Drops everything and loads the seed data again. */
    public synchronized void reset() {
        for (Map<?, ?> m : new Map<?, ?>[]{clients, users, tokens, presets, artistCovers, firmware, reports, files}) {
            m.clear();
        }
        newsletter.clear();
        passwordResets.clear();
        noisePoints.clear();
        retiredAppVersions.clear();
        piNumbers.clear();
        voicePrompts.clear();
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                CloudStore.class.getResourceAsStream("/cloud/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonObject("clients").entrySet().forEach(e -> clients.put(e.getKey(), e.getValue().getAsString()));
        piPass = seed.get("pi_pass").getAsString();
        seed.getAsJsonObject("firmware").entrySet().forEach(e -> firmware.put(e.getKey(), e.getValue().getAsString()));
        for (JsonElement e : seed.getAsJsonArray("voice_prompts")) {
            JsonObject o = e.getAsJsonObject();
            voicePrompts.add(new String[]{str(o, "version"), str(o, "language"), str(o, "code")});
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = addUser(str(o, "email"), str(o, "password"), str(o, "fullname"));
            u.description = str(o, "description");
            u.artist = o.has("artist") && o.get("artist").getAsBoolean();
        }
        seed.getAsJsonObject("artists").entrySet().forEach(e -> artistCovers.put(e.getKey(), local(e.getValue().getAsString())));
        for (JsonElement e : seed.getAsJsonArray("presets")) {
            JsonObject o = e.getAsJsonObject();
            for (String image : new String[]{"cover_image", "featured_image"}) {
                if (o.has(image)) {
                    o.addProperty(image, local(str(o, image)));
                }
            }
            for (JsonElement v : o.getAsJsonArray("versions")) {
                JsonObject copy = o.deepCopy();
                copy.addProperty("zik_version", v.getAsString());
                save(findUser(str(o, "owner")), copy, null, null).downloads = o.has("downloads") ? o.get("downloads").getAsInt() : 0;
            }
        }
        users.values().forEach(u -> u.syncCounter = 0);
    }

    /** Seed paths such as "img/x.png" become URLs served by this server. */
    private String local(String path) {
        return path.startsWith("http") ? path : base + "/" + path;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- users and tokens

    /** Adds an account (as sign-up would, without its checks). */
    public synchronized User addUser(String email, String password, String fullname) {
        User u = new User();
        u.guid = newId();
        u.email = email;
        u.passwordHash = password == null ? null : hash(password);
        u.fullname = fullname == null ? "" : fullname;
        users.put(u.guid, u);
        return u;
    }

    public synchronized User findUser(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    static void checkEmail(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal(400, 90002, "01-02", "email is not valid");
        }
    }

    static void checkPassword(String password) {
        if (password == null || password.length() < 6) {
            throw new Refusal(400, 90001, "03", "password must have at least 6 characters");
        }
    }

    synchronized String issueToken(String userGuid) {
        String token = newId() + newId();
        tokens.put(token, userGuid);
        return token;
    }

    synchronized void checkClient(String id, String secret) {
        if (id == null || !clients.containsKey(id) || !clients.get(id).equals(secret)) {
            throw new Refusal(401, 90003, "01", "invalid client");
        }
    }

    /** The user of a token, or null for a demo token; an unknown token is refused with 80000. */
    synchronized User session(String token, boolean userOnly) {
        String guid = token == null ? null : tokens.get(token);
        if (guid == null || (userOnly && guid.isEmpty())) {
            throw new Refusal(401, 80000, "01", "invalid token");
        }
        return guid.isEmpty() ? null : users.get(guid);
    }

    synchronized User login(String email, String password) {
        User u = findUser(email == null ? "" : email);
        if (u == null) {
            throw new Refusal(400, 90000, "01", "user not found");
        }
        if (u.passwordHash == null || password == null || !u.passwordHash.equals(hash(password))) {
            throw new Refusal(400, 90000, "02", "wrong password");
        }
        return u;
    }

    synchronized User signUp(String email, String password, boolean subscribe) {
        checkEmail(email);
        if (findUser(email) != null) {
            throw new Refusal(400, 90002, "01-05", email + " is already used");
        }
        checkPassword(password);
        if (subscribe) {
            newsletter.add(email.toLowerCase());
        }
        return addUser(email, password, "");
    }

    synchronized User social(String email, String loginFrom) {
        checkEmail(email);
        if (!"facebook".equals(loginFrom) && !"gmail".equals(loginFrom)) {
            throw new Refusal(400, 90001, "04", "unknown login_from");
        }
        User u = findUser(email);
        return u != null ? u : addUser(email, null, "");
    }

    synchronized void subscribe(String email) {
        checkEmail(email);
        if (!newsletter.add(email.toLowerCase())) {
            throw new Refusal(400, 90007, "01", email + " is already subscribed");
        }
    }

    synchronized void resetPassword(String email) {
        checkEmail(email);
        if (findUser(email) == null) {
            throw new Refusal(404, 90000, "01", "user not found");
        }
        passwordResets.add(email);
    }

    synchronized boolean nameFree(User me, String fullname) {
        for (User u : users.values()) {
            if (u != me && u.fullname.equalsIgnoreCase(fullname)) {
                return false;
            }
        }
        return true;
    }

    synchronized void updateProfile(User u, String fullname, String description, String password) {
        if (fullname != null && !fullname.isEmpty() && !nameFree(u, fullname)) {
            throw new Refusal(400, 90002, "01-05", fullname + " is already used");
        }
        if (password != null && !password.isEmpty()) {
            checkPassword(password);
            u.passwordHash = hash(password);
        }
        if (fullname != null) {
            u.fullname = fullname;
        }
        if (description != null) {
            u.description = description;
        }
    }

    synchronized void deleteUser(User u) {
        users.remove(u.guid);
        tokens.values().removeIf(u.guid::equals);
        for (Preset p : new ArrayList<>(presets.values())) {
            if (p.owner.equals(u.guid)) {
                removePreset(p);
            }
            p.likes.remove(u.guid);
            p.holders.remove(u.guid);
        }
    }

    synchronized Map<String, Object> profile(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", true);
        m.put("guid", u.guid);
        m.put("email", u.email);
        m.put("fullname", u.fullname);
        m.put("description", u.description);
        m.put("avatar", u.avatar == null ? "" : u.avatar); // the app shows a profile only with an avatar field
        List<Preset> own = presets.values().stream().filter(p -> p.owner.equals(u.guid)).collect(Collectors.toList());
        m.put("presets_created", own.size());
        m.put("presets_downloaded", u.downloads.size());
        m.put("presets_shared", own.stream().filter(CloudStore::shared).count());
        return m;
    }

    synchronized String putFile(byte[] data, String ext) {
        String path = "files/" + newId() + ext;
        files.put(path, data);
        return base + "/" + path;
    }

    // ---- presets

    static boolean shared(Preset p) {
        return p.data.has("shared") && p.data.get("shared").getAsBoolean();
    }

    String type(Preset p) {
        User owner = users.get(p.owner);
        return owner != null && owner.artist ? "artist" : "user";
    }

    /** Adds a preset from its JSON for the owner with that e-mail (as the seed does). */
    public synchronized Preset addPreset(String ownerEmail, String json) {
        return save(findUser(ownerEmail), JsonParser.parseString(json).getAsJsonObject(), null, null);
    }

    /**
     * Creates (no guid, "" or "null") or updates (a guid the caller owns) a preset. A cover part
     * replaces cover_image; local file URIs the app sends are not kept.
     */
    synchronized Preset save(User u, JsonObject in, String coverUrl, String zikHeader) {
        String guid = str(in, "guid");
        Preset p;
        if (guid == null || guid.isEmpty() || guid.equals("null")) {
            p = new Preset();
            p.guid = newId();
            p.owner = u.guid;
            p.data = new JsonObject();
        } else {
            p = presets.get(guid);
            if (p == null) {
                throw new Refusal(404, 90003, "01", "preset not found");
            }
            if (!p.owner.equals(u.guid)) {
                throw new Refusal(403, 90003, "02", "preset belongs to another user");
            }
        }
        JsonObject d = new JsonObject();
        for (String key : PRESET_KEYS) {
            if (in.has(key) && !in.get(key).isJsonNull()) {
                d.add(key, in.get(key));
            }
        }
        for (String key : TEXT_KEYS) {
            if (!d.has(key)) {
                d.addProperty(key, "");
            }
        }
        if (str(d, "name").isEmpty()) {
            throw new Refusal(400, 90001, "05", "name is required");
        }
        if (!d.has("zik_version") && zikHeader != null) {
            d.addProperty("zik_version", zikHeader);
        }
        if (!"2".equals(str(d, "zik_version")) && !"3".equals(str(d, "zik_version"))) {
            throw new Refusal(400, 90001, "06", "zik_version must be 2 or 3");
        }
        for (String image : new String[]{"cover_image", "featured_image"}) {
            String url = str(d, image);
            if (url == null || !url.startsWith("http")) { // a local file URI, or none: keep what is held
                d.remove(image);
                if (p.data.has(image)) {
                    d.add(image, p.data.get(image));
                }
            }
        }
        if (coverUrl != null) {
            d.addProperty("cover_image", coverUrl);
        }
        p.data = d;
        presets.put(p.guid, p);
        u.syncCounter++;
        return p;
    }

    synchronized Preset preset(String guid) {
        Preset p = presets.get(guid);
        if (p == null) {
            throw new Refusal(404, 90003, "01", "preset not found");
        }
        return p;
    }

    private void removePreset(Preset p) {
        presets.remove(p.guid);
        for (User other : users.values()) {
            if (other.downloads.remove(p.guid)) {
                other.syncCounter++;
            }
        }
    }

    /** Deletes an own preset, or takes a downloaded one off the caller's list. */
    synchronized void delete(User u, String guid) {
        Preset p = preset(guid);
        if (p.owner.equals(u.guid)) {
            removePreset(p);
        } else if (!u.downloads.remove(guid)) {
            throw new Refusal(403, 90003, "02", "preset belongs to another user");
        }
        u.syncCounter++;
    }

    public synchronized Preset download(User u, String guid) {
        Preset p = preset(guid);
        if (!p.owner.equals(u.guid)) {
            if (!shared(p)) {
                throw new Refusal(403, 90003, "03", "preset is not shared");
            }
            u.downloads.add(guid);
            p.holders.add(u.guid);
            p.downloads++;
        }
        u.syncCounter++;
        return p;
    }

    synchronized List<Preset> versions(User u, String guid) {
        Preset p = preset(guid);
        String name = str(p.data, "name");
        return presets.values().stream().filter(o -> o.owner.equals(p.owner) && str(o.data, "name").equals(name)
                && (shared(o) || o.owner.equals(u.guid))).collect(Collectors.toList());
    }

    synchronized List<Preset> myList(User u) {
        return presets.values().stream().filter(p -> p.owner.equals(u.guid) || u.downloads.contains(p.guid))
                .collect(Collectors.toList());
    }

    synchronized void like(User u, String guid, boolean like) {
        Preset p = preset(guid);
        if (like) {
            p.likes.add(u.guid);
        } else {
            p.likes.remove(u.guid);
        }
    }

    /** Share of the preset's users (those who hold or like it) who like it, in percent. */
    synchronized int rating(Preset p) {
        Set<String> all = new HashSet<>(p.holders);
        all.addAll(p.likes);
        return all.isEmpty() ? 0 : Math.round(100f * p.likes.size() / all.size());
    }

    /** A preset as the app reads it, with owner fields and the caller's like. */
    synchronized JsonObject json(Preset p, User caller) {
        JsonObject o = p.data.deepCopy();
        User owner = users.get(p.owner);
        o.addProperty("guid", p.guid);
        o.addProperty("preset_type", type(p));
        o.addProperty("user_guid", p.owner);
        o.addProperty("fullname", owner == null ? "" : owner.fullname);
        o.addProperty("liked", caller != null && p.likes.contains(caller.guid));
        return o;
    }

    synchronized JsonArray json(List<Preset> list, User caller) {
        JsonArray a = new JsonArray();
        list.forEach(p -> a.add(json(p, caller)));
        return a;
    }

    // ---- Tuned-By lists, computed from the shared presets

    /**
     * Shared presets of preset_type matching the artist/album/genre/song filters (exact, any case)
     * and, when the app names a device ("2" or "3"), made for it; sorted by name.
     */
    synchronized List<Preset> shared(Map<String, String> q, String zik) {
        String type = q.getOrDefault("preset_type", "artist");
        Predicate<Preset> match = p -> shared(p) && type.equals(type(p))
                && (!("2".equals(zik) || "3".equals(zik)) || zik.equals(str(p.data, "zik_version")));
        for (String key : new String[]{"artist", "album", "genre", "song"}) {
            String want = q.get(key);
            if (want != null) {
                match = match.and(p -> want.equalsIgnoreCase(str(p.data, key)));
            }
        }
        return presets.values().stream().filter(match)
                .sorted(Comparator.comparing(p -> str(p.data, "name").toLowerCase())).collect(Collectors.toList());
    }

    synchronized List<Preset> byPopularity(List<Preset> list) {
        list.sort(Comparator.comparingInt((Preset p) -> -(p.downloads + p.likes.size())));
        return list;
    }

    synchronized List<Preset> featured(String zik) {
        Map<String, String> q = new HashMap<>();
        q.put("preset_type", "artist");
        return shared(q, zik).stream().filter(p -> p.data.has("featured_image") && !str(p.data, "artist").isEmpty())
                .collect(Collectors.toList());
    }

    /** Distinct non-empty values of a tag among the presets, sorted. */
    static List<String> distinct(List<Preset> list, String key) {
        return list.stream().map(p -> str(p.data, key)).filter(s -> !s.isEmpty()).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
    }

    synchronized String cover(String artist, List<Preset> list) {
        String c = artistCovers.get(artist);
        for (int i = 0; c == null && i < list.size(); i++) {
            if (artist.equals(str(list.get(i).data, "artist"))) {
                c = str(list.get(i).data, "cover_image");
            }
        }
        return c == null ? "" : c;
    }

    static <T> List<T> page(List<T> list, Map<String, String> q) {
        int from = Math.min(list.size(), Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0"))));
        return list.subList(from, Math.min(list.size(), from + PAGE));
    }

    /** Search groups: artists, albums and songs whose text contains the query (any case). */
    synchronized Map<String, Object> search(String query, List<Preset> list) {
        String q = query.toLowerCase();
        Map<String, Object> result = new LinkedHashMap<>();
        String[][] groups = {{"artists", "artist"}, {"albums", "album"}, {"songs", "song"}};
        for (String[] g : groups) {
            Map<String, Map<String, String>> items = new LinkedHashMap<>();
            for (Preset p : list) {
                String value = str(p.data, g[1]);
                if (value.toLowerCase().contains(q)) {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("artist", str(p.data, "artist"));
                    if (!g[1].equals("artist")) {
                        item.put("album", str(p.data, "album"));
                    }
                    if (g[1].equals("song")) {
                        item.put("song", value);
                    }
                    String key = String.join("\n", item.values());
                    item.put("cover_image", g[1].equals("artist") ? cover(value, list) : str(p.data, "cover_image"));
                    items.putIfAbsent(key, item);
                }
            }
            result.put(g[0], Map.of("items", new ArrayList<>(items.values())));
        }
        return result;
    }
}
