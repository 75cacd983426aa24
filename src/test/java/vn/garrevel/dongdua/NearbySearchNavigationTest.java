/*
 * Drives the signed-in app through nearby, search, the paid highlight strip and the drawer, using
 * four accounts registered at fixed coordinates and provinces. Each account is created by setting
 * a last known GPS fix and the geocoder answer, registering through the screens, then running the
 * address service the app started. Lists are read by laying out a RecyclerView and joining each
 * row's texts with "|", so rows can be found and tapped by name. All five tests share the accounts
 * through a static email, so only the first test to run registers them.
 */
package vn.garrevel.dongdua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import esse.dongdua.common.User;
import vn.garrevel.dongdua.billing.PurchaseDialog;
import vn.garrevel.dongdua.connection.ConnectionScreen;
import vn.garrevel.dongdua.friend.ViewFriendListScreen;
import vn.garrevel.dongdua.friend.ViewFriendScreen;
import vn.garrevel.dongdua.home.HomeTabHost;
import vn.garrevel.dongdua.message.MessageScreen;
import vn.garrevel.dongdua.profile.EditProfileFragment;
import vn.garrevel.dongdua.profile.PersonalScreen;
import vn.garrevel.dongdua.profile.UploadImageScreen;
import vn.garrevel.dongdua.profile.ViewProfileScreen;
import vn.garrevel.dongdua.random.NearByScreen;
import vn.garrevel.dongdua.search.SearchParamScreen;
import vn.garrevel.dongdua.search.SearchScreen;
import vn.garrevel.dongdua.search.UserGridAdapter;
import vn.garrevel.dongdua.setting.SettingScreen;

/** Nearby, search, highlight and navigation with located accounts (shared by the tests of this class). */
@Config(shadows = {HostGeocoder.class, PaidBilling.class})
public class NearbySearchNavigationTest extends JobTestBase {
    // Suffix on every name this class registers, so row lookups by name match this run's accounts
    // and not any others the backend lists.
    static final String TAG = " " + System.nanoTime() % 10000;
    // Email of the "Toi" account; static so later tests in the class sign in instead of
    // registering again.
    static String me;

    /** Me (a man in Cao Bằng), a woman next to me, a woman in Hải Phòng, one in Hồ Chí Minh city. */
    void signInMe() {
        // Me is registered last so the app is left signed in as me. Ke sits 0.0001° of latitude
        // from me, about 11 m, which the nearby test expects to read back.
        if (me == null) {
            located("Xa" + TAG, 1, 10.7769, 106.7009, "Hồ Chí Minh");
            located("Gan" + TAG, 1, 20.8449, 106.6881, "Hải Phòng");
            located("Ke" + TAG, 1, 21.0286, 105.8542, "Cao Bằng");
            me = located("Toi" + TAG, 0, 21.0285, 105.8542, "Cao Bằng");
        } else {
            signIn(me);
        }
    }

    /** Registers a user at lat/lon in province; the app's own location path sends it. */
    String located(String name, int gender, double lat, double lon, String province) {
        // The fix and the geocoder answer must both be set before newUser, since registration
        // happens inside it and reads them.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        HostGeocoder.at("Quận 1", province, "Việt Nam");
        String email = newUser(name, gender);
        Intent intent;
        // Robolectric records started services without running them, so the queue is drained to
        // the first intent that names a component. The loop expects one to be there.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent.getComponent() == null);
        assertEquals(FetchAddressIntentService.class.getName(), intent.getComponent().getClassName());
        // Runs the address lookup synchronously on this thread, so the location and province reach
        // the backend before the next account is made.
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().get().onHandleIntent(intent);
        return email;
    }

    /** Each shown row's texts joined with "|", in list order. */
    List<String> rows(RecyclerView list) {
        // A RecyclerView only has children once measured and laid out; the 20000 px height lets a
        // whole short list be laid out at once.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 20000);
        List<String> texts = new ArrayList<>();
        // Children come in layout order, which is list order from the top.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i)));
        return texts;
    }

    // Depth-first walk that appends each TextView's text plus "|". For example, a row holding a
    // name view and an address view yields "name|address|".
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    int row(RecyclerView list, String name) {
        List<String> rows = rows(list);
        // Matching name plus "|" as a prefix requires the row's first text to equal the name
        // exactly, not merely start with it. Returns -1 when no row shown has that name.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(name + "|")) return i;
        return -1;
    }

    void tap(RecyclerView list, String name) {
        // The name must be in a laid-out row; row() has just laid the list out, so getChildAt
        // finds the child.
        assertTrue(list.getChildAt(row(list, name)).performClick());
        settle();
    }

