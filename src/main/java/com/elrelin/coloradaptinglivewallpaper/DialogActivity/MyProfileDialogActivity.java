/*
 * Shows the user's profile in a dialog-style activity and lets the user replace the profile photo.
 * A tap on the photo opens a source chooser, then the camera or the gallery once any needed
 * permission is granted. The returned image is rotated by its EXIF data and checked by on-device
 * face detection. When no face is found, a Cloud Vision safe-search request runs in
 * SafeSearchTask. Accepted images go to a square UCrop crop, whose output is uploaded as multipart
 * data and handled by ProfileUploadCallback. cameraImageUri links openCamera to the result that
 * follows, and request codes route every result back here.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.CountryFlags;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils.LoadListener;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.LoadingDialog;
import com.elrelin.coloradaptinglivewallpaper.dialog.PhotoSourceDialog;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.vision.face.FaceDetectorWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;
import com.loopj.android.http.RequestParams;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The profile views, loading dialog, handler and interstitial ad are package-visible fields
 * because ProfileUploadCallback and ShowUploadedProfileTask reach into them after an upload.
 */
public class MyProfileDialogActivity extends BaseDialogActivity{

    /**
     * Request codes for startActivityForResult and for permission requests; onActivityResult and
     * onRequestPermissionsResult branch on them, and the name editor uses the literal 102.
     */
    private static final int REQUEST_SELECT_IMAGE_FROM_GALLERY = 100;
    private static final int REQUEST_SELECT_IMAGE_FROM_CAMERA = 101;
    private static final int REQUEST_IMAGE_PICK_PERMISSION = 101;
    private static final int REQUEST_CAMERA_PERMISSION = 103;

    /** Cloud Vision host of the safe-search check; a setting, so runs can point it at a local server. */
    static String visionRootUrl = System.getProperty("visionRootUrl", "https://vision.googleapis.com/");

    /**
     * Shown when a cropped image is handed to the upload, and dismissed by every outcome of it,
     * including ProfileUploadCallback's success and failure paths.
     */
    LoadingDialog loadingDialog;
    ImageView defaultProfileImage;
    ImageView myProfileImage;
    /**
     * Decoded from the stored profile bytes in onCreate and recycled in onDestroy; it stays null
     * when no stored image exists.
     */
    private Bitmap profileBitmap;
    /**
     * Set by createImageUri just before the camera launches and cleared at the end of every
     * onActivityResult, so it only refers to the capture whose result comes next.
     */
    private Uri cameraImageUri;

    /**
     * Created while the activity is constructed on the main thread, so the ShowUploadedProfileTask
     * that ProfileUploadCallback posts here runs where views may be touched.
     */
    Handler handler = new Handler();
    InterstitialAd interstitialAd;
    /**
     * Kept so onStop can dismiss a rationale dialog that is still showing; each showAlertDialog
     * call overwrites it.
     */
    private AlertDialog dialog;

    /**
     * Builds the camera output target: a time-stamped JPEG in a profile folder on external
     * storage, with the folder created on demand.
     */
    private Uri createImageUri() {
        String path = Environment.getExternalStorageDirectory() + "/.argo/profile";
        File f_path = new File(path);
        if(!f_path.exists()){
            f_path.mkdirs();
        }
        Uri mImageCaptureUri;
        try {
            // Names have one-second resolution, so two captures within the same second target the
            // same file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            String mImagePath = path + File.separator + timeStamp + ".jpg";
            File file = new File(mImagePath);

            // Before Android N a plain file URI is used; from N on the file goes through the
            // FileProvider authority, because file URIs cannot be handed to another app there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mImageCaptureUri = Uri.fromFile(file);
            } else {
                mImageCaptureUri = FileProvider.getUriForFile(this, "com.elrelin.coloradaptinglivewallpaper.provider", file);
            }
            // Stored in the field because onActivityResult reads the photo from this URI, not from
            // the result intent.
            cameraImageUri = mImageCaptureUri;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If building the URI throws, the method returns whatever the field held before, which is
        // often null.
        return cameraImageUri;
    }

    /**
     * Requests a 1:1 ratio. A NumberFormatException is only logged and returns the builder
     * unchanged, so cropping still goes ahead without the ratio.
     */
    private static UCrop applyAspectRatio(UCrop uCrop) {
        try {
            return uCrop.withAspectRatio(1, 1);
        } catch (NumberFormatException e) {
            DebugLog.error();
            return uCrop;
        }
    }

