/*
 * Drives the user's own profile page end to end. Each test creates an account and images through
 * backend calls, opens PersonalScreen from the home drawer, then taps buttons and dialogs. It
 * checks the screen's labels together with the logged-in user, the backend's image list, the files
 * under the Storage folder and the database "updates" feed. The helper uploaded() writes both
 * halves of an upload: the backend record, and a one-byte file at the path stored() derives from
 * its link, so a deletion can be checked by whether that file exists. feed() depends on settle()
 * to deliver its database callback before it returns.
 */
package vn.garrevel.dongdua.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import esse.dongdua.common.Image;
import esse.dongdua.common.Update;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.JobTestBase;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.home.HomeTabHost;

/** Own profile page (PersonalScreen) from the drawer, against the backend and Storage stand-ins. */
public class ProfileTest extends JobTestBase {
    /**
     * Maps an image to its file: the root from the system property dongdua.storage.dir, then
     * "upload/images/" and the link, so a link "v2/t/123a.jpg" gives
     * root/upload/images/v2/t/123a.jpg.
     */
    static File stored(Image image) {
        return new File(System.getProperty("dongdua.storage.dir"), "upload/images/" + image.getLink());
    }

    /** An image as an earlier upload leaves it: the Storage file and the backend's record. */
    static Image uploaded(String name) throws Exception {
        // System.nanoTime() in the link keeps two uploads with the same name apart; the backend
        // answers with the created image as JSON, read back with the app's gson so the id and link
        // match what the app itself sees.
        Image image = DongDuaApp.gson.fromJson(call("create_image_after_upload", "l", "v2/t/" + System.nanoTime() + name), Image.class);
        // Files.write does not create folders, so the parent path under the storage root is made
        // first.
        stored(image).getParentFile().mkdirs();
        // A single byte is enough, because the tests only check whether the file exists.
        Files.write(stored(image).toPath(), new byte[]{1});
        return image;
    }

    /**
     * Needs an account made first; start() then lands on HomeTabHost, and the drawer's profile
     * item opens the PersonalScreen that is returned.
     */
    PersonalScreen openProfile() {
        start();
        awaitScreen(HomeTabHost.class);
        nav(R.id.nav_profile);
        return awaitScreen(PersonalScreen.class);
    }

    /**
     * True while the notice frame is visible, which the tests expect exactly when the account has
     * no avatar.
     */
    boolean noAvatarNotice() {
        return view(R.id.personal_screen_add_image_notify_frame).getVisibility() == View.VISIBLE;
    }

    /**
     * Title and enabled state are checked together: "Đặt Avatar" and enabled while the shown image
     * can become the avatar, "Avatar" and disabled when it already is, as the tests below assert.
     */
    void assertAvatarButton(String title, boolean enabled) {
        assertEquals(title, text(R.id.personal_screen_set_avatar_bt_title));
        assertEquals(enabled, view(R.id.personal_screen_set_avatar_bt).isEnabled());
    }

