/*
 * Tests the member profile screen and the image flows shared by the page and the app. It covers
 * loading, caching offline and saving profile data, cropping and scaling avatar and background
 * pictures, camera capture for a page field, file and Base64 uploads, and the Download-folder
 * image picker. Tests reach screens the way the app does, from the launcher's bridge or drawer.
 * They feed each started activity's result back into its caller with receiveResult, so crop chains
 * the caller, the crop screen and the gallery or camera in order. Pictures are written as real PNG
 * files in the Download folder. Results are checked by decoded bitmap size and in PortalServer's
 * members and uploads data.
 */
package com.solrelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.solrelor.app.activity.personal.ActivityProfile;
import com.solrelor.app.activity.utility.ActivityCaptureImage;
import com.solrelor.app.activity.utility.ActivityImageCrop;
import com.solrelor.app.activity.utility.ActivityImagePicker;
import com.solrelor.app.activity.utility.ActivityImageView;
import com.solrelor.app.webview.JSInterfaceWebview;
import com.solrelor.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileImageTest
{
    /**
     * Launcher screen and its bridge, both set by startApp and shared by the helpers.
     */
    private Activity utama;
    private JSInterfaceWebview bridge;

    @Test
    public void profileShowsStoredRowThenServerDataAndSaves() throws Exception
    {
        ActivityProfile profile = openProfile("102", "bob", "secret2");
        EditText fullname = profile.findViewById(R.id.TextFullname);
        // Server data reaches the fields asynchronously, so the test polls for the full name.
        TestApp.waitFor(() -> fullname.getText().toString().equals("Bob Lim"));
        // The introducer field shows the introducer's username.
        assertEquals("alice", ((TextView) profile.findViewById(R.id.TextIntroducer)).getText().toString());

        // Offline, the screen shows the row stored from the server's answer
        ConnectivityManager connectivity = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored before the save below, which
        // needs the network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Built without an intent as a second screen, after the first screen has stored the row.
        ActivityProfile offline = Robolectric.buildActivity(ActivityProfile.class).setup().get();
        TestApp.waitFor(() -> ((TextView) offline.findViewById(R.id.TextFullname)).getText().toString().equals("Bob Lim"));
        assertEquals("alice", ((TextView) offline.findViewById(R.id.TextIntroducer)).getText().toString());
        assertEquals("0198765432", ((TextView) offline.findViewById(R.id.TextPhone)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        ((EditText) profile.findViewById(R.id.TextIdentity)).setText("850505-10-4321");
        profile.findViewById(R.id.ButtonSubmit).performClick();
        TestApp.waitFor(() -> "Profile has been updated.".equals(dialogMessage()));
        // The saved identity number and name are read back from the stub's member record.
        assertEquals("850505-10-4321 Bob Lim", member("bob").getString("ic") + " " + member("bob").getString("fullname"));
    }

    @Test
    public void emptyEmailShowsTheFieldError()
    {
        ActivityProfile profile = openProfile("101", "alice", "secret1");
        EditText email = profile.findViewById(R.id.TextEmail);
        // Waits for the server fill first; otherwise the fill could arrive after the field is
        // cleared and put the address back.
        TestApp.waitFor(() -> email.getText().length() > 0);
        email.setText("");
        profile.findViewById(R.id.ButtonSubmit).performClick();
        // The message is set as the field's error, not shown in a dialog.
        assertEquals("E-Mail is required.", email.getError().toString());
    }

    @Test
    public void avatarAndBackgroundAreCroppedScaledRotatedAndSent() throws Exception
    {
        ActivityProfile profile = openProfile("101", "alice", "secret1");
        Uri gallery = picture("gallery.png", 400, 200);
        File avatar = new File(profile.getFilesDir(), "profile.png");

        profile.findViewById(R.id.ImageViewChangeProfile).performClick();
        // The 400x200 gallery picture is cropped to a 200x200 square, the length of its shorter
        // side.
        File cropped = new File(crop(profile, new Intent().setData(gallery)).getPath());
        assertSize(200, 200, BitmapFactory.decodeFile(cropped.getPath()));
        // The avatar is then saved as profile.png at 150x150.
        assertSize(150, 150, BitmapFactory.decodeFile(avatar.getPath()));
        profile.findViewById(R.id.ImageViewChangeProfileBackground).performClick();
        crop(profile, new Intent().setData(gallery));
        // The background is saved separately as profilebg.png at 360x360.
        assertSize(360, 360, BitmapFactory.decodeFile(new File(profile.getFilesDir(), "profilebg.png").getPath()));
        // A device decodes the saved picture at its size (Robolectric's MediaStore gives 100x100)
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(avatar), 150, 150);
        profile.findViewById(R.id.ImageViewRotateProfile).performClick();
        // Rotating shows no error dialog, and the square avatar keeps its 150x150 size.
        assertNull(dialogMessage());
        assertSize(150, 150, BitmapFactory.decodeFile(avatar.getPath()));

        profile.findViewById(R.id.ButtonSubmit).performClick();
        TestApp.waitFor(() -> "Profile has been updated.".equals(dialogMessage()));
        // The server received the avatar as Base64, still decoding to 150x150.
        byte[] sent = Base64.decode(member("alice").getString("picture"), Base64.DEFAULT);
        assertSize(150, 150, BitmapFactory.decodeByteArray(sent, 0, sent.length));

        // A new profile screen clears what the crop left
        Robolectric.buildActivity(ActivityProfile.class).create();
        // Creating a profile screen deletes the crop's output file.
        assertFalse(cropped.exists());
    }

    @Test
    public void pageFieldGetsTheCameraImageCroppedToTheChosenRatio()
    {
        startApp();
        WebView webView = utama.findViewById(R.id.ActivityUtamaWebView);
        // The page requests an image for its field "photo", and the capture screen is started for
        // a result.
        bridge.GetImageFromDevice(2, "photo", "");
        Intent captureIntent = shadowOf(utama).getNextStartedActivityForResult().intent;
        ActivityCaptureImage capture = Robolectric.buildActivity(ActivityCaptureImage.class, captureIntent).setup().get();

        // 16:9 at most 600x300, then the camera's thumbnail
        capture.findViewById(R.id.CaptureImageRadio2).performClick();
        capture.findViewById(R.id.CaptureImageIconCamera).performClick();
        Uri image = crop(capture, new Intent().putExtra("data", Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
        // The 800x400 thumbnail arrives in the data extra. With 16:9 capped at 600x300, the height
        // is 300 and the width is 300*16/9 = 533.33, truncated to 533.
        assertSize(533, 300, BitmapFactory.decodeFile(image.getPath()));

        capture.findViewById(R.id.CaptureImageButtonOK).performClick();
        // The OK result goes back to the launcher, which calls the page's ImageDataFromDevice with
        // the cropped image's URI and the field name.
        shadowOf(utama).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("javascript: ImageDataFromDevice('" + image + "','photo')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageUploadsAFileAndABase64ImageButNoMissingFile() throws Exception
    {
        startApp();
        Uri file = picture("receipt.png", 40, 20);
        String url = "https://portal.example/app/api/upload.php";

        // Uploads already stored for user 101, so the new entries are found by index.
        int before = uploads().length();
        // UploadFile sends the file's bytes as Base64 together with the fields from the JSON; the
        // stub keeps the Note among them.
        bridge.UploadFile(url, file.toString(), "document", "{\"UserId\":\"101\",\"Note\":\"May receipt\"}");
        TestApp.waitFor(() -> uploads().length() == before + 1);
        JSONObject upload = uploads().getJSONObject(before);
        assertEquals("document receipt.png May receipt", upload.getString("FileParam") + " " + upload.getString("FileName") + " " + upload.getString("Note"));
        // The bytes are compared in full, so the file must be sent unchanged.
        assertArrayEquals(Files.readAllBytes(new File(file.getPath()).toPath()), Base64.decode(upload.getString("Base64Data"), Base64.DEFAULT));

        // A device decodes the picture at its size
        ShadowBitmapFactory.provideWidthAndHeightHints(file, 40, 20);
        // UploadBase64Image decodes the picture and sends it re-encoded, so only the size and
        // extension are compared. Its toast marks the end of the upload.
        bridge.UploadBase64Image(url, file.toString(), "avatar", "{\"UserId\":\"101\"}");
        TestApp.waitFor(() -> "File has been uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        upload = uploads().getJSONObject(before + 1);
        assertEquals("avatar png", upload.getString("FileParam") + " " + upload.getString("Extension"));
        byte[] image = Base64.decode(upload.getString("Base64Data"), Base64.DEFAULT);
        assertSize(40, 20, BitmapFactory.decodeByteArray(image, 0, image.length));

        // A file that is not there is not sent, and the user is told
        String missing = new File(new File(file.getPath()).getParent(), "missing.png").getPath();
        bridge.UploadFile(url, "file://" + missing, "document", "{\"UserId\":\"101\"}");
        // The toast names the missing path, and the upload count stays at two more than before.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast().contains(missing));
        assertEquals(before + 2, uploads().length());

        // A path given without a scheme is answered too, not a crash
        bridge.UploadBase64Image(url, file.getPath(), "avatar", "{\"UserId\":\"101\"}");
        // Waits for a newer toast that no longer names the missing file, which shows that the path
        // without a scheme was answered.
        TestApp.waitFor(() -> !ShadowToast.getTextOfLatestToast().contains(missing));
    }

    @Test
    public void imagePickerListsDownloadsAndReturnsTheChosenImage() throws Exception
    {
        Uri older = picture("older.png", 40, 20);
        Uri newer = picture("newer.png", 40, 20);
        // Registers a media store provider that returns these three rows in this order for any
        // query. Each row has two values, so the picker's projection must have exactly two
        // columns, path first.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider()
        {
            // The device's media store, newest first
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
            {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] {newer.getPath(), "Download"});
                cursor.addRow(new Object[] {"/sdcard/DCIM/Camera/beach.jpg", "Camera"});
                cursor.addRow(new Object[] {older.getPath(), "Download"});
                return cursor;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        startApp();
        bridge.OpenActivity(ActivityImagePicker.class.getName());
        ActivityImagePicker picker = Robolectric.buildActivity(ActivityImagePicker.class, shadowOf(utama).getNextStartedActivity()).setup().get();
        RecyclerView files = picker.findViewById(R.id.RecyclerViewImagePickerFile);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two rows in the Download folder are listed; the camera row is left out.
        assertEquals(2, files.getChildCount());
        // Rows keep the store's newest-first order, so the second row is older.png. The file name
        // is the row's second child view.
        assertEquals("older.png", ((TextView) ((ViewGroup) files.getChildAt(1)).getChildAt(1)).getText().toString());

        View row = files.getChildAt(1);
        // A down and up touch 50 ms apart inside the row acts as a tap, which opens the image
        // viewer for that row.
        files.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        files.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5, 0));
        Intent viewIntent = shadowOf(picker).getNextStartedActivity();
        ActivityImageView view = Robolectric.buildActivity(ActivityImageView.class, viewIntent).setup().get();
        view.findViewById(R.id.ButtonSelectImage).performClick();
        // The viewer's select result goes back to the picker, which finishes with the row's
        // position and path.
        shadowOf(picker).receiveResult(viewIntent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());

        assertTrue(picker.isFinishing());
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("Position", -1));
        assertEquals(older.getPath(), shadowOf(picker).getResultIntent().getStringExtra("AbsolutePath"));
    }

    private void startApp()
    {
        utama = TestApp.launch();
        bridge = TestApp.bridge(utama, R.id.ActivityUtamaWebView);
    }

    // The page signs the member in, then "My Profile" is chosen in the drawer
    private ActivityProfile openProfile(String id, String username, String password)
    {
        startApp();
        bridge.UpdateUserCredentials(id, username, password, true);
        Menu menu = ((NavigationView) utama.findViewById(R.id.ActivityUtamaNavigationView)).getMenu();
        // The drawer item with id 12 only appears some time after sign-in, so the test waits
        // before choosing it.
        TestApp.waitFor(() -> menu.findItem(12) != null);
        menu.performIdentifierAction(12, 0);
        return Robolectric.buildActivity(ActivityProfile.class, shadowOf(utama).getNextStartedActivity()).setup().get();
    }

    // Follows the caller to ActivityImageCrop, hands in the gallery's or camera's answer, returns the crop's result to the caller
    private static Uri crop(Activity caller, Intent answer)
    {
        // The caller starts the crop screen asynchronously, so the test waits until a request for
        // a result has been recorded.
        TestApp.waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        ActivityImageCrop crop = Robolectric.buildActivity(ActivityImageCrop.class, request.intent).setup().get();
        // The crop screen at once starts the gallery or camera for a result, and that request is
        // answered with answer.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        assertTrue(crop.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The crop's path extra is the URI of the cropped file.
        return shadowOf(crop).getResultIntent().getParcelableExtra("path");
    }

    // A picture in the device's Download folder
    private static Uri picture(String name, int width, int height) throws Exception
    {
        // The Download folder under the test device's external storage; mkdirs creates it if it is
        // not there yet.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static void assertSize(int width, int height, Bitmap bitmap)
    {
        // Compares "WxH" strings, so a failure shows both dimensions together.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static String dialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Null when there is no dialog, when it has no standard message view, or when it is no
        // longer showing.
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    private static JSONObject member(String username) throws Exception
    {
        JSONArray members = PortalServer.data().getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
        {
            if (members.getJSONObject(i).getString("username").equals(username))
            {
                return members.getJSONObject(i);
            }
        }
        // An unknown username fails the test with that name as the message.
        throw new AssertionError(username);
    }

    private static JSONArray uploads()
    {
        JSONObject uploads = PortalServer.data().optJSONObject("uploads");
        // Empty when nothing has been stored for user 101 yet, so counts start at zero.
        return uploads == null || !uploads.has("101") ? new JSONArray() : uploads.optJSONArray("101");
    }
}
