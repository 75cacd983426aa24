/*
 * Starting the app without creating an account first must land on LoginScreen, whose activity
 * title is "Login" and whose support action bar is hidden.
 */
package vn.garrevel.dongdua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import vn.garrevel.dongdua.login.LoginScreen;

public class StartTest extends JobTestBase {
    @Test
    public void signedOutStartShowsLoginScreen() {
        start();
        awaitScreen(LoginScreen.class);
        assertEquals("Login", activity.getTitle());
        assertFalse(activity.getSupportActionBar().isShowing());
    }
}
