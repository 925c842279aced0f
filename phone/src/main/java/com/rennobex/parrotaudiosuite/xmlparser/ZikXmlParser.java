/*
 * Turns XML answers and notifications from the headphones, plus firmware and voice-pack listings,
 * into Java values: strings, numbers, flags, small state objects and lists. Each public load
 * method calls setInput to reset the one shared pull parser, then walks the events until
 * END_DOCUMENT. It reads attributes, or element text, from start tags whose names contain a given
 * tag name; a few methods require an exact name instead. Some methods pass each start tag to a
 * private read helper that works at the parser's current position. Because the parser is shared
 * state, one call must finish before the next starts. Parse errors are logged and swallowed, so
 * callers get null, a default, or whatever was filled in before the failure; in most methods a
 * later matching tag overwrites an earlier one.
 */
package com.rennobex.parrotaudiosuite.xmlparser;

import android.text.Html;

import com.rennobex.parrotaudiosuite.entity.Metadata;
import com.rennobex.parrotaudiosuite.entity.ZikOptions.NOISE_MODE;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps one XmlPullParser for its whole life and reuses it for every document, so an instance can
 * parse only one document at a time.
 */
@SuppressWarnings("unused")
public class ZikXmlParser {

    private static final String PARSING_ERROR = "parsing error";

    /**
     * Compile-time constant; while it is true, readBattery logs the parsed percent and time left
     * at error level.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "ZikXmlParser";

    // header
    private static final String TAG_ANSWER = "answer";

    private static final String ATTR_ERROR = "error";
    private static final String ATTR_PATH = "path";

    // notification
    private static final String TAG_NOTIFY = "notify";
    private static final String ATTR_VALUE = "value";

    // noise cancellation enabled
    private static final String TAG_AUTO_CONNECTION = "auto_connection";
    private static final String TAG_NOISE_CANCELLATION = "noise_control";
    private static final String TAG_SPECIFIC_MODE = "specific_mode";
    private static final String TAG_OCCLUSION = "occlusion_cancellation";
    private static final String ATTR_ENABLED = "enabled";

    // smartAudio tune
    private static final String TAG_SMART_TUNE = "smart_audio_tune";
    private static final String TAG_TTS = "TTS";
    private static final String TAG_FLIGHT_MODE = "flight_mode";

    /**
     * The three constants declared further down are written with the class name because a
     * simple-name forward reference in a static initializer does not compile. Since they are
     * compile-time constants, their text is already set at this point.
     * isTagnameContainsTagWithEnabledAttr matches tag names against this list, ignoring case and
     * accepting substrings.
     */
    private static final String[] TAGS_WITH_ENABLED_ATTR = new String[]{
    		TAG_NOISE_CANCELLATION, TAG_SPECIFIC_MODE, ZikXmlParser.TAG_SOUND_EFFECT,
            ZikXmlParser.TAG_EQUALIZER, ZikXmlParser.TAG_ANC_PHONE_MODE, TAG_AUTO_CONNECTION,
            TAG_OCCLUSION, TAG_SMART_TUNE, TAG_TTS, TAG_FLIGHT_MODE
    };

    /**
     * List copy of the array above, walked by isTagnameContainsTagWithEnabledAttr; the walk stops
     * at the first entry that matches.
     */
    private static final List<String> TAGS_LIST_WITH_ENABLED_ATTR = new ArrayList<String>(Arrays.asList(TAGS_WITH_ENABLED_ATTR));
    
    // sound effect
    private static final String TAG_SOUND_EFFECT = "sound_effect";
    private static final String ATTR_ROOM_SIZE = "room_size";
    private static final String ATTR_ANGLE = "angle";

    private static final String TAG_DEVICE_TYPE = "device_type";

    // sound mode
    private static final String ATTR_MODE = "mode";

    // friendly name
    private static final String TAG_BLUETOOTH = "bluetooth";
    private static final String ATTR_FRIENDLY_NAME = "friendlyname";

    // update
    private static final String TAG_URL = "url";
    private static final String TAG_VERSION = "version";
    
    private static final String TAG_LANGUAGE = "language";
    private static final String TAG_CODE = "code";

    // firmware bytes
    private static final String ATTR_NB_STORED_BYTES = "nb_stored_bytes";

    // alarms
    private static final String TAG_BATTERY = "battery";
    private static final String ATTR_PI = "pi";
    private static final String TAG_AUTO_POWER_OFF = "auto_power_off";
    private static final String DELAY = "delay";
    private static final String TAG_FEATURES = "features";

    // head detection
    private static final String TAG_HEAD_DETECTION = "head_detection";

    private static final String ATTR_SET1 = "set1";

    // metadata
    private static final String TAG_METADATA = "metadata";
    private static final String ATTR_PLAYING = "playing";
    private static final String ATTR_ARTIST = "artist";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_ALBUM = "album";
    private static final String ATTR_GENRE = "genre";

    // audio source
    private static final String TAG_SOURCE = "source";
    private static final String ATTR_TYPE = "type";

