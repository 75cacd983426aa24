/*
 * Robolectric tests that create users through backend calls, open a user's page from the near-by
 * list or a connection list, and check the page's title, location, image pager, status texts and
 * buttons. The private helpers hold the shared steps. tapRow waits for a list row to exist and
 * clicks it. friendPage waits until the title and the loaded like button show the expected user,
 * then checks the full title with the age. menu checks that a toolbar item is visible before
 * clicking it. Each test creates its users and their actions before start or navigation, and reads
 * myId right after a newUser to keep that user's id.
 */
package vn.garrevel.dongdua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import vn.garrevel.dongdua.connection.ConnectionScreen;
import vn.garrevel.dongdua.gift.SendGiftScreen;
import vn.garrevel.dongdua.home.HomeTabHost;
import vn.garrevel.dongdua.message.ChatScreen;
import vn.garrevel.dongdua.random.NearByScreen;

/** A friend's page, browsing with previous/next and the connection lists. */
public class FriendJobsTest extends JobTestBase {
    /**
     * Age as a year difference from 1990, the birth year the profile shows. For a clock year Y it
     * is Y − 1990, which is the age part of the expected title.
     */
    private static final int AGE = Calendar.getInstance().get(Calendar.YEAR) - 1990;

    /**
     * Read straight after newUser, so it returns the id of the user just created; later like and
     * visit calls use that id.
     */
    private static long myId() {
        return DongDuaApp.getLoggedInUser().getId();
    }

    private void tapRow(int listId, int position) {
        RecyclerView list = view(listId);
        // A RecyclerView creates row views only when it lays them out, so the view holder lookup
        // gives null until then; waiting first keeps the click from failing on null.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        settle();
    }

