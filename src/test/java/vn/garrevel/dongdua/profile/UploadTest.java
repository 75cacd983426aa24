/*
 * Drives image upload from the profile page. pick() answers the app's image chooser with a Uri to
 * a JPEG made by jpeg(), and the Faces shadow decides how many faces the detector reports. Each
 * result is checked in the dialog text, the user's Storage folder, the backend's image list and
 * the logged-in user's avatar. Faces.count is static state that a test sets before every pick. The
 * first test installs that shadow with native graphics; the second runs without it and expects the
 * app's detector-setup failure message. openUpload() must run before pick(), since pick() taps a
 * button on UploadImageScreen.
 */
package vn.garrevel.dongdua.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import esse.dongdua.common.Image;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.JobTestBase;
import vn.garrevel.dongdua.R;

/** Image upload (UploadImageScreen) from the own profile page, against the backend and Storage stand-ins. */
public class UploadTest extends JobTestBase {
    /** Test side only: the face detector's answer, as Google Play services on a phone would give it. */
    @Implements(FaceDetector.class)
    public static class Faces {
        /**
         * Number of faces that detect returns; being static, tests set it directly, and it keeps
         * its value between picks until it is changed.
         */
        static int count;

        @Implementation
        protected boolean isOperational() {
            // Reported as operational, so the app goes on to call detect.
            return true;
        }

        @Implementation
        protected SparseArray<Face> detect(Frame frame) {
            // Keys run from 0 to count-1, with one placeholder Face each, so a count of 0 gives an
            // empty array; the tests vary only how many are returned.
            SparseArray<Face> faces = new SparseArray<>();
            for (int i = 0; i < count; i++) {
                faces.put(i, new Face(i, new PointF(), 50, 50, 0, 0, 0, new Landmark[0], new Contour[0], 1, 1, 1, 0));
            }
            return faces;
        }
    }

