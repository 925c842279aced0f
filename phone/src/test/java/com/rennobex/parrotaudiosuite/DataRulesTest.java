/*
 * Unit tests that feed ZikXmlParser hand-written headset answers and check the values it yields,
 * plus the change and completeness rules of Metadata and ProductHistory. The tests build their
 * inputs inline; Robolectric runs them on the JVM with working Android classes such as TextUtils,
 * which Metadata and ProductHistory call.
 */
package com.rennobex.parrotaudiosuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rennobex.parrotaudiosuite.entity.Metadata;
import com.rennobex.parrotaudiosuite.entity.ProductHistory;
import com.rennobex.parrotaudiosuite.xmlparser.MesState;
import com.rennobex.parrotaudiosuite.xmlparser.PresetCounter;
import com.rennobex.parrotaudiosuite.xmlparser.TTSItem;
import com.rennobex.parrotaudiosuite.xmlparser.ZikXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The rules the data classes carry that jobs rest on, fed with answers as the headset and cloud send them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataRulesTest {

    private final ZikXmlParser parser = new ZikXmlParser();

    /**
     * Artist, album and genre are fixed, so two tracks differ only in playing and title; the
     * artist's &amp; checks that the entity is decoded.
     */
    private Metadata track(boolean playing, String title) {
        return parser.loadMetadata("<answer path=\"/api/audio/track/metadata/get\"><audio><track><metadata playing=\""
                + playing + "\" artist=\"AC/DC &amp; Co\" title=\"" + title + "\" album=\"Live\" genre=\"Rock\"/></track></audio></answer>");
    }

    @Test
    public void metadataChangesOnlyWithTheTrack() {
        Metadata one = track(true, "One");
        assertEquals("AC/DC & Co", one.getArtist());
        assertTrue(one.isPlaying());
        assertTrue(one.isChanged(null));
        // Same title paused is no change, because playing is left out of isChanged.
        assertFalse(track(false, "One").isChanged(one));
        assertTrue(track(true, "Two").isChanged(one));
    }

    @Test
    public void productIsNewUntilTypeFirmwareAndSerialAreKnown() {
        ProductHistory product = new ProductHistory();
        product.setProductType("3");
        product.setFirmware("1.00");
        // Serial still missing, so the product counts as new.
        assertTrue(product.isNewProduct());
        product.setSerial("00:11:22:33:44:55");
        assertFalse(product.isNewProduct());
        // An empty string counts as missing, the same as null.
        product.setFirmware("");
        assertTrue(product.isNewProduct());
    }

    @Test
    public void headerGivesPathAndError() {
        MesState ok = parser.loadHeader("<answer path=\"/api/audio/preset/counter/get\"><audio><preset counter=\"2\"/></audio></answer>");
        assertEquals("/api/audio/preset/counter/get", ok.getPath());
        assertFalse(ok.isError());
        // An error answer may carry only attributes, with no body; here only the flag is checked.
        assertTrue(parser.loadHeader("<answer path=\"GET /api/audio/preset/save?id=3\" error=\"true\"/>").isError());
    }

    @Test
    public void presetCounterGivesIdAndCounter() {
        PresetCounter saved = parser.loadPresetCounter("<answer path=\"/api/audio/preset/save\"><audio><preset id=\"3\" counter=\"7\"/></audio></answer>");
        assertEquals(3, saved.getId());
        assertEquals(7, saved.getCounter());
        PresetCounter counted = parser.loadPresetCounter("<answer path=\"/api/audio/preset/counter/get\"><audio><preset counter=\"8\"/></audio></answer>");
        // Without an id attribute the id reads as 0.
        assertEquals(0, counted.getId());
        assertEquals(8, counted.getCounter());
    }

    @Test
    public void voicePromptListGivesOneItemPerLanguage() {
        // The first url has spaces and line breaks round it, which the assertion below expects
        // trimmed; the second language has a non-ASCII letter that must come through intact.
        List<TTSItem> items = parser.loadAvailableTTS("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<voice_prompts>\n"
                + "<TTS><version>2.0</version><url>\n http://127.0.0.1:18090/tts/files/zik3-en-2.0.bin \n</url><language>English</language><code>en</code></TTS>\n"
                + "<TTS><version>1.5</version><url>http://127.0.0.1:18090/tts/files/zik3-fr-1.5.bin</url><language>Français</language><code>fr</code></TTS>\n"
                + "</voice_prompts>\n");
        // Whitespace text between the TTS elements yields no extra items.
        assertEquals(2, items.size());
        TTSItem en = items.get(0);
        assertEquals("2.0", en.getVersion());
        assertEquals("http://127.0.0.1:18090/tts/files/zik3-en-2.0.bin", en.getUrl());
        assertEquals("English", en.getLanguage());
        assertEquals("en", en.getLanguageCode());
        assertEquals("Français", items.get(1).getLanguage());
    }
}
