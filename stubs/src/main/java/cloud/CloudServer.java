package cloud;

// Stand-in for the cloud REST service the phone app talks to (its CubaInterface and the
// firmware, voice-prompt, PI and report-upload URLs): a small working HTTP server on the loopback
// address that keeps its state in a CloudStore. Run by itself: java -cp <classes>:<gson jar> cloud.CloudServer [port]

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import cloud.CloudStore.Preset;
import cloud.CloudStore.Refusal;
import cloud.CloudStore.User;

public class CloudServer {

    public static final int DEFAULT_PORT = 18090;
    static final String ACCESS_KEY = "CLOUDSTUBACCESSKEY";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final byte[] uploadSecret = CloudStore.newId().getBytes(StandardCharsets.UTF_8);
    public final CloudStore store;

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new CloudStore("http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort());
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts a server with the seed data on the loopback address and port (0 picks a free port). */
    public static CloudServer start(int port) throws IOException {
        CloudServer server = new CloudServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The base URL the app's url_production must hold (scheme, loopback address and port). */
    public String url() {
        return store.base;
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("cloud server listening on " + server.url());
    }

    // ---- request plumbing

    /** A reply that is not JSON: a status, a content type and bytes (null for no body). */
    record Raw(int status, String type, byte[] body) {
    }

    static final class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> query;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            seg = ex.getRequestURI().getRawPath().replaceFirst("^/+", "").split("/");
            query = form(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String seg(int i) {
            return i < seg.length ? seg[i] : null;
        }

        Map<String, String> form() {
            return form(new String(body, StandardCharsets.UTF_8));
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Refusal(400, 90001, "07", "body is not a JSON object");
            }
        }

        static Map<String, String> form(String s) {
            Map<String, String> m = new LinkedHashMap<>();
            if (s != null && !s.isEmpty()) {
                for (String pair : s.split("&")) {
                    int eq = pair.indexOf('=');
                    m.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
                }
            }
            return m;
        }

        /** multipart/form-data parts by name, as Retrofit sends them. */
        Map<String, byte[]> parts() {
            String type = header("Content-Type");
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (!b.find()) {
                throw new Refusal(400, 90001, "08", "multipart body expected");
            }
            byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, byte[]> parts = new LinkedHashMap<>();
            int at = indexOf(body, delim, 0);
            while (at >= 0 && at + delim.length + 2 <= body.length && body[at + delim.length] != '-') {
                int start = at + delim.length + 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
                }
                at = next;
            }
            return parts;
        }
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", true);
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        Object answer;
        int status = 200;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                answer = route(r);
            }
        } catch (Refusal f) {
            status = f.status;
            answer = error(f.code, f.validation, f.getMessage());
        } catch (NumberFormatException e) {
            status = 400;
            answer = error(90001, "09", "not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error(90001, "99", String.valueOf(e));
        }
        Raw raw = answer instanceof Raw ? (Raw) answer
                : new Raw(status, "application/json;charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        if (raw.type() != null) {
            ex.getResponseHeaders().set("Content-Type", raw.type());
        }
        ex.sendResponseHeaders(raw.status(), raw.body() == null ? -1 : raw.body().length);
        if (raw.body() != null) {
            ex.getResponseBody().write(raw.body());
        }
        ex.close();
    }

    static Map<String, Object> error(int code, String validation, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("cuba_error_code", code);
        e.put("validation_error_code", validation);
        e.put("source_error", message);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", false);
        m.put("errors", List.of(e));
        return m;
    }

    private String bearer(Req r) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    /** The logged-in user; a missing, unknown or demo token is refused with 80000. */
    private User user(Req r) {
        return store.session(bearer(r), true);
    }

    /** A demo or user token; returns the user, or null for a demo token. */
    private User demo(Req r) {
        return store.session(bearer(r), false);
    }

    private static Refusal notFound() {
        return new Refusal(404, 90003, "00", "no such resource");
    }

    // ---- routing: /oauth/token, /api/<resource>/<any version>[/<action>[/<arg>]], and the files

    private Object route(Req r) throws IOException {
        String root = r.seg(0);
        if ("api".equals(root) || "oauth".equals(root)) {
            String appVersion = r.header("x-version-mobile");
            if (appVersion == null || appVersion.isBlank() || store.retiredAppVersions.contains(appVersion)) {
                throw new Refusal(400, 21000, "01", "app version not found");
            }
            if ("oauth".equals(root) ? "token".equals(r.seg(1)) && r.seg.length == 2
                    : "auth".equals(r.seg(1)) && r.seg.length == 3) {
                return token(r);
            }
            if ("api".equals(root) && r.seg.length >= 3) {
                return api(r, r.seg(1), r.seg(3), r.seg(4));
            }
        } else if ("pi".equals(root) && r.method.equals("POST")) {
            return pi(r);
        } else if ("reports".equals(root) && r.method.equals("POST")) {
            return upload(r);
        } else if (r.method.equals("GET")) {
            return file(r);
        }
        throw notFound();
    }

    private Object token(Req r) {
        Map<String, String> f = r.form();
        store.checkClient(f.get("client_id"), f.get("client_secret"));
        String grant = f.get("grant_type");
        String token;
        if ("client_credentials".equals(grant)) {
            token = store.issueToken("");
        } else if ("password".equals(grant)) {
            token = store.issueToken(store.login(f.get("username"), f.get("password")).guid);
        } else {
            throw new Refusal(400, 90001, "10", "unsupported grant_type");
        }
        return ok("access_token", token, "token_type", "bearer");
    }

    private Object api(Req r, String resource, String action, String arg) {
        String m = r.method;
        String zik = r.header("zik_version");
        switch (resource + " " + (action == null ? "" : action) + " " + m) {
            case "user  POST": {
                demo(r);
                JsonObject b = r.json();
                User u = store.signUp(CloudStore.str(b, "email"), CloudStore.str(b, "password"),
                        b.has("subscribe") && b.get("subscribe").getAsBoolean());
                return ok("email", u.email, "token", Map.of("access_token", store.issueToken(u.guid)));
            }
            case "user social POST": {
                demo(r);
                JsonObject b = r.json();
                User u = store.social(CloudStore.str(b, "email"), CloudStore.str(b, "login_from"));
                return ok("email", u.email, "token", Map.of("access_token", store.issueToken(u.guid)));
            }
            case "newsletter  POST": {
                demo(r);
                String email = CloudStore.str(r.json(), "email");
                store.subscribe(email);
                return ok("email", email);
            }
            case "user reset_password POST":
                demo(r);
                store.resetPassword(arg == null ? null : dec(arg.replace("+", "%2B")));
                return ok();
            case "user  GET":
                return store.profile(user(r));
            case "user  PUT": {
                User u = user(r);
                JsonObject b = r.json();
                store.updateProfile(u, CloudStore.str(b, "fullname"), CloudStore.str(b, "description"),
                        CloudStore.str(b, "password"));
                return ok("fullname", u.fullname, "description", u.description);
            }
            case "user validate_username GET": {
                String name = arg == null ? "" : dec(arg);
                return ok("result", !name.isEmpty() && store.nameFree(user(r), name));
            }
            case "user getsynccounter GET":
                return ok("sync_counter", user(r).syncCounter);
            case "user delete_account DELETE":
            case "user delete_account POST":
                store.deleteUser(user(r));
                return ok();
            case "user get_profile GET": {
                User caller = demo(r);
                User u = arg == null ? null : store.users.get(dec(arg));
                if (u == null) {
                    throw new Refusal(404, 90000, "01", "user not found");
                }
                List<Preset> list = store.presets.values().stream()
                        .filter(p -> p.owner.equals(u.guid) && (CloudStore.shared(p) || u == caller)).collect(Collectors.toList());
                return ok("presets", store.json(list, caller), "user_profile", store.profile(u));
            }
            case "image user_avatar POST": {
                User u = user(r);
                if (!u.guid.equals(arg)) {
                    throw new Refusal(403, 90003, "02", "not your profile");
                }
                byte[] avatar = r.parts().get("avatar");
                if (avatar == null || avatar.length == 0) {
                    throw new Refusal(400, 90001, "11", "avatar is required");
                }
                u.avatar = store.putFile(avatar, ".jpg");
                return ok("avatar_img", u.avatar, "user_guid", u.guid);
            }
            case "device last_connected GET":
                return ok("last_connected_device", user(r).lastConnected);
            case "device last_connected POST": {
                User u = user(r);
                String device = r.form().get("last_connected_device");
                if (device == null || device.isEmpty()) {
                    throw new Refusal(400, 90001, "12", "last_connected_device is required");
                }
                u.lastConnected = device;
                return ok();
            }
            case "device_history  POST": {
                User u = user(r);
                Map<String, String> f = r.form();
                f.put("date", String.valueOf(System.currentTimeMillis()));
                u.deviceHistory.add(f);
                return ok();
            }
            case "noisepoint  POST": {
                demo(r);
                JsonObject b = r.json();
                if (!b.has("points") || !b.get("points").isJsonArray()) {
                    throw new Refusal(400, 90001, "13", "points are required");
                }
                b.getAsJsonArray("points").forEach(store.noisePoints::add);
                return ok();
            }
            case "contact_parrot  POST":
                demo(r);
                return contact(r.form());
            case "presets  POST": {
                User u = user(r);
                Map<String, byte[]> parts = r.parts();
                byte[] params = parts.get("preset_params");
                if (params == null) {
                    throw new Refusal(400, 90001, "14", "preset_params is required");
                }
                JsonObject preset;
                try {
                    preset = JsonParser.parseString(new String(params, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Refusal(400, 90001, "07", "preset_params is not a JSON object");
                }
                byte[] cover = parts.get("cover_img");
                String coverUrl = cover == null || cover.length == 0 ? null : store.putFile(cover, ".jpg");
                return ok("guid", store.save(u, preset, coverUrl, zik).guid);
            }
            case "presets  GET":
            case "presets by_popularity GET": {
                User caller = demo(r);
                List<Preset> list = store.shared(r.query, zik);
                if (action != null) {
                    store.byPopularity(list);
                }
                return ok("presets", store.json(CloudStore.page(list, r.query), caller), "count", list.size());
            }
            case "presets mylist GET": {
                User u = user(r);
                List<Preset> list = store.myList(u);
                return ok("presets", store.json(list, u), "count", list.size());
            }
            case "presets featured GET": {
                User caller = demo(r);
                JsonArray a = store.json(store.featured(zik), caller);
                a.forEach(p -> {
                    if (!p.getAsJsonObject().has("cover_image")) {
                        p.getAsJsonObject().addProperty("cover_image", "");
                    }
                });
                return ok("presets", a, "count", a.size());
            }
            case "presets download GET": {
                User u = user(r);
                return ok("guid", arg, "preset", store.json(store.download(u, arg), u));
            }
            case "presets get_available GET": {
                User u = user(r);
                return ok("presets", store.json(store.versions(u, arg), u));
            }
            case "presets like POST":
            case "presets unlike POST":
                store.like(user(r), arg, action.equals("like"));
                return ok();
            case "presets likes_rating GET": {
                User u = user(r);
                Preset p = store.preset(arg);
                return ok("likes_rating", store.rating(p), "current_user_liked", p.likes.contains(u.guid));
            }
            case "artists  GET": {
                demo(r);
                List<Preset> list = store.shared(r.query, zik);
                List<Map<String, String>> artists = new ArrayList<>();
                for (String name : CloudStore.page(CloudStore.distinct(list, "artist"), r.query)) {
                    artists.add(Map.of("name", name, "cover_image", store.cover(name, list)));
                }
                return ok("artists", artists, "artists_count", CloudStore.distinct(list, "artist").size());
            }
            case "albums  GET":
            case "genres  GET": {
                demo(r);
                List<String> all = CloudStore.distinct(store.shared(r.query, zik), resource.equals("albums") ? "album" : "genre");
                return ok(resource, CloudStore.page(all, r.query), resource + "_count", all.size());
            }
            default:
                if ("presets".equals(resource) && "DELETE".equals(m) && action != null && arg == null) {
                    store.delete(user(r), action);
                    return ok("guid", action);
                }
                // search: the query is the segment after the version
                if ("search".equals(resource) && "GET".equals(m) && action != null) {
                    demo(r);
                    Map<String, String> q = new HashMap<>();
                    q.put("preset_type", r.query.getOrDefault("preset_type", "artist"));
                    return ok("search_result", store.search(dec(action), store.shared(q, zik)));
                }
                throw notFound();
        }
    }

    // ---- hotline: signed form fields for the log upload, and the upload itself

    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(uploadSecret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object contact(Map<String, String> form) {
        CloudStore.checkEmail(form.get("email"));
        for (String required : new String[]{"pb_description", "request_subject"}) {
            if (form.get(required) == null || form.get(required).isEmpty()) {
                throw new Refusal(400, 90001, "15", required + " is required");
            }
        }
        String key = "reports/" + CloudStore.newId() + "/my_app.zip";
        String policy = Base64.getEncoder().encodeToString(("{\"expiration\":" + (System.currentTimeMillis() + 3600000)
                + ",\"conditions\":[{\"key\":\"" + key + "\"},{\"acl\":\"private\"}]}").getBytes(StandardCharsets.UTF_8));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("key", key);
        fields.put("AWSAccessKeyId", ACCESS_KEY);
        fields.put("acl", "private");
        fields.put("policy", policy);
        fields.put("signature", sign(policy));
        Map<String, String> report = new LinkedHashMap<>(form);
        report.putAll(fields);
        store.reports.put(key, report);
        return ok("form_params", Map.of("post_url", store.base + "/reports", "public_url", store.base + "/" + key,
                "fields", fields));
    }

    private Object upload(Req r) {
        Map<String, byte[]> parts = r.parts();
        Map<String, String> sent = new HashMap<>();
        parts.forEach((name, data) -> sent.put(name, new String(data, StandardCharsets.UTF_8)));
        Map<String, String> report = store.reports.get(sent.get("key"));
        byte[] file = parts.get("file");
        boolean valid = report != null && file != null && !report.containsKey("file_size")
                && sign(String.valueOf(sent.get("policy"))).equals(sent.get("signature"));
        for (String field : new String[]{"AWSAccessKeyId", "acl", "policy"}) {
            valid = valid && report.get(field).equals(sent.get(field));
        }
        if (!valid) {
            return new Raw(403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes(StandardCharsets.UTF_8));
        }
        report.put("file_size", String.valueOf(file.length));
        store.files.put(sent.get("key"), file);
        return new Raw(204, null, null);
    }

    private Object pi(Req r) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(store.piPass.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(r.header("Authorization"))) {
            throw new Refusal(401, 90003, "01", "bad credentials");
        }
        String serial = r.form().get("serial");
        if (serial == null || serial.isEmpty()) {
            throw new Refusal(400, 90001, "16", "serial is required");
        }
        store.piNumbers.add(serial);
        return ok();
    }

    // ---- files: uploads, generated images, firmware and voice-prompt lists and their files

    private String firmwareXml(String device) {
        String version = store.firmware.get(device);
        return version == null ? null : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<firmware><version>" + version
                + "</version><url>" + store.base + "/fw/files/" + device + "-" + version + ".plf</url></firmware>\n";
    }

    private String voicePromptUrl(String device, String[] vp) {
        return store.base + "/tts/files/" + device + "-" + vp[2] + "-" + vp[0] + ".bin";
    }

    private static byte[] generated(String name, int size) {
        byte[] b = new byte[size];
        new Random(name.hashCode()).nextBytes(b);
        return b;
    }

    private Object file(Req r) throws IOException {
        String path = String.join("/", r.seg);
        byte[] stored = store.files.get(path);
        if (stored != null) {
            return new Raw(200, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", stored);
        }
        String name = r.seg(r.seg.length - 1);
        if (r.seg.length == 2 && "img".equals(r.seg(0)) && name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Raw(200, "image/png", out.toByteArray());
        }
        if (r.seg.length == 2 && "fw".equals(r.seg(0)) && name.endsWith(".xml")) {
            String xml = firmwareXml(name.substring(0, name.length() - 4));
            if (xml != null) {
                return new Raw(200, "text/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (r.seg.length == 3 && "fw".equals(r.seg(0)) && "files".equals(r.seg(1))) {
            for (String device : store.firmware.keySet()) {
                // the app takes the update list's length as the file's size, so the file has that length
                if (name.equals(device + "-" + store.firmware.get(device) + ".plf")) {
                    return new Raw(200, "application/octet-stream",
                            generated(name, firmwareXml(device).getBytes(StandardCharsets.UTF_8).length));
                }
            }
        }
        if (r.seg.length == 2 && "tts".equals(r.seg(0)) && name.matches("zik[23]\\.xml")) {
            String device = name.substring(0, 4);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<voice_prompts>\n");
            for (String[] vp : store.voicePrompts) {
                xml.append("<TTS><version>").append(vp[0]).append("</version><url>").append(voicePromptUrl(device, vp))
                        .append("</url><language>").append(vp[1]).append("</language><code>").append(vp[2])
                        .append("</code></TTS>\n");
            }
            return new Raw(200, "text/xml;charset=UTF-8", xml.append("</voice_prompts>\n").toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (r.seg.length == 3 && "tts".equals(r.seg(0)) && "files".equals(r.seg(1))) {
            for (String[] vp : store.voicePrompts) {
                for (String device : new String[]{"zik2", "zik3"}) {
                    if (voicePromptUrl(device, vp).endsWith("/" + name)) {
                        return new Raw(200, "application/octet-stream", generated(name, 4096));
                    }
                }
            }
        }
        if ("noisemap".equals(path)) { // the noise map page the app opens in a web view: the points received
            StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><body><h1>Noise map</h1><table>\n"
                    + "<tr><th>lat</th><th>lng</th><th>dB</th><th>time zone</th></tr>\n");
            for (JsonElement e : store.noisePoints) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                html.append("<tr><td>").append(CloudStore.str(o, "lat")).append("</td><td>").append(CloudStore.str(o, "lng"))
                        .append("</td><td>").append(CloudStore.str(o, "noise_level")).append("</td><td>")
                        .append(CloudStore.str(o, "time_zone")).append("</td></tr>\n");
            }
            return new Raw(200, "text/html;charset=UTF-8", html.append("</table></body></html>\n").toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        throw notFound();
    }
}