    // infos
    private static final String TAG_COLOR = "color";
    private static final String TAG_TEXTURE = "texture";
    private static final String TAG_SYSTEM = "system";
    private static final String TAG_NOISE = "noise";
    private static final String ATTR_INTERNAL = "internal";
    private static final String ATTR_EXTERNAL = "external";

    // report
    private static final String TAG_SOFTWARE = "software";
    private static final String ATR_PIC = "pic";
    private static final String ATR_SIP6 = "sip6";
    private static final String ATR_TTS = "tts";

    // state
    private static final String ATTR_STATE = "state";
    private static final String ATTR_PERCENT = "percent";
    private static final String ATTR_TIMELEFT = "timeleft";

    private static final String TAG_ACCOUNT = "account";
    private static final String ATTR_USERNAME = "username";

    // preset counter
    private static final String ATTR_COUNTER = "counter";

    // thumb_eq
    private static final String TAG_THUMB_EQ = "thumb_equalizer";
    private static final String ATTR_R = "r";
    private static final String ATTR_THETA = "theta";

    // equalizer
    private static final String TAG_EQUALIZER = "equalizer";
    private static final String TAG_PRESET = "preset";
    private static final String TAG_BT_ADDRESS = "bt_address";

    // anc in phone mode
    private static final String TAG_ANC_PHONE_MODE = "anc_phone_mode";
    private static final String ATTR_PHONE_MODE = "phone_mode";
    private static final String ATTR_PHONE_MODE_VALUE = "phone_mode_value";

    private static final String ATTR_AUTO_NC = "auto_nc";
    private static final String ATTR_BYPASS = "bypass";
    private static final String ATTR_ID = "id";
    /**
     * Same text as TAG_NOISE_CANCELLATION; loadANCandAOC and loadTelephonyANC use this name to
     * find their tag.
     */
    private static final String TAG_NOISE_CONTROL = "noise_control";
    /**
     * Same text as ATTR_TYPE and ATTR_VALUE; only loadANCandAOC reads these two.
     */
    private static final String ATTR_TYPE1 = "type";
    private static final String ATTR_VALUE1 = "value";
    private static final String TAG_SURROUND = "surround";

    /**
     * Shared by every load method; each call replaces its input, so a parse can no longer be read
     * once another call has started.
     */
    private XmlPullParser parser;
  
