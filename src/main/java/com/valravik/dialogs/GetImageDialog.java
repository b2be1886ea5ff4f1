/*
 * Gets a 3:4 cropped image from either the camera or a picked file and hands the cropped file to
 * an OnPickImageListener. Each chosen option starts an activity for result. The host activity must
 * forward its onActivityResult calls here. A camera or storage result leads to a crop request, and
 * a crop result leads to the listener. The raw camera image and the crop use fixed file names in
 * external storage, so each new pick overwrites the last, and onDestroy deletes both.
 */
package com.valravik.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.valravik.R;

import java.io.File;

public class GetImageDialog {

    /**
     * Request codes matched in onActivityResult; they must stay distinct from each other and from
     * any other codes the host activity uses.
     */
    private final int CHOOSE_FROM_STORAGE = 1;
    private final int ON_CROP_IMAGE = 2;
    private final int PICK_FROM_CAMERA = 3;

    private Activity activity;
    private AlertDialog dialog;

    private OnPickImageListener listener;

    public void setOnPickImageListener(OnPickImageListener listener) {
        this.listener = listener;
    }

    /**
     * 创建获取图片的方式对话框
     * @param activity
     */
    public GetImageDialog(Activity activity) {
        // Order matters: index 0 is the camera and index 1 is storage in the switch below.
        String[] items = new String[]{activity.getString(R.string.capture_image_in_mobile), activity.getString(R.string.local_image_in_mobile)};
        this.activity = activity;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_photo_type)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                doTakePhotoAction();
                                break;
                            case 1:
                                doChoosePhotoAction();
                                break;
                        }
                    }
                }).create();
    }

    public void show() {
        dialog.show();
    }

    public void cancel() {
        dialog.cancel();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not RESULT_OK is dropped at any step, so the listener is not called and
        // no message is shown.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_CAMERA:
                    // The camera wrote to the file named in EXTRA_OUTPUT, so that file is cropped
                    // rather than the returned intent's data.
                    doCropImage(Uri.fromFile(getOutputFile()));
                    break;
                case CHOOSE_FROM_STORAGE:
                    doCropImage(data.getData());
                    break;
                case ON_CROP_IMAGE:
                    // The crop file is deleted before every crop request, so finding it here means
                    // the crop activity actually wrote output.
                    if (getOutputCropFile().exists()) {
                        if (listener != null)
                            listener.onPick(getOutputCropFile());
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.crop_image_fail), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    private void doTakePhotoAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Names the temp file as the capture target so the PICK_FROM_CAMERA result can read the
        // image back from it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getOutputFile()));
        activity.startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private File getOutputFile() {
        return new File(Environment.getExternalStorageDirectory(), "output_temp_image.jpg");
    }

    private File getOutputCropFile() {
        return new File(Environment.getExternalStorageDirectory(), "output_crop_image.jpg");
    }

    private void doChoosePhotoAction() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // First tries the built-in gallery picker; if that activity is missing, the same intent is
        // retried without an explicit component, and if that also throws, a system chooser is
        // shown.
        intent.setClassName("com.android.camera", "com.android.camera.GalleryPicker");
        try {
            activity.startActivityForResult(intent, CHOOSE_FROM_STORAGE);
        } catch (ActivityNotFoundException activitynotfoundexception) {
            try {
                intent.setComponent(null);
                activity.startActivityForResult(intent, CHOOSE_FROM_STORAGE);
            } catch (Exception e) {
                activity.startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSE_FROM_STORAGE);
            }
        }
    }

    private void doCropImage(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        // Asks for a 3:4 crop scaled to 300 by 400 pixels, written to the crop file.
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 400);

        intent.putExtra("noFaceDetection", false);
        // Removing a stale crop lets onActivityResult tell a crop that produced nothing from one
        // that succeeded.
        getOutputCropFile().delete();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getOutputCropFile()));

        // Each known crop activity is tried in turn on ActivityNotFoundException; the last resort
        // clears the component and lets the user choose any app that handles the crop action.
        try {
            intent.setClassName("com.android.camera", "com.android.camera.CropImage");
            activity.startActivityForResult(intent, ON_CROP_IMAGE);
        } catch (ActivityNotFoundException exception) {
            try {
                intent.setClassName("com.cooliris.media", "com.cooliris.media.CropImage");
                activity.startActivityForResult(intent, ON_CROP_IMAGE);
            } catch (ActivityNotFoundException exception1) {
                try {
                    intent.setClassName("com.android.gallery", "com.android.camera.CropImage");
                    activity.startActivityForResult(intent, ON_CROP_IMAGE);
                } catch (ActivityNotFoundException exception3) {
                    intent.setComponent(null);
                    activity.startActivityForResult(Intent.createChooser(intent, ""), ON_CROP_IMAGE);
                }
            }
        }
    }

    /**
     * Deletes both working files; meant for the host activity's onDestroy.
     */
    public void onDestroy() {
        getOutputFile().delete();
        getOutputCropFile().delete();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public interface OnPickImageListener {

        void onPick(File imageFile);

    }
}