    List<Update> feed() {
        List<Update> list = new ArrayList<>();
        // A one-time read of the "updates" node; the callback adds each child as an Update.
        FirebaseDatabase.getInstance().getReference().child("updates").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) list.add(child.getValue(Update.class));
            }

            // Errors are ignored, so a failed read returns an empty list and the caller's anyMatch
            // fails.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener only runs once queued work is processed, so without settle() the list would
        // come back still empty.
        settle();
        return list;
    }

    /**
     * Takes the most recent dialog and checks that it is showing the delete-confirmation question,
     * so the caller can press one of its buttons.
     */
    AlertDialog confirmDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bạn có chắc chắn xóa ảnh này không?", String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
        return dialog;
    }

    @Test
    public void ownProfileSetsAvatarIntoFeedAndShowsProfileLayer() throws Exception {
        newUser("Lan Anh", 1);
        // Only l1 and l2 appear in the page's location label, "Ba Đình, Hà Nội"; l3 is not part of
        // it.
        call("update_location", "lat", 21.03, "long", 105.85, "l1", "Ba Đình", "l2", "Hà Nội", "l3", "Việt Nam");
        // first is uploaded before the second image, so it is page 1 of "1/2" when the pager
        // opens.
        Image first = uploaded("a.jpg");
        uploaded("b.jpg");
        openProfile();
        assertEquals("1/2", text(R.id.personal_screen_img_index));
        assertEquals("Ba Đình, Hà Nội", text(R.id.personal_screen_location_tv));
        // With no avatar yet, the notice shows and the button offers to set one.
        assertTrue(noAvatarNotice());
        assertTrue(text(R.id.personal_screen_add_image_notify_tv).startsWith("Bạn chưa đặt ảnh đại diện"));
        assertAvatarButton("Đặt Avatar", true);

        // Sets the shown image, first, as the avatar; waitUntil polls until the logged-in user
        // carries its id, and settle() lets the screen redraw before the labels are read.
        click(R.id.personal_screen_set_avatar_bt);
        waitUntil("set_avatar", () -> DongDuaApp.getLoggedInUser().getAvatar() == first.getId());
        settle();
        assertAvatarButton("Avatar", false);
        assertFalse(noAvatarNotice());
        assertEquals("1/2", text(R.id.personal_screen_img_index));
        // Setting the avatar must also post a change-avatar Update to the feed that names this
        // user and the image.
        long me = DongDuaApp.getLoggedInUser().getId();
        assertTrue(feed().stream().anyMatch(u -> u.getUser_id() == me
                && u.getUpdate_type() == Update.UPDATE_TYPE_CHANGE_AVATAR && u.getImage() == first.getId()));

        ((ViewPager) view(R.id.personal_screen_view_image_pager)).setCurrentItem(1);
        // Paging to the second image, which is not the avatar, turns the index to "2/2" and
        // re-enables the button.
        settle();
        assertEquals("2/2", text(R.id.personal_screen_img_index));
        assertAvatarButton("Đặt Avatar", true);

        // View-profile opens a sliding layer that hosts ViewProfileScreen as a child fragment; the
        // close button hides it with GONE.
        click(R.id.personal_screen_view_profile);
        assertEquals(View.VISIBLE, view(R.id.personal_screen_sliding_layout).getVisibility());
        assertTrue(shown().getChildFragmentManager().findFragmentById(R.id.view_friend_screen_profile_fragment) instanceof ViewProfileScreen);
        click(R.id.personal_screen_close_sliding);
        assertEquals(View.GONE, view(R.id.personal_screen_sliding_layout).getVisibility());

        // The guest account: the stand-in never hands out id 7, so the in-app user takes it here.
        DongDuaApp.getLoggedInUser().setId(7);
        // With id 7, the add-image button only shows the guest message dialog, and the page stays
        // on PersonalScreen.
        click(R.id.personal_screen_add_image_bt);
        assertEquals("Bạn đang là Khách thăm quan. Vui lòng đăng ký tài khoản mới để thực hiện chức năng này!", dialogMessage());
        assertTrue(shown() instanceof PersonalScreen);
        DongDuaApp.getLoggedInUser().setId(me);
    }

    @Test
    public void deleteAsksRemovesAvatarImageAndRefusesTheLast() throws Exception {
        newUser("Quang Huy", 0);
        Image avatar = uploaded("a.jpg"), other = uploaded("b.jpg");
        // The avatar is set through the backend before the page opens, so it starts on "Avatar"
        // with the button disabled.
        call("set_avatar", "aid", avatar.getId());
        openProfile();
        assertAvatarButton("Avatar", false);
        assertFalse(noAvatarNotice());

        // Cancelling the confirmation keeps both pages and the avatar's file.
        click(R.id.personal_screen_del_image);
        confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(2, ((ViewPager) view(R.id.personal_screen_view_image_pager)).getAdapter().getCount());
        assertTrue(stored(avatar).exists());

        // Confirming deletes the shown image, which is the avatar; the wait ends when the deletion
        // toast appears.
        click(R.id.personal_screen_del_image);
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("delete_image", () -> "Ảnh đã được xóa".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // The backend list now holds only the other image, compared as exact JSON with id before
        // link.
        assertEquals("[{\"id\":" + other.getId() + ",\"link\":\"" + other.getLink() + "\"}]", call("get_image_list"));
        // The app removed the deleted image's Storage file and left the other one in place.
        assertFalse(stored(avatar).exists());
        assertTrue(stored(other).exists());
        // Deleting the avatar image resets the avatar to 0, so the notice returns and the button
        // is enabled again for the last image.
        assertEquals(0, DongDuaApp.getLoggedInUser().getAvatar());
        assertEquals("1/1", text(R.id.personal_screen_img_index));
        assertTrue(noAvatarNotice());
        assertAvatarButton("Đặt Avatar", true);

        // reset() clears the latest dialog, so the null checked below proves that the next tap
        // opened none.
        ShadowDialog.reset();
        // With one image left, delete only shows a refusal toast, and the file and the backend
        // record both stay.
        click(R.id.personal_screen_del_image);
        assertEquals("Ảnh đang được sử dụng làm Avatar, không thể xóa!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(stored(other).exists());
        assertTrue(call("get_image_list").contains("\"id\":" + other.getId()));
    }
}
