/*
 * Test helpers built around Robolectric's main looper. waitFor polls a condition while draining
 * the looper, and every other helper builds on it. logOut drains the app's own Parse saves and
 * queued work before logging out. The view helpers walk a window's tree to read texts, type into
 * fields or draw the window to a PNG.
 */
package com.privemex.modelclub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.sc.D129523;

import org.robolectric.RuntimeEnvironment;

import bolts.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work against the local servers, and reads what a screen shows. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Runs the main looper until the condition holds; Parse callbacks arrive there from its executors. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Every wait has a fixed 20 second budget, measured on the wall clock and not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs only what is already due on the main looper; posts delayed into the
            // future stay queued, and ChatTest's drive handles those instead.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The sleep gives Parse's background threads time to post their callbacks before the
            // next idle.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Logs the current user out once the app's own start-up save of its automatic user (the one that gave it key 87)
     * has finished, so that a user the test then signs up does not race that save, and once the work queued on that
     * user and on the installation, and all Parse work that earlier screens (of this test or the one before) started,
     * has ended: a request of theirs must not go out with the session that the log-out revokes, nor a save of theirs
     * store the logged-out user as the current one again.
     */
    public static void logOut() {
        waitFor("the app's start-up save of its automatic user", () -> {
            ParseUser user = ParseUser.getCurrentUser();
            // Done when there is no user, when the user already has a session token, or when it
            // lacks that key, that is, once the save under way has given it a session.
            return user == null || user.getSessionToken() != null || !user.containsKey(D129523.lookup(87));
        });
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            Task<Void> saved = ParseTestReset.queuedWork(user); // its session arrives before the save stores the user
            waitFor("the end of that save", saved::isCompleted);
        }
        // The installation is waited on as well, because its saves are queued separately from the
        // user's.
        Task<Void> installation = ParseTestReset.queuedWork(ParseInstallation.getCurrentInstallation());
        waitFor("the end of the installation's saves", installation::isCompleted);
        waitForParseWork();
        ParseUser.logOut();
    }

    /**
     * Waits until no Parse work is under way: the main looper has nothing due, and Parse's executors have had nothing
     * queued or running, and taken no new task, at two checks in a row.
     */
    public static void waitForParseWork() {
        // A one-element array lets the lambda keep the previous reading between polls; -1 means
        // there is none yet.
        long[] before = {-1};
        waitFor("the end of the Parse work under way", () -> {
            // A looper with due work counts as busy, giving the same -1 that tasksTaken returns
            // while an executor is busy.
            long taken = shadowOf(Looper.getMainLooper()).isIdle() ? ParseTestReset.tasksTaken() : -1;
            // For example, readings of 12 then 12 end the wait, while 12 then 13 mean a new task
            // was taken, so polling continues.
            boolean ended = taken >= 0 && taken == before[0];
            before[0] = taken;
            return ended;
        });
    }

    /** Signs up a member with a name, age and gender flag, and leaves it logged in. */
    public static ParseUser member(String name, boolean female) throws Exception {
        AppTestSupport.logOut();
        ParseUser user = new ParseUser();
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setPassword("secret");
        user.setEmail(email);
        user.put(D129523.lookup(14), name);
        user.put(D129523.lookup(18), 30);
        user.put(D129523.lookup(19), female);
        // The flag is stored under the lookup key and also under the literal "isFemale" name.
        user.put("isFemale", female);
        user.signUp();
        return user;
    }

    /** Types into a field as a user would: only into one on the screen. */
    public static void type(TextView field, String text) {
        // isShown is true only when the field and all its ancestors are visible and the field is
        // attached to a window.
        if (!field.isShown()) throw new AssertionError("typed into a field that is not on the screen: " + field);
        field.setText(text);
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStartedActivity(String what) {
        Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so
        // successive calls read started activities in order.
        waitFor(what, () -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return found[0];
    }

    /** The texts of the visible TextViews (buttons included) under the activity's window. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of the visible TextViews under a view (e.g. one row of a list). */
    public static List<String> viewTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped; texts come out in depth-first order, each parent before its
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into target/screens/NAME.png and prints its texts. */
    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 1080 by 1920, so the window has a size to draw into
        // however Robolectric sized it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists, and that result is ignored.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + screenTexts(activity)
                + " (picture: target/screens/" + name + ".png)");
    }
}