    /**
     * Runs on the calling thread. If faces are found, listener.onFinish is called once.
     * If the bitmap is null or no face is found, listener.onStart is called once.
     */
    private void detectFaces(Bitmap bitmap, final LoadListener<Void> listener) {
        // Uses Play services face detection with all landmarks and no tracking, on the bitmap
        // passed in. The detector is built for each call and released on both return paths before
        // the listener runs.
        DebugLog.debug();
        byte[] jpegData = AppUtils.bitmapToJpegBytes(bitmap);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 6;
        Bitmap cameraBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        FaceDetectorWrapper faceDetector = new FaceDetectorWrapper(new FaceDetector.Builder(getApplicationContext())
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build());
        if(bitmap != null) {
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();

            DebugLog.debug();
            // Each entry of the SparseArray is one detected face, and its size decides which
            // listener method runs.
            SparseArray<Face> faces = faceDetector.detect(frame);
            DebugLog.debug();
            new StringBuilder().append("face detecting... ").append(faces.size());
            DebugLog.debug();

            if(faces.size() > 0) {
                for (int i = 0 ; i < faces.size() ; i++) {
                    final Face face = faces.valueAt(i);
                    long faceDetectionMask = 1;
                    List<Landmark> landmarkList = face.getLandmarks();
                    Iterator<Landmark> landmarks = landmarkList.iterator();
                    while(landmarks.hasNext()){
                        final Landmark landmark = landmarks.next();
                        String type="unknown";
                        // The label only feeds the debug text; types without a case stay
                        // "unknown".
                        switch (landmark.getType()){
                            case Landmark.LEFT_CHEEK:
                                type = "left cheek";
                                break;
                            case Landmark.LEFT_EYE:
                                type = "left eye";
                                break;
                            case Landmark.LEFT_MOUTH:
                                type = "left mouth";
                                break;
                            case Landmark.BOTTOM_MOUTH:
                                type = "mouth";
                                break;
                            case Landmark.RIGHT_CHEEK:
                                type = "right cheek";
                                break;
                            case Landmark.RIGHT_EYE:
                                type = "right eye";
                                break;
                            case Landmark.RIGHT_MOUTH:
                                type = "right mouth";
                                break;
                            case Landmark.NOSE_BASE:
                                type = "nose";
                                break;
                        }
                        new StringBuilder().append("landmark type : ").append(landmark.getType()).append(" , ")
                                .append(type).append(" , ").append(landmark.getPosition());
                        DebugLog.debug();
                        // Each landmark multiplies the value by 2 to the power of its type, so the
                        // result is 2 raised to the sum of the types; types 4 and 10 give 16 ×
                        // 1024 = 16384.
                        faceDetectionMask *= (long)Math.pow(2, landmark.getType());
                    }
                    new StringBuilder().append(faceDetectionMask);
                    new StringBuilder().append(listener);
                    new StringBuilder().append("face mask state :  , ").append(1105).append(" , ").append(faceDetectionMask);
                    DebugLog.debug();
                }
                // A found face counts as success, reported once however many faces there are. In
                // checkImageSafety this goes straight to cropping.
                faceDetector.release();
                listener.onFinish();
                return;
            }
        }

        // Reached when the bitmap is null or no face is found; in checkImageSafety onStart means
        // the safe-search check is needed.
        faceDetector.release();
        listener.onStart();
    }

