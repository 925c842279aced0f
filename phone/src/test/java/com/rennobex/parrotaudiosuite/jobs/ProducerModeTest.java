package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvavia.view.GLTextureView;
import com.google.gson.JsonObject;
import com.rennobex.parrotaudiosuite.activities.CreatePresetActivity;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.MyPresetsActivity;
import com.rennobex.parrotaudiosuite.activities.ProducerModeActivity;
import com.rennobex.parrotaudiosuite.activities.TunedByActivity;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.host.CloudApp;
import com.rennobex.parrotaudiosuite.host.Flow;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.renrinix.zik2.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cloud.CloudStore;
import headset.HeadsetStandIn;

/** Producer mode and saving a preset; the add-preset dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApp.WithHeadset.class)
public class ProducerModeTest {

    /**
     * Flat key-value pairs read in order; the artist given here is what the saved preset's artist
     * field must equal.
     */
    private static final String[] PLAYING = {"playing", "true", "artist", "Nora Vale", "title", "Night Drive",
            "album", "City Lights", "genre", "Pop"};

    /** Opens the bottom bar's add-preset dialog on the screen and returns its view. */
    private static View addPresetDialog(Activity on) {
        on.findViewById(R.id.addPreset).performClick();
        // A one-slot array lets the polling lambda keep the fragment it finds, since a lambda can
        // only capture effectively final locals.
        DialogFragment[] dialog = new DialogFragment[1];
        // Finding the fragment is not enough: its dialog must exist and be showing before getView
        // holds the option buttons.
        TestHost.waitFor(() -> (dialog[0] = (DialogFragment) on.getFragmentManager().findFragmentByTag("ALERT_DIALOG_FRAGMENT")) != null
                && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing(), 5000);
        return dialog[0].getView();
    }

    @Test
    public void addPresetDialogCreatesOrDownloads() {
        MainActivity main = Flow.main(PLAYING);
        // The dialog is opened again before each option, because each tap leaves the main screen
        // for another activity.
        addPresetDialog(main).findViewById(R.id.create_preset).performClick();
        Flow.back(Flow.follow(main, ProducerModeActivity.class), main);
        addPresetDialog(main).findViewById(R.id.download_preset).performClick();
        Flow.follow(main, TunedByActivity.class);
    }

    /** Plays the GL surface's part (the host gives it a size) and drags the first band's handle up. */
    private static void dragFirstBand(ProducerModeActivity producer) {
        View gl = producer.getParametricOpenGLView();
        // The renderer is read from the private mRenderer field and given the surface calls
        // directly, with null GL objects and a 600 x 900 size.
        GLTextureView.Renderer renderer = ReflectionHelpers.getField(gl, "mRenderer");
        int w = 600, h = 900;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, w, h);
        // Top and bottom margins of 60 and 70 dp are turned into pixels with the display density.
        float top = 60 * producer.getResources().getDisplayMetrics().density;
        float bottom = 70 * producer.getResources().getDisplayMetrics().density;
        // x places 70 on a log axis that starts at 20 and spans a factor of 1000 across the width:
        // 600 × ln(3.5)/ln(1000) ≈ 600 × 1.253/6.908 ≈ 109 px. y is the middle of the area between
        // the margins, 60 + (900 − 130)/2 = 445 at density 1.
        float x = (float) (w * Math.log(70 / 20.0) / Math.log(1000)), y = top + (h - top - bottom) / 2;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one down time and are 200 ms apart; the 100 px move toward the
        // top is what raises the band.
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - 100, 0));
    }

    private static void toConcertHall(ProducerModeActivity producer) {
        producer.findViewById(R.id.button_next).performClick();
        ViewPager pager = producer.findViewById(R.id.pager);
        // Item 1 of the pager holds toggleEQ, and the view must exist before the caller clicks it.
        TestHost.waitFor(() -> pager.getCurrentItem() == 1 && producer.findViewById(R.id.toggleEQ) != null, 5000);
    }

    @Test
    public void producerModeSavesAPreset() throws IOException {
        MainActivity main = Flow.main(PLAYING);
        CloudStore.User me = Flow.account();
        HeadsetStandIn headset = Flow.headset;
        Flow.login(main);
        MyPresetsActivity my = Flow.drawer(main, 2, MyPresetsActivity.class);
        my.findViewById(R.id.addMyPreset).performClick();
        ProducerModeActivity producer = Flow.follow(my, ProducerModeActivity.class);

        TestHost.waitFor(() -> !headset.get("param_eq").isEmpty(), 10000); // the new preset's equalizer is on
        // The snapshot is taken only once the value is non-empty, so the comparison below sees the
        // drag's change and not the first load.
        String before = headset.get("param_eq");
        dragFirstBand(producer);
        TestHost.waitFor(() -> !before.equals(headset.get("param_eq")), 10000);
        // Bypass is switched twice, and each state is awaited on the headset, so it is off again
        // before saving.
        producer.findViewById(R.id.btn_byPass).performClick();
        TestHost.waitFor(() -> "true".equals(headset.get("bypass")), 10000);
        producer.findViewById(R.id.btn_byPass).performClick();
        TestHost.waitFor(() -> "false".equals(headset.get("bypass")), 10000);
        toConcertHall(producer);
        producer.findViewById(R.id.toggleEQ).performClick();
        TestHost.waitFor(() -> "true".equals(headset.get("sound_effect")), 10000);
        producer.findViewById(R.id.button_next).performClick(); // save
        CreatePresetActivity create = Flow.follow(producer, CreatePresetActivity.class);

        ((TextView) create.findViewById(R.id.edtNamePreset)).setText("Train Mix");
        create.findViewById(R.id.toggleTrack).performClick(); // no song tag
        // Storage permissions are granted before the image button is tapped, so the click leads
        // straight to the picker.
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        create.findViewById(R.id.imgChoose).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        File photo = new File(create.getCacheDir(), "photo.png"); // the gallery's part: a picked photo
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 320 x 240 PNG written to the cache directory is the photo returned to the picker's
            // request.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropImageActivity cancelled = Flow.follow(create, CropImageActivity.class);
        // The cover is read before the crop is cancelled, so the test can show that cancelling
        // leaves it as it was.
        String noCover = CloudOptions.getInstance(create).getPresetConfig().getCoverImage();
        shadowOf(create).receiveResult(cancelled.getIntent(), Activity.RESULT_CANCELED, null); // the crop is left
        assertEquals(noCover, CloudOptions.getInstance(create).getPresetConfig().getCoverImage());
        create.findViewById(R.id.imgChoose).performClick();
        pick = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropImageActivity crop = Flow.follow(create, CropImageActivity.class);
        // This time the crop activity's own result code and data are passed back, which sets the
        // cover.
        shadowOf(create).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Flow.back(crop, create);
        // Make-public is on by default, and the saved data's shared flag below depends on it.
        assertTrue(((CompoundButton) create.findViewById(R.id.toggleMakePublic)).isChecked());
        create.findViewById(R.id.bottom_toolbar_button_next).performClick();

        // The upload is awaited by owner and the first match is taken; this account saves only
        // this one preset, so that match is the new preset.
        TestHost.waitFor(() -> CloudApp.cloud.store.presets.values().stream().anyMatch(p -> p.owner.equals(me.guid)), 10000);
        CloudStore.Preset saved = CloudApp.cloud.store.presets.values().stream().filter(p -> p.owner.equals(me.guid)).findFirst().get();
        JsonObject data = saved.data;
        assertEquals("Train Mix", data.get("name").getAsString());
        assertEquals("Nora Vale", data.get("artist").getAsString());
        assertEquals("", data.get("song").getAsString());
        assertTrue(data.get("shared").getAsBoolean());
        // The cover was uploaded under the cloud's files path rather than kept as a local file
        // reference.
        assertTrue(data.get("cover_image").getAsString().startsWith(CloudApp.cloud.url() + "/files/"));
        assertTrue(data.getAsJsonArray("eq_bands").get(10).getAsFloat() > 0); // the first band, raised
        TestHost.waitFor(() -> new TablePresetAdapter(create).existsGUID(saved.guid), 10000);
        PresetConfig local = new TablePresetAdapter(create).fetchByGuid(saved.guid);
        String onHeadset = headset.get("preset." + local.getZikId());
        // The headset's stored preset must start with the name and end with the equalizer string
        // the headset holds now, which is the one the drag left.
        assertTrue(onHeadset.startsWith("name=Train Mix&") && onHeadset.endsWith("&equa=" + headset.get("param_eq")));
        Flow.follow(create, MyPresetsActivity.class);
    }

    @Test
    public void leavingWithChangesCancelsProducerMode() {
        MainActivity main = Flow.main(PLAYING);
        HeadsetStandIn headset = Flow.headset;
        MyPresetsActivity my = Flow.drawer(main, 2, MyPresetsActivity.class);
        my.findViewById(R.id.addMyPreset).performClick();
        ProducerModeActivity producer = Flow.follow(my, ProducerModeActivity.class);
        toConcertHall(producer);
        producer.findViewById(R.id.toggleEQ).performClick();
        TestHost.waitFor(() -> "true".equals(headset.get("sound_effect")), 10000);
        // Backing out after a change asks first, and the message must be the
        // all-modifications-lost string.
        producer.onBackPressed();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
        assertEquals(producer.getString(R.string.all_modifications_will_be_lost), message.getText().toString());
        Flow.confirm();
        TestHost.waitFor(() -> "false".equals(headset.get("sound_effect")), 10000); // the headset's own setting again
        // Confirming both undoes the effect on the headset and finishes producer mode.
        assertTrue(producer.isFinishing());
    }
}
