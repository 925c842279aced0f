package headset;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Bluetooth headset that the phone app drives over RFCOMM (the peer of
 * bluetooth/BTManager), written from the app's Protocol, BTManager, Connector, UpdateManager and
 * ZikXmlParser. It answers the session open, then each "GET path?args" frame with exactly one
 * single-part answer, in order (unknown paths get a plain answer with no error), keeping the state
 * that sets change and gets read back. It takes firmware and voice-prompt uploads and answers
 * with the packet codes UpdateManager reads.
 *
 * State is a map of string keys; the constructor's settings override the defaults in DEFAULTS,
 * and get/put read and change it. Presets are kept as "preset.&lt;id&gt;" = the query the app
 * sent; a transfer as fw_size, fw_stored (bytes held) and fw_state (ok or ko once finished).
 * Frames are written with one write() each, followed by flush().
 */
public class HeadsetStandIn {

    /** Initial state: key, value. */
    private static final String[] DEFAULTS = {
            "device_type", "3", "color", "1", "texture", "1", "version", "1.00", "pic", "1", "tts_version", "1.0",
            "features", "0", "friendlyname", "Headset", "bt_address", "00:11:22:33:44:55", "pi", "1",
            "battery", "in_use", "battery_percent", "80", "battery_timeleft", "120",
            "nc", "true", "nc_type", "anc", "nc_value", "2", "auto_nc", "false", "phone_mode", "anc", "phone_mode_value", "2",
            "eq", "false", "thumb_eq", "0.0,0.0,0.0,0.0,0.0,0,0", "param_eq", "", "presets_full", "false",
            "sound_effect", "false", "room_size", "concert", "angle", "90", "sound_effect_mode", "stereo",
            "smart_tune", "false", "preset_current", "-1", "preset_counter", "0", "preset_next", "1", "bypass", "false",
            "source", "a2dp", "playing", "false", "artist", "", "title", "", "album", "", "genre", "",
            "flight_mode", "false", "auto_connection", "true", "auto_power_off", "0", "head_detection", "true",
            "tts", "true", "delay", "100", "noise_external", "0", "noise_internal", "0", "username", "",
    };