    /**
     * Reads only the attached child views, not the adapter's items, so it returns the rows on
     * screen in display order; callers first wait for the child count they expect.
     */
    private List<String> names(int listId, int nameId) {
        RecyclerView list = view(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void friendPage(String name) {
        // The title alone is not enough: the loaded like button must show and the loading one must
        // be hidden, so the connection status has arrived before any assertion reads the page.
        waitUntil(name + "'s page", () -> String.valueOf(activity.getTitle()).startsWith(name) && shows(R.id.view_friend_screen_like_bt_after_load)
                && !shows(R.id.view_friend_screen_like_bt_loading));
        settle();
        assertEquals(name + " - " + AGE + " tuổi", activity.getTitle());
    }

    private void menu(int id) {
        // The visibility check makes sure the item is one a user could reach in the toolbar before
        // the shadow activity clicks it.
        assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(id).isVisible());
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /**
     * A fake drag of zero pixels starts and ends a drag without moving the pager. The tests expect
     * this to wrap at either end, going from 1/3 to 3/3 and from 3/3 back to 1/3.
     */
    private void swipeAtEdge(ViewPager pager) {
        pager.beginFakeDrag();
        pager.fakeDragBy(0);
        pager.endFakeDrag();
        settle();
    }

    @Test
    public void friendPageShowsTheUserAndActsOnTheConnection() throws Exception {
        newUser("Bình", 1);
        // The coordinates differ from the second user's only by 0.1° of longitude at latitude 61°.
        // That is about 111.32 × cos 61° × 0.1 ≈ 5.4 km, which the page shows as "->5km".
        call("update_location", "l1", "Quận 1", "l2", "Hồ Chí Minh", "l3", "Việt Nam", "lat", 61.0, "long", 9.0);
        // Three uploaded images, so the pager index reads out of 3.
        for (int i = 1; i <= 3; i++) call("create_image_after_upload", "l", "b" + i + ".jpg");
        call("update_profile", "id", 1, "val", "Vui vẻ");
        call("update_profile", "id", 5, "name", "Sở thích", "val", "Đọc sách");
        // Created last, so this user is the one who browses when the app starts.
        newUser("An Khang", 0);
        call("update_location", "l1", "Ba Đình", "l2", "Hà Nội", "l3", "Việt Nam", "lat", 61.0, "long", 9.1);
        start();
        awaitScreen(HomeTabHost.class);
        nav(R.id.nav_near_by);
        awaitScreen(NearByScreen.class);
        tapRow(R.id.near_by_list_view, 1);
        friendPage("Bình");

        assertEquals("Quận 1, Hồ Chí Minh ->5km", text(R.id.view_friend_screen_location_tv));
        assertEquals("Online", text(R.id.view_friend_screen_online_tv));
        ViewPager pager = view(R.id.view_friend_screen_image_pager);
        waitUntil("images", () -> text(R.id.view_friend_screen_img_index).equals("1/3"));
        swipeAtEdge(pager);
        assertEquals("3/3", text(R.id.view_friend_screen_img_index));
        swipeAtEdge(pager);
        assertEquals("1/3", text(R.id.view_friend_screen_img_index));

        assertEquals("Đong đưa", text(R.id.view_friend_screen_like_bt_title));
        assertEquals("Bạn và Bình chưa quen biết nhau. Bạn có muốn đong đưa với cô ấy không?",
                text(R.id.view_friend_screen_question_tv));
        // Before any like, the gift button is hidden and chat is refused with a dialog; liking
        // shows the gift button and changes the question text.
        assertFalse(shows(R.id.view_friend_screen_send_gift_bt));
        click(R.id.view_friend_screen_chat_bt);
        assertEquals("Bạn chỉ có thể chat được sau khi đã đong đưa với Bình. Hãy đong đưa cô ấy!", dialogMessage());

        click(R.id.view_friend_screen_like_bt_after_load);
        waitUntil("liked", () -> !shows(R.id.view_friend_screen_like_bt));
        assertEquals("Bạn đang đong đưa Bình. Hãy tặng cô ấy một món quà để thu hút cô ấy",
                text(R.id.view_friend_screen_question_tv));
        assertTrue(shows(R.id.view_friend_screen_send_gift_bt));

        click(R.id.view_friend_screen_view_profile_bt);
        assertTrue(shows(R.id.view_friend_screen_sliding));
        // The profile layer loads its content after the sliding panel opens, so its scroll view is
        // waited for rather than assumed.
        waitUntil("profile", () -> shows(R.id.view_profile_screen_scrollview));
        assertEquals("Nữ", text(R.id.view_profile_screen_gender));
        assertEquals("Bình", text(R.id.view_profile_screen_fullname));
        assertEquals("15-6-1990", text(R.id.view_profile_screen_birthday));
        assertEquals("Vui vẻ", text(R.id.view_profile_screen_blast));
        assertEquals(3, ((TableLayout) view(R.id.view_profile_screen_table)).getChildCount());
        assertEquals("Bình - " + AGE + " tuổi", activity.getTitle());
        // A rotation keeps the page, its connection status and the profile layer's user.
        recreate();
        friendPage("Bình");
        assertEquals("Bạn đang đong đưa Bình. Hãy tặng cô ấy một món quà để thu hút cô ấy",
                text(R.id.view_friend_screen_question_tv));
        // After recreate the profile layer is filled again, so its name is waited for before the
        // panel is closed.
        waitUntil("the profile again", () -> text(R.id.view_profile_screen_fullname).equals("Bình"));
        click(R.id.view_friend_screen_close_sliding);
        assertFalse(shows(R.id.view_friend_screen_sliding));

        click(R.id.view_friend_screen_send_gift_bt);
        // The gift list is a fragment tagged "send_gift" and appears only after the transaction
        // commits. Dismissing it directly and settling leaves the friend page in front for the
        // block step.
        waitUntil("gift list", () -> activity.getSupportFragmentManager().findFragmentByTag("send_gift") instanceof SendGiftScreen);
        ((SendGiftScreen) activity.getSupportFragmentManager().findFragmentByTag("send_gift")).dismiss();
        settle();

        click(R.id.view_friend_screen_block_bt);
        assertEquals("Bạn có chắc chắn chặn mọi liên hệ đến Bình không?", confirm());
        waitUntil("block toast", () -> "Bạn đã chặn Bình".equals(ShadowToast.getTextOfLatestToast()));

        // Even after the block, the chat button opens the chat screen here, because the like was
        // already made. Going back reloads the page, so its images are waited for again.
        click(R.id.view_friend_screen_chat_bt);
        awaitScreen(ChatScreen.class);
        activity.onBackPressed();
        friendPage("Bình");
        waitUntil("images again", () -> text(R.id.view_friend_screen_img_index).equals("1/3"));
    }

    /** The message of the newest dialog, then presses its positive button. */
    private String confirm() {
        // The wait checks isShowing because the latest dialog can be an earlier one that is
        // already dismissed.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return message;
    }

    @Test
    public void listBrowserStepsWithinTheListAndShowsBlocked() throws Exception {
        // This user sets no location, and its page shows "đâu đó" instead of a place and distance.
        newUser("Cúc Hoa", 1);
        long cuc = myId();
        newUser("Bảo Long", 0);
        call("update_location", "l1", "Quận 3", "l2", "Đà Nẵng", "l3", "Việt Nam", "lat", -30.0, "long", 140.0);
        long bao = myId();
        newUser("Anh Tuấn", 0);
        // Same coordinates as the second user, so the distance comes out as "-> kế bên".
        call("update_location", "l1", "Quận 3", "l2", "Đà Nẵng", "l3", "Việt Nam", "lat", -30.0, "long", 140.0);
        call("like_user", "uid", bao, "s", 0);
        call("like_user", "uid", cuc, "s", 0);
        start();
        awaitScreen(HomeTabHost.class);
        nav(R.id.nav_i_like);
        awaitScreen(ConnectionScreen.class);
        // The browser likes the second user first and the first user second, and row 0 is expected
        // to be the first user, so the list puts the later like first.
        tapRow(R.id.connection_user_grid, 0);
        friendPage("Cúc Hoa");
        assertEquals("đâu đó", text(R.id.view_friend_screen_location_tv));
        menu(R.id.action_prv);
        // At the head of the list, "previous" only shows a toast and the page stays on the same
        // user.
        assertEquals("Bạn đang ở đầu danh sách", ShadowToast.getTextOfLatestToast());
        assertEquals("Cúc Hoa - " + AGE + " tuổi", activity.getTitle());

        menu(R.id.action_next);
        friendPage("Bảo Long");
        assertEquals("-> kế bên", text(R.id.view_friend_screen_location_tv));
        // The list position survives recreate, as the "next" after it reaching the end shows.
        recreate();
        friendPage("Bảo Long");
        menu(R.id.action_next);
        assertEquals("Bạn đã ở cuối danh sách", ShadowToast.getTextOfLatestToast());

        click(R.id.view_friend_screen_block_bt);
        confirm();
        waitUntil("block toast", () -> "Bạn đã chặn Bảo Long".equals(ShadowToast.getTextOfLatestToast()));
        // Moving away and back reloads the page, which shows the blocked state: the block button
        // disabled with a new title, chat hidden and an empty question.
        menu(R.id.action_prv);
        friendPage("Cúc Hoa");
        menu(R.id.action_next);
        friendPage("Bảo Long");
        assertEquals("Đã bị chặn", text(R.id.view_friend_screen_block_bt_title));
        assertFalse(view(R.id.view_friend_screen_block_bt).isEnabled());
        assertFalse(shows(R.id.view_friend_screen_chat_bt));
        assertEquals("", text(R.id.view_friend_screen_question_tv));
    }

    @Test
    public void connectionListsFollowVisitsAndLikes() throws Exception {
        String me = newUser("Chủ Nhà", 0);
        long host = myId();
        newUser("Vũ Thị Khách Thăm", 1);
        call("visit_friend", "uid", host);
        newUser("Lan Đong Đưa Tôi", 1);
        call("visit_friend", "uid", host);
        call("like_user", "uid", host, "s", 0);
        newUser("Mai Ưng Nhau", 1);
        call("like_user", "uid", host, "s", 0);
        long mai = myId();
        newUser("Yến Tôi Thích", 1);
        long yen = myId();
        signIn(me);
        call("like_user", "uid", mai, "s", 2);
        call("like_user", "uid", yen, "s", 0);

        int[] lists = {R.id.nav_visitor, R.id.nav_connected, R.id.nav_like_me, R.id.nav_i_like};
        // Grid names are cut to their first ten characters, e.g. "Lan Đong Đưa Tôi" → "Lan Đong
        // Đ". Visitors list the later visitor first. A user who likes the host and is liked back
        // moves from the like lists to the connected list.
        String[][] expected = {{"Lan Đong Đ", "Vũ Thị Khá"}, {"Mai Ưng Nh"}, {"Lan Đong Đ"}, {"Yến Tôi Th"}};
        String[] titles = {"Khách thăm", "Đã ưng nhau", "Người đong đưa tôi", "Người tôi đong đưa"};
        for (int i = 0; i < lists.length; i++) {
            nav(lists[i]);
            awaitScreen(ConnectionScreen.class);
            // Copied into a local so the lambda below captures an effectively final value.
            int n = expected[i].length;
            waitUntil(titles[i], () -> ((RecyclerView) view(R.id.connection_user_grid)).getChildCount() == n);
            assertEquals(titles[i], activity.getTitle());
            assertEquals(List.of(expected[i]), names(R.id.connection_user_grid, R.id.user_grid_item_fullname));
        }

        nav(R.id.nav_visitor);
        awaitScreen(ConnectionScreen.class);
        // Row 1 of visitors is the earlier visitor, and "previous" steps to row 0, so page
        // browsing follows the list order.
        tapRow(R.id.connection_user_grid, 1);
        friendPage("Vũ Thị Khách Thăm");
        menu(R.id.action_prv);
        friendPage("Lan Đong Đưa Tôi");
        assertEquals("Ưng", text(R.id.view_friend_screen_like_bt_title));
        assertEquals("Lan Đong Đưa Tôi đang đong đưa bạn. Bạn có ưng cô ấy không?", text(R.id.view_friend_screen_question_tv));
        // Liking someone who already likes the host makes the pair connected, and the connected
        // list then holds two users.
        click(R.id.view_friend_screen_like_bt_after_load);
        waitUntil("liked back", () -> !shows(R.id.view_friend_screen_like_bt));
        assertEquals("Bạn và Lan Đong Đưa Tôi đã đong đưa nhau. Hãy tặng quà để gây ấn tượng với cô ấy",
                text(R.id.view_friend_screen_question_tv));
        nav(R.id.nav_connected);
        awaitScreen(ConnectionScreen.class);
        waitUntil("connected", () -> ((RecyclerView) view(R.id.connection_user_grid)).getChildCount() == 2);
        assertEquals(List.of("Lan Đong Đ", "Mai Ưng Nh"), names(R.id.connection_user_grid, R.id.user_grid_item_fullname));
    }
}