    @Test
    public void nearbyListsUsersNearestFirst() {
        signInMe();
        nav(R.id.nav_near_by);
        awaitScreen(NearByScreen.class);
        RecyclerView list = view(R.id.near_by_list_view);
        // Xa is the farthest account, so the wait lasts until the far end of the list has loaded.
        waitUntil("nearby rows", () -> row(list, "Xa" + TAG) >= 0);
        assertEquals(View.GONE, view(R.id.near_by_progress).getVisibility());
        List<String> rows = rows(list);
        int mine = row(list, "Toi" + TAG), ke = row(list, "Ke" + TAG), gan = row(list, "Gan" + TAG), xa = row(list, "Xa" + TAG);
        // Only the relative order is asserted. Ke and me are about 11 m apart, so how they sort
        // against each other is left open.
        assertTrue(rows.toString(), mine >= 0 && mine < gan && ke < gan && gan < xa);
        // The time part accepts either wording because registration and this check can fall on
        // either side of a minute.
        assertTrue(rows.get(ke), rows.get(ke).matches(".*\\|ở Quận 1, Cao Bằng\\|Đang ở cách đây khoảng  -> 11m\\|(vài giây|1 phút) trước\\|"));
        assertTrue(rows.get(gan), rows.get(gan).contains("|Đang ở cách đây khoảng  ->88km|"));
        assertTrue(rows.get(xa), rows.get(xa).contains("|Đang ở cách đây khoảng  ->1143km|"));

        // Another user's row opens the friend browser titled with that user's name; the own row
        // opens the personal screen instead.
        tap(list, "Gan" + TAG);
        assertEquals("Gan" + TAG, awaitScreen(ViewFriendListScreen.class).myTitle());
        activity.onBackPressed();
        awaitScreen(NearByScreen.class);
        tap(view(R.id.near_by_list_view), "Toi" + TAG);
        awaitScreen(PersonalScreen.class);
    }

    @Test
    public void searchSendsSetFiltersAndOpensUsers() {
        signInMe();
        nav(R.id.nav_search);
        awaitScreen(SearchScreen.class);
        // The unfiltered search must finish first, so the later count of 0 comes from the filtered
        // request and not from a list still loading.
        waitUntil("unfiltered results", () -> ((RecyclerView) view(R.id.search_user_grid)).getAdapter().getItemCount() > 0);

        // Defaults: own province first, the other gender, ages at index 0 and 10 (18 to 28).
        assertTrue(activity.onOptionsItemSelected(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search_setting)));
        awaitScreen(SearchParamScreen.class);
        Spinner city = view(R.id.spinner_city), gender = view(R.id.search_spinner_gender),
                from = view(R.id.search_spinner_from_age), to = view(R.id.search_spinner_to_age);
        assertEquals("Cao Bằng", city.getSelectedItem());
        assertEquals(1, gender.getSelectedItemPosition());
        assertEquals("18", from.getSelectedItem());
        assertEquals("28", to.getSelectedItem());
        click(R.id.search_param_screen_send_bt);
        awaitScreen(SearchScreen.class);
        // With the default filters none of the accounts matches, so the grid is empty.
        assertEquals(0, ((RecyclerView) view(R.id.search_user_grid)).getAdapter().getItemCount());

        // Ages up to 60, any gender: the woman next to me and me; I open my own page.
        activity.onBackPressed();
        // Back returns to the parameter screen with the previous selections still set, so only the
        // changed spinners are touched.
        awaitScreen(SearchParamScreen.class);
        ((Spinner) view(R.id.search_spinner_to_age)).setSelection(42);
        ((Spinner) view(R.id.search_spinner_gender)).setSelection(2);
        click(R.id.search_param_screen_send_bt);
        awaitScreen(SearchScreen.class);
        RecyclerView grid = view(R.id.search_user_grid);
        // Exactly two results: the woman next to me and me.
        waitUntil("filtered results", () -> grid.getAdapter().getItemCount() == 2);
        // A cell reused for an online user shows the marker again.
        UserGridAdapter cells = new UserGridAdapter(activity, null);
        User offline = new User();
        offline.setOnline(1);
        cells.addAll(List.of(offline, new User()));
        UserGridAdapter.ViewHolder cell = cells.createViewHolder(grid, 0);
        cells.bindViewHolder(cell, 0);
        cells.bindViewHolder(cell, 1);
        assertEquals(View.VISIBLE, cell.itemView.findViewById(R.id.user_grid_item_online).getVisibility());
        tap(grid, "Toi" + TAG);
        awaitScreen(PersonalScreen.class);
        activity.onBackPressed();
        awaitScreen(SearchScreen.class);

