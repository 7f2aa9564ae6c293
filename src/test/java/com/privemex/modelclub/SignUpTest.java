/*
 * Drives the app's sign-up, sign-in and account screens under Robolectric against a running local
 * Parse server, checking both what each screen shows and what the server ends up storing. Helpers
 * create users directly through the Parse SDK, open Login by way of Dispatcher and Splash, feed a
 * gallery photo through the cropper, and read or write rows with the master key over plain HTTP.
 * Tests chain screens by taking the next started intent and building that activity by hand, and
 * they poll with waitFor wherever the app answers from a background Parse call. tearDown resets
 * the singletons that outlive each test in the shared JVM, so one test's anonymous flag or clock
 * does not carry into the next.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.facebook.FacebookActivity;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.activities.ChangePassword;
import com.privemex.modelclub.ui.activities.ChangeEmail;
import com.privemex.modelclub.ui.activities.Dispatcher;
import com.privemex.modelclub.ui.activities.EmailVerificationInformationScreen;
import com.privemex.modelclub.ui.activities.ForgotPasswordActivity;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.modelclub.ui.activities.IntroActivity;
import com.privemex.modelclub.ui.activities.Login;
import com.privemex.modelclub.ui.activities.Splash;
import com.privemex.sc.D129523;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.LoginFragment;
import unnamed.ServerClock;
import unnamed.UserRepository;

/** Sign-up, sign-in and account screens, from the screens that start them, against the local Parse server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

    @After
    public void tearDown() throws Exception {
        ParseTestReset.forgetFacebook();
        // AppSettings outlives a test's App in this JVM (a new process of the app would start afresh)
        AppSettings.getInstance().setAnonymous(false);
        // Likewise the server clock: a new process starts it afresh, with its own refresh thread.
        ServerClock.getInstance().reset();
        // reset() alone leaves the same ServerClock object in place; clearing the private static
        // instance field by reflection makes the next getInstance() build a new clock, as a fresh
        // app process would.
        java.lang.reflect.Field clock = ServerClock.class.getDeclaredField("instance");
        clock.setAccessible(true);
        clock.set(null, null);
    }

    /**
     * Shorthand so tests pass an activity and a view id instead of looking the view up themselves.
     */
    private static void type(Activity activity, int id, String value) {
        AppTestSupport.type(activity.findViewById(id), value);
    }

    /**
     * True only when the id is in this activity's layout and View.isShown holds, meaning the view
     * and all its ancestors are visible and attached; the null check keeps ids from another layout
     * from throwing. Used to tell which sign-up step is on screen.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    /** The app's start (Dispatcher, which also loads the Settings row) to Splash, then one of its buttons. */
    private static Login openLoginFromSplash(int button) {
        // Dispatcher is built only for the intent it queues; with nobody signed in it starts
        // Splash, which the assertion below checks.
        Robolectric.buildActivity(Dispatcher.class).setup();
        Intent start = nextStartedActivity("Splash");
        assertEquals(Splash.class.getName(), start.getComponent().getClassName());
        // Splash is built from Dispatcher's own intent so it receives the same extras.
        Splash splash = Robolectric.buildActivity(Splash.class, start).setup().get();
        // The button decides the Login mode: btn_signin_splash opens the registration steps and
        // btn_join_splash the sign-in form, as the first test asserts.
        splash.findViewById(button).performClick();
        Intent intent = nextStartedActivity("Login from Splash");
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    private static ParseUser signUp(String prefix, String key, Object value) throws Exception {
        // Logging out first makes signUp create a brand-new current user rather than act on
        // whoever is signed in.
        AppTestSupport.logOut();
        ParseUser user = new ParseUser();
        String email = prefix + System.nanoTime() + "@example.com";
        user.setUsername(email.substring(0, 1).toUpperCase() + email.substring(1));
        user.setPassword("secret1");
        user.setEmail(email);
        // The optional field is put before signUp, so it is stored in the same request that
        // creates the user.
        if (key != null) user.put(key, value);
        user.signUp();
        return user;
    }

    /** Installations are read with the master key only. */
    private static JSONObject masterRead(String path) throws Exception {
        // Plain GET under the server's parse mount with the application id and master key headers.
        // A non-2xx answer makes getInputStream throw, which fails the caller.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", D129523.lookup(85));
        connection.setRequestProperty("X-Parse-Master-Key", "local-master-key");
        // The \A delimiter makes Scanner return the whole body as one token, parsed as a single
        // JSON object; an empty body would make next() throw.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /**
     * Waits until the stored installation names the user, as the app's own save after a sign-in or sign-up sets it,
     * and returns that row. The local object is not dirty while its save is still in flight, and the start-up save
     * of the automatic user may have stored the row before.
     */
    private static JSONObject installationSavedFor(String userId) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // One-element array so the polling lambda can hand the last row it read back to the
        // caller.
        JSONObject[] stored = {null};
        waitFor("the installation save naming the user", () -> {
            // No objectId means the installation has never been saved, so there is nothing to read
            // yet and the poll tries again.
            if (installation.getObjectId() == null) return false;
            try {
                stored[0] = masterRead("installations/" + installation.getObjectId());
            } catch (Exception e) {
                // The lambda cannot pass on the checked exception, so a failed read is rethrown as
                // an AssertionError and surfaces as a test failure.
                throw new AssertionError(e);
            }
            // The row counts only when the pointer under the key from lookup(71) carries this
            // userId; a row saved earlier for another user keeps the poll going.
            JSONObject owner = stored[0].optJSONObject(D129523.lookup(71));
            return owner != null && userId.equals(owner.optString("objectId"));
        });
        return stored[0];
    }

    /**
     * Changes a row directly on the server with the master key, bypassing the app, e.g. to set a
     * flag on a user before the screen re-checks it.
     */
    private static void masterWrite(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Parse-Application-Id", D129523.lookup(85));
        connection.setRequestProperty("X-Parse-Master-Key", "local-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // getResponseCode sends the request and reads the status; anything but 200 fails the test.
        assertEquals(200, connection.getResponseCode());
    }

    /** Gallery pick of an 800 x 600 picture, then the cropper, back to the photo preview. */
    private static void pickPhotoFromGallery(Login login) throws Exception {
        // Storage and camera permissions are granted on the application shadow before the click,
        // so the screen finds them already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        login.findViewById(R.id.vibe_gallery).performClick();

        ShadowActivity shadow = shadowOf(login);
        // The gallery click must start an ACTION_PICK for result; the shadow pops that intent so
        // its result can be delivered back to the same request.
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        // An 800 x 600 solid red JPEG in the app's files dir stands for the chosen picture,
        // returned as a file Uri in the result data.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // On the pick result the screen starts CropImage. Building it with that intent runs its
        // lifecycle, and its own result code and intent are relayed back to Login, so whatever the
        // cropper produced reaches the screen unchanged.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Step four is the photo preview; waiting covers any work the screen does off the main
        // thread after the crop.
        waitFor("the photo preview", () -> shown(login, R.id.activity_signup_step_four));
    }

    @Test
    public void splashSignInOpensRegistrationAndJoinOpensSignInForm() {
        // Logged out so Dispatcher routes to Splash rather than to a signed-in screen.
        AppTestSupport.logOut();
        Login registration = openLoginFromSplash(R.id.btn_signin_splash);
        assertTrue(shown(registration, R.id.activity_signup_step_zero));
        assertFalse(shown(registration, R.id.loginButton));

        // A second Dispatcher, Splash and Login run inside the same test; the earlier activities
        // are not torn down first.
        Login signIn = openLoginFromSplash(R.id.btn_join_splash);
        assertTrue(shown(signIn, R.id.loginButton) && shown(signIn, R.id.emailField));
        assertFalse(shown(signIn, R.id.activity_signup_step_zero));
    }

    @Test
    public void signInWithEmailAndPasswordRefusesWrongPasswordAndEmptyFieldThenGoesToDispatcher() throws Exception {
        // signUp leaves the new user signed in, so a second logOut is needed before the sign-in
        // form is tried.
        ParseUser user = signUp("signin", null, null);
        AppTestSupport.logOut();
        Login login = openLoginFromSplash(R.id.btn_join_splash);
        TextView error = login.findViewById(R.id.activity_login_error_display);

        type(login, R.id.emailField, user.getEmail());
        type(login, R.id.passwordField, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        // The sign-in goes to the server, so the test waits for the error view and then checks the
        // server's exact wording.
        waitFor("the refusal", () -> error.isShown());
        assertEquals("Invalid username/password.", error.getText().toString());

        type(login, R.id.passwordField, "");
        login.findViewById(R.id.loginButton).performClick();
        // The error view is already shown from the first refusal, so the changed text, not its
        // visibility, marks the new answer.
        waitFor("the empty-field refusal", () -> error.getText().toString().contains("password is required"));

        type(login, R.id.passwordField, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        // On success Login starts Dispatcher and finishes itself, and the current user is the one
        // signed up above.
        Intent next = nextStartedActivity("Dispatcher after sign-in");
        assertEquals(Dispatcher.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());

        JSONObject stored = installationSavedFor(user.getObjectId());
        // The installation row saved after sign-in must name this user and have the flags under
        // lookup(10) and lookup(94) set to true.
        assertTrue(stored.getBoolean(D129523.lookup(10)) && stored.getBoolean(D129523.lookup(94)));
    }

    @Test
    public void registrationStepByStepRefusesBadDetailsAndATakenEmailThenPublishes() throws Exception {
        // An account whose email is already registered, used for the taken-email refusal below.
        ParseUser taken = signUp("taken", null, null);
        AppTestSupport.logOut();
        Login login = openLoginFromSplash(R.id.btn_signin_splash);
        // Choosing the gender on step zero moves registration to step one.
        login.findViewById(R.id.layoutMan).performClick();
        assertTrue(shown(login, R.id.activity_signup_step_one));

        // With every field empty, Next sets all four field errors at once, synchronously, before
        // anything is sent.
        login.findViewById(R.id.vibe_nextStepButton).performClick();
        assertEquals(login.getString(R.string.invalid_username), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(login.getString(R.string.city_required), ((EditText) login.findViewById(R.id.signup_city_info)).getError().toString());
        assertEquals(login.getString(R.string.name_required), ((EditText) login.findViewById(R.id.signup_name_info)).getError().toString());
        assertEquals(login.getString(R.string.age_required), ((EditText) login.findViewById(R.id.signup_age_info)).getError().toString());

        type(login, R.id.email, taken.getEmail());
        type(login, R.id.signup_city_info, "Berlin");
        type(login, R.id.signup_name_info, "Anna");
        type(login, R.id.signup_age_info, "25");
        login.findViewById(R.id.vibe_nextStepButton).performClick();
        // The taken email is caught by an asynchronous check that answers with the no_name toast
        // and leaves step one on screen.
        waitFor("the taken-email refusal", () -> login.getString(R.string.no_name).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(login, R.id.activity_signup_step_one));

        type(login, R.id.email, "new" + System.nanoTime() + "@example.com");
        login.findViewById(R.id.vibe_nextStepButton).performClick();
        // A fresh unique address passes the check and moves on to the place step.
        waitFor("the place step", () -> shown(login, R.id.activity_signup_step_two));

        AutoCompleteTextView place = login.findViewById(R.id.signup_place_info);
        // Place suggestions depend on the Settings row that Dispatcher loads, so the test waits
        // for it before typing.
        waitFor("the settings", () -> UserRepository.getInstance().getSettings() != null);
        AppTestSupport.type(place, "Istan");
        // Advances the main looper's clock by 300 ms so that work posted with a delay after typing
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("the place suggestions", () -> place.getAdapter().getCount() > 0);
        // The first suggestion is chosen by calling the item listener directly with null views,
        // position 0 and id 0, so the listener works here from the position alone.
        place.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        type(login, R.id.signup_bio_info, "Hello");
        // Cancel is pressed again on every poll until step three shows, since leaving the place
        // step only succeeds once the picked place's details have arrived.
        waitFor("the place details", () -> {
            login.findViewById(R.id.vibe_cancelButton).performClick();
            return shown(login, R.id.activity_signup_step_three);
        });
        // Read before publishing, to compare with the stored username afterwards.
        String email = ((EditText) login.findViewById(R.id.email)).getText().toString();

        pickPhotoFromGallery(login);
        // Clears intents queued during the photo step so the next one taken is the one started by
        // publishing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        login.findViewById(R.id.vibe_publishButton).performClick();
        Intent next = nextStartedActivity("Dispatcher after the sign-up");
        assertEquals(Dispatcher.class.getName(), next.getComponent().getClassName());

        // include fills in the object behind the lookup(25) pointer, so its owner can be checked
        // without another query.
        ParseUser stored = ParseUser.getQuery().include(D129523.lookup(25)).whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId()).getFirst();
        assertEquals("Anna", stored.getString(D129523.lookup(14)));
        assertEquals(25, stored.getInt(D129523.lookup(18)));
        assertTrue(stored.getBoolean(D129523.lookup(19)));
        assertEquals("Hello", stored.getString(D129523.lookup(91)));
        assertEquals(stored.getObjectId(), stored.getParseObject(D129523.lookup(25)).getParseUser(D129523.lookup(71)).getObjectId());
        // The username must be the typed email with its first letter upper-cased, the same form
        // signUp uses.
        assertEquals(email.substring(0, 1).toUpperCase() + email.substring(1), stored.getUsername());
        JSONObject flags = installationSavedFor(stored.getObjectId());
        // After sign-up the installation also carries the lookup(19) flag, which the plain sign-in
        // test does not check.
        assertTrue(flags.getBoolean(D129523.lookup(10)) && flags.getBoolean(D129523.lookup(94)) && flags.getBoolean(D129523.lookup(19)));
    }

    @Test
    public void facebookSignInGoesAsFarAsFacebooksOwnSignInScreen() throws Exception {
        AppTestSupport.logOut();
        Login login = openLoginFromSplash(R.id.btn_join_splash);
        login.findViewById(R.id.facebook_login_button).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        // While Facebook's screen is pending, the sign-in fragment reports it is not idle.
        LoginFragment signInTab = (LoginFragment) login.getFragmentManager().findFragmentById(R.id.activity_login_fragment_container);
        assertFalse(signInTab.isIdle());

        // Facebook's sign-in itself is an outside service: here the user backs out of it.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, new Intent());
        // After the cancel result the fragment returns to idle, Login stays open, and no Facebook
        // link is recorded.
        waitFor("the answer to reach the sign-in tab", signInTab::isIdle);
        assertFalse(login.isFinishing());
        assertFalse(UserRepository.getInstance().isFacebookLinked());
    }

    @Test
    public void anonymousStartSavesTheChosenGenderAndGoesToDispatcher() throws Exception {
        AppTestSupport.logOut();
        // Login is opened directly with two int extras instead of from Dispatcher; in this mode
        // one gender tap is enough to save the user and move on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class)
                .putExtra(D129523.lookup(134), 0).putExtra(D129523.lookup(135), 2);
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        login.findViewById(R.id.layoutWoman).performClick();

        Intent next = nextStartedActivity("Dispatcher after the anonymous start");
        assertEquals(Dispatcher.class.getName(), next.getComponent().getClassName());
        ParseUser stored = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        // The anonymous user is stored with the lookup(19) flag false and a lookup(87) value made
        // of lookup(35) plus "_mc".
        assertFalse(stored.getBoolean(D129523.lookup(19)));
        assertEquals(D129523.lookup(35) + "_mc", stored.getString(D129523.lookup(87)));
    }

    @Test
    public void missingProfilePhotoIsPickedCroppedThreeByFourAndSaved() throws Exception {
        // The lookup(113) field set at sign-up makes Dispatcher send this user to the photo step
        // of Login instead of Home.
        ParseUser user = signUp("photo", D129523.lookup(113), "photo-url");
        Robolectric.buildActivity(Dispatcher.class).setup();
        Intent intent = nextStartedActivity("Dispatcher to the photo step");
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        // The default 0 passed to getIntExtra makes a missing extra fail this check instead of
        // passing it.
        assertEquals(1, intent.getIntExtra(D129523.lookup(135), 0));

        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        assertTrue(shown(login, R.id.activity_signup_step_three));
        pickPhotoFromGallery(login);

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        login.findViewById(R.id.vibe_publishButton).performClick();
        Intent next = nextStartedActivity("Dispatcher after the photo upload");
        assertEquals(Dispatcher.class.getName(), next.getComponent().getClassName());

        // Publishing must create the photo object with two stored files and link it back to the
        // user through its owner pointer.
        ParseUser stored = ParseUser.getQuery().include(D129523.lookup(25)).get(user.getObjectId());
        ParseObject userPhoto = stored.getParseObject(D129523.lookup(25));
        assertNotNull(userPhoto);
        assertNotNull(userPhoto.getParseFile(D129523.lookup(70)).getUrl());
        assertNotNull(userPhoto.getParseFile(D129523.lookup(67)).getUrl());
        assertEquals(user.getObjectId(), userPhoto.getParseUser(D129523.lookup(71)).getObjectId());
        // the cropper wrote the 3:4 crop (300 x 400) where the screen reads it
        Bitmap cropped;
        // The crop is read back from the cache dir under the name from lookup(4) and must measure
        // 300 x 400.
        try (FileInputStream in = new FileInputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), D129523.lookup(4)))) {
            cropped = BitmapFactory.decodeStream(in);
        }
        assertEquals(300, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
    }

    /**
     * Returns null when there is no dialog yet or it has no standard message view, so polls can
     * run before the dialog appears.
     */
    private static String latestDialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void forgotPasswordChecksTheEmailThenCallsTheResetService() throws Exception {
        ParseUser user = signUp("forgot", null, null);
        AppTestSupport.logOut();
        Login login = openLoginFromSplash(R.id.btn_join_splash);
        login.findViewById(R.id.forgottenPasswordTV).performClick();
        Intent intent = nextStartedActivity("the forgot-password screen");
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        AppTestSupport.show(forgot, "forgot_password");

        // The email format is checked locally: the field error is set straight away, without a
        // wait.
        type(forgot, R.id.editText_email, "not-an-email");
        forgot.findViewById(R.id.button_reset).performClick();
        assertEquals(forgot.getString(R.string.invalidEmail_text), ((EditText) forgot.findViewById(R.id.editText_email)).getError().toString());

        String unknown = "nobody" + System.nanoTime() + "@example.com";
        type(forgot, R.id.editText_email, unknown);
        forgot.findViewById(R.id.button_reset).performClick();
        // An unknown address gets a dialog whose text has the address formatted into it; the
        // polled dialog must match that exact string.
        waitFor("the unknown-email answer", () -> forgot.getString(R.string.emailNotExists_text, unknown).equals(latestDialogMessage()));

        type(forgot, R.id.editText_email, user.getEmail());
        forgot.findViewById(R.id.button_reset).performClick();
        // A registered address gets the instructions-sent dialog once the reset service answers.
        waitFor("the reset service's answer", () -> forgot.getString(R.string.instructionsToResetPasswordSent_text).equals(latestDialogMessage()));
    }

    @Test
    public void verifyEmailScreenChecksResendsAndLetsThrough() throws Exception {
        // The lookup(19) flag at sign-up, then the lookup(89) and lookup(113) fields saved
        // afterwards, together send this user to the verification screen.
        ParseUser user = signUp("verify", D129523.lookup(19), true);
        user.put(D129523.lookup(89), true);
        user.put(D129523.lookup(113), "photo-url");
        user.save();
        Robolectric.buildActivity(Dispatcher.class).setup();
        Intent intent = nextStartedActivity("Dispatcher to the verify screen");
        assertEquals(EmailVerificationInformationScreen.class.getName(), intent.getComponent().getClassName());
        EmailVerificationInformationScreen screen = Robolectric.buildActivity(EmailVerificationInformationScreen.class, intent).setup().get();

        screen.findViewById(R.id.checkValidationButton).performClick();
        // Before the server row changes, the check answers with the not-yet-verified toast.
        waitFor("the not-yet-verified answer", () -> screen.getString(R.string.emailAddressNotYetVerified).equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.resendEmailButton).performClick();
        waitFor("the resend", () -> screen.getString(R.string.verificationEmailSentSuccessfully).equals(ShadowToast.getTextOfLatestToast()));
        // After the resend the stored email equals the username, i.e. the form with its first
        // letter upper-cased.
        assertEquals(user.getUsername(), ParseUser.getQuery().get(user.getObjectId()).getEmail());

        // Sets the lookup(88) field on the server row with the master key; the next check then
        // passes on to Dispatcher without a wait.
        masterWrite("users/" + user.getObjectId(), new JSONObject().put(D129523.lookup(88), true));
        screen.findViewById(R.id.checkValidationButton).performClick();
        assertEquals(Dispatcher.class.getName(), nextStartedActivity("Dispatcher after the check").getComponent().getClassName());

        screen.findViewById(R.id.changeEmailButton).performClick();
        assertEquals(ChangeEmail.class.getName(), nextStartedActivity("the change-email screen").getComponent().getClassName());
    }

    @Test
    public void changeEmailRefusesABadAddressAndSavesAGoodOne() throws Exception {
        ParseUser user = signUp("change", null, null);
        // Built with no intent, the screen works on the current user left by signUp.
        ChangeEmail change = Robolectric.buildActivity(ChangeEmail.class).setup().get();
        type(change, R.id.email, "bad address");
        change.findViewById(R.id.saveButton).performClick();
        // A malformed address is refused locally with a field error and nothing is saved.
        assertEquals(change.getString(R.string.email_invalid), ((EditText) change.findViewById(R.id.email)).getError().toString());

        String email = "changed" + System.nanoTime() + "@example.com";
        type(change, R.id.email, email);
        change.findViewById(R.id.saveButton).performClick();
        waitFor("the save", change::isFinishing);
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals("C" + email.substring(1), stored.getUsername());
        assertEquals("C" + email.substring(1), stored.getEmail());
        assertEquals("mc_" + email, stored.getString(D129523.lookup(131)));
    }

    @Test
    public void bannedAccountIsToldOnHome() throws Exception {
        // The user row gets 88 under lookup(92) and an end time under lookup(93) of now plus 2
        // days and 1 hour (49 hours); the dialog is expected to show "3".
        ParseUser user = signUp("banned", D129523.lookup(92), 88);
        user.put(D129523.lookup(93), new Date(System.currentTimeMillis() + 2L * 24 * 3600 * 1000 + 3600 * 1000));
        user.save();
        // Home is built only after the server clock has a date, so its check runs against server
        // time.
        waitFor("the server clock", () -> ServerClock.getInstance().getServerDate() != null);
        Robolectric.buildActivity(Home.class).setup();
        waitFor("the ban dialog", () -> latestDialogMessage() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mc_bl_ts_txt, "3"), latestDialogMessage());
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheOldPasswordThenSavesTheNewOne() throws Exception {
        ParseUser user = signUp("password", null, null);
        // Built with no intent, the screen acts on the current user left by signUp.
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        type(change, R.id.newPassword, "newsecret");
        type(change, R.id.newPasswordConfirm, "other");
        change.findViewById(R.id.do_change).performClick();
        // An empty old password and a mismatched confirmation both show their error views without
        // contacting the server.
        assertTrue(shown(change, R.id.oldPasswordError) && shown(change, R.id.passwordMismatchError));

        type(change, R.id.oldPassword, "wrong");
        type(change, R.id.newPasswordConfirm, "newsecret");
        change.findViewById(R.id.do_change).performClick();
        waitFor("the refusal", () -> change.getString(R.string.failed_password_change).equals(ShadowToast.getTextOfLatestToast()));
        // A refused change must still hide the progress overlay.
        assertFalse("the busy overlay is gone after the refusal", shown(change, R.id.progressViewGroup));

        type(change, R.id.oldPassword, "secret1");
        change.findViewById(R.id.do_change).performClick();
        waitFor("the change", () -> change.getString(R.string.noti_password_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(change.isFinishing());
        AppTestSupport.logOut();
        // A fresh login with the new password proves the server stored it.
        assertEquals(user.getObjectId(), ParseUser.logIn(user.getUsername(), "newsecret").getObjectId());
    }

    @Test
    public void introShowsThreePagesThenGoesToDispatcher() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        String[] pages = {intro.getString(R.string.welcome_message), intro.getString(R.string.welcome_message_2), intro.getString(R.string.welcome_message_3)};
        for (String page : pages) {
            assertTrue(AppTestSupport.screenTexts(intro).contains(page));
            // Every page but the last offers ">"; the last shows a check mark, whose click leaves
            // the intro.
            clickText(intro, AppTestSupport.screenTexts(intro).contains("\u2713") ? "\u2713" : ">");
        }
        assertEquals(Dispatcher.class.getName(), nextStartedActivity("Dispatcher after the intro").getComponent().getClassName());
        // Finishing the intro clears IsFirstTimeLaunch in the sg_settings preferences.
        assertFalse(intro.getSharedPreferences("sg_settings", 0).getBoolean("IsFirstTimeLaunch", true));
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects views whose text contains the given text, ignoring case;
        // get(0) throws if nothing matched.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
