/*
 * Drives MainActivity through its account flows under Robolectric, using JobTestBase helpers to
 * start it, wait for a screen, type, click and read dialogs. Each test first sets up its Firebase
 * account and backend state, often with an email made unique by System.nanoTime so runs do not
 * collide. It then checks which screen is shown and what the user, the preferences or the started
 * intents hold. Some tests cut or swap the backend endpoint to reach the error paths.
 */
package vn.garrevel.dongdua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.HashMap;

import esse.dongdua.common.User;
import vn.garrevel.dongdua.home.HomeTabHost;
import vn.garrevel.dongdua.login.LoginScreen;
import vn.garrevel.dongdua.login.PasswordRegistrationScreen;
import vn.garrevel.dongdua.login.RegistrationScreen;
import vn.garrevel.dongdua.login.ResetPasswordScreen;

/** Start and routing, sign-in, sign-up, password reset, backend registration and location. */
public class AccountJobsTest extends JobTestBase {

    @Test
    public void signedInWithAccountStartsAtHome() {
        // The emoticon map is emptied before start, so the non-empty check below shows that
        // starting loaded the emoticons again.
        newUser("Trần Thị Lan", 1);
        DongDuaApp.onMainActivityDestroy();
        DongDuaApp.setEmoticons(new HashMap<>());
        start();
        awaitScreen(HomeTabHost.class);
        assertFalse(DongDuaApp.getEmoticons().isEmpty());
        assertEquals("Trần Thị Lan", DongDuaApp.getLoggedInUser().getFullname());
        assertEquals("Trần Thị Lan", text(R.id.nav_header_name));
        // The drawer header shows the balance as a number followed by TIM; a new account has 0.
        assertEquals("0 TIM", text(R.id.nav_header_tim));
    }

