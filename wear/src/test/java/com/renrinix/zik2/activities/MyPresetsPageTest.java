/*
 * Robolectric test that drives the presets page through its states: no phone nearby, a phone
 * nearby but no login, logged in with an empty list, and then a two-entry list. Phone messages go
 * in through WatchHost.phone, outgoing command strings are read back through sent(), and
 * capability answers are passed into the fragment's own callback by reflection.
 */
package com.renrinix.zik2.activities;

import static com.renrinix.zik2.activities.WatchHost.map;
import static com.renrinix.zik2.activities.WatchHost.phone;
import static com.renrinix.zik2.activities.WatchHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.renrinix.zik2.R;
import com.renrinix.zik2.fragments.MyPresetsFragmentWear;
import com.renrinix.zik2.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/** The presets page from the watch's start. */
@RunWith(RobolectricTestRunner.class)
public class MyPresetsPageTest {

    /** The empty-list texts, the phone's list, smart tune, and a tap that activates a preset. */
    @Test
    public void myPresets() throws Exception {
        MainActivity a = WatchHost.launch();
        TextView suggest = a.findViewById(R.id.tvSuggest);
        // With an empty node set the hint asks to connect the phone; with a node but no login
        // message it asks to log in.
        answerCapability(a, false);
        assertEquals(a.getString(R.string.suggest_presets_connect_wear_to_phone), suggest.getText().toString());
        answerCapability(a, true);
        assertEquals(a.getString(R.string.suggest_presets_log_in), suggest.getText().toString());
        phone(a, "/isUserLoggedIn", map("isUserLoggedIn", true));
        // The capability answer is repeated after the login message so the page evaluates both
        // again and shows the empty-list hint.
        answerCapability(a, true);
        assertEquals(a.getString(R.string.suggest_presets_list_empty), suggest.getText().toString());

        // Rock has no zik_id and is tagged. Jazz carries zik_id 5, and the activation command
        // later uses that value rather than its id 2.
        phone(a, "/presetsListJson", map("presetsListJson", "[{\"id\":1,\"name\":\"Rock\",\"cover_image\":\"\",\"isTagged\":true},"
                + "{\"id\":2,\"zik_id\":5,\"name\":\"Jazz\",\"cover_image\":\"\"}]"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlContent).getVisibility());
        WearableListView list = a.findViewById(R.id.myPresetsList);
        // One row for each JSON entry; row 1 is Jazz.
        assertEquals(2, list.getChildCount());
        View jazz = list.getChildAt(1);
        assertEquals("Jazz", ((TextView) jazz.findViewById(R.id.namePreset)).getText().toString());

        // Smart tune is turned on first, so the later tap also shows it being switched off.
        a.findViewById(R.id.toggleSmart).performClick();
        assertTrue(sent().contains("/api/audio/smart_audio_tune/set ?arg=true"));
        // This is the centre of the Jazz row; the touch starts and ends there.
        float x = jazz.getLeft() + jazz.getWidth() / 2f, y = jazz.getTop() + jazz.getHeight() / 2f;
        WatchHost.touch(list, 50, x, y, x, y);
        // The tap must send both the smart-tune-off command and the activation with id 5;
        // containsAll checks both and ignores their order.
        assertTrue(sent().containsAll(Arrays.asList(
                "/api/audio/smart_audio_tune/set ?arg=false", "/api/audio/preset/activate ?id=5&enable=1")));
        // The tapped row's front view must take the theme's chosen-preset colour, resolved through
        // AppConfig as the app resolves it.
        assertEquals(AppConfig.getColor(a, R.attr.preset_choosen_color),
                ((ColorDrawable) list.getChildAt(1).findViewById(R.id.front).getBackground()).getColor());
    }

    /**
     * Play services' answer to the page's query for phones offering zik2_commands (it cannot run
     * here), handed to the page's own result callback.
     */
    @SuppressWarnings("unchecked")
    private static void answerCapability(MainActivity a, boolean phoneNear) throws Exception {
        Node node = new Node() {
            public String getId() { return "phone"; }
            public String getDisplayName() { return "Phone"; }
            public boolean isNearby() { return true; }
        };
        // The two answers differ only here: one nearby node or an empty set.
        Set<Node> nodes = phoneNear ? Collections.singleton(node) : Collections.<Node>emptySet();
        CapabilityInfo info = new CapabilityInfo() {
            public String getName() { return MainActivity.ZIK2_COMMANDS_CAPABILITY_NAME; }
            public Set<Node> getNodes() { return nodes; }
        };
        CapabilityApi.GetCapabilityResult result = new CapabilityApi.GetCapabilityResult() {
            // Status code 0 is success in Play services.
            public Status getStatus() { return new Status(0); }
            public CapabilityInfo getCapability() { return info; }
        };
        // The callback field is private, so it is read by reflection from each presets fragment in
        // the fragment manager and called directly with the built result.
        for (Fragment page : a.getFragmentManager().getFragments()) {
            if (page instanceof MyPresetsFragmentWear) {
                Field callback = MyPresetsFragmentWear.class.getDeclaredField("capabilityCallback");
                callback.setAccessible(true);
                ((ResultCallback<CapabilityApi.GetCapabilityResult>) callback.get(page)).onResult(result);
            }
        }
        WatchHost.idle(100);
    }
}