    /**
     * Writes a blank RGB JPEG of the given size under a unique name in the files folder, then
     * stores the EXIF orientation tag so the app has to honour it; for example, 1000x600 with
     * ROTATE_90 stands as 600 wide and 1000 high once rotated.
     */
    File jpeg(int width, int height, int orientation) throws Exception {
        File file = new File(activity.getFilesDir(), "picked" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Taps "choose" and answers the chooser with the image, as the gallery would. */
    void pick(Uri uri) {
        click(R.id.upload_image_screen_choose_image);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // The result is delivered against the chooser intent so it reaches that same request, with
        // RESULT_OK and the Uri as its data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Goes from the drawer to PersonalScreen, then through its add-image button to
     * UploadImageScreen.
     */
    void openUpload() {
        nav(R.id.nav_profile);
        awaitScreen(PersonalScreen.class);
        click(R.id.personal_screen_add_image_bt);
        awaitScreen(UploadImageScreen.class);
    }

    /**
     * Uploads land under upload/images/v2/<firebase uid>; listFiles gives null while that folder
     * does not exist yet, which is mapped to an empty array so a count of 0 can be asserted.
     */
    File[] uploadedFiles() {
        File[] files = new File(System.getProperty("dongdua.storage.dir"),
                "upload/images/v2/" + DongDuaApp.getLoggedInUser().getFirebaseUid()).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Both buttons being visible means the screen is ready for the next pick.
     */
    boolean buttonsShown() {
        return view(R.id.upload_image_screen_choose_image).getVisibility() == View.VISIBLE
                && view(R.id.upload_image_screen_exit).getVisibility() == View.VISIBLE;
    }

    /**
     * Native graphics mode decodes and scales real pixels, which the width and height checks below
     * rely on.
     */
    @Test
    @Config(shadows = Faces.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadRotatesScalesStoresAndFirstBecomesAvatar() throws Exception {
        newUser("Minh Thu", 1);
        openUpload();
        // With no faces, the app refuses the picture: a dialog explains why, the buttons return
        // and nothing is stored.
        Faces.count = 0;
        pick(Uri.fromFile(jpeg(600, 400, ExifInterface.ORIENTATION_NORMAL)));
        assertTrue(dialogMessage().startsWith("Không tìm thấy khuôn mặt bạn trong bức ảnh."));
        assertTrue(buttonsShown());
        assertEquals(0, uploadedFiles().length);

        Faces.count = 1;
        // Rotated by 90 degrees, the 1000x600 file stands 600x1000; it is stored at 480x800, so
        // both sides are scaled by 0.8.
        pick(Uri.fromFile(jpeg(1000, 600, ExifInterface.ORIENTATION_ROTATE_90)));
        assertEquals("Chúc mừng bạn đã tải ảnh thành công. Bạn có có thể tải thêm ảnh khác!", dialogMessage());
        // The first upload becomes the avatar without a tap; the wait ends once the user has a
        // non-zero avatar.
        waitUntil("first image as avatar", () -> DongDuaApp.getLoggedInUser().getAvatar() > 0);
        assertEquals("Tải thêm ảnh khác", text(R.id.upload_image_screen_choose_image));
        assertTrue(buttonsShown());
        File[] files = uploadedFiles();
        assertEquals(1, files.length);
        // A copy under the same file name is also kept in the cache folder.
        assertTrue(new File(activity.getCacheDir(), files[0].getName()).exists());
        BufferedImage stored = ImageIO.read(files[0]);
        assertEquals(480, stored.getWidth());
        assertEquals(800, stored.getHeight());
        Image[] images = DongDuaApp.gson.fromJson(call("get_image_list"), Image[].class);
        // The backend link is the Storage path below upload/images/: "v2/", then the uid, then the
        // file name.
        assertEquals("v2/" + DongDuaApp.getLoggedInUser().getFirebaseUid() + "/" + files[0].getName(), images[0].getLink());
        long avatar = images[0].getId();
        assertEquals(avatar, DongDuaApp.getLoggedInUser().getAvatar());

        File portrait = jpeg(900, 2000, ExifInterface.ORIENTATION_NORMAL);
        Uri content = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FileInputStream(portrait);
            } catch (IOException e) {
                // The supplier cannot throw checked exceptions, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        pick(content);
        assertTrue(dialogMessage().startsWith("Chúc mừng"));
        assertEquals(2, uploadedFiles().length);
        for (File file : uploadedFiles()) {
            // Skips the first upload; the new 900x2000 portrait, with no rotation, is stored at
            // 576x1280, so both sides are scaled by 0.64.
            if (!file.getName().equals(files[0].getName())) {
                assertEquals(576, ImageIO.read(file).getWidth());
                assertEquals(1280, ImageIO.read(file).getHeight());
            }
        }
        // A later upload leaves the avatar on the first image.
        assertEquals(avatar, DongDuaApp.getLoggedInUser().getAvatar());

        // Back on PersonalScreen, the pager shows the first of the two images, and that image is
        // the avatar.
        click(R.id.upload_image_screen_exit);
        awaitScreen(PersonalScreen.class);
        assertEquals("1/2", text(R.id.personal_screen_img_index));
        assertEquals("Avatar", text(R.id.personal_screen_set_avatar_bt_title));
    }

    /**
     * There is no Faces shadow here, and the app reports that face detection could not be set up.
     */
    @Test
    public void cancelledPickAndInoperativeDetectorBringTheButtonsBack() throws Exception {
        newUser("Bảo Ngọc", 1);
        openUpload();
        // A cancelled chooser that returns no data must just bring the buttons back.
        click(R.id.upload_image_screen_choose_image);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(buttonsShown());
        // Even a valid picture then fails at the detector, leaving no stored file, an empty
        // backend list and no avatar.
        pick(Uri.fromFile(jpeg(300, 300, ExifInterface.ORIENTATION_NORMAL)));
        assertEquals("Không thiết lập được chế độ nhận diện khuôn mặt", dialogMessage());
        assertTrue(buttonsShown());
        assertEquals(0, uploadedFiles().length);
        assertEquals("[]", call("get_image_list"));
        assertEquals(0, DongDuaApp.getLoggedInUser().getAvatar());
    }
}
