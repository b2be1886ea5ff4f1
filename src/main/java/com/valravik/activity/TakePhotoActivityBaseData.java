/*
 * Takes an image from the camera or a content picker, passes it through a 3:4 crop, and uploads
 * the cropped result as an avatar or a photo. The flow is driven by startActivityForResult.
 * onCreate opens the camera or picker, onActivityResult hands either result to invokeCropPhoto,
 * and the crop result builds the screen, shows the bitmap and writes it as JPEG to
 * Config.TEMP_FILENAME. The upload button sends that file through NetAccess. On success it caches
 * the returned values against the temp file and returns them with RESULT_OK. A non-OK result at
 * any step finishes the activity.
 */
package com.valravik.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Photo;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.Config;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ImageCacheUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照或选取图片并裁剪，然后上传为用户头像或照片。
 *
 */
public class TakePhotoActivityBaseData extends TnActivity {

    /**
     * Request codes that tell onActivityResult which of the startActivityForResult calls is
     * answering.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_ORIGINAL = 2;
    private static final int CHOOSE_FROM_STORAGE = 3;

    /**
     * Input for the crop step: the camera's output file URI, or the content URI returned by the
     * picker.
     */
    private Uri mImageCaptureUri;
    private ImageView imageView;
    private Button uploadButton, cancelButton, cropButton;
    private ProgressBar progressBar;
    /**
     * Read from the launching intent's upload_avatar extra; it picks which upload runs when the
     * upload button is pressed.
     */
    private boolean upload_avatar = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A true pick extra opens the chooser, otherwise the camera. No layout is set yet; it is
        // inflated only after a crop result arrives.
        boolean isPick = getIntent().getBooleanExtra("pick", false);
        upload_avatar = getIntent().getBooleanExtra("upload_avatar", false);

