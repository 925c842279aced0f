package com.rennobex.parrotaudiosuite.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.LoginActivity;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.renrinix.zik2.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cloud.CloudStore;
import headset.HeadsetStandIn;

/** Test helper for the preset jobs: from the launcher to the main screen, and a login through LoginActivity. */
public final class Flow {

    public static final String EMAIL = "tester@users.example", PASSWORD = "tester-pass-1";

    /** The headset stand-in main() connected. */
    public static HeadsetStandIn headset;
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    private static final Set<Activity> paused = new HashSet<>();

    private Flow() {
    }

    /** The activity the given one started last (waiting for it), built and set up as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent[] next = new Intent[1];
        TestHost.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        }, 10000);
        pause(from); // the screen below goes to the background, as on a device
        // onCreate to onResume is one step on a device, quicker than any network answer: the
        // replacement takes no request while the screen starts (its requests wait for onResume).
        synchronized (CloudApp.cloud.store) {
            ActivityController<T> screen = Robolectric.buildActivity(cls, next[0]).setup();
            screens.put(screen.get(), screen);
            return screen.get();
        }
    }

    private static void pause(Activity a) {
        if (screens.containsKey(a) && paused.add(a)) {
            screens.get(a).pause();
        }
    }

    /** Leaves the top screen (finished, or left with back) for the one below, which resumes. */
    public static <T extends Activity> T back(Activity top, T below) {
        pause(top);
        if (paused.remove(below)) {
            screens.get(below).resume();
        }
        TestHost.idle(100); // a frame is drawn before the user taps again: what the screen posted behind the last one runs
        return below;
    }

    /** Picks a drawer item on the given screen and returns the screen it opens. */
    public static <T extends Activity> T drawer(Activity from, int position, Class<T> cls) {
        ((ListView) from.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        return follow(from, cls);
    }

    /**
     * Turns the main screen to its featured page and returns the top tile once it is shown. The page is set at once:
     * no frame here ends a smooth scroll, and the main screen pauses image loading until it ends.
     */
    public static View featuredTop(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
        TestHost.waitFor(() -> main.findViewById(R.id.imgArtist1) != null, 10000);
        return ((ListView) main.findViewById(R.id.featuredPresetsList)).getChildAt(0).findViewById(R.id.imgArtist1);
    }

    /** Waits until the list holds row i (not a loading footer), then taps it. */
    public static void tap(Activity on, int list, int i) {
        ListView l = on.findViewById(list);
        TestHost.waitFor(() -> l.getAdapter().getCount() > i && l.getAdapter().getItemViewType(i) >= 0, 10000);
        l.performItemClick(null, i, i);
    }

    /**
     * Launches the app with the headset stand-in (a Zik 2 with the latest firmware, so no update is
     * offered; settings as for TestHost.headset override) and returns the main screen.
     */
    public static MainActivity main(String... settings) {
        ShadowChoreographer.setPaused(true); // Splash asks for a layout after every layout
        screens.clear();
        paused.clear();
        ActivityController<? extends Activity> launched = TestHost.launch();
        Activity splash = launched.get();
        screens.put(splash, launched);
        String[] all = new String[settings.length + 2];
        all[0] = "version";
        all[1] = CloudApp.cloud.store.firmware.get("zik2");
        System.arraycopy(settings, 0, all, 2, settings.length);
        headset = TestHost.headset(all);
        MainActivity main = follow(splash, MainActivity.class);
        ZikOptions zik = ZikOptions.getInstance(main); // the last of the start's requests asks the address
        TestHost.waitFor(() -> headset.get("bt_address").equals(zik.getMacAddress()), 10000);
        settle(main);
        return main;
    }

    /**
     * From the launcher to the main screen with the headset (HeadsetApp) holding the given settings, once the
     * start burst is answered: the start's animations would otherwise move the clock on under a held finger.
     */
    public static MainActivity mainWithHeadset(String... settings) {
        TestHost.cloud();
        ActivityController<? extends Activity> splash = TestHost.launch();
        headset = TestHost.headset(settings);
        MainActivity main = (MainActivity) TestHost.followFinished(splash, 10000).get();
        TestHost.waitFor(() -> TestHost.HEADSET_ADDRESS.equals(ZikOptions.getInstance(main).getMacAddress()), 10000);
        settle(main);
        return main;
    }

    /** Waits until the app's work with the cloud and the headset is done, as it is long before a user acts again. */
    private static void settle(Activity a) {
        Connector connector = Connector.getInstance(a);
        Collection<?> requests = ReflectionHelpers.getField(connector, "mRequestsQueue");
        TestHost.waitFor(() -> !CloudManager.getInstance(a).isPresetSync() && requests.isEmpty()
                && !connector.isZikSyncInProgress(), 15000);
    }

    /** The phone loses or regains its network; regaining it is announced as the system does. */
    public static void network(Activity on, boolean connected) {
        ConnectivityManager cm = on.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (connected) {
            on.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** Taps Yes on the confirmation dialog on top. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();
    }

    /** The test account in the replacement's store, added on first use. */
    public static CloudStore.User account() {
        CloudStore.User user = CloudApp.cloud.store.findUser(EMAIL);
        return user != null ? user : CloudApp.cloud.store.addUser(EMAIL, PASSWORD, "Tester");
    }

    /** A preset the replacement holds, by name and headset model ("2" or "3"). */
    public static CloudStore.Preset preset(String name, String zik) {
        return CloudApp.cloud.store.presets.values().stream().filter(p -> name.equals(p.data.get("name").getAsString())
                && zik.equals(p.data.get("zik_version").getAsString())).findFirst().get();
    }

    /**
     * Adds an account to the replacement's store and logs in with it on the login screen the main
     * screen opens for a connected headset, as a user would; waits until the first sync is done.
     */
    public static CloudStore.User login(MainActivity main) {
        CloudStore.User user = account();
        LoginActivity login = follow(main, LoginActivity.class);
        ((TextView) login.findViewById(R.id.edtUserName)).setText(EMAIL);
        ((TextView) login.findViewById(R.id.edtPass)).setText(PASSWORD);
        login.findViewById(R.id.bottom_sing_in).performClick();
        TestHost.waitFor(login::isFinishing, 10000);
        back(login, main);
        settle(main);
        return user;
    }
}