    /**
     * Builds a namespace-aware pull parser, so getName gives the local name without any prefix and
     * getAttributeValue(null, name) finds plain attributes. If the factory throws, the error is
     * logged and parser stays null.
     */
    public ZikXmlParser() {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            DLog.e(TAG, TAG, e);
        }
    }

    /**
     * Returns the state, path and error flag from the first start tag whose name contains
     * "answer". Earlier non-answer tags make readHeader return null, so the search continues. Null
     * comes back when the input cannot be set, when no answer tag exists, or when state is not a
     * decimal integer, because that NumberFormatException is caught below before mesState is
     * assigned.
     */
    public MesState loadHeader(final String xmlResponse) {

        MesState mesState = null;
        try {
            parser.setInput(new StringReader(xmlResponse));
        } catch (XmlPullParserException e1) {
            DLog.e(TAG, PARSING_ERROR, e1);
            return null;
        }
        try {
            // getEventType starts at START_DOCUMENT and next() advances one event at a time; only
            // START_TAG events are handled.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Once a header is found it is kept, and later answer tags are ignored.
                    if (mesState == null) {
                        mesState = readHeader();
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, PARSING_ERROR, e);
        }
        return mesState;
    }

    /**
     * Must be called while the parser sits on a START_TAG. A missing state gives -1, and a missing
     * or non-"true" error attribute gives false. For example, <answer path="/a" state="2"
     * error="TRUE"/> yields state 2, path "/a" and error true, because parseBoolean ignores case.
     */
    private MesState readHeader() {
        MesState mesState = null;
        String tagName = parser.getName();
        if (tagName.contains(TAG_ANSWER)) {
            boolean isError = false;
            int state = -1;

            String path = parser.getAttributeValue(null, ATTR_PATH);
            String errorString = parser.getAttributeValue(null, ATTR_ERROR);

            if (errorString != null) {
                isError = Boolean.parseBoolean(errorString);
            }
            String stage = parser.getAttributeValue(null, ATTR_STATE);

            if (stage != null) {
                state = Integer.parseInt(stage);
            }
            
            DLog.e(TAG, "!!! state=" + state + " path " + path + " error " + isError);

            mesState = new MesState(state, path, isError);
        }
        return mesState;
    }

    /**
     * @param xml
     * @return notify
     */
    public Notify loadNotify(String xml) {
        // "&" is escaped first. Doing it later would turn the freshly added "&lt;" into
        // "&amp;lt;". Only a "<" right after a quote and a ">" right before a quote are escaped,
        // so value="<b>" becomes value="&lt;b&gt;" and parses back to "<b>". An entity already in
        // the input, such as "&lt;", comes out as the literal text "&lt;".
        Notify notify;
        // Convert first < and > in response to &lt; &gt;
        xml = xml.replaceAll("&", "&amp;").replaceAll("\"<", "\"&lt;")
                .replaceAll(">\"", "&gt;\"");

        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            DLog.e(TAG, e1.getMessage(), e1);
            return null;
        }
        // The Notify is created only after setInput succeeds, so null means the input could not be
        // set. A later parse error still returns a Notify holding the paths gathered up to that
        // point.
        notify = new Notify();
        List<String> pathNotifyList = new ArrayList<String>();
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Every start tag is checked. Each notify tag adds one path, so a document
                    // with two notify tags yields two entries in document order.
                    readNotifyTag(notify, pathNotifyList);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        notify.setPathNotify(pathNotifyList);
        return notify;
    }

    /**
     * Matching uses contains. A tag whose name contains "notify" adds its path attribute, which is
     * null when absent. A tag containing "answer" marks the notification as embedded. A name
     * containing both words counts only as notify, because that branch is tested first.
     */
    private void readNotifyTag(Notify notify, List<String> pathNotifyList) {

        String tagName = parser.getName();
        if (tagName.contains(TAG_NOTIFY)) {
            String path = parser.getAttributeValue(null, ATTR_PATH);
            pathNotifyList.add(path);

        } else if (tagName.contains(TAG_ANSWER)) {
            notify.setEmbedded(true);
        }
    }

    /**
     * Parse xml with software version
     * 
     * @param xml
     * @return Version
     */
    public Version loadSoftwareVersion(final String xml) {
        Version version = null;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return version;
        }
        // Created only once setInput succeeds, so callers see null only for unusable input; absent
        // attributes leave null fields.
        version = new Version();
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // A later software tag overwrites all three fields, setting null for any
                    // attribute it lacks.
                    if (parser.getName().contains(TAG_SOFTWARE)) {
                        String sip6 = parser.getAttributeValue(null, ATR_SIP6);
                        String pic = parser.getAttributeValue(null, ATR_PIC);
                        String tts = parser.getAttributeValue(null, ATR_TTS);
                        version.setPic(pic);
                        version.setSip6(sip6);
                        version.setTts(tts);
                        DLog.v(TAG, "loadSoftwareVersion sip6 = |" + sip6 + "|tts = " + tts);
                    }
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return version;
    }

    /***
     * Parse XML with ANC or AOC state
     * @param xml
     */
    public NoiseControlState loadANCandAOC(String xml) {
        NoiseControlState state = null;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return state;
        }
        // Returned even when parsing stops early, holding only what was set before the failure.
        state = new NoiseControlState();
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_NOISE_CONTROL)) {
                        state.setType(parser.getAttributeValue(null, ATTR_TYPE1));
                        // value must be a decimal integer. If it is missing or malformed, the
                        // exception is caught below: type from this tag is already set, but value
                        // and autoNc are not updated from it.
                        state.setValue(Integer.parseInt(parser.getAttributeValue(null, ATTR_VALUE1)));
                        // Boolean.valueOf gives true only for "true" in any case; a missing
                        // attribute gives false.
                        state.setAutoNc(Boolean.valueOf(parser.getAttributeValue(null, ATTR_AUTO_NC)));
                    }
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return state;
    }

    /**
     * @param xml
     * @return info about ANC/AOC in telephony mode
     */
    public NOISE_MODE loadTelephonyANC(String xml) {

        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        // OFF is the result when no noise_control tag appears. Null comes back only when the input
        // cannot be set.
        NOISE_MODE ancPhoneModeState = NOISE_MODE.OFF;
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_NOISE_CONTROL)) {
                    	// A parse failure inside readTelephonyANC ends the loop, so the value from
                    	// an earlier matching tag, or OFF, is returned.
                    	ancPhoneModeState = readTelephonyANC();
                    }
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return ancPhoneModeState;
    }

    /**
     * @return telephony ANC state
     */
    private NOISE_MODE readTelephonyANC() {
        // Compares the phone_mode attribute with the toString text of three enum constants, then
        // lets the numeric phone_mode_value pick the level. For example, phone_mode equal to
        // ANC_CALM_1's text gives ANC_CALM_1 when phone_mode_value is 1, and ANC_TRANSPORT_2 when
        // it is 2 or any other number. An unknown or missing phone_mode stays OFF.
        NOISE_MODE ancPhoneModeState = NOISE_MODE.OFF;
    	String phoneMode = parser.getAttributeValue(null, ATTR_PHONE_MODE);
        if (NOISE_MODE.ANC_CALM_1.toString().equals(phoneMode)) {
            // parseInt throws when phone_mode_value is missing or not a decimal number. Nothing
            // catches it here, so it ends the loop in loadTelephonyANC. The STREET branch below
            // behaves the same way.
            int phoneModeValueAttr = Integer.parseInt(parser.getAttributeValue(null,
                    ATTR_PHONE_MODE_VALUE));
            if (phoneModeValueAttr == 1) {
            	ancPhoneModeState = NOISE_MODE.ANC_CALM_1;
            } else {
            	ancPhoneModeState = NOISE_MODE.ANC_TRANSPORT_2;
            }
        } else if (NOISE_MODE.OFF.toString().equals(phoneMode)) {
        	ancPhoneModeState = NOISE_MODE.OFF;
        } else if (NOISE_MODE.STREET_CALM_1.toString().equals(phoneMode)) {
            int phoneModeValueAttr = Integer.parseInt(parser.getAttributeValue(null,
                    ATTR_PHONE_MODE_VALUE));
            if (phoneModeValueAttr == 1) {
            	ancPhoneModeState = NOISE_MODE.STREET_CALM_1;
            } else {
            	ancPhoneModeState = NOISE_MODE.STREET_TRANSPORT_2;
            }
        }
		return ancPhoneModeState;
	}

	/**
     * Parse xml and return the value of the enabled attribute
     * 
     * @param xml
     * @return enabled attribute value
     */
    public String loadEnabled(String xml) {
        String stage;    
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        stage = null;
    
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Each start tag overwrites stage, even with null, so the result comes from
                    // the last start tag in the document. For <answer><noise_control
                    // enabled="true"/></answer>, the answer tag gives null and noise_control then
                    // gives "true". A further nested tag with an unlisted name would reset the
                    // result to null.
                    stage = readEnabled();
                    break;
    
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
    
        // This only logs; null is returned unchanged.
        if (stage == null) {
            DLog.v(TAG, " = loadEnabled error");
            stage = null;
        }
    
        return stage;
    }

    /**
     * An answer tag always yields null, whether or not error is "true". A tag that matches the
     * enabled list yields its enabled attribute as raw text, or null if the attribute is absent.
     * Any other tag yields null.
     */
    private String readEnabled() {
        String tagName = parser.getName();
        String stage = null;
        
        if (tagName.contains(TAG_ANSWER)) {
            String errorString = parser.getAttributeValue(null, ATTR_ERROR);
            boolean isError = Boolean.parseBoolean(errorString);
            if (isError) {
                return null;
            }
        } else if (isTagnameContainsTagWithEnabledAttr(tagName)) {
            stage = parser.getAttributeValue(null, ATTR_ENABLED);
            DLog.v(TAG, "loadEnabled stage = |" + stage + "|");
        }
        
        return stage;
    }
    
    /**
     * Lowercases both sides and tests for a substring, so "TTS", "tts" and any longer name
     * containing a listed tag all match. For example, "flight_mode_state" matches through
     * "flight_mode".
     */
    private static boolean isTagnameContainsTagWithEnabledAttr(final String tagname) {
        boolean isSuccess = false;
        for (String str : TAGS_LIST_WITH_ENABLED_ATTR) {
            if (tagname.toLowerCase().contains(str.toLowerCase())) {
                isSuccess = true;
                break;
            }
        }
        
        return isSuccess;
    }

    public SoundEffect loadSoundEffect(final String xml) {
        // Stays null if no sound_effect tag is found, or if the first one fails to parse.
        SoundEffect soundEffect = null;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return null;
        }

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_SOUND_EFFECT)) {
                        // Later sound_effect tags replace the result; if one of them fails to
                        // parse, the previous result is returned.
                        soundEffect = readSoundEffect();
                    }
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return soundEffect;
    }

    /**
     * enabled uses parseBoolean, which gives false for a missing attribute. room_size is passed on
     * as raw text and may be null. angle must be a decimal integer; otherwise parseInt throws out
     * to the catch in loadSoundEffect. For enabled="true" room_size="x" angle="90", the result
     * holds true, "x" and 90.
     */
    private SoundEffect readSoundEffect() {
        String size;
        boolean enabled = false;
        int angle;

        try {
            enabled = Boolean.parseBoolean(parser.getAttributeValue(null, ATTR_ENABLED));
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        
        size = parser.getAttributeValue(null, ATTR_ROOM_SIZE);
        angle = Integer.parseInt(parser.getAttributeValue(null, ATTR_ANGLE));
        

        SoundEffect soundEffect = new SoundEffect(enabled, size, angle);
        DLog.v(TAG, "loadSoundEffect enabled = |" + enabled + "|" + size + "|" + angle);
        return soundEffect;
    }

    public boolean loadSoundMode(final String xml) {
        boolean isSurround = false;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return false;
        }

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_SOUND_EFFECT)) {
                        // The result is true only when the mode of the last sound_effect tag is
                        // exactly "surround". A missing mode makes readSoundMode throw, which ends
                        // the loop and keeps the previous result.
                        isSurround = readSoundMode();
                    }

                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return isSurround;
    }

    /**
     * The comparison is case-sensitive, so "Surround" gives false; a null mode throws a
     * NullPointerException to the caller's catch.
     */
    private boolean readSoundMode() {
        String mode = parser.getAttributeValue(null, ATTR_MODE);
        DLog.v(TAG, "loadSoundMode mode = |" + mode + "|");
        return mode.equals(TAG_SURROUND);
    }

    /**
     * Parse xml with friendly name
     * 
     * @param xml
     * @return friendly name
     */
    public String loadFriendlyName(String xml) {
        String stage;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        stage = null;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // As in loadEnabled, every start tag overwrites stage. The bluetooth tag must
                    // therefore be the last start tag for its name to be returned; any later tag
                    // resets the result to null.
                    stage = readFriendlyName();
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }

        if (stage == null) {
            DLog.v(TAG, " = loadFriendlyName error");
            stage = null;
        }

        return stage;
    }

    /**
     * An answer tag gives null whatever its error attribute says. A tag whose name contains
     * "bluetooth" gives its friendlyname attribute, which may itself be null.
     */
    private String readFriendlyName() {
        String tagName = parser.getName();
        String stage = null;

        if (tagName.contains(TAG_ANSWER)) {
            String errorString = parser.getAttributeValue(null, ATTR_ERROR);
            boolean isError = Boolean.parseBoolean(errorString);
            if (isError) {
                return null;
            }
        } else if (tagName.contains(TAG_BLUETOOTH)) {
            stage = parser.getAttributeValue(null, ATTR_FRIENDLY_NAME);
            DLog.v(TAG, "loadFriendlyName stage = |" + stage + "|");
        }

        return stage;
    }

    /**
     * Parse XML and return available firmware version from server
     * @param xml input
     * @return String[] result 0 index - version, 1 index - url
     */
    public String[] loadAvailableVersion(String xml) {
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            // A fresh two-element array of nulls has the same shape as a successful parse, so
            // callers can index 0 and 1 without checking the length.
            return new String[2];
        }
    
        return loadAvailableVersion();
    
    }

    /**
     * Parse InputStream and return available firmware version from server
     * @param inputStream
     * @return String[] result 0 index - version, 1 index - url
     */
    public String[] loadAvailableVersion(InputStream inputStream) {
        try {
            // This InputStreamReader decodes with the platform default charset, while the TTS
            // stream variant passes "UTF-8" to the parser.
            parser.setInput(new InputStreamReader(inputStream));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return new String[2];
        }
    
        return loadAvailableVersion();
    
    }

    private String[] loadAvailableVersion() {
        // Index 0 holds the version text and index 1 the trimmed URL. Either stays null if its tag
        // is absent or empty, or if parsing fails before it.
        String[] result = new String[2];
    
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    readAvailableVersion(result);
                    break;
    
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
    
        return result;
    }

    /**
     * Called on a START_TAG; it consumes the next event itself to read the element's text. For
     * <version>2.05</version> it stores "2.05"; for an empty <version/> the next event is END_TAG
     * and nothing is stored. The outer loop then resumes after the consumed event, so a child
     * start tag directly after a matching tag is never seen by it.
     */
    private void readAvailableVersion(String[] result) throws XmlPullParserException, IOException {
        int eventType;
        String tagName = parser.getName();
        // The version test comes first, so a tag name containing both "version" and "url" is read
        // as the version. Only the URL is trimmed; a version is kept with any surrounding
        // whitespace.
        if (tagName.contains(TAG_VERSION)) {
            eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                String version = parser.getText();
                result[0] = version;
                DLog.v(TAG, " = loadAvailableVersion version -- " + version);
            }
        } else if (tagName.contains(TAG_URL)) {
            eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                String url = parser.getText();
                url = url.trim();
                result[1] = url;
                DLog.v(TAG, " = loadAvailableVersion url -- " + url);
            }
        }
    }

    /**
     * @param xml
     * Parse XML and return list of TTSItems
     */
    public List<TTSItem> loadAvailableTTS(String xml) {
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            // When the input cannot be set, an empty list is returned, never null.
            return new ArrayList<TTSItem>();
        }

        return loadAvailableTTS();
    }

    /**
     * @param inputStream
     * Parse XML and return list of TTSItems
     */
    public List<TTSItem> loadAvailableTTS(InputStream inputStream) {
        try {
            // Passing "UTF-8" makes the parser decode the stream as UTF-8 instead of working out
            // the encoding itself.
            parser.setInput(inputStream, "UTF-8");
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return new ArrayList<TTSItem>();
        }

        return loadAvailableTTS();
    }

    private List<TTSItem> loadAvailableTTS() {
        List<TTSItem> result = new ArrayList<TTSItem>();
        // The item currently being filled. It stays null until the first start tag whose name
        // contains "TTS", and this test is case-sensitive.
        TTSItem ttsItem = null;
        
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName.contains(TAG_TTS)) {
                        ttsItem = new TTSItem();
                    } else if (tagName.contains(TAG_VERSION) && parser.next() == XmlPullParser.TEXT) {
                        ttsItem.setVersion(parser.getText());
                    } else if (tagName.contains(TAG_URL) && parser.next() == XmlPullParser.TEXT) {
                        ttsItem.setUrl(parser.getText().trim());
                    } else if (tagName.contains(TAG_LANGUAGE) && parser.next() == XmlPullParser.TEXT) {
                        ttsItem.setLanguage(parser.getText());
                    } else if (tagName.contains(TAG_CODE) && parser.next() == XmlPullParser.TEXT) {
                        ttsItem.setLanguageCode(parser.getText());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String tagname = parser.getName();
                    // An item is added only at its closing tag, so a TTS element cut off by a
                    // parse error is left out. Two TTS elements give two items in document order.
                    if (tagname.contains(TAG_TTS)) {
                        result.add(ttsItem);
                    }
                    break;
                    
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Parse xml with starting number of firmware bytes to update
     * @param xml input
     * @return String result - starting number of firmware bytes to update
     */
    public String loadFirmwareStartByte(final String xml) {

        String result;
        String attrError;
        boolean isError = false;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        result = null;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The last answer tag decides both the error flag and the byte count.
                    // nb_stored_bytes is returned as raw text and is not parsed.
                    if (parser.getName().contains(TAG_ANSWER)) {
                    	attrError = parser.getAttributeValue(null, ATTR_ERROR);
                        isError = Boolean.parseBoolean(attrError);
                        result = parser.getAttributeValue(null, ATTR_NB_STORED_BYTES);                	
                    }
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }

        // error="true" and a missing nb_stored_bytes both give null, so callers cannot tell them
        // apart. For <answer nb_stored_bytes="4096"/> the result is "4096".
        if (isError || result == null) {
            DLog.v(TAG, " = loadFirmwareStartByte error");
            result = null;
        }

        return result;
    }

    /**
     * Parse xml with battery state
     * @param xml
     * @return BatteryState result
     */
    public BatteryState loadBattery(String xml) {
        BatteryState batteryState;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        batteryState = null;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_BATTERY)) {
                        // Every battery tag replaces the result, so a later battery tag without a
                        // state sets it back to null.
                        batteryState = readBattery();
                    }

                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }

        return batteryState;
    }

    /**
     * Returns null when state is absent. Otherwise percent and timeleft fall back to 0 when they
     * are missing or not decimal integers. For state="a" percent="abc", the result holds "a", 0
     * and 0, and the parse error is logged.
     */
    private BatteryState readBattery() {
        String state;
        int percent;
        int timeleft;

        state = parser.getAttributeValue(null, ATTR_STATE);
        if (state != null) {
            String percentString = parser.getAttributeValue(null, ATTR_PERCENT);
            if (percentString == null) {
                percent = 0;
            } else {
                try {
                    percent = Integer.parseInt(percentString);
                } catch (Exception e) {
                    DLog.e(TAG, "ZikXmlParser", e);
                    percent = 0;
                }
            }
            String timeLeftString = parser.getAttributeValue(null, ATTR_TIMELEFT);
            if (timeLeftString == null) {
                timeleft = 0;
            } else {
                try {
                    timeleft = Integer.parseInt(timeLeftString);
                } catch (Exception e) {
                    DLog.e(TAG, "ZikXmlParser", e);
                    timeleft = 0;
                }
            }
            if (DEBUG) {
                DLog.e(TAG, percent + "percent");
                DLog.e(TAG, timeleft + "timeleft");
            }

            BatteryState batteryState = new BatteryState(state, percent, timeleft);
            DLog.v(TAG, "loadSoundEffect state = |" + state + "| percent = " + percent
                    + "|| timeleft = " + timeleft + "|");
            return batteryState;
        } else {
            return null;
        }
    }

    /**
     * Parse xml with timestamp to power off headphones
     * @param xml
     * @return seconds remaining to power off
     */
    public int loadAutoPowerOff(String xml) {
        int result;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return 0;
        }
        result = 0;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Unlike most methods here, the tag name must equal auto_power_off exactly.
                    // Integer.valueOf is unboxed into the int. A missing or non-decimal value
                    // throws, which ends the loop and keeps the earlier result, or 0 if there is
                    // none.
                    if (parser.getName().equals(TAG_AUTO_POWER_OFF)) {
                        result = Integer.valueOf(parser.getAttributeValue(null, ATTR_VALUE));
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }

        return result;
    }

    /**
     * Parse xml with audio delay
     * @param xml
     * @return audio delay value
     */
    public int loadAudioDelay(String xml) {
        int result;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return 0;
        }
        result = 0;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The name must equal "delay" exactly. A missing tag, a missing value or a
                    // parse failure all leave 0, or the value from an earlier delay tag.
                    if (parser.getName().equals(DELAY)) {
                        result = Integer.valueOf(parser.getAttributeValue(null, ATTR_VALUE));
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }

        return result;
    }

    /**
     * Check supported headphone features by xml tag
     * @param xml
     * @return int feature supported bit mask
     */
    public int loadFeatures(String xml) {
            int result;
            try {
                parser.setInput(new StringReader(xml));
            } catch (XmlPullParserException e) {
                DLog.e(TAG, e.getMessage(), e);
                return 0;
            }
            result = 0;

            try {
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                        .next()) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals(TAG_FEATURES)) {
                            // set1 is read as one signed decimal int: "12" gives 12, while hex
                            // text such as "0x0C" fails to parse and leaves 0, or an earlier
                            // value.
                            result = Integer.valueOf(parser.getAttributeValue(null, ATTR_SET1));
                        }
                        break;
                    default:
                        break;
                    }
                }
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
        }

        return result;
    }

    /**
     * Check if head detection is enabled
     * @param xml
     * @return boolean true if head detection is enabled, false in other cases.
     */
    public boolean loadHeadDetection(String xml) {
        boolean isAutoPowerOff;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
        	DLog.e(TAG, e.getMessage(), e);
            return false;
        }
        isAutoPowerOff = false;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals(TAG_HEAD_DETECTION)) {
                        // The name must match exactly. The result is false when the tag is absent,
                        // when enabled is missing, or when enabled holds anything but "true" in
                        // any case.
                        isAutoPowerOff = Boolean.parseBoolean(parser.getAttributeValue(null,
                                ATTR_ENABLED));
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return isAutoPowerOff;
    }

    /**
     * Parse xml with Metadata
     * @param xml
     * @return Metadata metadata
     */

    public Metadata loadMetadata(String xml) {
        // Every raw ampersand is escaped so the text parses, and entities the device already
        // escaped come out one level deep, to be decoded by Html.fromHtml below. For title="Tom
        // &amp; Jerry", the parser sees &amp;amp;, yields "Tom &amp; Jerry", and fromHtml turns
        // that into "Tom & Jerry". Unlike loadNotify, < and > are not escaped here.
        Metadata metadata = null;
        // Escape ampersands in the response
        xml = xml.replaceAll("&", "&amp;");
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            DLog.e(TAG, e1.getMessage(), e1);
            return metadata;
        }
        // Returned even if parsing stops early, holding whatever fields were set by then.
        metadata = new Metadata();
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_METADATA)) {
                        // playing comes from Boolean.valueOf, so a missing attribute gives false.
                        // Each text field passes through Html.fromHtml, which decodes entities and
                        // drops markup, and then trim removes leading and trailing whitespace. A
                        // missing attribute becomes the empty string.
                        metadata.setPlaying(Boolean.valueOf(parser.getAttributeValue(null,
                                ATTR_PLAYING)));
                        metadata.setArtist(Html.fromHtml(
                                getAttributeOrEmpty(ATTR_ARTIST)).toString().trim());
                        metadata.setTitle(Html.fromHtml(getAttributeOrEmpty(ATTR_TITLE))
                                .toString().trim());
                        metadata.setAlbum(Html.fromHtml(getAttributeOrEmpty(ATTR_ALBUM))
                                .toString().trim());
                        metadata.setGenre(Html.fromHtml(getAttributeOrEmpty(ATTR_GENRE))
                                .toString().trim());
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return metadata;
    }

    /**
     * Keeps the Html.fromHtml calls above off a null argument; an absent attribute and an empty
     * one both give "".
     */
    private String getAttributeOrEmpty(String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    /**
     * Parse xml with source of media
     * @param xml
     * @return String result
     */
    public String loadSource(String xml) {

        String result;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
        	DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        result = null;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_SOURCE)) {
                        // Raw type text from the last tag whose name contains "source"; null if no
                        // such tag carries the attribute.
                        result = parser.getAttributeValue(null, ATTR_TYPE);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }

        return result;
    }
    
    /**
     * Load color of headphones.
     * @param xml
     * @return color Index of color
     */
    public int loadColor(String xml) {
        // 1 is returned when the input cannot be set, when no color tag exists, or when parsing
        // fails before one is read.
        int color = 1;

        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return color;
        }

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_COLOR)) {
                        // value must be a decimal integer; a missing or malformed value throws and
                        // keeps the earlier color.
                        color = Integer.valueOf(parser.getAttributeValue(null, ATTR_VALUE));
                        DLog.e(TAG, "loadColor " + color);
                    }
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }

        return color;
    }

    /**
     * Load texture of headphones.
     * @param xml
     * @return texture Index of texture
     */
    public int loadTexture(String xml) {
        // Same default of 1 and the same rules as loadColor, applied to tags whose names contain
        // "texture".
        int texture = 1;

        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
        	DLog.e(TAG, e.getMessage(), e);
            return texture;
        }

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_TEXTURE)) {
                        texture = Integer.valueOf(parser.getAttributeValue(null, ATTR_VALUE));
                        DLog.e(TAG, "texture " + texture);
                    }
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
        	 DLog.e(TAG, e.getMessage(), e);
        }
        return texture;
    }

    /**
     * Parse xml and return PI
     * @param xml
     * @return String result
     */
    public String loadPI(String xml) {
        String result;

        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
        	DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        result = null;
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_SYSTEM)) {
                        // Raw pi text from the last tag whose name contains "system"; it is not
                        // parsed.
                        result = parser.getAttributeValue(null, ATTR_PI);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
        	DLog.e(TAG, e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Returns null only when the input cannot be set. Otherwise it returns a NoiseLevel filled
     * from the last tag whose name contains "noise". Because matching is by substring, any longer
     * name containing "noise" is read too.
     */
    public NoiseLevel loadNoiseLevel(String xml) {
        NoiseLevel noiseLevel = null;

        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return noiseLevel;
        }
        
        noiseLevel = new NoiseLevel();

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_NOISE)) {
                        // external is set before internal. If internal is missing or malformed,
                        // the external level from this tag is kept and internal is not updated.
                        noiseLevel.setExternalLevel(Integer
                                .valueOf(parser.getAttributeValue(null, ATTR_EXTERNAL)));
                        noiseLevel.setInternalLevel(Integer
                                .valueOf(parser.getAttributeValue(null, ATTR_INTERNAL)));
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return noiseLevel;  
    }

    /**
     * readDeviceType runs on every start tag and overwrites the result, so the last start tag
     * decides. For <answer path="/api/system/device_type/get"><device_type value="3"/></answer>,
     * the answer gives -1 and device_type then gives 3. A lone answer with another path and no
     * error gives -2. A setInput failure gives -1.
     */
    public int loadDeviceType(final String xml) {
        int device_type = -1;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            DLog.e(TAG, PARSING_ERROR , e1);
            return device_type;
        }
        
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    device_type = readDeviceType();
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return device_type;
    }

    /**
     * Returns -1 for error="true", for an answer whose path is exactly
     * "/api/system/device_type/get", and for tags matching neither name. Returns -2 for a
     * non-error answer with any other path or no path. Otherwise it returns the decimal value
     * attribute of a device_type tag; a parse failure there propagates to loadDeviceType.
     */
    private int readDeviceType() {
        String tagName = parser.getName();
        String attrError;
        boolean isError = false;
        int device_type = -1;
        
        if (tagName.contains(TAG_ANSWER)) {
            attrError = parser.getAttributeValue(null, ATTR_ERROR);
            isError = Boolean.parseBoolean(attrError);
            if (!isError) {
                String path = parser.getAttributeValue(null, ATTR_PATH);
                if (path != null && path.equals("/api/system/device_type/get")) {
                    device_type = -1;
                } else {
                    device_type = -2;
                }
            }
        } else if (tagName.contains(TAG_DEVICE_TYPE)) {
            device_type = Integer.parseInt(parser.getAttributeValue(null, ATTR_VALUE));
        }

        return device_type;
    }
    
    /***
     * Parse xml and gets info about preset counter
     * @param xml
     * @return PresetCounter
     */
    public PresetCounter loadPresetCounter(String xml) {
        PresetCounter presetCounter = null;

        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return presetCounter;
        }
        presetCounter = new PresetCounter();

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_PRESET)) {
                        // id falls back to 0 when absent, but counter has no fallback. A missing
                        // or non-decimal counter throws, which leaves the id from this tag set and
                        // the counter from before. Any name containing "preset" matches, so the
                        // last such tag supplies both values.
                        presetCounter.setId(parser.getAttributeValue(null, ATTR_ID) == null ? 0
                                : Integer.valueOf(parser.getAttributeValue(null, ATTR_ID)));
                        presetCounter.setCounter(Integer.valueOf(parser.getAttributeValue(null,
                                ATTR_COUNTER)));
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return presetCounter;
    }
    
    /***
     * Parse THUMB EQ xml
     * @param xml
     * @return float array of 7 values, index 5 - length r, index 6 - angle theta
     */
    public float[] loadThumbEQ(String xml) {
        float[] thumbEQValues;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            // When the input cannot be set, a one-element array is returned instead of the usual
            // seven-element one.
            thumbEQValues = new float[1];
            return thumbEQValues;
        }
        // Seven slots, all starting at 0.0f; only index 5 (r) and index 6 (theta) are filled here.
        thumbEQValues = new float[7];
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_THUMB_EQ)) {
                        // Values are parsed as decimal integers and widened to float, so r="42"
                        // stores 42.0f. Text with a decimal point, such as "4.2", throws and
                        // leaves that slot as it was.
                        thumbEQValues[5] = Integer.valueOf(parser.getAttributeValue(null, ATTR_R));
                        thumbEQValues[6] = Integer.valueOf(parser.getAttributeValue(null, ATTR_THETA));
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return thumbEQValues;
    }
    
    /**
     * Parse xml and return mac address
     * @param xml
     * @return mac address
     */
    public String loadBTAddress(String xml) {
        String result;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
        	DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        result = null;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_BT_ADDRESS)) {
                        // Raw value text from the last tag whose name contains "bt_address"; its
                        // format is not checked.
                        result = parser.getAttributeValue(null, ATTR_VALUE);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
        	DLog.e(TAG, e.getMessage(), e);
        }

        return result;
    }
    /**
     * Parse xml and return user account name
     * @param xml
     * @return user account name
     */
    public String loadUserAccount(String xml) {
        String result;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
        	DLog.e(TAG, e.getMessage(), e);
            return null;
        }
        result = null;

        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_ACCOUNT)) {
                        // Raw username text from the last tag whose name contains "account"; null
                        // if none has it.
                        result = parser.getAttributeValue(null, ATTR_USERNAME);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }

        return result;
    }
    
    public boolean loadByPass(String xml) {
        boolean result;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return false;
        }
        result = false;
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_PRESET)) {
                        // Boolean.valueOf of bypass is true only for "true" in any case. A later
                        // preset tag without bypass sets the result back to false.
                        result = Boolean.valueOf(parser.getAttributeValue(null, ATTR_BYPASS));
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        
        return result;
    }
    public int loadCurrentPresetId(String xml) {
        int result;
        try {
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            DLog.e(TAG, e.getMessage(), e);
            return -1;
        }
        result = -1;
        try {
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().contains(TAG_PRESET)) {
                        // An absent id gives -1, the same result as having no preset tag at all. A
                        // non-decimal id throws and keeps the earlier result. For <preset id="4"/>
                        // the result is 4.
                        result = parser.getAttributeValue(null, ATTR_ID) == null ? -1 : Integer
                                .valueOf(parser.getAttributeValue(null, ATTR_ID));
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        
        return result;
    }
}
