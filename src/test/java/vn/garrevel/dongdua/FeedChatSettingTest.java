/*
 * Drives the signed-in parts of MainActivity under Robolectric: the home feed, the public chat
 * box, conversations, one-to-one chat and the settings screen. Tests write Firebase Realtime
 * Database nodes such as updates and messages directly to build the state the UI reads. Rows are
 * read back through helpers that scroll a RecyclerView to a position and take the bound view. Some
 * tests switch to a second account to see the other side of the same data.
 */
package vn.garrevel.dongdua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import esse.dongdua.common.Image;
import esse.dongdua.common.Message;
import esse.dongdua.common.Update;
import esse.dongdua.common.User;
import vn.garrevel.dongdua.friend.ViewFriendScreen;
import vn.garrevel.dongdua.home.HomeTabHost;
import vn.garrevel.dongdua.home.UpdateListAdapter;
import vn.garrevel.dongdua.login.LoginScreen;
import vn.garrevel.dongdua.message.ChatScreen;
import vn.garrevel.dongdua.message.MessageScreen;
import vn.garrevel.dongdua.profile.PersonalScreen;
import vn.garrevel.dongdua.setting.SettingScreen;

/** Home feed, public chat box, conversations, chat with one user and settings. */
public class FeedChatSettingTest extends JobTestBase {
    /**
     * Age text the rows are expected to show: the current year minus 1990, followed by tuổi.
     */
    private static final String AGE = (Calendar.getInstance().get(Calendar.YEAR) - 1990) + " tuổi";

    private User me() {
        return DongDuaApp.getLoggedInUser();
    }

