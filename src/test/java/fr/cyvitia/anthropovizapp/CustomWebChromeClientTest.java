/*
 * Robolectric tests for the file chooser that the activity's WebView chrome client opens. `input`
 * calls `onShowFileChooser` with a callback that appends every answer to `answers`. Each test can
 * therefore check how many answers came back, as well as what they were. Image inputs open a
 * three-item dialog, which `choose` clicks. `startedForResult` takes the one activity that was
 * started, and `receiveResult` feeds its outcome back, which should produce exactly one answer per
 * input.
 */
package fr.cyvitia.anthropovizapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomWebChromeClientTest {

    private MainActivity activity;
    /**
     * One entry per callback delivery, in order, with null for a cancelled input; checking the
     * size catches an input answered twice or never.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void launch() {
        // A fresh activity per test, launched as the launcher does, so no answer or granted
        // permission carries over.
        activity = MainActivityTest.launch();
    }

    /** What the WebView does for an input: asks the activity's chrome client, with its accept types. */
    private boolean input(int mode, String... acceptTypes) {
        WebView webView = activity.findViewById(R.id.webview);
        // Stands in for the params the WebView passes; the client reads only the mode and the
        // accept types given here.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                // The non-image test expects `application/pdf` for `.pdf`, so the chooser it
                // starts does not simply reuse this raw accept type.
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(acceptTypes[0]);
            }
        };
        // True means the client took the callback and will answer it later.
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, params);
    }

    private void choose(int option) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Runs the work the click posted on the main looper, so the answer or the started activity
        // exists before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedForResult() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A second started activity would fail here, so every step must start exactly one.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        return started.intent;
    }

    /** Answers the one permission request, which Robolectric records as a started activity. */
    private void answerPermission(int grant) {
        // Drops the recorded permission request and also checks that nothing else was started
        // alongside it.
        startedForResult();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Delivers the user's decision straight to the activity, as the system would after the
        // permission dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
    }

    private void installCameraApp() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Makes the image-capture intent resolve; without this entry no camera app resolves, which
        // the denial test uses to get a null answer.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void imageInputOffersThreeOptionsAndCancelOrBackAnswersNullOnce() {
        assertTrue(input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Take picture", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Photo library", dialog.getListView().getAdapter().getItem(1));
        assertEquals("Cancel", dialog.getListView().getAdapter().getItem(2));
        // The Cancel item must answer null at once rather than leave the page waiting.
        choose(2);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        // Cancelling the dialog stands for Back; a size of 2 also proves the earlier Cancel item
        // did not answer a second time.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void photoLibraryStartsThePickerAndAnswersWhatIsPicked() {
        Uri first = Uri.parse("content://media/1"), second = Uri.parse("content://media/2");
        input(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".jpg", "image/*", "image/jpeg", ".nosuchtype");
        choose(1);
        Intent picker = startedForResult();
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[]{"image/jpeg", "image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals("image/jpeg", picker.getType());
        // Multiple picks arrive as ClipData items, and the answer keeps their order.
        ClipData picks = ClipData.newRawUri(null, first);
        picks.addItem(new ClipData.Item(second));
        Intent multiPick = new Intent();
        multiPick.setClipData(picks);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, multiPick);
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));

        input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        choose(1);
        // A single pick arrives as the result's data URI instead.
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_OK, new Intent().setData(first));
        assertArrayEquals(new Uri[]{first}, answers.get(1));

        input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        choose(1);
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void takePictureAsksCameraThenStartsTheCameraOnceAndAnswersItsFile() {
        installCameraApp();
        input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        choose(0);
        // Granting the permission before the answer arrives lets the client's check find the
        // camera allowed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        Intent camera = startedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertEquals("fr.cyvitia.anthropovizapp.fileprovider", photo.getAuthority());
        String[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
        // Exactly one image file is created per capture, in the app's external pictures folder.
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("JPEG_\\d{8}_\\d{6}_\\d*\\.jpg"));
        // The answered URI goes through the `fileprovider` authority to that same file.
        assertEquals(files[0], photo.getLastPathSegment());
        // The camera returns no data, yet the answer is the output URI the client created.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // Already granted: the camera starts once again, and a result other than RESULT_OK answers null.
        input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        // With the permission already held, no request is recorded, and `startedForResult` sees
        // only the camera.
        choose(0);
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void takePictureAnswersNullWhenCameraIsDeniedOrNoCameraAppResolves() {
        installCameraApp();
        input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        choose(0);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial starts nothing and answers null once.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // With the permission granted but no camera app resolving, choosing Take picture still
        // answers null right away.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        choose(0);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void inputWithoutImageTypeGetsCapacitorsOwnChooser() {
        assertTrue(input(WebChromeClient.FileChooserParams.MODE_OPEN, ".pdf"));
        // No dialog appears, because only image inputs get the three options.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("application/pdf", startedForResult().getType());
    }
}