        // A saved province comes first next time; women there are listed and open the browser.
        activity.onBackPressed();
        awaitScreen(SearchParamScreen.class);
        city = view(R.id.spinner_city);
        // Selects Hải Phòng by its label, because its position in the list is not fixed.
        for (int i = 0; i < city.getCount(); i++) if (city.getItemAtPosition(i).equals("Hải Phòng")) city.setSelection(i);
        ((Spinner) view(R.id.search_spinner_gender)).setSelection(1);
        click(R.id.search_param_screen_send_bt);
        awaitScreen(SearchScreen.class);
        RecyclerView found = view(R.id.search_user_grid);
        waitUntil("Hải Phòng results", () -> row(found, "Gan" + TAG) >= 0);
        tap(found, "Gan" + TAG);
        assertEquals("Gan" + TAG, awaitScreen(ViewFriendListScreen.class).myTitle());
        nav(R.id.nav_search);
        assertTrue(activity.onOptionsItemSelected(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search_setting)));
        awaitScreen(SearchParamScreen.class);
        // Reopened through the drawer, the province saved by the last send is listed first and the
        // gender stays at 1.
        assertEquals("Hải Phòng", ((Spinner) view(R.id.spinner_city)).getItemAtPosition(0));
        assertEquals(1, ((Spinner) view(R.id.search_spinner_gender)).getSelectedItemPosition());

        // Restored after the process ended, with no user and no saved gender: the screen shows as it was.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("search_gender").commit();
        // Removing the saved gender and the app's state means the check afterwards rests on what
        // the recreated screen restores by itself.
        DongDuaApp.onMainActivityDestroy();
        recreate();
        assertEquals(1, ((Spinner) view(R.id.search_spinner_gender)).getSelectedItemPosition());
    }

    @Test
    public void leavingBeforeAFailedAnswerShowsNothing() throws Exception {
        signInMe();
        User self = DongDuaApp.getLoggedInUser();
        // While offline each call fails. Every screen is left before its failure can arrive, so a
        // late answer must not reach a screen that is gone.
        offline(() -> {
            for (Fragment screen : new Fragment[]{ConnectionScreen.newInstance(1), new NearByScreen(), new SearchScreen(),
                    ViewFriendScreen.newInstance(self), ViewProfileScreen.newInstance(self)}) {
                showNow(screen);
                leave();
            }
            EditProfileFragment edit = showNow(new EditProfileFragment());
            // Triggers the preference change handlers directly, which send their saves while
            // offline.
            edit.findPreference("edit_profile_prefs_fullname").callChangeListener("Tên Mới");
            edit.findPreference("5").callChangeListener("Kỹ sư");
            leave();
        });
        assertTrue(shown() instanceof HomeTabHost);
        // No error dialog may be added after its screen has gone.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG));
    }

    @Test
    public void addMeHereNeeds15TimThenJoinsTheStrip() {
        signInMe();
        nav(R.id.nav_search);
        awaitScreen(SearchScreen.class);
        click(R.id.search_screen_add_me_here);
        View dialog = addMeHere();
        // The new account starts with no TIM, so the dialog reports a shortfall and hides the
        // agree button.
        waitUntil("balance", () -> notice(dialog).startsWith("Bạn đang có 0 TIM. Số TIM của bạn không đủ"));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.add_me_here_screen_agree).getVisibility());

        // The purchase runs through the billing shadow set on this class and should bring the
        // balance to 20.
        assertTrue(dialog.findViewById(R.id.add_me_here_add_more_tim).performClick());
        waitUntil("20 TIM", () -> activity.getTIM() == 20);
        assertEquals("20 TIM", text(R.id.nav_header_tim));
        assertTrue(dialog.findViewById(R.id.add_me_here_cancel_bt).performClick());
        settle();
        click(R.id.search_screen_add_me_here);
        View again = addMeHere();
        // Reopening the dialog shows the new balance and the 15 TIM charge.
        waitUntil("enough TIM", () -> notice(again).startsWith("Bạn đang có 20 TIM. Hệ thống sẽ trừ của bạn 15 TIM"));
        RecyclerView strip = view(R.id.highlight_list);
        int before = strip.getAdapter().getItemCount();
        assertTrue(again.findViewById(R.id.add_me_here_screen_agree).performClick());
        waitUntil("me in the strip", () -> strip.getAdapter().getItemCount() == before + 1);
        assertEquals("Giao dịch thành công", ShadowToast.getTextOfLatestToast());
        // Lays the strip out only so getChildAt(0) exists. The own entry is expected first, which
        // opening the personal screen confirms.
        rows(strip);
        assertTrue(strip.getChildAt(0).performClick());
        settle();
        awaitScreen(PersonalScreen.class);
    }

    @Test
    public void drawerOpensEachScreenAndBackReturns() {
        signInMe();
        assertEquals("Toi" + TAG, text(R.id.nav_header_name));
        // Each entry gives a drawer item, the screen it must show and the toolbar title. The last
        // one leaves the nearby list open for the steps that follow.
        Object[][] entries = {{R.id.nav_message, MessageScreen.class, "Tin nhắn"},
                {R.id.nav_search, SearchScreen.class, "Tìm kiếm"},
                {R.id.nav_visitor, ConnectionScreen.class, "Khách thăm"},
                {R.id.nav_connected, ConnectionScreen.class, "Đã ưng nhau"},
                {R.id.nav_like_me, ConnectionScreen.class, "Người đong đưa tôi"},
                {R.id.nav_i_like, ConnectionScreen.class, "Người tôi đong đưa"},
                {R.id.nav_home, HomeTabHost.class, "Trang chủ"},
                {R.id.nav_profile, PersonalScreen.class, "Toi" + TAG},
                {R.id.nav_near_by, NearByScreen.class, "Người quanh tôi"}};
        for (Object[] entry : entries) {
            nav((int) entry[0]);
            awaitScreen((Class<?>) entry[1]);
            assertEquals(entry[2], activity.getTitle().toString());
            assertTrue(activity.getSupportActionBar().isShowing());
            // The search settings action is shown only on the search screen. Previous and next are
            // never shown on drawer screens.
            assertEquals(entry[1] == SearchScreen.class, shows(R.id.action_search_setting));
            assertFalse(shows(R.id.action_prv) || shows(R.id.action_next));
        }
        RecyclerView list = view(R.id.near_by_list_view);
        waitUntil("nearby rows", () -> row(list, "Gan" + TAG) >= 0);
        tap(list, "Gan" + TAG);
        awaitScreen(ViewFriendListScreen.class);
        // The friend browser is the screen here that shows previous and next, and hides the search
        // settings action.
        assertTrue(shows(R.id.action_prv) && shows(R.id.action_next));
        assertFalse(shows(R.id.action_search_setting));
        activity.onBackPressed();
        awaitScreen(NearByScreen.class);
        assertEquals("Người quanh tôi", activity.getTitle().toString());
        assertFalse(shows(R.id.action_prv));
        // Drawer screens stack, so back from nearby returns to the profile screen opened just
        // before it.
        activity.onBackPressed();
        awaitScreen(PersonalScreen.class);
        assertEquals("Toi" + TAG, activity.getTitle().toString());

        nav(R.id.nav_setting);
        waitUntil("settings", () -> shown() instanceof SettingScreen);
        assertEquals("Cài đặt", activity.getTitle().toString());
        assertFalse(shows(R.id.action_search_setting) || shows(R.id.action_prv));
        nav(R.id.nav_buy_tim);
        // Buying TIM opens a dialog fragment rather than replacing the shown screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Nạp TIM") instanceof PurchaseDialog);

        // A single back from this point ends on the profile screen.
        activity.onBackPressed();
        awaitScreen(PersonalScreen.class);
        click(R.id.personal_screen_add_image_bt);
        awaitScreen(UploadImageScreen.class);
        // The upload screen hides the action bar, and going back brings it back.
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.onBackPressed();
        awaitScreen(PersonalScreen.class);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    // Reads whether the toolbar menu currently shows the item with this id.
    boolean shows(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    View addMeHere() {
        // The dialog fragment is added on a later main-loop pass, so this waits for its tag before
        // reading its views.
        waitUntil("add me here", () -> activity.getSupportFragmentManager().findFragmentByTag("HighLight") != null);
        // Goes through the notice view to the dialog's root, so callers can find the buttons and
        // the notice in that dialog.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HighLight")).getDialog()
                .findViewById(R.id.add_me_here_screen_notice).getRootView();
    }

    // The current notice text, read afresh on each call so a wait can see it change after the
    // balance arrives.
    static String notice(View dialog) {
        return ((TextView) dialog.findViewById(R.id.add_me_here_screen_notice)).getText().toString();
    }
}