    /**
     * Goes back through the dispatcher, as the system back button would, then lets pending work
     * run.
     */
    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    /**
     * Scrolls first because findViewByPosition returns null for rows that are not laid out. The
     * position is an adapter index.
     */
    private View row(int listId, int position) {
        RecyclerView list = view(listId);
        list.scrollToPosition(position);
        settle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    /**
     * True only for plain bold; bold italic has a different style value and counts as false.
     */
    private static boolean bold(View row, int id) {
        return ((TextView) row.findViewById(id)).getTypeface().getStyle() == Typeface.BOLD;
    }

    /**
     * Path messages, then the owner's Firebase uid, then the other user's id: each user keeps a
     * separate copy of every conversation.
     */
    private DatabaseReference conversation(User owner, long with) {
        return DongDuaApp.getFirebaseDatabase().getReference().child("messages").child(owner.getFirebaseUid()).child("" + with);
    }

    /**
     * keyId 0 selects the clear-cache preference, whose key is a literal; other keys come from
     * string resources. The latest dialog is taken as the one the click opened.
     */
    private AlertDialog preferenceDialog(int keyId) {
        Preference p = ((SettingScreen) shown()).findPreference(keyId == 0 ? "setting_clear_cache" : activity.getString(keyId));
        p.performClick();
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void setPassword(AlertDialog d, String old, String pass, String confirm) {
        ((EditText) d.findViewById(R.id.change_password_old_password)).setText(old);
        ((EditText) d.findViewById(R.id.change_password_new_password)).setText(pass);
        ((EditText) d.findViewById(R.id.change_password_new_password_confirm)).setText(confirm);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the profile and reads the private model field of the Glide request on the image view.
     * The field holds a URL string or a Firebase StorageReference, depending on where the image
     * loads from.
     */
    private Object shownImageModel() throws Exception {
        nav(R.id.nav_profile);
        awaitScreen(PersonalScreen.class);
        waitUntil("image", () -> activity.findViewById(R.id.imageview_img) != null
                && new DrawableImageViewTarget((ImageView) activity.findViewById(R.id.imageview_img)).getRequest() != null);
        Object request = new DrawableImageViewTarget((ImageView) activity.findViewById(R.id.imageview_img)).getRequest();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    @Test
    public void homeFeedListsUpdatesNewestFirstAndOpensProfiles() {
        newUser("Lan Anh", 1);
        // Lan Anh adds a profile update, then an avatar update, then an upload. Minh Tuấn's update
        // comes last, so it is row 0.
        me().setProvince("Tokyo");
        me().setNation("Nhật Bản");
        DongDuaApp.changeProfileUpdateLog("Tình trạng", "Độc thân");
        settle();
        DongDuaApp.changeAvatarUpdateLog(5);
        settle();
        Update upload = new Update();
        upload.setUpdate_type(Update.UPDATE_TYPE_UPLOAD_IMAGE);
        upload.setUser(me());
        // User id -1 differs from Lan Anh's id, so the upload stays a separate entry even though
        // it carries her user object.
        upload.setUser_id(-1);
        DongDuaApp.getFirebaseDatabase().getReference().child("updates").push().setValue(upload);
        newUser("Minh Tuấn", 0);
        me().setDistrict("Quận 1");
        me().setProvince("Hồ Chí Minh");
        me().setNation("Việt Nam");
        DongDuaApp.changeProfileUpdateLog("Nghề nghiệp", "Kỹ sư");
        settle();

        View own = row(R.id.update_list_view, 0);
        assertEquals("Minh Tuấn", text(own, R.id.update_list_view_item_fullname).toString());
        // Gender 0 shows as Nam. With a district, the location reads district, province. Lan Anh's
        // row below has no district and reads province, nation.
        assertEquals("Nam, " + AGE, text(own, R.id.update_list_view_item_age).toString());
        assertEquals("đã cập nhật Nghề nghiệp:Kỹ sư", text(own, R.id.update_list_view_item_content).toString());
        assertEquals("vài giây trước", text(own, R.id.update_list_view_item_time).toString());
        assertEquals("ở Quận 1, Hồ Chí Minh", text(own, R.id.update_list_view_item_location).toString());
        View uploaded = row(R.id.update_list_view, 1);
        assertEquals("đã tải lên 1 ảnh", text(uploaded, R.id.update_list_view_item_content).toString());
        assertEquals(View.VISIBLE, uploaded.findViewById(R.id.update_list_view_show_image_group).getVisibility());
        // Lan Anh's two updates in a row became one entry: the newest of them.
        View other = row(R.id.update_list_view, 2);
        assertEquals("Lan Anh", text(other, R.id.update_list_view_item_fullname).toString());
        assertEquals("Nữ, " + AGE, text(other, R.id.update_list_view_item_age).toString());
        assertEquals("đã thay đổi hình đại diện", text(other, R.id.update_list_view_item_content).toString());
        assertEquals("ở Tokyo, Nhật Bản", text(other, R.id.update_list_view_item_location).toString());
        UpdateListAdapter feed = (UpdateListAdapter) ((RecyclerView) view(R.id.update_list_view)).getAdapter();
        int lanAnh = 0;
        // Counts feed entries with Lan Anh's user id; exactly one proves her two consecutive
        // updates were merged.
        for (int i = 0; i < feed.getItemCount(); i++) if (feed.getItem(i).getUser_id() == feed.getItem(2).getUser_id()) lanAnh++;
        assertEquals(1, lanAnh);

        // Tapping your own update opens PersonalScreen. Another user's update opens
        // ViewFriendScreen titled with that user's name.
        row(R.id.update_list_view, 0).performClick();
        awaitScreen(PersonalScreen.class);
        back();
        awaitScreen(HomeTabHost.class);
        row(R.id.update_list_view, 2).performClick();
        assertTrue(((ViewFriendScreen) awaitScreen(ViewFriendScreen.class)).myTitle().startsWith("Lan Anh"));
    }

    @Test
    public void chatBoxSendsByButtonAndKeyboardAndOpensSender() {
        newUser("Hồng Nhung", 1);
        ((FragmentTabHost) view(android.R.id.tabhost)).setCurrentTabByTag("chatbox");
        settle();
        RecyclerView list = view(R.id.chat_box_list_message);
        int before = list.getAdapter().getItemCount();
        // An empty input sends nothing, so the row count is unchanged.
        click(R.id.chat_box_send_icon_bt);
        assertEquals(before, list.getAdapter().getItemCount());

        click(R.id.chat_box_emoticon_icon_bt);
        RecyclerView strip = view(R.id.chat_box_emoticon_list);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // Tapping the first emoticon fills the input with a space and one code without spaces,
        // which the regex checks.
        strip.getChildAt(0).performClick();
        String code = text(R.id.chat_box_msg_content);
        assertTrue(code, code.matches(" \\S+"));
        click(R.id.chat_box_emoticon_icon_bt);
        assertEquals(View.GONE, strip.getVisibility());

        // One message is sent by the button and one by the keyboard's send action. Each adds one
        // row, and the input ends empty.
        type(R.id.chat_box_msg_content, "Chào cả nhà" + code);
        click(R.id.chat_box_send_icon_bt);
        type(R.id.chat_box_msg_content, "Có ai không");
        ((EditText) view(R.id.chat_box_msg_content)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle();
        assertEquals("", text(R.id.chat_box_msg_content));
        assertEquals(before + 2, list.getAdapter().getItemCount());
        Spanned first = (Spanned) text(row(R.id.chat_box_list_message, before), R.id.chat_box_list_item_content);
        assertEquals("Hồng Nhung: Chào cả nhà" + code, first.toString());
        // The emoticon code becomes one ImageSpan, and the sender prefix at the start of the row
        // is colored magenta.
        assertEquals(1, first.getSpans(0, first.length(), ImageSpan.class).length);
        assertEquals(Color.MAGENTA, first.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        View last = row(R.id.chat_box_list_message, before + 1);
        assertEquals("Hồng Nhung: Có ai không", text(last, R.id.chat_box_list_item_content).toString());
        // A chat box row opens its sender's profile; the sender here is the signed-in user, so
        // PersonalScreen opens.
        last.performClick();
        awaitScreen(PersonalScreen.class);
    }

    @Test
    public void chatWritesBothCopiesAndShowsOnBothSides() {
        String emailB = newUser("Thu Hà", 1);
        User b = me();
        newUser("Văn Nam", 0);
        User a = me();
        // Recreating the activity checks that ChatScreen comes back with the same partner shown.
        activity.replaceScreen(ChatScreen.newInstance(b, false));
        awaitScreen(ChatScreen.class);
        recreate();
        awaitScreen(ChatScreen.class);
        assertEquals("Thu Hà", text(R.id.chat_screen_fullname));
        assertEquals("Nữ, " + AGE, text(R.id.chat_screen_age));
        assertEquals("Đang online", text(R.id.chat_screen_last_online));
        RecyclerView list = view(R.id.chat_screen_list_message);
        // Sending an empty input adds no row. The :) in the sent text becomes an ImageSpan in the
        // sender's own row.
        click(R.id.chat_send_icon_bt);
        assertEquals(0, list.getAdapter().getItemCount());
        type(R.id.chat_screen_msg_content, "Chào em :)");
        click(R.id.chat_send_icon_bt);
        View mine = row(R.id.chat_screen_list_message, 0);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.chat_item_from_me).getVisibility());
        Spanned sent = (Spanned) text(mine, R.id.chat_screen_list_item_content);
        assertEquals("Chào em :)", sent.toString());
        assertEquals(1, sent.getSpans(0, sent.length(), ImageSpan.class).length);
        // The gift, invite and accept rows SendGiftConfirm and the invite flow write into B's copy.
        DatabaseReference toB = conversation(b, a.getId()).child("messages");
        // Types 2 and 4 are written only into B's copy. Seen from B, type 2 shows as the invite
        // with its accept panel and type 4 as the accepted notice. The message with content type 1
        // and an image name shows as a gift row.
        for (int type : new int[]{2, 4}) {
            Message m = new Message();
            m.setFrom(a.getId());
            m.setMsg_to(b.getId());
            m.setMsg_type(type);
            toB.push().setValue(m);
        }
        Message gift = new Message();
        gift.setFrom(a.getId());
        gift.setMsg_to(b.getId());
        gift.setContent_type(1);
        gift.setContent("hoa.png");
        toB.push().setValue(gift);
        click(R.id.chat_screen_user_info_layout);
        assertTrue(((ViewFriendScreen) awaitScreen(ViewFriendScreen.class)).myTitle().startsWith("Thu Hà"));

        // As B, the same conversation appears from B's own copy: A's name, the last message text,
        // and the name in bold while unread.
        signIn(emailB);
        nav(R.id.nav_message);
        awaitScreen(MessageScreen.class);
        View conv = row(R.id.message_list_view, 0);
        assertEquals("Văn Nam", text(conv, R.id.message_list_item_fullname).toString());
        assertEquals("Chào em :)", text(conv, R.id.message_list_item_content).toString());
        assertTrue(bold(conv, R.id.message_list_item_fullname));
        conv.performClick();
        assertEquals("Văn Nam", ((ChatScreen) awaitScreen(ChatScreen.class)).myTitle());
        View got = row(R.id.chat_screen_list_message, 0);
        assertEquals(View.VISIBLE, got.findViewById(R.id.chat_item_to_me).getVisibility());
        assertEquals("Chào em :)", text(got, R.id.chat_screen_list_item_content_to_me).toString());
        View invite = row(R.id.chat_screen_list_message, 1);
        assertEquals("Văn Nam muốn đong đưa cùng bạn. Bạn có ưng anh ấy không?", text(invite, R.id.chat_screen_list_item_content_to_me).toString());
        assertEquals(View.VISIBLE, invite.findViewById(R.id.chat_screen_list_item_someone_like_me_layout).getVisibility());
        assertEquals("Văn Nam đã nhận lời mời đong đưa cùng bạn", text(row(R.id.chat_screen_list_message, 2), R.id.chat_screen_list_item_content_to_me).toString());
        View giftRow = row(R.id.chat_screen_list_message, 3);
        assertEquals("Văn Nam gửi tặng bạn một món quà", text(giftRow, R.id.chat_screen_list_item_content_to_me).toString());
        assertEquals(View.VISIBLE, giftRow.findViewById(R.id.chat_item_image).getVisibility());
        // A reused row keeps no gift image or accept panel of the message it showed before.
        RecyclerView chat = view(R.id.chat_screen_list_message);
        RecyclerView.Adapter adapter = chat.getAdapter();
        // A holder of view type 0 is created by hand. Each pair below binds a row that shows the
        // element, then one that does not, on the same holder.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(chat, 0);
        adapter.bindViewHolder(reused, 3);
        adapter.bindViewHolder(reused, 0);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.chat_item_image).getVisibility());
        adapter.bindViewHolder(reused, 1);
        adapter.bindViewHolder(reused, 2);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.chat_screen_list_item_someone_like_me_layout).getVisibility());
        // Tapping the avatar in B's chat opens ViewFriendScreen for A.
        click(R.id.chat_screen_avatar);
        assertTrue(((ViewFriendScreen) awaitScreen(ViewFriendScreen.class)).myTitle().startsWith("Văn Nam"));
    }