    /**
     * Launches the system camera with EXTRA_OUTPUT set to a fresh URI from createImageUri. Without
     * the camera permission it requests it instead, and onRequestPermissionsResult calls back here
     * once it is granted.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.CAMERA,
                    getString(R.string.LN_CALL_AUTH_CAM),
                    REQUEST_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageUri());
            // NO_USER_ACTION keeps this launch from counting as the user leaving, so
            // onUserLeaveHint is not triggered.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, REQUEST_SELECT_IMAGE_FROM_CAMERA);
        }
    }

    /**
     * Follows the same permission pattern as openCamera, with READ_EXTERNAL_STORAGE; the chooser
     * lists apps that can return an image through ACTION_GET_CONTENT.
     */
    private void openGallery() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    "Storage read permission is needed to pick files.",
                    REQUEST_IMAGE_PICK_PERMISSION);
        } else {
            Intent pickIntent = new Intent();
            pickIntent.setType("image/*");
            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
            // CATEGORY_OPENABLE limits the results to URIs that can be opened as a stream.
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), REQUEST_SELECT_IMAGE_FROM_GALLERY);
        }
    }

    /**
     * Screens a picked or captured image before cropping. The bitmap is resized with a limit of
     * 800, and a null result ends the flow silently. A detected face leads straight to cropImage.
     * Otherwise a one-image safe-search batch is sent by SafeSearchTask: SAFE crops, and any other
     * result shows the improper-photo toast.
     */
    private void checkImageSafety(final Uri imageUri, Bitmap bitmap) {
        final Bitmap scaledImage = AppUtils.resizeBitmap(bitmap, 800);
        if (scaledImage != null) {
            detectFaces(scaledImage, new LoadListener<Void>() {
                @Override
                public void onStart() {
                    // no face found: ask Cloud Vision safe search before cropping
                    try {
                        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
                        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

                        // The initializer supplies the key plus the package and certificate
                        // headers for every request this Vision client sends.
                        CloudVisionInitializer initializer = new CloudVisionInitializer(MyProfileDialogActivity.this, "YOUR_CLOUD_VISION_API_KEY");
                        Vision.Builder builder = new Vision.Builder(httpTransport, jsonFactory, null);
                        builder.setVisionRequestInitializer(initializer);
                        // The root comes from the visionRootUrl system property, with the public
                        // endpoint as the default.
                        builder.setRootUrl(visionRootUrl);

                        Vision vision = builder.build();

                        BatchAnnotateImagesRequest batchAnnotateImagesRequest =
                                new BatchAnnotateImagesRequest();
                        batchAnnotateImagesRequest.setRequests(new AnnotateRequestList(MyProfileDialogActivity.this, scaledImage));

                        Vision.Images.Annotate annotateRequest =
                                vision.images().annotate(batchAnnotateImagesRequest);
                        annotateRequest.setDisableGZipContent(true);
                        // execute() runs the request on an AsyncTask worker thread; the listener
                        // methods run later on the main thread from onPostExecute.
                        new MyProfileDialogActivity.SafeSearchTask(MyProfileDialogActivity.this, annotateRequest, new LoadListener<Void>() {
                            @Override
                            public void onStart() {
                                AppUtils.showToastFromResource(MyProfileDialogActivity.this, R.string.LN_FRIEND_PROFILE_PHOTE_IMPROPER);
                            }

                            @Override
                            public void onFinish() {
                                cropImage(imageUri);
                            }
                        }).execute();
                    } catch (final IOException e) {
                        // An IOException while building the request ends the flow here with
                        // neither a toast nor a crop.
                        new StringBuilder().append("failed to make API request because of other IOException ")
                                .append(e.getMessage());
                    }
                }

                @Override
                public void onFinish() {
                    cropImage(imageUri);
                }
            });
        }
    }

    /**
     * Starts a UCrop session that writes a square JPEG of at most 960 × 960 at quality 90 to a
     * fresh cache file. UCrop reports back through onActivityResult with UCrop.REQUEST_CROP, which
     * starts the upload.
     */
    private void cropImage(Uri imageUri) {
        UCrop uCrop = applyAspectRatio(UCrop.of(imageUri, createCacheImageUri()))
                .withMaxResultSize(960, 960);


        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        // The color is parsed as ARGB, so the alpha 0x66 = 102/255 is about 40% black over the
        // status bar.
        options.setStatusBarColor(Color.parseColor("#66000000"));
        options.setToolbarTitle("");
        // With the bottom controls hidden, the user gets no aspect-ratio, rotate or scale tabs.
        options.setHideBottomControls(true);
        uCrop = uCrop.withOptions(options);

        uCrop.start(MyProfileDialogActivity.this);
    }

    /**
     * Static so that ImageSourceSelectionListener can reach the private open methods; source
     * values other than camera and album are ignored.
     */
    public static void onImageSourceChosen(MyProfileDialogActivity self, int source) {
        if (source == PhotoSourceDialog.SourceSelectedListener.SOURCE_VALUE_CAMERA) self.openCamera();
        else if (source == PhotoSourceDialog.SourceSelectedListener.SOURCE_VALUE_ALBUM) self.openGallery();
    }

    /**
     * When the system says a rationale should be shown, a dialog explains the permission first.
     * Only its OK button requests the permission, and Cancel drops the attempt. Otherwise the
     * permission is requested directly. Results arrive in onRequestPermissionsResult with
     * requestCode.
     */
    private void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog("Permission needed", rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MyProfileDialogActivity.this,
                                    new String[]{permission}, requestCode);
                        }
                    }, "OK", "Cancel");

        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    private void showAlertDialog(String title, String message, DialogInterface.OnClickListener onPositiveButtonClickListener,
                                 String positiveText, String negativeText) {
        dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, onPositiveButtonClickListener)
                .setNegativeButton(negativeText, null)
                .show();
    }

    /**
     * Returns a file URI in the app cache directory, named by the current second, for UCrop to
     * write the crop to; it returns null if building the URI throws.
     */
    private Uri createCacheImageUri() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            File cachePath = getCacheDir();
            return Uri.fromFile(new File(cachePath, timeStamp + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the prepared annotate request off the main thread and turns the safe-search verdict
     * into a callback. The activity is held through a weak reference, so a pending request does
     * not keep it reachable.
     */
    static final class SafeSearchTask extends AsyncTask<Object, Void, String> {
        private final WeakReference<MyProfileDialogActivity> activityRef;
        private Vision.Images.Annotate annotateRequest;
        private LoadListener<Void> callback;

        SafeSearchTask(MyProfileDialogActivity activity, Vision.Images.Annotate annotate,
                       LoadListener<Void> callback) {
            activityRef = new WeakReference<>(activity);
            annotateRequest = annotate;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                BatchAnnotateImagesResponse response = annotateRequest.execute();
                // Only the first response is read, which matches the single request built by
                // AnnotateRequestList.
                AnnotateImageResponse imageResponse = response.getResponses().get(0);
                SafeSearchAnnotation annotation = imageResponse.getSafeSearchAnnotation();
                if (annotation != null) {
                    new StringBuilder().append("safeSearchAnnotation").append(annotation.toString());
                    String racy = annotation.getRacy();
                    String adult = annotation.getAdult();

                    // Any likelihood from POSSIBLE upwards counts as unsafe, first for adult and
                    // then for racy. For example, adult UNLIKELY with racy POSSIBLE returns
                    // UNSAFE, and both UNLIKELY returns SAFE.
                    boolean adultContent =
                            adult.equals("POSSIBLE") || adult.equals("LIKELY") ||
                                    adult.equals("VERY_LIKELY");
                    if (adultContent) {
                        return "UNSAFE";
                    }
                    boolean racyContent =
                            racy.equals("POSSIBLE") || racy.equals("LIKELY") ||
                                    racy.equals("VERY_LIKELY");
                    if (racyContent) {
                        return "UNSAFE";
                    } else {
                        return "SAFE";
                    }
                }
                // No annotation yields null, which onPostExecute treats like any other result that
                // is not SAFE.
                return null;
            } catch (GoogleJsonResponseException e) {
                new StringBuilder().append("failed to make API request because ")
                        .append(e.getContent());
            } catch (IOException e) {
                new StringBuilder().append("failed to make API request because of other IOException ")
                        .append(e.getMessage());
            }
            // This error text is not "SAFE", so a failed request also ends in the improper-photo
            // toast.
            return "Cloud Vision API request failed. Check logs for details.";
        }

        @Override
        protected void onPostExecute(String result) {
            MyProfileDialogActivity activity = activityRef.get();
            // Only the exact string SAFE calls onFinish and so the crop; null, UNSAFE and error
            // text all call onStart.
            if(result!=null&&result.equals("SAFE")){
                callback.onFinish();
            }else{
                callback.onStart();
            }
        }
    }

    /**
     * Routes each result by request code. Gallery and camera images go to checkImageSafety, the
     * crop result goes to the upload, and the name editor's result refreshes the label. A UCrop
     * error is shown as a toast. The camera URI is cleared last, whatever the outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SELECT_IMAGE_FROM_GALLERY) {
                // The gallery returns a content URI. FileUtils.getPath turns it into a file path
                // for decodeFile and ExifInterface; a URI it cannot read gives no path.
                Uri imageUri = data.getData();
                String inImagePath = imageUri == null ? null : FileUtils.getPath(getApplicationContext(), imageUri);
                if (inImagePath != null) {
                    // Decoded at full size; AppUtils.rotateByExif gets a null ExifInterface when
                    // reading the tags fails.
                    Bitmap bm = BitmapFactory.decodeFile(inImagePath);

                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(inImagePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bm = AppUtils.rotateByExif(bm, exif);
                    checkImageSafety(imageUri, bm);
                } else {
                    AppUtils.showToast(this, "Cannot retrieve selected image");
                }
            } else if (requestCode == REQUEST_SELECT_IMAGE_FROM_CAMERA) {
                // The capture's result intent is not read; the photo comes from the URI that was
                // handed to the camera.
                Uri imageUri = cameraImageUri;
                if (imageUri != null) {
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                        ExifInterface exif = null;
                        try {
                            // From N on the URI is a FileProvider content URI, so EXIF is read
                            // from a stream; before N it is a file URI that FileUtils maps to a
                            // path.
                            exif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                    new ExifInterface(getContentResolver().openInputStream(imageUri)) :
                                    new ExifInterface(FileUtils.getPath(getApplicationContext(), imageUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        bm = AppUtils.rotateByExif(bm, exif);
                        checkImageSafety(imageUri, bm);
                    } catch (IOException e) {
                        // An unreadable capture ends here without a toast.
                        new StringBuilder().append("Image picking failed because ").append(e.getMessage());
                    }
                }else {
                    AppUtils.showToast(this, "Cannot retrieve selected image");
                }
            }else if (requestCode == UCrop.REQUEST_CROP) {//profile image crop complete requestCode
                // Shown before the upload starts; each branch below, or ProfileUploadCallback,
                // dismisses it.
                loadingDialog.show();
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    RequestParams params = new RequestParams();

                    File file = new File(resultUri.getPath());

                    // The extension comes from the path text: "profile.jpg" gives "jpg" and then
                    // "image/jpeg", while an unknown extension leaves mimeType null.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(resultUri.getPath());
                    String mimeType = null;
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }

                    long fileSize = file.length();

                    // Integer division truncates, so 2600 bytes gives 2 KB; the value only goes
                    // into the log text.
                    long fileSizeInKB = fileSize / 1024;

                    new StringBuilder().append("file size : ").append(fileSize).append(" , ")
                            .append(fileSizeInKB).append(" KB, ").append(resultUri.getPath())
                            .append(" , mimeType : ").append(mimeType);
                    DebugLog.info();

                    // Falls back to a wildcard image type so the multipart part always carries a
                    // content type.
                    if (mimeType == null) mimeType = "image/*";

                    try {
                        // put throws FileNotFoundException when the cropped file is missing, and
                        // the catch turns that into a retry toast.
                        params.put("profileImage", file, mimeType);
                        params.setForceMultipartEntityContentType(true);

                        // The callback gets the file and the URI so it can store the bytes and
                        // display the new photo once the server accepts them.
                        ApiClient.getInstance().updateProfile(params, new ProfileUploadCallback(this, this, file, resultUri));
                    } catch (FileNotFoundException e) {
                        loadingDialog.dismiss();
                        AppUtils.showToastFromResource(MyProfileDialogActivity.this, R.string.LN_RETRY);
                    }
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(this, "Cannot retrieve cropped image", Toast.LENGTH_SHORT).show();
                }
            }
            //닉네임 변경한 경우
            else if(requestCode==102){
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // Reads the name that the editor stored in AppConfig.currentUser; a null
                        // name leaves the label as it was.
                        String changedUserName = AppConfig.currentUser.getUserName();
                        if(changedUserName!=null){
                            TextView userName = (TextView) findViewById(R.id.profile_user_name);
                            userName.setText(changedUserName);
                        }
                    }
                });
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // UCrop.getError reads the Throwable that UCrop put into the result intent; when there
            // is none, a generic message is shown.
            final Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                DebugLog.error();
                Toast.makeText(MyProfileDialogActivity.this, cropError.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MyProfileDialogActivity.this, "Unexpected error", Toast.LENGTH_SHORT).show();
            }
        }

        // Runs for every result, including cancelled ones, so a stale camera URI is never reused.
        cameraImageUri = null;
    }

    /**
     * Creates and loads a new interstitial. When a shown ad closes, a fresh one is loaded, so
     * ShowUploadedProfileTask may find one ready the next time.
     */
    private void loadInterstitialAd() {
        //load interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_full));

        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
    }

    /**
     * setContentView must run before the findViewById calls, and AppDatabase.init before any
     * getInstance call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_activity_my_profile);
        loadInterstitialAd();
        setStatusBarColor(getResources().getColor(R.color.colorPrimary));

        loadingDialog = new LoadingDialog(this);

        defaultProfileImage = (ImageView) findViewById(R.id.default_profile_img);
        myProfileImage = (ImageView) findViewById(R.id.my_profile_img);
        myProfileImage.setScaleX(1.0f);
        myProfileImage.setScaleY(1.0f);

        AppDatabase.init(getApplicationContext());
        byte[] profileImage = AppDatabase.getInstance().getProfileImg(AppConfig.userName);
        // With stored bytes, the decoded photo is shown; otherwise a default drawable is shown and
        // the photo view is hidden.
        if(profileImage!=null) {
            profileBitmap = BitmapFactory.decodeByteArray(profileImage, 0, profileImage.length);
            myProfileImage.setImageBitmap(profileBitmap);
        }else{
            // A genderCode of "F" selects the female default image. Anything else, including
            // null, selects the male one.
            if(AppConfig.genderCode!=null&&AppConfig.genderCode.equals("F")){
                defaultProfileImage.setImageResource(R.drawable.img_profile_woman_big);
            }else{
                defaultProfileImage.setImageResource(R.drawable.img_profile_man_big);
            }

            myProfileImage.setVisibility(View.GONE);
            defaultProfileImage.setVisibility(View.VISIBLE);
        }

        View profileChangeImage = findViewById(R.id.my_profile_change_img);
        profileChangeImage.setOnClickListener(new ProfileImageClickListener(this));

        TextView myIdView = (TextView) findViewById(R.id.my_id_view);
        // The ID shown is "AM" followed by the user name, and ProfileIdLongClickListener copies
        // exactly this text.
        myIdView.setText("AM"+AppConfig.userName);

        View dismiss = findViewById(R.id.user_profile_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
        View myIdContainer = findViewById(R.id.my_id_container);
        myIdContainer.setOnLongClickListener(new ProfileIdLongClickListener(this, myIdView));

        View profileNameContainer = findViewById(R.id.profile_name_container);
        profileNameContainer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent userNameDialog = new Intent(MyProfileDialogActivity.this, ChangeNameDialogActivity.class);
                // 102 is matched in onActivityResult to refresh the name label.
                startActivityForResult(userNameDialog, 102);
            }
        });

        // The in-memory current user is preferred; the database copy is loaded only when it is
        // null.
        UserInfo user = AppConfig.currentUser;
        if(user==null) {
            user = AppDatabase.getInstance().getUser(AppConfig.userName);
        }

        TextView userName = (TextView) findViewById(R.id.profile_user_name);
        userName.setText(user.getUserName());
        TextView regionName = (TextView) findViewById(R.id.profile_region_name);
        // A locale with an empty language and this country code gives the country's name in US
        // English; for example, "FR" becomes "France".
        regionName.setText(new Locale("",user.getCountryCode()).getDisplayCountry(Locale.US));
        // The upper-cased code must match a CountryFlags.CountryFlag constant name, because
        // valueOf throws for any other value.
        CountryFlags.CountryFlag flag = CountryFlags.CountryFlag.valueOf(user.getCountryCode().toUpperCase(Locale.US));
        Glide.with((Activity) this)
                .load(Integer.valueOf(flag.flagResId))
                .fitCenter()
                .into((ImageView)findViewById(R.id.profile_region_flag));

        TextView likeIt = (TextView) findViewById(R.id.preview_like_count);
        // A null like count is shown as "0".
        likeIt.setText((user.getLikeItCount()!=null)?user.getLikeItCount():"0");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Frees the bitmap decoded in onCreate once the screen is gone.
        if(profileBitmap!=null)profileBitmap.recycle();
    }

    /**
     * Reruns openCamera or openGallery when the first grant result is positive, and a denial does
     * nothing. The camera case breaks and reaches super, while the gallery case returns before it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
            case REQUEST_IMAGE_PICK_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a rationale dialog that is still on screen when the activity stops.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
