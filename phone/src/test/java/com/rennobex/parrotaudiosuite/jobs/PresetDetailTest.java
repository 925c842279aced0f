package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.MyPresetsActivity;
import com.rennobex.parrotaudiosuite.activities.MyPresetsPresetDetailActivity;
import com.rennobex.parrotaudiosuite.activities.TunedByPresetDetailActivity;
import com.rennobex.parrotaudiosuite.activities.UserPresetsActivity;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.host.CloudApp;
import com.rennobex.parrotaudiosuite.host.Flow;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudStore;
import headset.HeadsetStandIn;

/** Preset detail: the version for the connected headset, download to it, like and rating, the author's presets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApp.WithHeadset.class)
public class PresetDetailTest {

    @Test
    public void versionDownloadLikeAndAuthor() {
        MainActivity main = Flow.main(); // a Zik 2 headset
        CloudStore.User me = Flow.account();
        // Two cloud presets share a name and differ only in the second argument, "3" and "2", so
        // the detail screen has two versions of one preset to choose between; the third is opened
        // from the other tab later.
        CloudStore.Preset zik3 = Flow.preset("Night Drive", "3"), zik2 = Flow.preset("Night Drive", "2"), user = Flow.preset("Commute", "2");
        // Both downloads are recorded before Flow.login, so they are in place when the account
        // signs in and My presets loads.
        CloudApp.cloud.store.download(me, zik3.guid); // taken earlier for another headset
        CloudApp.cloud.store.download(me, user.guid);
        HeadsetStandIn headset = Flow.headset;
        Flow.login(main);

        MyPresetsActivity my = Flow.drawer(main, 2, MyPresetsActivity.class);
        ((TabHost) my.findViewById(android.R.id.tabhost)).setCurrentTab(MyPresetsActivity.TAB_POS_ZIK_3);
        Flow.tap(my, R.id.myPresetsList, 0);
        MyPresetsPresetDetailActivity detail = Flow.follow(my, MyPresetsPresetDetailActivity.class);
        // The enable click below waits until the version list has loaded, since choosing the other
        // version depends on that list.
        TestHost.waitFor(() -> CloudOptions.getInstance(detail).getPresetVersions() != null, 10000); // the versions have come
        detail.findViewById(R.id.progressBar2).performClick(); // enable: made for a Zik 3, so the Zik 2 version is offered
        Flow.confirm();
        // This passes only when three things hold: the account's downloads include the second
        // version's guid, the local table has a row for it, and the headset's entry under
        // "preset." plus that row's headset id starts with the preset name and carries
        // modelNumber=3.
        TestHost.waitFor(() -> me.downloads.contains(zik2.guid) && new TablePresetAdapter(detail).existsGUID(zik2.guid)
                && String.valueOf(headset.get("preset." + new TablePresetAdapter(detail).fetchByGuid(zik2.guid).getZikId()))
                .matches("name=Night Drive&.*modelNumber=3.*"), 10000); // the Zik 2 model

        View progress = detail.findViewById(R.id.progressRating);
        TestHost.waitFor(() -> progress.getVisibility() != View.VISIBLE, 10000); // the rating is shown
        detail.findViewById(R.id.btnLikePresetDetail).performClick();
        // After the like, the rating's content description must end with " 100%"; it is polled
        // because the new rating arrives asynchronously.
        TestHost.waitFor(() -> String.valueOf(detail.findViewById(R.id.lnRating).getContentDescription()).endsWith(" 100%"), 10000);
        // The like is recorded on the version that was downloaded (the "2" one), not on the preset
        // first opened.
        assertTrue(zik2.likes.contains(me.guid));

        // This returns to the same My presets instance and switches to the tab that holds the
        // Commute download seeded above.
        Flow.back(detail, my);
        ((TabHost) my.findViewById(android.R.id.tabhost)).setCurrentTab(MyPresetsActivity.TAB_POS_ZIK_2);
        Flow.tap(my, R.id.myPresetsList, 0); // Commute, by Sam Rivers
        MyPresetsPresetDetailActivity commute = Flow.follow(my, MyPresetsPresetDetailActivity.class);
        commute.findViewById(R.id.rlAuthor).performClick();
        UserPresetsActivity author = Flow.follow(commute, UserPresetsActivity.class);
        TextView fullname = author.findViewById(R.id.fullname);
        TestHost.waitFor(() -> "Sam Rivers".equals(fullname.getText().toString()), 10000);
        // Row 1 is the author's second preset, and it opens in the tuned-by detail screen rather
        // than the My presets one.
        Flow.tap(author, R.id.myPresetsList, 1);
        TunedByPresetDetailActivity other = Flow.follow(author, TunedByPresetDetailActivity.class);
        assertEquals("Loud Guitars", ((TextView) other.findViewById(R.id.preset_name_text)).getText().toString());
    }

    /** A headset that refuses the preset (its memory is full): the error toast, DOWNLOAD again, nothing stored. */
    @Test
    public void refusedDownloadGivesDownloadBack() {
        // The extra key-value pair goes to Flow.main with the start of the main screen and sets up
        // the headset case under test.
        MainActivity main = Flow.main("presets_full", "true");
        Flow.login(main);
        View tile = Flow.featuredTop(main);
        // The guid is read from the tile's tag before the click, so the local table can be checked
        // for it at the end.
        String guid = ((PresetConfig) tile.getTag()).getGuid();
        tile.performClick();
        TunedByPresetDetailActivity detail = Flow.follow(main, TunedByPresetDetailActivity.class);
        detail.findViewById(R.id.progressBar2).performClick();
        String refused = detail.getString(R.string.preset_download_error);
        TestHost.waitFor(() -> refused.equals(TestHost.toast()), 10000);
        TestHost.idle(5000); // the download's 4 s animation ends
        // The label must be back to the download text in upper case, as it is before any download.
        assertEquals(detail.getString(R.string.download_preset).toUpperCase(),
                ((TextView) detail.findViewById(R.id.bottom_progress)).getText().toString());
        assertFalse(new TablePresetAdapter(detail).existsGUID(guid));
    }
}
