package vn.garrevel.dongdua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;
import esse.dongdua.common.RequestResponse;
import vn.garrevel.dongdua.client.RestClient;
import vn.garrevel.dongdua.home.HomeTabHost;
import vn.garrevel.dongdua.login.RegistrationScreen;

/** Runs the app as a user would: MainActivity under Robolectric against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    private static int accounts;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (System.getProperty("dongdua.endpoint") == null) {
            System.setProperty("dongdua.storage.dir", new File("target/test-storage").getAbsolutePath());
            System.setProperty("dongdua.endpoint", "http://127.0.0.1:" + BackendServer.start(0) + "/api/");
        }
    }

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
        DongDuaApp.onMainActivityDestroy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Recreates the activity as a rotation does: the screens come back from their saved state. */
    protected void recreate() {
        activity = controller.recreate().get();
        settle();
    }

    /** Runs steps with the app's backend calls sent to url. */
    protected static void withEndpoint(String url, Runnable steps) {
        String endpoint = System.getProperty("dongdua.endpoint");
        System.setProperty("dongdua.endpoint", url);
        try {
            steps.run();
        } finally {
            System.setProperty("dongdua.endpoint", endpoint);
        }
    }

    /** Runs steps with the backend unreachable, so every call the app makes meanwhile fails. */
    protected static void offline(Runnable steps) throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        withEndpoint("http://127.0.0.1:" + closedPort + "/api/", steps);
    }

    /** Shows the screen at once, before any answer to the calls it starts can arrive. */
    protected <T extends Fragment> T showNow(T screen) {
        activity.replaceFragment(screen, true);
        activity.getSupportFragmentManager().executePendingTransactions();
        return screen;
    }

    /** Goes back at once, then lets the answers arrive. */
    protected void leave() {
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
    }

    /** Lets background tasks, the backend and the main looper run until condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @SuppressWarnings("unchecked")
    protected <T> T awaitScreen(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(shown()) && shown().isResumed());
        settle();
        return (T) shown();
    }

    protected <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        return view;
    }

    protected void click(int id) {
        assertTrue(view(id).performClick());
        settle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    /** Opens a drawer entry. */
    protected void nav(int id) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The message of the newest dialog, then closes it. */
    protected String dialogMessage() {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.dismiss();
        settle();
        return message;
    }

    /** Signs up a new email account and registers it with the backend through the app's screens. */
    protected String newUser(String fullname, int gender) {
        String email = "user" + (++accounts) + "-" + System.nanoTime() + "@dongdua.test";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        settle();
        start();
        awaitScreen(RegistrationScreen.class);
        ((Spinner) view(R.id.spinner_gender)).setSelection(gender);
        ((Spinner) view(R.id.spinner_birth_date)).setSelection(14);
        ((Spinner) view(R.id.spinner_birth_month)).setSelection(5);
        ((Spinner) view(R.id.spinner_birth_year)).setSelection(40);
        type(R.id.registration_screen_fullname, fullname);
        click(R.id.registration_screen_ok_button);
        awaitScreen(HomeTabHost.class);
        return email;
    }

    /** Switches to an existing email account and waits for home. */
    protected void signIn(String email) {
        FirebaseAuth.getInstance().signOut();
        DongDuaApp.onMainActivityDestroy();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        settle();
        start();
        awaitScreen(HomeTabHost.class);
    }

    /** Test set-up through the backend as the signed-in user (the app's client and header); returns the desc. */
    protected static String call(String method, Object... params) throws Exception {
        RestClient client = DongDuaApp.getClient();
        for (int i = 0; i < params.length; i += 2) client.addParam((String) params[i], params[i + 1]);
        RequestResponse r = DongDuaApp.gson.fromJson(client.callAPI(method), RequestResponse.class);
        assertEquals(r.getDesc(), 0, r.getCode());
        return r.getDesc();
    }
}