        if (isPick) {
            doChoosePhotoAction();
        } else {
            doTakePhotoAction();
        }
    }

    /**
     * Called from the crop result. The views it finds are used by both upload tasks, and the
     * upload button exists only once this has run.
     */
    private void initialContentView() {
        setContentView(R.layout.upload_image);
        
        TopBarView.addTopBarLogic(this, topBarClickListener, new int[]{View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE});
        TopBarView.setCenterText(this, getString(R.string.handle_photo));
        
        imageView = (ImageView) findViewById(R.id.imageView);
        uploadButton = (Button) findViewById(R.id.upload_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cropButton = (Button) findViewById(R.id.recrop_button);
        
        uploadButton.setOnClickListener(uploadButtonClickListener);
        cancelButton.setOnClickListener(cancelButtonClickListener);
        cropButton.setOnClickListener(cropButtonClickListener);
        
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
    }
    
    /**
     * The toast and progress bar appear at once; onPreExecute then hides all three buttons, so no
     * crop, cancel or second upload can start while the request runs.
     */
    private void doUploadAvatar() {
        Toast.makeText(this, R.string.uploading, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.VISIBLE);

        new AsyncTask<Integer, Void, NetResult<String>>() {
            @Override
            protected void onPreExecute() {
                uploadButton.setVisibility(View.GONE);
                cropButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }

            @Override
            protected NetResult<String> doInBackground(Integer... params) {
                // Sends the file that onActivityResult wrote from the cropped bitmap, using the
                // current session.
                return NetAccess.updatAvatar(AppFactory.getSession(), Config.TEMP_FILENAME);
            }

            @Override
            protected void onPostExecute(NetResult<String> result) {
                // On avatar failure the buttons are shown again, as in the photo path.
                if (result != null && result.isSuccess()) {
                    Toast.makeText(TakePhotoActivityBaseData.this, R.string.update_avatar_success, Toast.LENGTH_LONG).show();
                    // Caches the local temp file under the value the server returned.
                    ImageCacheUtil.putToCache(result.getResult(), Config.TEMP_FILENAME);
                    
                    Intent intent = new Intent();
                    // The caller gets the server's returned value under the avatar_url extra.
                    intent.putExtra("avatar_url", result.getResult());
                    TakePhotoActivityBaseData.this.setResult(Activity.RESULT_OK, intent);
                    TakePhotoActivityBaseData.this.finish();
                } else {
                    Toast.makeText(TakePhotoActivityBaseData.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    cropButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        }.execute(0);
    }

    private void doUploadPhoto() {
        Toast.makeText(this, R.string.uploading, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.VISIBLE);

        // Same sequence as the avatar upload, except the result is a Photo object rather than a
        // single string.
        new AsyncTask<Integer, Void, NetResult<Photo>>() {
            @Override
            protected void onPreExecute() {
                uploadButton.setVisibility(View.GONE);
                cropButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }

            @Override
            protected NetResult<Photo> doInBackground(Integer... params) {
                return NetAccess.uploadPhoto(AppFactory.getSession(), Config.TEMP_FILENAME);
            }

            @Override
            protected void onPostExecute(NetResult<Photo> result) {
                // Success also needs a non-null Photo, because its original and thumbnail values
                // are used right after.
                if (result != null && result.isSuccess() && null != result.getResult()) {
                    Toast.makeText(TakePhotoActivityBaseData.this, R.string.upload_success, Toast.LENGTH_LONG).show();
                    Photo photo = result.getResult();
                    // The original and the thumbnail entries both point at the same local cropped
                    // file.
                    ImageCacheUtil.putToCache(photo.getOriginal(), Config.TEMP_FILENAME);
                    ImageCacheUtil.putToCache(photo.getThumbnail(), Config.TEMP_FILENAME);
                    
                    Intent intent = new Intent();
                    // Passing a Photo as an extra compiles only if Photo is Serializable or
                    // Parcelable.
                    intent.putExtra("photo", photo);
                    TakePhotoActivityBaseData.this.setResult(Activity.RESULT_OK, intent);
                    TakePhotoActivityBaseData.this.finish();
                } else {
                    Toast.makeText(TakePhotoActivityBaseData.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    cropButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        }.execute(0);
    }

    /**
     * EXTRA_OUTPUT asks the camera to write the full image to the temp file, and that URI is kept
     * as the crop input.
     */
    private void doTakePhotoAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mImageCaptureUri = Uri.fromFile(new File(Config.TEMP_FILENAME));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            // No camera app available; nothing to do
        }
    }

    private void doChoosePhotoAction() {
        // Limits the picker to openable content of any image type, wrapped in a chooser.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), CHOOSE_FROM_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel or failure in the camera, picker or crop step ends the activity without setting a
        // result here.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        switch (requestCode) {
            // The camera wrote to mImageCaptureUri, so the crop reads that file.
            case PICK_FROM_CAMERA:
                invokeCropPhoto();
                break;
            case CROP_FROM_ORIGINAL:
                // The layout is rebuilt on every crop result, including one started from the
                // re-crop button.
                initialContentView();
                // The crop returns the bitmap inline in the data extra because return-data was
                // set; missing extras end the activity.
                Bundle extras = data.getExtras();
                if (extras == null) {
                    finish();
                    return;
                }
                Bitmap photo = extras.getParcelable("data");

                imageView.setImageBitmap(photo);

                // Writes the cropped bitmap over the temp file as JPEG at quality 100; both
                // uploads read this file. deleteOnExit only marks the file for removal when the VM
                // ends, so the write goes ahead.
                File f = new File(Config.TEMP_FILENAME);
                try {
                    f.deleteOnExit();
                    f.createNewFile();

                    FileOutputStream fOut = new FileOutputStream(f);
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    f.deleteOnExit();
                }

                InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(imageView, InputMethodManager.SHOW_IMPLICIT);
                break;
            case CHOOSE_FROM_STORAGE:
                // The picker's content URI replaces the camera URI as crop input; with no data
                // only a toast is shown and the activity stays.
                if (data != null) {
                    mImageCaptureUri = data.getData();
                    invokeCropPhoto();
                } else {
                    Toast.makeText(this, R.string.choose_photo_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            // Any other request code ends the activity.
            default:
                finish();
                break;
        }
    }

    /**
     * Builds a com.android.camera.action.CROP intent with a 3:4 crop box and a 300 by 400 pixel
     * output bitmap, returned in the result's data extra. Going through a chooser means the user
     * picks the cropping app each time.
     */
    private void invokeCropPhoto() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(mImageCaptureUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        // 300 by 400 keeps the 3:4 ratio set by aspectX and aspectY, so the crop box and the
        // output size agree.
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 400);
        intent.putExtra("noFaceDetection", true); // no face detection then
        intent.putExtra("return-data", true);

        startActivityForResult(Intent.createChooser(intent, "裁剪您的图片"), CROP_FROM_ORIGINAL);
    }
    
    /* OnClickListeners */
    private TopBarView.TopBarButtonListener topBarClickListener = new TopBarView.TopBarButtonListener() {
        public void onTopBarRightButtonClicked() {
        }

        // Finishes without setting a result, the same as the cancel button.
        public void onTopBarLeftButtonClicked() {
            TakePhotoActivityBaseData.this.finish();
        }
    };

    private View.OnClickListener uploadButtonClickListener = new View.OnClickListener() {

        // Chooses the upload by the upload_avatar flag read in onCreate.
        public void onClick(View v) {
            if (upload_avatar) {
                doUploadAvatar();
            } else {
                doUploadPhoto();
            }
        }
    };

    private View.OnClickListener cropButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Crops the same source URI again; the new result rewrites the temp file and rebuilds
            // the view.
            invokeCropPhoto();
        }
    };

    private View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // With no result set, the caller receives RESULT_CANCELED.
            finish();
        }
    };

}
