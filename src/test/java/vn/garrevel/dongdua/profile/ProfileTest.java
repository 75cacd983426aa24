package vn.garrevel.dongdua.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import esse.dongdua.common.Image;
import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.Update;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.JobTestBase;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.client.RestClient;

public class ProfileTest extends JobTestBase {
    static String api(String method, Object... params) throws Exception {
        RestClient client = DongDuaApp.getClient();
        for (int i = 0; i < params.length; i += 2) client.addParam((String) params[i], params[i + 1]);
        RequestResponse r = DongDuaApp.gson.fromJson(client.callAPI(method), RequestResponse.class);
        assertEquals(r.getDesc(), 0, r.getCode());
        return r.getDesc();
    }

    static File stored(String link) {
        return new File(System.getProperty("dongdua.storage.dir"), "upload/images/" + link);
    }

    Image addImage(String name) throws Exception {
        Image image = DongDuaApp.gson.fromJson(api("create_image_after_upload", "l", "v2/t/" + name), Image.class);
        File f = stored(image.getLink());
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return image;
    }

    PersonalScreen openProfile() {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        return awaitScreen(PersonalScreen.class);
    }

    String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    List<Update> updates() {
        List<Update> list = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child("updates").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) list.add(child.getValue(Update.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        settle();
        return list;
    }

    @Test
    public void ownProfile() throws Exception {
        newUser("Lan Anh", 1);
        api("update_location", "lat", 21.0, "long", 105.8, "l1", "Ba Đình", "l2", "Hà Nội", "l3", "Việt Nam");
        Image a = addImage("a.jpg"), b = addImage("b.jpg");
        start();
        awaitScreen(vn.garrevel.dongdua.home.HomeTabHost.class);
        openProfile();
        System.out.println("IDX=" + text(R.id.personal_screen_img_index) + " LOC=" + text(R.id.personal_screen_location_tv)
                + " NOTE=" + text(R.id.personal_screen_add_image_notify_tv) + " vis=" + view(R.id.personal_screen_add_image_notify_frame).getVisibility()
                + " AV=" + text(R.id.personal_screen_set_avatar_bt_title) + view(R.id.personal_screen_set_avatar_bt).isEnabled());
        click(R.id.personal_screen_set_avatar_bt);
        settle();
        System.out.println("IDX=" + text(R.id.personal_screen_img_index) + " avatar=" + DongDuaApp.getUser_2().getAvatar()
                + " vis=" + view(R.id.personal_screen_add_image_notify_frame).getVisibility()
                + " AV=" + text(R.id.personal_screen_set_avatar_bt_title) + view(R.id.personal_screen_set_avatar_bt).isEnabled());
        for (Update u : updates()) System.out.println("UPD " + u.getUser_id() + " " + u.getUpdate_type() + " " + u.getImage());
        ((ViewPager) view(R.id.personal_screen_view_image_pager)).setCurrentItem(1);
        settle();
        System.out.println("IDX=" + text(R.id.personal_screen_img_index) + " AV=" + text(R.id.personal_screen_set_avatar_bt_title) + view(R.id.personal_screen_set_avatar_bt).isEnabled());
        click(R.id.personal_screen_del_image);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DLG " + ((TextView) d.findViewById(android.R.id.message)).getText());
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        System.out.println("after del: IDX=" + text(R.id.personal_screen_img_index) + " AV=" + text(R.id.personal_screen_set_avatar_bt_title) + view(R.id.personal_screen_set_avatar_bt).isEnabled()
          + " bfile=" + stored(b.getLink()).exists() + " afile=" + stored(a.getLink()).exists() + " list=" + api("get_image_list")
          + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " pager=" + ((ViewPager) view(R.id.personal_screen_view_image_pager)).getAdapter().getCount());
        click(R.id.personal_screen_del_image);
        System.out.println("toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        click(R.id.personal_screen_view_profile);
        System.out.println("layer open=" + view(R.id.personal_screen_sliding_layout).getVisibility() + " frag=" + activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager().getFragments());
        click(R.id.personal_screen_close_sliding);
        System.out.println("layer=" + view(R.id.personal_screen_sliding_layout).getVisibility());
        DongDuaApp.getUser_2().setId(7);
        click(R.id.personal_screen_add_image_bt);
        System.out.println("guest: " + dialogMessage());
        DongDuaApp.getUser_2().setId(1);
        click(R.id.personal_screen_add_image_bt);
        System.out.println("shown=" + activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
    }
}
