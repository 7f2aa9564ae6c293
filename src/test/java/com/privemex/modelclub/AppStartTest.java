/*
 * Two Robolectric tests of the app's first screen. In the first, a logged-out start is routed by
 * Dispatcher to Splash, whose tagline arrives from the server. In the second, a start as a user
 * with a given account status shows a dialog whose confirmation logs out to Splash. Each test
 * first waits out earlier Parse work and logs out through AppTestSupport. The teardown undoes
 * Parse's Facebook set-up so the next test's App can redo it.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.show;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.ui.activities.Splash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opening the app: Robolectric creates App and starts the launcher Dispatcher, against the local Parse server.
 * Also the start of the app (README): it prints the texts of the screen it lands on and writes its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the next test's new App can register the Facebook utilities
        // again in the same process.
        ParseTestReset.forgetFacebook();
    }

    @Test
    public void freshInstallLandsOnSplashWithTaglineFromServer() throws Exception {
        AppTestSupport.logOut();
        Robolectric.buildActivity(Dispatcher.class).setup();
        // Dispatcher does not show the landing screen itself; the test reads the intent it started
        // and builds Splash from that intent.
        Intent next = nextStartedActivity("Dispatcher to route");
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());

        Splash splash = Robolectric.buildActivity(Splash.class, next).setup().get();
        TextView tagline = splash.findViewById(R.id.tagline_textview);
        // The tagline is filled in asynchronously, so the test waits for the expected word before
        // asserting the whole text.
        waitFor("the launch texts", () -> tagline.getText().toString().contains("Travel"));
        assertEquals("Meet · Chat · Travel", tagline.getText().toString());
        assertTrue(splash.findViewById(R.id.btn_signin_splash).isShown() && splash.findViewById(R.id.btn_join_splash).isShown());
        show(splash, "splash");
    }

    @Test
    public void deletedAccountIsToldAndLoggedOutToSplash() throws Exception {
        AppTestSupport.logOut();
        ParseUser user = new ParseUser();
        // A nanoTime suffix keeps the address unique across runs against the same server.
        String email = "deleted" + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setPassword("secret");
        user.setEmail(email);
        // Set before signUp, so the saved user already carries this status when Dispatcher checks
        // it.
        user.put("accountStatus", 99);
        user.signUp();

        Robolectric.buildActivity(Dispatcher.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_deleted_message), message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = nextStartedActivity("the log-out");
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        // After the log-out the app may have another current user, so the test only requires that
        // it is no longer the signed-up one.
        assertTrue(ParseUser.getCurrentUser() == null || !email.equals(ParseUser.getCurrentUser().getUsername()));
    }
}
