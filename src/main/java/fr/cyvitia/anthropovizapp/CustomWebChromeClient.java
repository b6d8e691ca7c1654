package fr.cyvitia.anthropovizapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Logger;
import com.getcapacitor.util.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CustomWebChromeClient extends BridgeWebChromeClient {

    private Bridge bridge;
    private Context context;
    private Activity activity;

    /**
     * Both launchers are registered once in the constructor and reused for every request, so a
     * request's behaviour depends only on the listener fields set just before launch.
     */
    private ActivityResultLauncher activityLauncher;
    private ActivityResultLauncher permissionLauncher;
    /**
     * These listeners are overwritten by each new request, so a result is always delivered to the
     * most recently stored listener.
     */
    private ActivityResultListener activityListener;
    private PermissionListener permissionListener;
    /**
     * A single builder is reused, and selectImage replaces its items and cancel listener on every
     * call so they bind to the current filePathCallback.
     */
    private AlertDialog.Builder builder;

    public CustomWebChromeClient(Bridge bridge, Context context, Activity activity) {
        super(bridge);
        this.bridge = bridge;
        this.context = context;
        this.activity = activity;

        builder = new AlertDialog.Builder(activity);

        //define launchers
        ActivityResultCallback<Map<String, Boolean>> permissionCallback = (Map<String, Boolean> grantResults) -> {
            // Permission is granted only if every requested entry is true, so {CAMERA=false} gives
            // false; an empty result map counts as granted.
            if(permissionListener != null) {
                Boolean valide = true;
                for (Map.Entry<String, Boolean> entry : grantResults.entrySet()) {
                    if(!entry.getValue()) valide = false;
                }
                permissionListener.onPermissionSelect(valide);
            }
        };
        permissionLauncher = bridge.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissionCallback);
        // The launch result is passed directly to activityListener, so that listener must be set
        // before any launch.
        activityLauncher = bridge.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> activityListener.onActivityResult(result));

    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        if(!Arrays.asList(fileChooserParams.getAcceptTypes()).contains("image/*")) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }else {
            selectImage(context, filePathCallback, fileChooserParams);
            // Returning true tells the WebView this client now owns filePathCallback and will
            // answer it.
            return true;
        }
    }


    /**
     * The camera option requests CAMERA at runtime on Android M and later; on older versions it
     * checks isMediaCaptureSupported instead, because those versions grant permissions at install
     * time.
     */
    private void selectImage(Context context, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        String takePicture = activity.getString(R.string.take_picture);
        String photoLibrary = activity.getString(R.string.photo_library);
        String cancel = activity.getString(R.string.cancel);

        String options[] = {takePicture, photoLibrary, cancel};

        this.builder.setItems(options, (DialogInterface dialogInterface, int i) -> {
            if(options[i].equals(takePicture)) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The permission is checked when the result arrives, not at dialog time, so
                    // the camera opens only after the user grants it.
                    permissionListener = (Boolean isGranted) -> {
                        if(isGranted) {
                            if(!showImageCapturePicker(filePathCallback)) filePathCallback.onReceiveValue(null);
                        }else {
                            filePathCallback.onReceiveValue(null);
                            dialogInterface.dismiss();
                        }
                    };
                    String[] permission = {Manifest.permission.CAMERA};
                    permissionLauncher.launch(permission);
                }else {
                    // This branch runs only below API 23, where no runtime request is possible.
                    if (isMediaCaptureSupported()) {
                        if(!showImageCapturePicker(filePathCallback)) filePathCallback.onReceiveValue(null);
                    } else {
                        filePathCallback.onReceiveValue(null);
                        dialogInterface.dismiss();
                    }
                }
            }else if(options[i].equals(photoLibrary)) {
                showFilePicker(filePathCallback, fileChooserParams);
            }else if(options[i].equals(cancel)) {
                filePathCallback.onReceiveValue(null);
                dialogInterface.dismiss();
            }
        });
        // Back or a tap outside the dialog cancels it without picking an option.
        this.builder.setOnCancelListener((DialogInterface dialogInterface) -> filePathCallback.onReceiveValue(null));

        this.builder.show();
    }



    /**
     * Returns false without calling filePathCallback when no camera app resolves or the temp file
     * cannot be made; its callers then answer null.
     */
    private boolean showImageCapturePicker(final ValueCallback<Uri[]> filePathCallback) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app can handle the intent, this returns before any temp file is created or
        // listener is stored.
        if(intent.resolveActivity(this.bridge.getActivity().getPackageManager()) == null) {
            return false;
        }

        Uri tempUri;
        try {
            tempUri = createImageFileUri();
        }catch(Exception e) {
            Logger.error("Unable to create temporary media capture file: " + e.getMessage());
            return false;
        }

        // The camera app writes the full image to this URI rather than returning it in the result
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

        // The result intent is ignored: on RESULT_OK the captured temp URI is returned, and any
        // other code answers null.
        this.activityListener = (ActivityResult result) -> {
            Uri[] uris = null;
            if(result.getResultCode() == Activity.RESULT_OK) {
                uris = new Uri[]{tempUri};
            }
            filePathCallback.onReceiveValue(uris);
        };

        this.activityLauncher.launch(intent);
        return true;
    }

    /**
     * The intent is built from the WebView's own parameters, then widened for multiple selection
     * and mixed accept types.
     */
    private void showFilePicker(final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Intent intent = fileChooserParams.createIntent();
        if(fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if(fileChooserParams.getAcceptTypes().length > 1) {
            String[] validTypes = getValidTypes(fileChooserParams.getAcceptTypes());
            intent.putExtra(Intent.EXTRA_MIME_TYPES, validTypes);

            // A type that starts with "." is an extension, not a MIME type, so it is replaced by
            // the first converted entry.
            if(intent.getType().startsWith(".")) {
                intent.setType(validTypes[0]);
            }
        }

        try {
            this.activityListener = (ActivityResult result) -> {
                Intent data = result.getData();
                Uri[] uris = null;
                // A selection of two or more items comes back as ClipData, and each item's URI is
                // copied out in order.
                if(result.getResultCode() == Activity.RESULT_OK && data.getClipData() != null && data.getClipData().getItemCount() > 1) {
                    int count = data.getClipData().getItemCount();
                    uris = new Uri[count];
                    for(int i = 0; i < count; i++) {
                        uris[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }else {
                    // A single selection or a non-OK result is handled by parseResult, which
                    // yields null for a cancelled pick.
                    uris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), data);
                }
                filePathCallback.onReceiveValue(uris);
            };
            this.activityLauncher.launch(intent);
        }catch(ActivityNotFoundException e) {
            filePathCallback.onReceiveValue(null);
        }
    }

    private String[] getValidTypes(String[] currentTypeArray) {
        List<String> types = new ArrayList<String>();
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        for(String typeString : currentTypeArray) {
            if(typeString.startsWith(".")) {
                String mimeType = mime.getMimeTypeFromExtension(typeString.substring(1));
                if(mimeType != null && !types.contains(mimeType)) {
                    types.add(mimeType);
                }
            }else if(!types.contains(typeString)){
                types.add(typeString);
            }
        }

        // The list is turned into an Object[] and copied into a String[], which putExtra needs for
        // EXTRA_MIME_TYPES.
        return Arrays.copyOf(types.toArray(), types.toArray().length, String[].class);
    }

    private Uri createImageFileUri() throws IOException {
        AppCompatActivity parentActivity = bridge.getActivity();
        File photoFile = this.createImageFile(parentActivity);
        // The authority must match a FileProvider configured for this package; otherwise
        // getUriForFile throws, and showImageCapturePicker catches it and returns false.
        String authority = this.bridge.getContext().getPackageName() + ".fileprovider";

        return FileProvider.getUriForFile(parentActivity, authority, photoFile);
    }

    private File createImageFile(Activity activity) throws IOException {
        // The name is a second-resolution timestamp, and createTempFile adds a unique suffix, so
        // two captures in the same second still get separate files.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_"+timeStamp+"_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * This is true when CAMERA is already granted or is not declared at all; a declared but
     * ungranted CAMERA permission makes ACTION_IMAGE_CAPTURE fail with a SecurityException.
     */
    private boolean isMediaCaptureSupported() {
        String[] permissions = { Manifest.permission.CAMERA };
        return PermissionHelper.hasPermissions(this.bridge.getContext(), permissions)
                || !PermissionHelper.hasDefinedPermission(this.bridge.getContext(), Manifest.permission.CAMERA);
    }

    private interface PermissionListener {
        void onPermissionSelect(Boolean isGranted);
    }

    private interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

}
