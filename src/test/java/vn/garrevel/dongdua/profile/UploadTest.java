package vn.garrevel.dongdua.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.util.SparseArray;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import vn.garrevel.dongdua.JobTestBase;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.DongDuaApp;

public class UploadTest extends JobTestBase {
    /** Test side only: the face detector's answer, as Google Play services on a phone would give it. */
    @Implements(FaceDetector.class)
    public static class Faces {
        static int count = 1;

        @Implementation
        protected boolean isOperational() {
            return true;
        }

        @Implementation
        protected SparseArray<Face> detect(Frame frame) {
            SparseArray<Face> faces = new SparseArray<>();
            for (int i = 0; i < count; i++) {
                faces.put(i, new Face(i, new PointF(), 50, 50, 0, 0, 0, new Landmark[0], new Contour[0], 1, 1, 1, 0));
            }
            return faces;
        }
    }

    /** Test side only: decodes the picked image as a phone does (Robolectric's own answer is a blank 100x100). */
    @Implements(android.provider.MediaStore.Images.Media.class)
    public static class Decoded {
        @Implementation
        protected static android.graphics.Bitmap getBitmap(android.content.ContentResolver cr, Uri url) throws java.io.IOException {
            try (java.io.InputStream in = cr.openInputStream(url)) {
                return android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(in.readAllBytes()));
            }
        }
    }

    File jpeg(int w, int h, int orientation) throws Exception {
        File f = new File(activity.getFilesDir(), "pick" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    void pick(Uri uri) {
        click(R.id.upload_image_screen_choose_image);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("CHOOSER " + chooser.intent + " extra=" + chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT) + " code=" + chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    @Config(shadows = {Faces.class, Decoded.class})
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void upload() throws Exception {
        newUser("Minh Thu", 1);
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        awaitScreen(PersonalScreen.class);
        click(R.id.personal_screen_add_image_bt);
        awaitScreen(UploadImageScreen.class);
        File j = jpeg(1000, 600, ExifInterface.ORIENTATION_ROTATE_90);
        Uri u = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(u, () -> { try { return new java.io.FileInputStream(j); } catch (Exception e) { throw new RuntimeException(e); } });
        System.out.println("MODE " + org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode.class)
            );
        pick(u);
        System.out.println("DLG " + dialogMessage());
        System.out.println("btn " + ((android.widget.Button) view(R.id.upload_image_screen_choose_image)).getText() + " avatar=" + DongDuaApp.getUser_2().getAvatar());
        System.out.println("cache " + Arrays.toString(activity.getCacheDir().list()));
        File dir = new File(System.getProperty("dongdua.storage.dir"), "upload/images/v2/" + DongDuaApp.getUser_2().getFirebaseUid());
        for (File f : dir.listFiles()) {
            java.awt.image.BufferedImage img = ImageIO.read(f);
            System.out.println("stored " + f + " " + (img == null ? "null" : img.getWidth() + "x" + img.getHeight()));
        }
        click(R.id.upload_image_screen_exit);
        awaitScreen(PersonalScreen.class);
        System.out.println("idx " + ((android.widget.TextView) view(R.id.personal_screen_img_index)).getText() + " " + ((android.widget.TextView) view(R.id.personal_screen_set_avatar_bt_title)).getText());
    }
}
