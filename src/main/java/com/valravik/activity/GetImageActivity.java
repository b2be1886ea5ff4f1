/*
 * Captures a photo with the camera or picks one from the gallery, sends it through a system crop
 * activity, shows the cropped image and uploads it either as the avatar or as a photo. Control
 * moves through a chain of activity results. onCreate launches the capture or the pick, and that
 * result is passed to doCropImage. The crop result builds the screen, and the upload button then
 * starts a background task that posts the crop file and finishes with a result intent. The
 * returnData field decides whether the crop is written straight to the crop file or comes back as
 * a bitmap that writeBitmapToLocal saves to that same file, so both upload paths read one path.
 * Both temporary images sit in the external storage root and are deleted in onDestroy.
 */
package com.valravik.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Photo;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ImageCacheUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GetImageActivity extends TnActivity{
    /**
     * The three request codes tell onActivityResult which round trip has returned: pick, crop or
     * camera.
     */
    private final int CHOOSE_FROM_STORAGE = 1;
    private final int ON_CROP_IMAGE = 2;
    private final int PICK_FROM_CAMERA = 3;
    private boolean upload_avatar = false;//上传是否为头像，如果为头像，上传api则不同
    /**
     * When true, the crop activity is asked to return a bitmap in the "data" extra instead of
     * writing to the crop file. It is set by makeCompatibleMobile, overwritten by every
     * doCropImage call and reset to false once a returned bitmap has been handled.
     */
    private boolean returnData = false;
    /**
     * Stops the picker from being launched twice; it is set when the picker starts and cleared
     * after a file-mode crop result.
     */
    private boolean doChoosePhotoAction = false;
    private ImageView imageView;
    private Button uploadButton;
    private Button cancelButton;
    private Button cropButton;
    private ProgressBar progressBar;
    /**
     * Only the left top-bar button acts, by closing the activity; the right button does nothing.
     */
    private TopBarView.TopBarButtonListener topBarClickListener = new TopBarView.TopBarButtonListener() {

        @Override
        public void onTopBarRightButtonClicked() {

        }

        @Override
        public void onTopBarLeftButtonClicked() {
            finish();
        }
    };
    private OnClickListener uploadButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The "upload_avatar" launch extra picks the server call, and both calls upload the
            // same crop file.
            if(upload_avatar) doUploadAvatar();
            else doUploadPhoto();
        }
    };
    private OnClickListener cropButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A re-crop starts again from the camera's temporary file, using whichever crop mode
            // is current in returnData.
            doCropImage(Uri.fromFile(getOutputFile()), returnData);
        }
    };
    private OnClickListener cancelButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras default to false, so a plain launch takes a camera photo and uploads it as a
        // photo.
        boolean isPick = getIntent().getBooleanExtra("pick", false);
        upload_avatar = getIntent().getBooleanExtra("upload_avatar", false);
        // This must run before the capture, because the camera result passes the returnData it
        // sets on to doCropImage.
        makeCompatibleMobile();
        // The "create" flag is kept in preferences, so it survives the activity being recreated
        // while the camera or gallery is in front. It stops the capture or pick being started a
        // second time. onDestroy resets it unless the activity is being recreated.
        if(!isCreate()){
            setCreate(true);
            if(isPick) doChoosePhotoAction();
            else
                doTakePhotoAction();
        }
    }

    /**
     * Turns on bitmap-return crop mode for one set of brand and model substrings. Null Build
     * fields count as empty strings, so they never match.
     */
    private void makeCompatibleMobile(){
        String blands = Build.BRAND == null?"":Build.BRAND.toLowerCase();
        String models = Build.MODEL == null?"":Build.MODEL.toLowerCase();
        if(blands.contains("moto") && (models.contains("me") || models.contains("xt301"))){
            returnData = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored and nothing further is launched.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case ON_CROP_IMAGE:
                    // The views exist only from this point on, so the upload and crop buttons can
                    // be used only after a crop has returned.
                    initialContentView();
                    if(!returnData) {
                        // In file mode, a missing crop file means the crop activity did not write
                        // it, so the crop is run again with returnData true.
                        if(getOutputCropFile().exists()) {
                            imageView.setImageDrawable(Drawable.createFromPath(
                                    getOutputCropFileName()));
                        } else {
                            doCropImage(Uri.fromFile(getOutputFile()), true);
                        }
                        doChoosePhotoAction = false;
                    } else {
                        // In bitmap mode, the returned bitmap is saved to the crop file so that
                        // the upload reads the same path as in file mode.
                        Parcelable p = data.getParcelableExtra("data");
                        if(p != null && p instanceof Bitmap) {
                            if(writeBitmapToLocal((Bitmap) p, getOutputCropFile())){
                                imageView.setImageDrawable(Drawable.createFromPath(
                                        getOutputCropFileName()));
                            } else {
                                Toast.makeText(this, getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.crop_image_fail),  Toast.LENGTH_LONG).show();
                        }
                        returnData = false;
                    }

                    break;
                case CHOOSE_FROM_STORAGE:
                    // A pick result with no data is dropped. Otherwise the picked content URI is
                    // cropped in file mode.
                    if(data != null) {
                        doCropImage(data.getData(), false);
                    }
                    break;
                case PICK_FROM_CAMERA:
                    // The camera has already written the photo to the temporary file named in
                    // EXTRA_OUTPUT.
                    doCropImage(Uri.fromFile(getOutputFile()), returnData);
                    break;
            }
        }
    }

    private void doTakePhotoAction(){
        final Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(getOutputFile()));
        startActivityForResult(intent, PICK_FROM_CAMERA);

    }
    /**
     * The file names are fixed, so each run overwrites the previous images.
     */
    private File getOutputFile(){
        return new File(Environment.getExternalStorageDirectory(), "output_temp_image.jpg");
    }

    private File getOutputCropFile(){
        return new File(Environment.getExternalStorageDirectory(), "output_crop_image.jpg");
    }
    private String getOutputCropFileName() {
        return getOutputCropFile().getAbsolutePath();
    }

    private void doChoosePhotoAction(){
        if(doChoosePhotoAction) return;
        doChoosePhotoAction = true;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // This first targets one named gallery picker component. If starting it throws, the
        // component is cleared and a system chooser is shown for the generic image request
        // instead.
        intent.setClassName("com.android.camera", "com.android.camera.GalleryPicker");
        try {
            this.startActivityForResult(intent, CHOOSE_FROM_STORAGE);
        } catch (Exception e) {
            intent.setComponent(null);
            this.startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.choose_photo_type)), CHOOSE_FROM_STORAGE);
        }

    }
    /**
     * Only delegates to the superclass.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * The parameter is copied into the field, so the ON_CROP_IMAGE handler knows which mode this
     * crop was started in.
     */
    private void doCropImage(Uri data, boolean returnData) {
        this.returnData = returnData;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        // The crop is held to a 3:4 aspect ratio and scaled to 300 by 400 pixels.
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 400);
        intent.putExtra("noFaceDetection", false);
        // The old crop file is removed first, so the exists() check in onActivityResult reflects
        // only this crop.
        getOutputCropFile().delete();
        if(returnData){
            intent.putExtra("return-data", true);
        } else {
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(getOutputCropFile()));
        }
        // Three known crop components are tried in turn. Each one that fails to start throws and
        // falls through to the next. If all fail, an implicit chooser with an empty title is used.
        try {
            intent.setClassName("com.android.camera", "com.android.camera.CropImage");
            startActivityForResult(intent, ON_CROP_IMAGE);
            return;
        } catch (Exception ex) {
        }
        try {
            intent.setClassName("com.cooliris.media",
                    "com.cooliris.media.CropImage");
            startActivityForResult(intent, ON_CROP_IMAGE);
            return;
        } catch (Exception exc) {
        }
        try {
            intent.setClassName("com.android.gallery",
                    "com.android.camera.CropImage");
            startActivityForResult(intent, ON_CROP_IMAGE);
            return;
        } catch (Exception exce) {
        }
        intent.setComponent(null);
        this.startActivityForResult(Intent.createChooser(intent, ""),
                ON_CROP_IMAGE);
    }

    private void initialContentView(){
        // Swaps in the upload screen and wires the three buttons to their listeners.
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
     * Hides the buttons while uploading and posts the crop file with the current session. On
     * success it registers the local crop file in ImageCacheUtil under the returned URL, returns
     * that URL as "avatar_url" with RESULT_OK and finishes. A null or failed result restores the
     * buttons and hides the progress bar.
     */
    private void doUploadAvatar() {
        Toast.makeText(this, R.string.uploading, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.VISIBLE);
        AsyncTask<Integer, Void, NetResult<String>> task = new AsyncTask<Integer, Void, NetResult<String>>(){

            @Override
            protected void onPreExecute() {
                uploadButton.setVisibility(View.GONE);
                cropButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }

            @Override
            protected NetResult<String> doInBackground(Integer... params) {
                return NetAccess.updatAvatar(AppFactory.getSession(), getOutputCropFileName());
            }

            @Override
            protected void onPostExecute(NetResult<String> result) {
                if(result != null && result.isSuccess()){
                    Toast.makeText(GetImageActivity.this, R.string.update_avatar_success, Toast.LENGTH_LONG).show();
                    ImageCacheUtil.putToCache(result.getResult(), getOutputCropFileName());
                    Intent data = new Intent();
                    data.putExtra("avatar_url", result.getResult());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(GetImageActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    cropButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        };
        // The argument is not read by doInBackground.
        task.execute(0);
    }
    /**
     * Same flow as doUploadAvatar, except that success also needs a non-null Photo. The Photo's
     * original and thumbnail keys both map to the one local crop file, and the Photo is returned
     * in the "photo" extra.
     */
    private void doUploadPhoto() {
        Toast.makeText(this, R.string.uploading, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.VISIBLE);
        AsyncTask<Integer, Void, NetResult<Photo>> task = new AsyncTask<Integer, Void, NetResult<Photo>>(){

            @Override
            protected void onPreExecute() {
                uploadButton.setVisibility(View.GONE);
                cropButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }

            @Override
            protected NetResult<Photo> doInBackground(Integer... params) {
                return NetAccess.uploadPhoto(AppFactory.getSession(), getOutputCropFileName());
            }

            @Override
            protected void onPostExecute(NetResult<Photo> result) {
                if(result != null && result.isSuccess() && result.getResult() != null){
                    Toast.makeText(GetImageActivity.this, R.string.upload_success, Toast.LENGTH_LONG).show();
                    Photo photo = result.getResult();
                    ImageCacheUtil.putToCache(photo.getOriginal(), getOutputCropFileName());
                    ImageCacheUtil.putToCache(photo.getThumbnail(), getOutputCropFileName());
                    Intent data = new Intent();
                    data.putExtra("photo", photo);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(GetImageActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    cropButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        };
        task.execute(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared so the next launch starts a capture or pick again, but kept while the
        // activity is only recreated for a configuration change. Both temporary images are removed.
        if (getChangingConfigurations() == 0) {
            setCreate(false);
        }
        getOutputFile().delete();
        getOutputCropFile().delete();
    }
    /**
     * getPreferences is private to this activity. commit writes synchronously, so the flag is
     * stored before the camera or gallery is launched.
     */
    private void setCreate(boolean bool){
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        sp.edit().putBoolean("create", bool).commit();
    }
    private boolean isCreate(){
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        return sp.getBoolean("create", false);
    }
    /**
     * Replaces the file with a JPEG of the bitmap at quality 100. It returns false only when an
     * exception is thrown. Errors while closing are ignored and do not change the result.
     */
    private boolean writeBitmapToLocal(Bitmap bitmap, File imageFile) {
        boolean ret = true;
        FileOutputStream os = null;
        try {
            if (imageFile.exists()) {
                imageFile.delete();
            }
            imageFile.createNewFile();
            os = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Exception e) {
            ret = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                    os.flush();
                } catch (IOException ex) {
                }
            }
        }
        return ret;
    }
}
