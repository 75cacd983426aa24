/*
 * Tests for profile editing, buying TIM and sending a gift, all run through the activity. The
 * helpers do the user's steps: dialog finds a DialogFragment by tag and returns its dialog, or
 * null when the fragment is absent; editPref types into a preference's edit dialog and confirms;
 * buyTim picks a row in the purchase dialog's list; tap sends raw touch events. Tests with the
 * PaidBilling shadow see purchases succeed, and without it a purchase is reported unpaid. The gift
 * test goes through balance checks, a purchase made elsewhere, a double tap and a cancel during
 * purchase, then reads both users' chats.
 */
package vn.garrevel.dongdua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import vn.garrevel.dongdua.friend.ViewFriendScreen;
import vn.garrevel.dongdua.home.HomeTabHost;
import vn.garrevel.dongdua.message.ChatScreen;
import vn.garrevel.dongdua.profile.EditProfileFragment;
import vn.garrevel.dongdua.profile.PersonalScreen;

/** Gifts, buying TIM and editing the profile, run through MainActivity against the stand-ins. */
public class GiftTimProfileTest extends JobTestBase {
    /**
     * Returns null both when no fragment has the tag and when it has no dialog, so tests can
     * assert that a dialog has closed.
     */
    private Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    /** Types text into a preference's dialog and presses OK, as a user would. */
    private Preference editPref(String key, String value) {
        Preference preference = ((PreferenceFragmentCompat) shown()).findPreference(key);
        preference.performClick();
        settle();
        // The fixed tag under which androidx preferences show their edit dialog fragment.
        Dialog edit = dialog("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) edit.findViewById(android.R.id.edit)).setText(value);
        // android.R.id.button1 is the dialog's positive button, so this saves the typed text.
        edit.findViewById(android.R.id.button1).performClick();
        settle();
        return preference;
    }

    private EditProfileFragment openEditProfile() {
        click(R.id.personal_screen_edit_profile);
        return awaitScreen(EditProfileFragment.class);
    }

    private void buyTim(int which) {
        ((AlertDialog) dialog("Nạp TIM")).getListView().performItemClick(null, which, 0);
        settle();
    }

    private boolean image(View parent, int id) {
        return ((ImageView) parent.findViewById(id)).getDrawable() != null;
    }

    /** A finger's tap, which a disabled view ignores. */
    private static void tap(View v) {
        // Unlike performClick, a down and up pair at one point goes through the touch path, which
        // a disabled view ignores. Idling the main looper then runs the click that the up event
        // posts.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String chatRow(int id) {
        RecyclerView list = view(R.id.chat_screen_list_message);
        waitUntil("a chat row", () -> list.getChildCount() > 0);
        return String.valueOf(((TextView) list.getChildAt(0).findViewById(id)).getText());
    }

    @Test
    public void editProfileSavesNameAndEntries() {
        newUser("Lan Anh", 1);
        nav(R.id.nav_profile);
        awaitScreen(PersonalScreen.class);
        EditProfileFragment edit = openEditProfile();
        Preference name = edit.findPreference("edit_profile_prefs_fullname");
        assertEquals("Lan Anh", name.getSummary());
        // A name of only spaces is not saved, and the summary keeps the old name.
        editPref("edit_profile_prefs_fullname", "  ");
        assertEquals("Lan Anh", name.getSummary());
        editPref("edit_profile_prefs_fullname", "Lan Chi");
        assertEquals("Lan Chi", name.getSummary());
        assertEquals("Lan Chi", text(R.id.nav_header_name));
        // A blank entry leaves that preference without a summary.
        assertNull(editPref("1", " ").getSummary());
        editPref("1", "Vui vẻ");
        editPref("5", "Giáo viên");

        activity.onBackPressed();
        awaitScreen(PersonalScreen.class);
        click(R.id.personal_screen_view_profile);
        waitUntil("the profile", () -> activity.findViewById(R.id.view_profile_screen_blast) != null
                && text(R.id.view_profile_screen_blast).equals("Vui vẻ"));
        TableLayout table = view(R.id.view_profile_screen_table);
        // The entry saved last under key "5" is expected in the table's last row.
        ViewGroup row = (ViewGroup) table.getChildAt(table.getChildCount() - 1);
        assertEquals("Nghề nghiệp", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Giáo viên", ((TextView) row.getChildAt(1)).getText().toString());

        edit = openEditProfile();
        Preference job = edit.findPreference("5");
        // The preference values come back from the backend after the screen opens, so the summary
        // is waited for.
        waitUntil("the backend's values", () -> "Giáo viên".equals(String.valueOf(job.getSummary())));
        assertEquals("Vui vẻ", edit.findPreference("1").getSummary());

        nav(R.id.nav_home);
        awaitScreen(HomeTabHost.class);
        RecyclerView feed = view(R.id.update_list_view);
        assertEquals("đã cập nhật Nghề nghiệp:Giáo viên",
                ((TextView) feed.getChildAt(0).findViewById(R.id.update_list_view_item_content)).getText().toString());

        // After a restart the header still shows the edited name, so the change is stored beyond
        // the screen.
        start();
        awaitScreen(HomeTabHost.class);
        assertEquals("Lan Chi", text(R.id.nav_header_name));
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void paidTimIsCreditedAndShown() {
        newUser("Hoa Mai", 1);
        assertEquals("0 TIM", text(R.id.nav_header_tim));
        nav(R.id.nav_buy_tim);
        // Row 2 credits 100 TIM, and the header updates from 0 only after the purchase completes.
        buyTim(2);
        waitUntil("100 TIM", () -> text(R.id.nav_header_tim).equals("100 TIM"));
    }

    @Test
    public void unpaidTimIsToldAndChangesNothing() {
        newUser("Văn Hùng", 0);
        nav(R.id.nav_buy_tim);
        buyTim(0);
        assertEquals("Giao dịch chưa được thanh toán: Thanh toán không khả dụng", dialogMessage());
        // updateTIM reloads the balance after the failed purchase, so the check sees the stored
        // value and not just an old header.
        activity.updateTIM();
        settle();
        assertEquals("0 TIM", text(R.id.nav_header_tim));
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void giftFromFriendPageReachesBothConversations() throws Exception {
        String lan = newUser("Lan Hương", 1);
        nav(R.id.nav_profile);
        awaitScreen(PersonalScreen.class);
        openEditProfile();
        // Setting this entry adds an update to the feed, which is how the next user reaches her
        // page from feed row 0.
        editPref("5", "Ca sĩ");

        newUser("Minh Đức", 0);
        ((RecyclerView) view(R.id.update_list_view)).getChildAt(0).performClick();
        awaitScreen(ViewFriendScreen.class);
        assertEquals(View.GONE, view(R.id.view_friend_screen_send_gift_bt).getVisibility());
        click(R.id.view_friend_screen_like_bt_after_load);
        waitUntil("status 3", () -> view(R.id.view_friend_screen_send_gift_bt).getVisibility() == View.VISIBLE);

        click(R.id.view_friend_screen_send_gift_bt);
        GridView grid = dialog("send_gift").findViewById(R.id.send_gift_grid);
        // The catalogue fills in asynchronously, and each item's image loads separately, so both
        // are waited for.
        waitUntil("the catalogue", () -> grid.getChildCount() == 4);
        String[] prices = {"5", "10", "20", "30"};
        for (int i = 0; i < 4; i++) {
            View item = grid.getChildAt(i);
            assertEquals(prices[i], ((TextView) item.findViewById(R.id.gift_grid_item_price)).getText());
            waitUntil("a gift image", () -> image(item, R.id.gift_grid_item_image));
        }

        // Item 3 costs 30; with 0 TIM the agree button is invisible and only "add more" leads on.
        grid.performItemClick(null, 3, 0);
        settle();
        Dialog confirm = dialog("send_gift_confirm");
        View confirmView = confirm.findViewById(R.id.send_gift_confirm_notice).getRootView();
        waitUntil("the gift image in the confirmation", () -> image(confirmView, R.id.send_gift_confirm_image));
        assertTrue(((TextView) confirm.findViewById(R.id.send_gift_confirm_notice)).getText().toString()
                .startsWith("Bạn đang có 0 TIM. Số TIM của bạn không đủ để thực hiện giao dịch yêu cầu 30 TIM."));
        assertEquals(View.INVISIBLE, confirm.findViewById(R.id.send_gift_confirm_agree).getVisibility());
        confirm.findViewById(R.id.send_gift_confirm_add_more).performClick();
        settle();
        buyTim(1);
        waitUntil("50 TIM", () -> activity.getTIM() == 50);
        // A rotation keeps the balance, the friend page and both dialogs.
        recreate();
        assertEquals("Minh Đức", text(R.id.nav_header_name));
        confirm = dialog("send_gift_confirm");
        assertTrue(((TextView) confirm.findViewById(R.id.send_gift_confirm_notice)).getText().toString()
                .startsWith("Bạn đang có 50 TIM. Hệ thống sẽ trừ của bạn 30 TIM để gửi món quà đến cho Lan Hương."));
        confirm.findViewById(R.id.send_gift_confirm_cancel).performClick();
        GridView gifts = dialog("send_gift").findViewById(R.id.send_gift_grid);
        waitUntil("the catalogue again", () -> gifts.getChildCount() == 4);

        // Spent elsewhere (another device): the backend refuses although the app shows 50 TIM.
        call("buy_gift", "gid", 4);
        gifts.performItemClick(null, 3, 0);
        settle();
        dialog("send_gift_confirm").findViewById(R.id.send_gift_confirm_agree).performClick();
        waitUntil("the error", () -> dialog(AlertDialogFragment.TAG) != null);
        assertEquals("Số TIM của bạn (20) không đủ, cần 30 TIM. Vui lòng nạp thêm TIM.", dialogMessage());
        assertNotNull(dialog("send_gift_confirm"));
        dialog("send_gift_confirm").findViewById(R.id.send_gift_confirm_cancel).performClick();

        gifts.performItemClick(null, 1, 0);
        settle();
        confirm = dialog("send_gift_confirm");
        assertTrue(((TextView) confirm.findViewById(R.id.send_gift_confirm_notice)).getText().toString()
                .startsWith("Bạn đang có 50 TIM. Hệ thống sẽ trừ của bạn 10 TIM để gửi món quà đến cho Lan Hương."));
        // A second tap while the first purchase waits buys nothing more.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap(confirm.findViewById(R.id.send_gift_confirm_agree));
        tap(confirm.findViewById(R.id.send_gift_confirm_agree));
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        waitUntil("the new balance", () -> text(R.id.nav_header_tim).equals("10 TIM"));
        assertEquals("Giao dịch thành công", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("send_gift_confirm"));
        assertNull(dialog("send_gift"));
        settle();
        // The backend balance matches the header, so only one purchase reached it.
        assertEquals("10", call("get_tim"));

        // Closing the confirmation while the purchase runs still sends the bought gift.
        click(R.id.view_friend_screen_send_gift_bt);
        GridView again = dialog("send_gift").findViewById(R.id.send_gift_grid);
        waitUntil("the catalogue once more", () -> again.getChildCount() == 4);
        // Item 0 costs 5. The confirmation is cancelled and its dismissal committed before the
        // held task runs, and the balance still falls from 10 to 5.
        again.performItemClick(null, 0, 0);
        settle();
        held.clear();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap(dialog("send_gift_confirm").findViewById(R.id.send_gift_confirm_agree));
        dialog("send_gift_confirm").findViewById(R.id.send_gift_confirm_cancel).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        waitUntil("5 TIM", () -> text(R.id.nav_header_tim).equals("5 TIM"));
        click(R.id.view_friend_screen_chat_bt);
        awaitScreen(ChatScreen.class);
        assertEquals("Bạn gửi tặng Lan Hương một món quà ", chatRow(R.id.chat_screen_list_item_content));
        assertEquals(2, ((RecyclerView) view(R.id.chat_screen_list_message)).getAdapter().getItemCount());

        // Signing in as the receiver checks that the same gift appears in her one conversation,
        // worded for the receiving side.
        signIn(lan);
        nav(R.id.nav_message);
        RecyclerView conversations = view(R.id.message_list_view);
        waitUntil("the conversation", () -> conversations.getChildCount() == 1);
        conversations.getChildAt(0).performClick();
        awaitScreen(ChatScreen.class);
        assertEquals("Minh Đức gửi tặng bạn một món quà", chatRow(R.id.chat_screen_list_item_content_to_me));
    }
}
