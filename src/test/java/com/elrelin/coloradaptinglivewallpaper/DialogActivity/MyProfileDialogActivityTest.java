/*
 * Drives the own-profile dialog through real sign-up, photo picking, the crop screen and server
 * uploads, checking what the user sees and what the server and local database end up storing.
 * Every photo change goes through choosePhotoSource, which grants permissions, opens the source
 * dialog and returns the started request. The test then hands a result back with receiveResult,
 * which sets off the photo check and, if it passes, the crop request. Steps that finish later are
 * polled with Servers.await. The camera test points the static visionRootUrl at a local HTTP
 * server and restores it in finally, so later tests see the original root.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MyProfileDialogActivityTest {

    /**
     * Runs the full create, start and resume cycle via setup(); the Intent's source is
     * MainActivity.getInstance(), which is why each test signs up to main before opening the
     * profile.
     */
    static MyProfileDialogActivity open() {
        return Robolectric.buildActivity(MyProfileDialogActivity.class,
                new Intent(MainActivity.getInstance(), MyProfileDialogActivity.class)).setup().get();
    }

    /** Taps the change-photo view and picks the row of PhotoSourceDialog (0 camera, 1 album); returns the started request. */
    static ShadowActivity.IntentForResult choosePhotoSource(MyProfileDialogActivity profile, int row) {
        // Both permissions are granted up front so the click reaches the source dialog with no
        // permission request in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.CAMERA");
        // Clearing earlier starts makes the returned request the one this pick started, or null if
        // the pick started nothing.
        shadowOf(profile).clearNextStartedActivities();
        profile.findViewById(R.id.my_profile_change_img).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.item_container)).performItemClick(null, row, row);
        return shadowOf(profile).getNextStartedActivityForResult();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsProfileCopiesIdChangesPhotoAndName() throws Exception {
        ChatDialogActivityTest.keepExternalStorage();
        Users.signUpToMain(Users.newEmail("me"), "secret1");
        MyProfileDialogActivity profile = open();
        assertEquals(AppConfig.currentUser.getUserName(), text(profile, R.id.profile_user_name));
        // A long press on the id row copies the id to the clipboard.
        profile.findViewById(R.id.my_id_container).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is AM followed by AppConfig.userName, so a userName of 123 gives AM123.
        assertEquals("AM" + AppConfig.userName, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // an album document that can't be read (a cloud file offline): the message, no crop
        Uri offline = Uri.parse("content://com.example.cloud/document/1");
        // Every read of this Uri throws, so the document opens but its bytes cannot be read.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(offline, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("offline");
            }
        });
        // Row 1 is the album; the result carries the unreadable Uri as its data.
        shadowOf(profile).receiveResult(choosePhotoSource(profile, 1).intent, Activity.RESULT_OK, new Intent().setData(offline));
        assertEquals("Cannot retrieve selected image", ShadowToast.getTextOfLatestToast());
        // Null here shows that no crop screen was started after the failed read.
        assertNull(shadowOf(profile).getNextStartedActivityForResult());

        // photo from the album: no face here, so Cloud Vision SafeSearch (stand-in: safe) -> crop -> upload.
        // Robolectric's legacy graphics can't decode the file descriptor that ImageView.setImageURI
        // opens (native graphics could, but has no Linux Arm build), so the photo view decodes the file.
        Uri[] shown = new Uri[1];
        // The view is replaced before the pick so that the profile's later setImageURI call lands
        // here; shown[0] stays null until that call.
        profile.myProfileImage = new ImageView(profile) {
            @Override
            public void setImageURI(Uri uri) {
                shown[0] = uri;
                // A null Uri clears the image instead of decoding.
                setImageBitmap(uri == null ? null : BitmapFactory.decodeFile(uri.getPath()));
            }
        };
        ShadowActivity.IntentForResult pick = choosePhotoSource(profile, 1);
        // The album request is wrapped in a chooser, so its action is ACTION_CHOOSER rather than
        // the pick action itself.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // An 800 by 600 photo is not square, so the square check on the stored image below shows
        // that the crop took effect.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(ChatDialogActivityTest.jpeg(800, 600))));
        // The crop request only appears after the photo has been checked, so it is polled;
        // clearing first keeps an older request from being taken for it.
        shadowOf(profile).clearNextStartedActivities();
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        Servers.await("the crop screen", () -> (crop[0] = shadowOf(profile).getNextStartedActivityForResult()) != null);
        assertEquals(UCropActivity.class.getName(), crop[0].intent.getComponent().getClassName());
        // The crop screen is only created, and whatever result it has set by then is passed back
        // to the profile as the crop's answer.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop[0].intent).create().get();
        shadowOf(profile).receiveResult(crop[0].intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Servers.await("the new photo", () -> shown[0] != null && profile.myProfileImage.getVisibility() == View.VISIBLE);
        // The shown image is exactly the crop's output Uri.
        assertEquals(UCrop.getOutput(shadowOf(cropper).getResultIntent()), shown[0]);
        assertEquals(View.GONE, profile.defaultProfileImage.getVisibility());
        // The stored bytes are decoded to check that the image is square, then compared with what
        // the server returns for this user, so both the local copy and the upload hold the cropped
        // photo.
        byte[] stored = AppDatabase.getInstance().getProfileImg(AppConfig.userName);
        Bitmap square = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(square.getWidth(), square.getHeight());
        assertArrayEquals("uploaded", stored, SecondUser.bytes("the photo", h -> ApiClient.getProfileImage(AppConfig.userName, h)));

        // change name: ChangeNameDialogActivity -> server -> result -> shown
        shadowOf(profile).clearNextStartedActivities();
        profile.findViewById(R.id.profile_name_container).performClick();
        // The name row starts the change-name dialog for a result with request code 102.
        ShadowActivity.IntentForResult name = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(102, name.requestCode);
        ChangeNameDialogActivity change = Robolectric.buildActivity(ChangeNameDialogActivity.class, name.intent).setup().get();
        ((EditText) change.findViewById(R.id.edit_name)).setText("Kim");
        change.findViewById(R.id.change_name_title_confirm).performClick();
        // The dialog finishes only after the server accepts the name, so isFinishing is polled.
        Servers.await("the name change", change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The server's user record already carries the new name before the profile gets the
        // result.
        assertEquals("Kim", new JSONObject(new String(SecondUser.bytes("the user", h -> ApiClient.getUser(AppConfig.userName, h)))).getString("userName"));
        // No data Intent comes back, so the profile updates the shown name without reading
        // anything from the result.
        shadowOf(profile).receiveResult(name.intent, Activity.RESULT_OK, null);
        // Idling the main looper runs whatever the result posted before the name is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kim", text(profile, R.id.profile_user_name));
    }

    @Test
    public void cameraPhotoJudgedImproperShowsTheMessageAndIsNotCropped() throws Exception {
        ChatDialogActivityTest.keepExternalStorage();
        Users.signUpToMain(Users.newEmail("me"), "secret1");
        MyProfileDialogActivity profile = open();
        // Row 0 is the camera.
        ShadowActivity.IntentForResult capture = choosePhotoSource(profile, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The last path segment of the output Uri is the file name under .argo/profile in external
        // storage.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the photo to the file behind the given FileProvider Uri
        Files.copy(ChatDialogActivityTest.jpeg(300, 300).toPath(),
                new File(Environment.getExternalStorageDirectory(), ".argo/profile/" + output.getLastPathSegment()).toPath());

        // a Vision server that keeps the request and finds the photo racy
        JSONObject[] request = new JSONObject[1];
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the root URL is built.
        HttpServer vision = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler keeps the parsed request for the checks below and always answers that the
        // photo is racy.
        vision.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                request[0] = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The handler may throw only IOException, so JSON errors are wrapped in one.
                throw new IOException(e);
            }
            byte[] verdict = ("{\"responses\":[{\"safeSearchAnnotation\":{\"adult\":\"UNLIKELY\",\"racy\":\"LIKELY\"}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact body length is sent with the headers, matching the bytes written next.
            exchange.sendResponseHeaders(200, verdict.length);
            exchange.getResponseBody().write(verdict);
            exchange.close();
        });
        vision.start();
        String root = MyProfileDialogActivity.visionRootUrl;
        // The context is bound to the root path, so any path the profile appends under this URL
        // reaches this server.
        MyProfileDialogActivity.visionRootUrl = "http://127.0.0.1:" + vision.getAddress().getPort() + "/";
        try {
            // No data Intent is returned: the camera result relies on the file already written
            // behind the output Uri.
            shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null);
            String improper = profile.getString(R.string.LN_FRIEND_PROFILE_PHOTE_IMPROPER);
            // The verdict comes back from the server later, so the toast is polled.
            Servers.await("the improper-photo message", () -> improper.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            MyProfileDialogActivity.visionRootUrl = root;
            vision.stop(0);
        }
        JSONObject asked = request[0].getJSONArray("requests").getJSONObject(0);
        assertEquals("SAFE_SEARCH_DETECTION", asked.getJSONArray("features").getJSONObject(0).getString("type"));
        // The content field is standard Base64; mapping + and / to - and _ lets the URL-safe
        // decoder read it, and a successful bitmap decode shows the photo itself was sent.
        byte[] sent = Base64.getUrlDecoder().decode(asked.getJSONObject("image").getString("content").replace('+', '-').replace('/', '_'));
        assertNotNull("the photo is in the request", BitmapFactory.decodeByteArray(sent, 0, sent.length));
        // An improper verdict stops the flow before any crop screen starts.
        assertNull("no crop", shadowOf(profile).getNextStartedActivityForResult());
    }

    /** The own profile loads the flag of a country code with an i ("it") under a Turkish locale. */
    @Test
    public void loadsTheFlagOfACountryWithAnIUnderATurkishLocale() throws Throwable {
        Users.signUpToMain(Users.newEmail("me"), "secret1");
        // The code is set on the in-memory current user before the profile opens, so the flag view
        // is built from it.
        AppConfig.currentUser.setCountryCode("it");
        // The profile is opened inside inTurkish, so its flag lookup runs under that locale, and
        // the test waits for the flag view's Glide load.
        Users.inTurkish(() -> Users.awaitGlideLoad(open().findViewById(R.id.profile_region_flag)));
    }
}