    /**
     * Path, state writes ("key=param", the param named in the query or ":literal"), and the answer
     * body: {key} is the key's value, {key#i} the i-th item of its comma list; a body starting
     * with a space holds attributes of the answer tag itself.
     */
    private static final String[][] PATHS = {
            {"/api/system/device_type/get", "", "<system><device_type value=\"{device_type}\"/></system>"},
            {"/api/system/color/get", "", "<system><color value=\"{color}\"/></system>"},
            {"/api/system/texture/get", "", "<system><texture value=\"{texture}\"/></system>"},
            {"/api/software/version/get", "", "<software sip6=\"{version}\" pic=\"{pic}\" tts=\"{tts_version}\"/>"},
            {"/api/features/get", "", "<features set1=\"{features}\"/>"},
            {"/api/bluetooth/friendlyname/get", "", "<bluetooth friendlyname=\"{friendlyname}\"/>"},
            {"/api/bluetooth/friendlyname/set", "friendlyname=arg", ""},
            {"/api/system/battery/get", "", "<system><battery state=\"{battery}\" percent=\"{battery_percent}\" timeleft=\"{battery_timeleft}\"/></system>"},
            {"/api/system/pi/get", "", "<system pi=\"{pi}\"/>"},
            {"/api/system/bt_address/get", "", "<system><bt_address value=\"{bt_address}\"/></system>"},
            {"/api/account/username/get", "", "<account username=\"{username}\"/>"},
            {"/api/account/username/set", "username=arg", ""},
            {"/api/appli_version/set", "appli_version=arg", ""},
            {"/api/audio/noise_control/enabled/get", "", "<audio><noise_control enabled=\"{nc}\"/></audio>"},
            {"/api/audio/noise_control/enabled/set", "nc=arg", ""},
            {"/api/audio/noise_control/get", "", "<audio><noise_control type=\"{nc_type}\" value=\"{nc_value}\" auto_nc=\"{auto_nc}\"/></audio>"},
            {"/api/audio/noise_control/set", "nc_type=arg nc_value=value", ""},
            {"/api/audio/noise_control/auto_nc/set", "auto_nc=arg", ""},
            {"/api/audio/noise_control/phone_mode/get", "", "<audio><noise_control phone_mode=\"{phone_mode}\" phone_mode_value=\"{phone_mode_value}\"/></audio>"},
            {"/api/audio/noise_control/phone_mode/set", "phone_mode=arg phone_mode_value=value", ""},
            {"/api/audio/noise/get", "", "<audio><noise external=\"{noise_external}\" internal=\"{noise_internal}\"/></audio>"},
            {"/api/audio/equalizer/enabled/get", "", "<audio><equalizer enabled=\"{eq}\"/></audio>"},
            {"/api/audio/equalizer/enabled/set", "eq=arg", ""},
            {"/api/audio/thumb_equalizer/value/get", "", "<audio><thumb_equalizer r=\"{thumb_eq#5}\" theta=\"{thumb_eq#6}\"/></audio>"},
            {"/api/audio/thumb_equalizer/value/set", "thumb_eq=arg", ""},
            {"/api/audio/param_equalizer/value/set", "param_eq=arg", ""},
            {"/api/audio/sound_effect/enabled/get", "", "<audio><sound_effect enabled=\"{sound_effect}\"/></audio>"},
            {"/api/audio/sound_effect/enabled/set", "sound_effect=arg", ""},
            {"/api/audio/sound_effect/get", "", "<audio><sound_effect enabled=\"{sound_effect}\" room_size=\"{room_size}\" angle=\"{angle}\"/></audio>"},
            {"/api/audio/sound_effect/room_size/set", "room_size=arg", ""},
            {"/api/audio/sound_effect/angle/set", "angle=arg", ""},
            {"/api/audio/sound_effect/mode/get", "", "<audio><sound_effect mode=\"{sound_effect_mode}\"/></audio>"},
            {"/api/audio/smart_audio_tune/get", "", "<audio><smart_audio_tune enabled=\"{smart_tune}\"/></audio>"},
            {"/api/audio/smart_audio_tune/set", "smart_tune=arg", ""},
            {"/api/audio/source/get", "", "<audio><source type=\"{source}\"/></audio>"},
            {"/api/audio/track/metadata/get", "", "<audio><track><metadata playing=\"{playing}\" artist=\"{artist}\" title=\"{title}\" album=\"{album}\" genre=\"{genre}\"/></track></audio>"},
            {"/api/audio/delay/get", "", "<audio><delay value=\"{delay}\"/></audio>"},
            {"/api/audio/delay/set", "delay=arg", ""},
            {"/api/audio/preset/current/get", "", "<audio><preset id=\"{preset_current}\"/></audio>"},
            {"/api/audio/preset/counter/get", "", "<audio><preset counter=\"{preset_counter}\"/></audio>"},
            {"/api/audio/preset/download", "", "<audio><preset id=\"{preset_id}\" counter=\"{preset_counter}\"/></audio>"},
            {"/api/audio/preset/save", "", "<audio><preset id=\"{preset_id}\" counter=\"{preset_counter}\"/></audio>"},
            {"/api/audio/preset/remove", "", "<audio><preset counter=\"{preset_counter}\"/></audio>"},
            {"/api/audio/preset/clear_all", "", "<audio><preset counter=\"{preset_counter}\"/></audio>"},
            {"/api/audio/preset/bypass/get", "", "<audio><preset bypass=\"{bypass}\"/></audio>"},
            {"/api/audio/preset/bypass/set", "bypass=arg", ""},
            {"/api/audio/preset/synchro/start", "synchro=:true", ""},
            {"/api/audio/preset/synchro/stop", "synchro=:false", ""},
            {"/api/flight_mode/get", "", "<flight_mode enabled=\"{flight_mode}\"/>"},
            {"/api/flight_mode/enable", "flight_mode=:true", ""},
            {"/api/flight_mode/disable", "flight_mode=:false", ""},
            {"/api/system/auto_connection/enabled/get", "", "<system><auto_connection enabled=\"{auto_connection}\"/></system>"},
            {"/api/system/auto_connection/enabled/set", "auto_connection=arg", ""},
            {"/api/system/auto_power_off/get", "", "<system><auto_power_off value=\"{auto_power_off}\"/></system>"},
            {"/api/system/auto_power_off/set", "auto_power_off=arg", ""},
            {"/api/system/head_detection/enabled/get", "", "<system><head_detection enabled=\"{head_detection}\"/></system>"},
            {"/api/system/head_detection/enabled/set", "head_detection=arg", ""},
            {"/api/software/tts/get", "", "<software><tts enabled=\"{tts}\"/></software>"},
            {"/api/software/tts/enable", "tts=:true", ""},
            {"/api/software/tts/disable", "tts=:false", ""},
            {"/api/software/download_size/set", "", " nb_stored_bytes=\"{fw_stored}\""},
    };

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)(?:#(\\d+))?}");
    private static final byte PKT_OK = 0x35, PKT_KO = 0x33, PKT_NAK = 0x22;

    private final Map<String, String[]> paths = new HashMap<>();
    private final Map<String, String> state = new ConcurrentHashMap<>();
    /** Values that producer-mode sets (producer=1) replaced, put back by cancel_producer. */
    private final Map<String, String> producerUndo = new HashMap<>();
    private final Queue<String> pushes = new ConcurrentLinkedQueue<>();
    private volatile InputStream in;
    private volatile OutputStream out;
    /** 0 until the first request on the link, 1 answering requests, 2 taking an upload. */
    private int link;
    /** Id of the next upload packet taken; -1 when none is expected. */
    private int fwNext = -1;
    private boolean nakSent;

    /** settings: initial values (a Map or Properties) over DEFAULTS, keyed as get() reads them. */
    public HeadsetStandIn(Map<?, ?> settings) {
        for (String[] row : PATHS) {
            paths.put(row[0], row);
        }
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            state.put(DEFAULTS[i], DEFAULTS[i + 1]);
        }
        for (Map.Entry<?, ?> e : settings.entrySet()) {
            state.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
    }

    public String get(String key) {
        return state.get(key);
    }

    /** Changes the state as the headset itself would (a null value removes the key). */
    public void put(String key, String value) {
        if (value == null) {
            state.remove(key);
        } else {
            state.put(key, value);
        }
    }

    /** Queues &lt;notify path="path"/&gt;; serve sends it once the app makes requests, never during an upload. */
    public void push(String path) {
        pushes.add(path);
    }

    /** Drops the link: closes both streams, so the app's reader sees the end and serve returns. */
    public void close() {
        InputStream i = in;
        OutputStream o = out;
        in = null;
        out = null;
        try {
            if (o != null) o.close();
            if (i != null) i.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /**
     * Serves one link until close(), the end of fromApp or a failed write. fromApp is read only
     * when it has bytes available, so this one thread both drains the app's frames and writes
     * every frame the app reads (queued pushes included).
     */
    public void serve(InputStream fromApp, OutputStream toApp) {
        DataInputStream din = new DataInputStream(fromApp);
        in = fromApp;
        out = toApp;
        link = 0;
        try {
            while (in == fromApp) {
                String push;
                while (link == 1 && (push = pushes.poll()) != null) {
                    send(toApp, frame("<notify path=\"" + escape(push) + "\"/>"));
                }
                if (din.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                byte[] f = new byte[din.readUnsignedShort()];
                if (f.length < 3) {
                    continue;
                }
                din.readFully(f, 2, f.length - 2);
                if (f[2] == 0) {
                    // session open: the app takes the first read after it whole, unparsed
                    link = 0;
                    fwNext = -1;
                    send(toApp, new byte[]{0, 3, 0});
                } else if (f.length > 3 && f[3] == 1) {
                    send(toApp, upload(f));
                } else {
                    String line = new String(f, 3, f.length - 3, StandardCharsets.UTF_8);
                    if (line.startsWith("GET ")) {
                        link = Math.max(link, 1);
                        send(toApp, frame(answer(line.substring(4))));
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        } finally {
            if (in == fromApp) {
                close();
            }
        }
    }

    private String answer(String request) {
        int q = request.indexOf('?');
        String path = q < 0 ? request : request.substring(0, q);
        String query = q < 0 ? "" : request.substring(q + 1);
        Map<String, String> args = new HashMap<>();
        // values carry "&" as "\&"
        for (String kv : query.split("(?<!\\\\)&")) {
            int e = kv.indexOf('=');
            if (e > 0) {
                args.put(kv.substring(0, e), kv.substring(e + 1).replace("\\&", "&"));
            }
        }
        String id = args.get("id");
        switch (path) {
            case "/api/audio/preset/save":
                // a save keeps what producer mode set and stores the current equalizer with it
                producerUndo.clear();
                query += "&equa=" + state.get("param_eq");
                // fall through
            case "/api/audio/preset/download":
                if ("true".equals(state.get("presets_full"))) {
                    // a full preset memory takes no new preset: the protocol's error answer
                    return "<answer path=\"" + escape(path) + "\" error=\"true\"/>";
                }
                if (id == null) {
                    id = state.get("preset_next");
                    state.put("preset_next", String.valueOf(Integer.parseInt(id) + 1));
                }
                state.put("preset." + id, query);
                state.put("preset_id", id);
                countPresetChange();
                break;
            case "/api/audio/preset/remove":
                state.remove("preset." + id);
                state.replace("preset_current", String.valueOf(id), "-1");
                countPresetChange();
                break;
            case "/api/audio/preset/clear_all":
                state.keySet().removeIf(k -> k.startsWith("preset."));
                state.put("preset_current", "-1");
                countPresetChange();
                break;
            case "/api/audio/preset/activate":
                state.put("preset_current", "1".equals(args.get("enable")) ? String.valueOf(id) : "-1");
                break;
            case "/api/audio/preset/cancel_producer":
                state.putAll(producerUndo);
                producerUndo.clear();
                break;
            case "/api/software/download_size/set":
                // bytes held from an unfinished transfer of the same size are kept
                if (!args.get("arg").equals(state.get("fw_size")) || state.containsKey("fw_state")) {
                    state.put("fw_size", args.get("arg"));
                    state.put("fw_stored", "0");
                    state.remove("fw_state");
                }
                link = 2;
                fwNext = 0;
                nakSent = false;
                break;
        }
        String[] row = paths.get(path);
        String body = "";
        if (row != null) {
            for (String w : row[1].split(" ")) {
                int e = w.indexOf('=');
                String v = e < 0 ? null : w.startsWith(":", e + 1) ? w.substring(e + 2) : args.get(w.substring(e + 1));
                if (v != null) {
                    String key = w.substring(0, e);
                    if ("1".equals(args.get("producer"))) {
                        producerUndo.putIfAbsent(key, state.getOrDefault(key, ""));
                    }
                    state.put(key, v);
                }
            }
            body = fill(row[2]);
        }
        String head = "<answer path=\"" + escape(path) + "\"";
        return body.isEmpty() || body.startsWith(" ") ? head + body + "/>" : head + ">" + body + "</answer>";
    }

    private void countPresetChange() {
        state.put("preset_counter", String.valueOf(Integer.parseInt(state.get("preset_counter")) + 1));
    }

    /**
     * One upload packet: [len][0x80][01 01][n+9][00 type][id][data n][OR][XOR], sums over bytes
     * 3..end-2. A packet out of turn or with bad sums is answered once with NAK and the id to
     * resend from; the one that fills fw_size is answered with OK (KO if it overflows).
     */
    private byte[] upload(byte[] f) {
        if (fwNext < 0 || f.length < 12) {
            return null;
        }
        int id = ((f[8] & 0xFF) << 8) | (f[9] & 0xFF);
        byte or = 0;
        byte xor = 0;
        for (int i = 3; i < f.length - 2; i++) {
            or |= f[i];
            xor ^= f[i];
        }
        if (id != fwNext || or != f[f.length - 2] || xor != f[f.length - 1]) {
            byte[] nak = nakSent ? null : firmwareReply(PKT_NAK, fwNext);
            nakSent = true;
            return nak;
        }
        nakSent = false;
        fwNext++;
        long stored = Long.parseLong(state.get("fw_stored")) + f.length - 12;
        long size = Long.parseLong(state.get("fw_size"));
        state.put("fw_stored", String.valueOf(stored));
        if (stored >= size) {
            fwNext = -1;
            state.put("fw_state", stored == size ? "ok" : "ko");
            return firmwareReply(stored == size ? PKT_OK : PKT_KO, id);
        }
        return null;
    }

    /** [len 12][0x80][01 01][00 09][type][id u16][00 00]: BTManager reads bytes 7..9. */
    private static byte[] firmwareReply(byte type, int id) {
        return new byte[]{0, 12, (byte) 0x80, 1, 1, 0, 9, type, (byte) (id >> 8), (byte) id, 0, 0};
    }

    /** A single-part frame: [len u16][0x80][X=1][Y=1][len-3 u16][xml]. */
    private static byte[] frame(String xml) {
        byte[] p = xml.getBytes(StandardCharsets.UTF_8);
        int len = p.length + 7;
        byte[] f = new byte[len];
        f[0] = (byte) (len >> 8);
        f[1] = (byte) len;
        f[2] = (byte) 0x80;
        f[3] = 1;
        f[4] = 1;
        f[5] = (byte) ((len - 3) >> 8);
        f[6] = (byte) (len - 3);
        System.arraycopy(p, 0, f, 7, p.length);
        return f;
    }

    private static void send(OutputStream toApp, byte[] frame) throws IOException {
        if (frame != null) {
            toApp.write(frame);
            toApp.flush();
        }
    }

    private String fill(String template) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = state.getOrDefault(m.group(1), "");
            if (m.group(2) != null) {
                String[] items = v.split(",");
                int i = Integer.parseInt(m.group(2));
                v = i < items.length ? items[i] : "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(escape(v)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