    @Test
    public void locationPermissionIsAskedDeniedThenGranted() {
        newUser("Phạm Minh Tuấn", 0);
        // With fine location denied, start must ask for it, and the app stays on LoadingScreen
        // until an answer arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 34 is the request code the app asks with. The simulated answers below must pass it back
        // for the app to react.
        assertEquals(34, request.requestCode);
        assertTrue(shown() instanceof LoadingScreen);

        // A denial shows a snackbar whose Cài đặt action opens this package's system settings
        // page, checked through the next started activity.
        activity.onRequestPermissionsResult(34, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(snackbar().contains("từ chối cho phép xác định vị trí"));
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Cài đặt", action.getText().toString());
        action.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:vn.garrevel.dongdua", settings.getDataString());

        // A later grant resumes the start, which reaches home with the signed-in account loaded.
        activity.onRequestPermissionsResult(34, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitScreen(HomeTabHost.class);
        assertEquals("Phạm Minh Tuấn", DongDuaApp.getLoggedInUser().getFullname());
    }

    @Test
    public void backendFailureShowsErrorDialog() throws Exception {
        // The account exists in Firebase, but inside offline the backend cannot be reached. The
        // app should show the refused connection in a Lỗi dialog while LoadingScreen stays shown.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("down" + System.nanoTime() + "@dongdua.test", "secret1");
        settle();
        offline(() -> {
            start();
            // The dialog appears only after the failed call returns, so it is polled for instead
            // of read at once.
            waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Lỗi", shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("Connection refused"));
            assertTrue(shown() instanceof LoadingScreen);
        });
    }

    @Test
    public void emailSignInChecksThenGoesHome() {
        String email = newUser("Vũ Thị Mai", 1);
        FirebaseAuth.getInstance().signOut();
        start();
        awaitScreen(LoginScreen.class);
        type(R.id.login_screen_password, "secret1");
        // Both strings contain an @ and a dot, yet both are refused as emails. The assertion
        // message is the input, so a failure names it.
        for (String bad : new String[]{"a@b.c", "a@bcdef.vn"}) {
            type(R.id.login_screen_email, bad);
            click(R.id.login_screen_login_bt);
            assertEquals(bad, "Vui lòng nhập email", dialogMessage());
        }
        type(R.id.login_screen_email, email);
        // Five characters is still too short for a password here; secret1 has seven.
        type(R.id.login_screen_password, "12345");
        click(R.id.login_screen_login_bt);
        assertEquals("Vui lòng nhập mật khẩu", dialogMessage());
        type(R.id.login_screen_password, "secret2");
        click(R.id.login_screen_login_bt);
        // A wrong password keeps LoginScreen, shows the buttons again and leaves no Firebase user
        // signed in.
        assertEquals("Mật khẩu không đúng.", dialogMessage());
        assertTrue(shown() instanceof LoginScreen);
        assertEquals(View.VISIBLE, view(R.id.login_screen_button_layout).getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        type(R.id.login_screen_password, "secret1");
        click(R.id.login_screen_login_bt);
        awaitScreen(HomeTabHost.class);
        assertEquals("Vũ Thị Mai", DongDuaApp.getLoggedInUser().getFullname());
    }

    @Test
    public void googleAndFacebookButtonsStartTheirSignIn() {
        start();
        awaitScreen(LoginScreen.class);
        click(R.id.login_screen_google);
        // The button layout hides while a provider sign-in runs and comes back when its result,
        // cancelled here, arrives.
        assertEquals(View.GONE, view(R.id.login_screen_button_layout).getVisibility());
        ShadowActivity.IntentForResult google = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginScreen.GOOGLE_SIGN_IN, google.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                google.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(View.VISIBLE, view(R.id.login_screen_button_layout).getVisibility());
        // A cancelled Google result gives a snackbar starting with Lỗi:. The Facebook cancel below
        // is checked only for restored buttons and for staying on LoginScreen.
        assertTrue(snackbar().startsWith("Lỗi:"));

        click(R.id.login_screen_facebook_login);
        assertEquals(View.GONE, view(R.id.login_screen_button_layout).getVisibility());
        ShadowActivity.IntentForResult facebook = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(View.VISIBLE, view(R.id.login_screen_button_layout).getVisibility());
        assertTrue(shown() instanceof LoginScreen);
    }

    @Test
    public void facebookSuccessStoresIdPerUidAndRegisters() {
        start();
        LoginScreen login = awaitScreen(LoginScreen.class);
        String token = "fb-token-" + System.nanoTime();
        // The token goes straight to handleFacebookAccessToken, without FacebookActivity. A new
        // account continues to RegistrationScreen.
        login.handleFacebookAccessToken(new AccessToken(token, "1234567890", "fb-user-42", null, null, null,
                null, null, null, null));
        awaitScreen(RegistrationScreen.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The Facebook user id is kept in the default preferences under facebook_id followed by
        // the Firebase uid, so each account keeps its own id.
        assertEquals("fb-user-42", PreferenceManager.getDefaultSharedPreferences(activity).getString("facebook_id" + uid, null));
    }

    @Test
    public void emailSignUpLeadsToRegistration() {
        start();
        awaitScreen(LoginScreen.class);
        click(R.id.tv_login_screen_reg);
        awaitScreen(PasswordRegistrationScreen.class);
        String email = "new" + System.nanoTime() + "@dongdua.test";
        // The refusals come in order: a short email, then a short password. A retype that is
        // itself too short gets the same message, so lengths are checked before the match. No
        // Firebase user exists until every check passes.
        signUp("a@b.c", "secret1", "secret1");
        assertEquals("Email không thể để trống hoặc quá ngắn", dialogMessage());
        signUp(email, "12345", "12345");
        assertEquals("Mật khẩu không thể để trống hoặc ngắn hơn 5 ký tự", dialogMessage());
        signUp(email, "secret1", "12345");
        assertEquals("Mật khẩu không thể để trống hoặc ngắn hơn 5 ký tự", dialogMessage());
        signUp(email, "secret1", "secret2");
        assertEquals("Mật khẩu không khớp nhau", dialogMessage());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        signUp(email, "secret1", "secret1");
        awaitScreen(RegistrationScreen.class);
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    /**
     * Fills the three sign-up fields and presses OK; the caller reads the resulting dialog.
     */
    private void signUp(String email, String password, String again) {
        type(R.id.registration_screen_email, email);
        type(R.id.registration_screen_password, password);
        type(R.id.registration_screen_repassword, again);
        click(R.id.registration_screen_ok_button);
    }

    @Test
    public void passwordReset() {
        String email = "reset" + System.nanoTime() + "@dongdua.test";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        settle();
        FirebaseAuth.getInstance().signOut();
        start();
        awaitScreen(LoginScreen.class);
        click(R.id.login_screen_forgot_password);
        awaitScreen(ResetPasswordScreen.class);
        // The reset screen hides the action bar.
        assertFalse(activity.getSupportActionBar().isShowing());
        // Sending with an empty email does nothing visible: no snackbar appears.
        click(R.id.reset_password_button_send);
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
        type(R.id.reset_password_email, "unknown" + email);
        click(R.id.reset_password_button_send);
        // An unknown address gives a Lỗi snackbar whose action keeps ResetPasswordScreen. A known
        // address gives a snackbar naming the email, whose action returns to LoginScreen.
        assertEquals("Lỗi: Không có tài khoản nào với email này.", snackbar());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
        assertTrue(shown() instanceof ResetPasswordScreen);
        type(R.id.reset_password_email, email);
        click(R.id.reset_password_button_send);
        waitUntil("the sent snackbar", () -> snackbar().contains(email));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        awaitScreen(LoginScreen.class);
    }

    @Test
    public void registrationRefusalsThenAccountStored() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reg" + System.nanoTime() + "@dongdua.test", "secret1");
        settle();
        start();
        awaitScreen(RegistrationScreen.class);
        // Registration checks run in order: gender first, then the full birth date, then the name.
        // Each refusal has its own dialog.
        click(R.id.registration_screen_ok_button);
        assertEquals("Vui lòng chọn giới tính!", dialogMessage());
        ((Spinner) view(R.id.spinner_gender)).setSelection(1);
        ((Spinner) view(R.id.spinner_birth_date)).setSelection(2);
        ((Spinner) view(R.id.spinner_birth_month)).setSelection(10);
        click(R.id.registration_screen_ok_button);
        assertEquals("Vui lòng điền đủ thông tin ngày sinh!", dialogMessage());
        ((Spinner) view(R.id.spinner_birth_year)).setSelection(45);
        // A one-word name of three letters is refused as too short.
        type(R.id.registration_screen_fullname, "Lan");
        click(R.id.registration_screen_ok_button);
        assertEquals("Tên đăng ký không thể để trống hoặc quá ngắn", dialogMessage());
        type(R.id.registration_screen_fullname, "Ngô Thu Hà");
        // Bound to port 0, so the system picks a free port. Answering 200 with no body makes
        // RestClient throw its no-answer IOException, which the screen reports as a failed
        // registration.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        silent.start();
        withEndpoint("http://127.0.0.1:" + silent.getAddress().getPort() + "/api/", () -> {
            click(R.id.registration_screen_ok_button);
            assertEquals("Đăng ký thông tin không thành công", dialogMessage());
        });
        // Outside withEndpoint, the same press reaches the normal backend and succeeds.
        silent.stop(0);
        click(R.id.registration_screen_ok_button);
        awaitScreen(HomeTabHost.class);
        User user = DongDuaApp.getLoggedInUser();
        assertEquals("Ngô Thu Hà", user.getFullname());
        // Spinner positions map to stored values: birth date position 2 is day 3, month position
        // 10 is month 11, year position 45 is 1995, and gender position 1 is 1.
        assertEquals(1, user.getGender());
        assertEquals(3, user.getBirth_date());
        assertEquals(11, user.getBirth_month());
        assertEquals(1995, user.getBirth_year());
    }

    @Test
    public void leavingRegistrationOrResetBeforeTheAnswerShowsNothing() {
        String email = "early" + System.nanoTime() + "@dongdua.test";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        settle();
        start();
        awaitScreen(RegistrationScreen.class);
        ((Spinner) view(R.id.spinner_gender)).setSelection(0);
        ((Spinner) view(R.id.spinner_birth_date)).setSelection(14);
        ((Spinner) view(R.id.spinner_birth_month)).setSelection(5);
        ((Spinner) view(R.id.spinner_birth_year)).setSelection(40);
        type(R.id.registration_screen_fullname, "Đỗ Văn Sớm");
        // The click is not followed by waiting, and the activity is destroyed before the answer.
        // The registration is still stored, so the next start goes home, and nothing is shown on
        // the dead screen.
        view(R.id.registration_screen_ok_button).performClick();
        controller.pause().stop().destroy();
        settle();
        start();
        awaitScreen(HomeTabHost.class);
        assertEquals("Đỗ Văn Sớm", DongDuaApp.getLoggedInUser().getFullname());

        FirebaseAuth.getInstance().signOut();
        start();
        awaitScreen(LoginScreen.class);
        click(R.id.login_screen_forgot_password);
        awaitScreen(ResetPasswordScreen.class);
        type(R.id.reset_password_email, email);
        // Leaving right after sending the reset must not put its snackbar on the next screen;
        // LoginScreen is what remains.
        view(R.id.reset_password_button_send).performClick();
        leave();
        assertTrue(shown() instanceof LoginScreen);
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void locationIsGeocodedAndStoredInBackend() {
        // HostGeocoder is set to answer with these place names. The GPS last known location is set
        // before start so the app can read it.
        HostGeocoder.at("Hoàn Kiếm", "Hà Nội", "Việt Nam");
        newUser("Hoàng Văn Nam", 0);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.03);
        here.setLongitude(105.85);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DongDuaApp.onMainActivityDestroy();
        start();
        awaitScreen(HomeTabHost.class);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service intent the app started is run here through FetchAddressIntentService, which
        // fills the user's district from the geocoder.
        Robolectric.buildIntentService(FetchAddressIntentService.class, service).create().handleIntent();
        assertEquals("Hoàn Kiếm", DongDuaApp.getLoggedInUser().getDistrict());

        // A second start reads the user again. Matching fields show the location was saved, with
        // coordinates compared within 1e-9.
        DongDuaApp.onMainActivityDestroy();
        start();
        awaitScreen(HomeTabHost.class);
        User user = DongDuaApp.getLoggedInUser();
        assertEquals("Hoàn Kiếm", user.getDistrict());
        assertEquals("Hà Nội", user.getProvince());
        assertEquals("Việt Nam", user.getNation());
        assertEquals(21.03, user.getLatitude(), 1e-9);
        assertEquals(105.85, user.getLongitude(), 1e-9);
    }

    /**
     * Waits until a snackbar view exists, then returns its text. Checks that expect no snackbar
     * look up the view directly instead.
     */
    private String snackbar() {
        waitUntil("a snackbar", () -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }
}
