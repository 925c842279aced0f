/*
 * Signs in without a headset, then exercises the profile screen and its edit screen against the
 * in-process cloud. The @Before method goes Splash, login, Main and the drawer header to the
 * profile, and checks the fields the seeded account should show. Each test opens the edit screen
 * through edit(), acts there, and then reads the cloud store to see what the app sent.
 * waitForSaved is the shared sign that a save round trip has ended.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.host.CloudApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.renrinix.zik2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import cloud.CloudServer;
import cloud.CloudStore;

/** The logged-in user views and edits the profile, changes the avatar and deletes the account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the cropper writes a real JPEG
public class AccountProfileTest {
    private static final long WAIT = 20000;
    private CloudServer cloud;
    /**
     * Profile screen opened by openProfile; edit() starts the edit screen from it.
     */
    private Activity profile;

    /** Splash (no headset) → sign in → Main → the drawer's owner header → the profile. */
    @Before
    public void openProfile() {
        ShadowChoreographer.setPaused(true); // Splash asks for a layout after every layout
        cloud = CloudApp.cloud;
        Activity splash = TestHost.launch().get();
        View signIn = splash.findViewById(R.id.btn_sign_in);
        TestHost.waitFor(() -> signIn.getVisibility() == View.VISIBLE, WAIT);
        signIn.performClick();
        Activity login = TestHost.follow(splash, WAIT).get();
        ((EditText) login.findViewById(R.id.edtUserName)).setText("sam.rivers@users.example");
        ((EditText) login.findViewById(R.id.edtPass)).setText("sam-rivers-1");
        login.findViewById(R.id.bottom_sing_in).performClick();
        TestHost.waitFor(login::isFinishing, WAIT);
        // The login result is handed back to Splash by hand, and after that Splash starts Main.
        shadowOf(splash).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        Activity main = TestHost.follow(splash, WAIT).get();
        main.findViewById(R.id.include_owner).performClick();
        profile = TestHost.follow(main, WAIT).get();
        TextView name = profile.findViewById(R.id.fullname);
        // The profile fills in from the cloud, so the name is polled first; once it shows, the
        // description and the created count come from the same account.
        TestHost.waitFor(() -> "Sam Rivers".equals(name.getText().toString()), WAIT);
        assertEquals("Weekend listener", ((TextView) profile.findViewById(R.id.description)).getText().toString());
        assertEquals("3", ((TextView) profile.findViewById(R.id.created_count)).getText().toString());
    }

    private Activity edit() {
        profile.findViewById(R.id.edit_button).performClick();
        return TestHost.follow(profile, WAIT).get();
    }

    /**
     * The confirmation dialog, a fragment tagged AlertDialogFragment, appears once the save has
     * been answered.
     */
    private static void waitForSaved(Activity edit) {
        TestHost.waitFor(() -> edit.getFragmentManager().findFragmentByTag("AlertDialogFragment") != null, WAIT);
    }

    @Test
    public void editProfile() {
        Activity edit = edit();
        ((EditText) edit.findViewById(R.id.edtUserName)).setText("SamR");
        // Typing a name starts a check with the server; this icon turns visible when it passes.
        View nameFree = edit.findViewById(R.id.ic_username_server);
        TestHost.waitFor(() -> nameFree.getVisibility() == View.VISIBLE, WAIT);
        EditText bio = edit.findViewById(R.id.edit_bio);
        // new char[300] holds 300 '\0' characters, and replace turns them into 300 'a's, so the
        // field's cap has to cut the text to 255.
        bio.setText(new String(new char[300]).replace('\0', 'a')); // longer than a description may be
        assertEquals(255, bio.length());
        bio.setText("Trains and jazz");
        edit.findViewById(R.id.save_button).performClick();
        waitForSaved(edit);
        CloudStore.User user = cloud.store.findUser("sam.rivers@users.example");
        assertEquals("SamR", user.fullname);
        assertEquals("Trains and jazz", user.description);
    }

    @Test
    public void changeAvatar() throws IOException {
        // The avatar picker needs read and write access to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity edit = edit();
        edit.findViewById(R.id.avatar).performClick();
        // Item 0 of the avatar dialog chooses a photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // choose a photo
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // An 800×600 solid blue PNG in the cache directory serves as the picked photo.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Activity cropper = TestHost.follow(edit, WAIT).get();
        // The cropper's result is handed back to the edit screen by hand, as at sign-in.
        shadowOf(edit).receiveResult(cropper.getIntent(), shadowOf(cropper).getResultCode(), null);
        edit.findViewById(R.id.save_button).performClick();
        waitForSaved(edit);
        String avatar = cloud.store.findUser("sam.rivers@users.example").avatar;
        // The stored avatar is a URL the cloud serves; whatever the 800×600 source, the uploaded
        // image must read back as 512×512.
        try (InputStream in = new URL(avatar).openStream()) {
            BufferedImage image = ImageIO.read(in);
            assertEquals(512, image.getWidth());
            assertEquals(512, image.getHeight());
        }
    }

    @Test
    public void deleteAccount() {
        Activity edit = edit();
        edit.findViewById(R.id.edit_button).performClick(); // "delete" on this screen
        // Confirms the deletion in the dialog that the delete button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        TestHost.waitFor(edit::isFinishing, WAIT);
        assertNull(cloud.store.findUser("sam.rivers@users.example"));
        // Deleting the account logs out locally as well.
        assertFalse(CloudOptions.getInstance(edit).isUserLogined());
    }
}