    @Test
    public void conversationsNewestFirstUnreadBoldAndRowsWithoutMessageSkipped() {
        newUser("Bích Ngọc", 1);
        User other = new User();
        other.setFullname("Cũ");
        // i=0 is read and last-time 1000; i=1 is unread and last-time 2000, so it comes first. i=2
        // has only the flag, with no user or message, so it is not listed.
        for (int i = 0; i < 3; i++) {
            DatabaseReference c = conversation(me(), 9000 + i);
            c.child("has-unread").setValue(i == 1);
            if (i == 2) continue;
            other.setFullname(i == 0 ? "Người cũ" : "Người mới");
            other.setId(9000 + i);
            c.child("user").setValue(other);
            c.child("last-message").setValue("tin " + i);
            c.child("last-time").setValue(1000L * (i + 1));
        }
        // This conversation has no has-unread flag and the oldest time, 500. It is listed last,
        // making three rows in all.
        DatabaseReference noFlag = conversation(me(), 9100);
        other.setFullname("Không cờ");
        noFlag.child("user").setValue(other);
        noFlag.child("last-message").setValue("tin cũ nhất");
        noFlag.child("last-time").setValue(500L);
        settle();
        nav(R.id.nav_message);
        awaitScreen(MessageScreen.class);
        RecyclerView list = view(R.id.message_list_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // A missing unread flag is shown as read.
        assertTrue(!bold(row(R.id.message_list_view, 2), R.id.message_list_item_content));
        View newest = row(R.id.message_list_view, 0);
        assertEquals("Người mới", text(newest, R.id.message_list_item_fullname).toString());
        assertTrue(bold(newest, R.id.message_list_item_content));
        View older = row(R.id.message_list_view, 1);
        assertEquals("tin 0", text(older, R.id.message_list_item_content).toString());
        assertTrue(!bold(older, R.id.message_list_item_content));
        older.performClick();
        assertEquals("Người cũ", ((ChatScreen) awaitScreen(ChatScreen.class)).myTitle());
        back();
        awaitScreen(MessageScreen.class);
        // Opening the unread conversation and coming back removes its bold.
        row(R.id.message_list_view, 0).performClick();
        assertEquals("Người mới", ((ChatScreen) awaitScreen(ChatScreen.class)).myTitle());
        back();
        awaitScreen(MessageScreen.class);
        assertTrue(!bold(row(R.id.message_list_view, 0), R.id.message_list_item_content));
    }

    @Test
    public void messagePasswordIsSetCheckedChangedAndCleared() {
        newUser("Kim Chi", 1);
        nav(R.id.nav_setting);
        AlertDialog d = preferenceDialog(R.string.setting_message_password_dialog);
        // With no password set yet, the old-password field is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.change_password_old_password).getVisibility());
        // A mismatched confirmation shows a toast and keeps the dialog open.
        setPassword(d, "", "1234", "4321");
        settle();
        assertEquals("Mật khẩu mới không khớp nhau. Vui lòng nhập lại!", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        setPassword(d, "", "1234", "1234");
        settle();
        assertTrue(!d.isShowing());

        nav(R.id.nav_message);
        awaitScreen(MessageScreen.class);
        // With a password set, the conversation list stays hidden until the password is entered. A
        // wrong one toasts and keeps it hidden.
        assertEquals(View.GONE, view(R.id.message_list_view).getVisibility());
        enterMessagePassword("12345");
        assertEquals("Sai mật khẩu!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.message_list_view).getVisibility());
        back();
        nav(R.id.nav_message);
        awaitScreen(MessageScreen.class);
        // After recreation the password prompt is shown again.
        recreate();
        awaitScreen(MessageScreen.class);
        // The spaces around the digits are accepted, so the entry is compared without them.
        enterMessagePassword(" 1234 ");
        assertEquals(View.VISIBLE, view(R.id.message_list_view).getVisibility());
        // No dialog is left showing, including the prompt from before recreation.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertTrue(!shown.isShowing());

        nav(R.id.nav_setting);
        d = preferenceDialog(R.string.setting_message_password_dialog);
        assertEquals(View.VISIBLE, d.findViewById(R.id.change_password_old_password).getVisibility());
        // A wrong old password keeps the dialog open. The right old password with an empty new one
        // clears the password, and the list then shows without any prompt.
        setPassword(d, "9999", "5678", "5678");
        settle();
        assertEquals("Mật khẩu cũ không đúng. Xin vui lòng nhập lại!", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        setPassword(d, "1234", "", "");
        settle();
        assertTrue(!d.isShowing());
        nav(R.id.nav_message);
        awaitScreen(MessageScreen.class);
        assertEquals(View.VISIBLE, view(R.id.message_list_view).getVisibility());
    }

    /**
     * Waits for the platform AlertDialog prompt, not the androidx dialogs used by the settings. It
     * types into the prompt's first EditText and confirms.
     */
    private void enterMessagePassword(String password) {
        waitUntil("password dialog", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        editTextIn(ask.getWindow().getDecorView()).setText(password);
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null if there is none.
     */
    private static EditText editTextIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = editTextIn(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void settingsLowImagesClearCacheAndLogout() throws Exception {
        newUser("Thanh Tâm", 1);
        // An image record is created on the backend for this user, and its id is parsed from the
        // returned desc JSON.
        String desc = call("create_image_after_upload", "l", "tam.jpg");
        long imageId = DongDuaApp.gson.fromJson(desc, Image.class).getId();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network is simulated. With the low-image option off, the image loads
        // from the backend images URL ending in that id. After clicking the option, it loads from
        // a StorageReference.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("https://app-backend.example/images?id=" + imageId, shownImageModel());

        nav(R.id.nav_setting);
        // The logout summary names the signed-in user.
        assertEquals("Đăng xuất khỏi tài khoản Thanh Tâm",
                ((SettingScreen) shown()).findPreference(activity.getString(R.string.setting_log_out_prefs)).getSummary().toString());
        ((SettingScreen) shown()).findPreference(activity.getString(R.string.setting_low_image_3g)).performClick();
        settle();
        assertTrue(shownImageModel() instanceof StorageReference);

        nav(R.id.nav_setting);
        // Key 0 is clear cache. The confirmation toast arrives only when clearing finishes, so it
        // is polled for.
        AlertDialog d = preferenceDialog(0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("cache toast", () -> "Đã xóa bộ nhớ cache".equals(ShadowToast.getTextOfLatestToast()));
        // Confirming logout returns to LoginScreen with no Firebase user.
        preferenceDialog(R.string.setting_log_out_prefs).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitScreen(LoginScreen.class);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }
}
