/*
 * Lets the signed-in user pick a gallery image, checks that it contains a face, and uploads it. A
 * click on the choose button sets the busy state and opens a content chooser. onActivityResult
 * then hands the returned Uri to ProcessImage, which runs on a background thread: it rotates the
 * image per EXIF, shrinks it, runs face detection, writes a JPEG to the cache and starts a
 * Firebase Storage upload. When that upload succeeds, UploadImageTask asks the server to register
 * the stored path, may make the image the avatar, and restores the idle buttons. updateProgress
 * and showProgress hold the busy state that each stage switches.
 */
package vn.garrevel.dongdua.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import esse.dongdua.common.Image;
import esse.dongdua.common.RequestResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.client.RestClient;

public class UploadImageScreen extends CommonScreen {
    Button uploadButton;
    /**
     * Mirrors the busy state last set by updateProgress; it is true from a click on choose until
     * the work ends or fails.
     */
    boolean showProgress = false;

    @Override
    public boolean hasShowToolBar() {
        return false;
    }

    @Override
    public String myTitle() {
        return "Upload ảnh";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.upload_image_screen, container, false);
        // Starts idle, with exit and choose shown and the progress view hidden.
        updateProgress(false);
        return rootView;
    }

    /**
     * While status is true, exit and choose are hidden so no second pick or exit can start during
     * processing; false reverses this. It reads rootView, so onCreateView must have run first.
     */
    void updateProgress(boolean status) {
        showProgress = status;
        if (status) {
            rootView.findViewById(R.id.upload_image_screen_exit).setVisibility(View.GONE);
            rootView.findViewById(R.id.upload_image_screen_choose_image).setVisibility(View.GONE);
            rootView.findViewById(R.id.upload_image_screen_progress).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.upload_image_screen_exit).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.upload_image_screen_choose_image).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.upload_image_screen_progress).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        uploadButton = rootView.findViewById(R.id.upload_image_screen_choose_image);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Busy state is set before the chooser opens; a cancelled pick resets it in
                // onActivityResult.
                updateProgress(true);
                onChooseImageFile();
            }
        });
        rootView.findViewById(R.id.upload_image_screen_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitUpload();
            }
        });
    }
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; only the
     * gallery code is sent from this class.
     */
    public static final int ACTION_CODE_PICK_FROM_GALERY = 1;
    public static final int ACTION_CODE_PICK_FROM_CAMERA = 2;
    void onChooseImageFile() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT is limited to image MIME types and wrapped in a chooser titled with
        // the Vietnamese prompt.
        startActivityForResult(Intent.createChooser(intent, "Chọn ảnh"), ACTION_CODE_PICK_FROM_GALERY);

    }
    /**
     * Leaves this screen by swapping in PersonalScreen through MainActivity.
     */
    void onExitUpload() {
        PersonalScreen screen = new PersonalScreen();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.replaceScreen(screen);
    }

    @Override
    public void onActivityResult(int request_id, int resultCode, Intent data) {
        Log.i(TAG, "request=" + request_id + " resultCode=" + resultCode);
        // The outer switch is on the result code: any non-OK result, such as a cancelled pick,
        // returns to idle and passes on to super.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (request_id) {
                    case ACTION_CODE_PICK_FROM_CAMERA:
                        break;
                    case ACTION_CODE_PICK_FROM_GALERY:
                        this.updateProgress(true);
                        // Content Uri of the picked image; the background task opens it twice.
                        Uri uri = data.getData();
                        ProcessImage processImage = new ProcessImage();
                        processImage.execute(uri);
                        break;
                }
                break;
            default:
                updateProgress(false);
                super.onActivityResult(request_id, resultCode, data);
        }
    }

    /**
     * Returns code 0 once the upload has been started, not finished. Any non-zero code is an error
     * whose desc onPostExecute shows; completion is reported through the upload listeners instead.
     */
    class ProcessImage extends AsyncTask<Uri, Integer, RequestResponse> {

        @Override
        protected RequestResponse doInBackground(Uri... uris) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel, half of ARGB_8888, which limits memory for
                // large photos.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                InputStream in = null;
                ExifInterface exif = null;
                try {
                    in = getActivity().getContentResolver().openInputStream(uris[0]);
                    // ExifInterface consumes this first stream, which is why the image is decoded
                    // from a freshly opened stream below.
                    exif = new ExifInterface(in);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
                this.publishProgress(10);
                int rotate = 0;
                // An image whose EXIF could not be read counts as upright.
                int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Log.i(TAG, "orientation=" + orientation);
                // Only the 90, 180 and 270 degree tags set a rotation; normal, undefined and
                // mirrored values leave rotate at 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_UNDEFINED:
                        rotate = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
                in = getActivity().getContentResolver().openInputStream(uris[0]);
                Bitmap imageBitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                this.publishProgress(30);
                int width = imageBitmap.getWidth();
                int height = imageBitmap.getHeight();

                Log.i(TAG, "image size:" + width + "-" + height);
                // Only images wider than 800 px are scaled: first to 800 wide keeping the aspect
                // ratio, then height is capped at 1280. E.g. 1600x3000: height becomes
                // 3000*800/1600=1500, which is over 1280, so width becomes
                // (int)(800*1280/1500)=682 and height 1280. Sizes are checked before rotation.
                if (width > 800) {
                    int th = 800;
                    height = (int) ((double) height * th / width);
                    width = 800;
                    if (height > 1280) {
                        width = (int)(width * 1280.0/height);
                        height = 1280;
                    }

                    imageBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
                }

                this.publishProgress(50);

                if (rotate != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);

                    // Rotation comes before face detection so the detector sees the upright image.
                    imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                }
                this.publishProgress(60);

                // Accurate mode with all landmarks and every face, not only the most prominent
                // one; tracking is off since a single still frame is checked.
                FaceDetector faceDetector = new FaceDetector.Builder(getActivity())
                        .setTrackingEnabled(false).setLandmarkType(FaceDetector.ALL_LANDMARKS).setMode(FaceDetector.ACCURATE_MODE)
                        .setProminentFaceOnly(false).build();

                // When the Play services detector cannot be used, the user gets an error and
                // nothing is uploaded.
                if (!faceDetector.isOperational()) {
                    faceDetector.release();
                    return new RequestResponse(-999, "Không thiết lập được chế độ nhận diện khuôn mặt");
                }
                Frame frame = new Frame.Builder().setBitmap(imageBitmap).build();
                SparseArray<Face> faces = faceDetector.detect(frame);

                this.publishProgress(70);
                // Images with no detected face are rejected before anything is written or
                // uploaded.
                if(faces.size() == 0) {
                    Log.i(TAG, "Khong tim thay khuon mat");
                    faceDetector.release();
                    return new RequestResponse(-999, "Không tìm thấy khuôn mặt bạn trong bức ảnh. Vui lòng chọn bức ảnh có khuôn mặt bạn. Lưu ý: các bức ảnh có khuôn mặt tươi cười sẽ dễ được nhận diện hơn!");
                }
                faceDetector.release();

                Log.i(TAG, "last image size:" + width + "-" + height);
                File file = null;

                // The name combines the user id and the current millisecond, so repeated uploads
                // get distinct cache files.
                file = new File(getActivity().getCacheDir() + "/dongdua_tmp_" + DongDuaApp.getLoggedInUser().getId() + System.currentTimeMillis() + ".jpg");

                FileOutputStream fOut = new FileOutputStream(file);
                Log.d(TAG, "saving photo file");
                // Quality 100 keeps the resized image at full JPEG quality; the scaling above
                // bounds its size.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();

                this.publishProgress(90);

                int iMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                String sMonth = "" + iMonth;
                int len = sMonth.length();
                // Path under the storage prefix, grouped per Firebase user. The same string,
                // without upload/images/, is sent to the server by UploadImageTask.
                final String filePath = "v2/"+DongDuaApp.getLoggedInUser().getFirebaseUid() + "/" + file.getName();

                FirebaseStorage storage = DongDuaApp.getFirebaseStorage();
                StorageReference storageRef = storage.getReference();
                Uri uri = Uri.fromFile(file);
                StorageReference storeRef = storageRef.child("upload/images/" + filePath);
                UploadTask uploadTask = storeRef.putFile(uri);

                // These listeners run on the main thread after doInBackground has already
                // returned. Success chains to the server call; failure shows the storage error and
                // returns to idle.
                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        UploadImageTask task = new UploadImageTask();
                        task.execute(filePath);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) mainActivity.showDialogFragment("Lỗi", exception.getMessage());
                        updateProgress(false);
                    }
                });

                return new RequestResponse(0, "Success");
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(RequestResponse result) {
            // Code 0 leaves the busy state on, since the upload listeners end it.
            if (result.getCode() != 0) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.showDialogFragment("Lỗi", result.getDesc());
                updateProgress(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Ignores the values; each publish only reasserts the busy view on the UI thread.
            updateProgress(true);
        }
    }
    /**
     * Registers an already uploaded storage path with the server through the shared RestClient. On
     * success, the response desc is the new Image as JSON.
     */
    class UploadImageTask extends AsyncTask<String, Integer, RequestResponse> {
        int numOfFace = 0;

        @Override
        protected RequestResponse doInBackground(String... strings) {
            Log.i(TAG, "doInBackground");
            this.publishProgress(1);
            try {
                RestClient client = DongDuaApp.getClient();

                // Parameter l carries the path relative to upload/images/.
                client.addParam("l", strings[0]);
                String result = client.callAPI("create_image_after_upload");
                Log.i(TAG, "result:" + result);
                return DongDuaApp.gson.fromJson(result, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "onProgressUpdate");
        }

        @Override
        protected void onPostExecute(RequestResponse result) {
            Log.i(TAG, "onPostExecute");
            if (result.getCode() == 0) {
                Image image = DongDuaApp.gson.fromJson(result.getDesc(), Image.class);

                long avatar = DongDuaApp.getLoggedInUser().getAvatar();
                // With avatar id 0 the new image is passed to SetAvatarTask; any other value
                // leaves the avatar unchanged.
                if (avatar == 0) {
                    SetAvatarTask avatarTask = new SetAvatarTask(mainActivity, image, null);
                    avatarTask.execute();
                }


                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.showDialogFragment("Đong Đưa", "Chúc mừng bạn đã tải ảnh thành công. Bạn có có thể tải thêm ảnh khác!");
                // Relabels the choose button so the user can upload another image.
                uploadButton.setText("Tải thêm ảnh khác");


            } else if (getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showDialogFragment("Lỗi", result.getDesc());
            }
            // Runs for both outcomes, ending the busy state that began at the click.
            updateProgress(false);
        }
    }
}
