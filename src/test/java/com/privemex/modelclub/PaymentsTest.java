/*
 * Robolectric tests that drive the app's payment screens against a local Parse server and check
 * what lands on the server or in the started intents. Travel-plan tests chain helpers: myProfile
 * opens the profile tab, tapAddPlan taps the plan strip, and fillPlanForm and fillForm fill the
 * purchase dialog and form. savedPlan then polls the server for the result. Each wait goes through
 * waitFor, which polls a condition while the main looper runs. BillingClient's test store and the
 * "sc_googlePayIsActive" setting are process-wide state that some tests change, so tearDown
 * restores both after every test.
 */
package com.privemex.modelclub;

import static com.privemex.modelclub.AppTestSupport.nextStartedActivity;
import static com.privemex.modelclub.AppTestSupport.show;
import static com.privemex.modelclub.AppTestSupport.type;
import static com.privemex.modelclub.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.privemex.modelclub.activities.HiPayWebViewActivity;
import com.privemex.modelclub.activities.SecurionPayPaymentPage;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.modelclub.ui.activities.McPaymentForm;
import com.privemex.modelclub.ui.activities.MemberCenterMC;
import com.privemex.sc.D129523;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.AppSettings;
import unnamed.BillingClient;
import unnamed.ConfirmSupportDialog;
import unnamed.IdListHolder;
import unnamed.SelfProfileFragment;
import unnamed.ServerClock;
import unnamed.UserRepository;

/** Payments: paid travel plans, subscriptions, the card form, the member centre and server time, against the local Parse server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentsTest {

    @After
    public void tearDown() throws Exception {
        // Clears the SKUs and approvals that tests register on BillingClient, so a product added
        // in one test cannot show up in the next.
        BillingClient.resetTestStore();
        // Only the tests that turn Google Play on put "sc_googlePayIsActive" to true; the null
        // check covers a test that failed before Settings loaded.
        if (UserRepository.getInstance().getSettings() != null) UserRepository.getInstance().getSettings().revert("sc_googlePayIsActive");
        ParseTestReset.forgetFacebook();
    }

    /** Home on my profile tab, with the Settings row loaded. */
    private static SelfProfileFragment myProfile(Home home) {
        // The fourth tab item is the own-profile tab; the wait below needs all three conditions,
        // because the fragment, its view and the Settings row arrive at different times.
        home.findViewById(R.id.ly_tab_item_4).performClick();
        waitFor("my profile", () -> Home.tabBar.getCurrentFragment() instanceof SelfProfileFragment
                && Home.tabBar.getCurrentFragment().getView() != null && UserRepository.getInstance().getSettings() != null);
        return (SelfProfileFragment) Home.tabBar.getCurrentFragment();
    }

    /**
     * Waits until the fragment with this tag is attached and has a view. The cast is unchecked, so
     * asking for the wrong type fails with a ClassCastException at the caller, not here.
     */
    private static <T extends Fragment> T shown(Home home, String tag) {
        // A one-element array lets the polling lambda hand the found fragment back out, since a
        // lambda cannot assign a local variable.
        Fragment[] found = new Fragment[1];
        waitFor(tag, () -> (found[0] = home.getSupportFragmentManager().findFragmentByTag(tag)) != null && found[0].getView() != null);
        @SuppressWarnings("unchecked") T fragment = (T) found[0];
        return fragment;
    }

    private static void pickDate(View field) {
        // Opens the field's date picker; the positive button then accepts whatever date the dialog
        // is preset to.
        field.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the date-set callback has updated the form before
        // the next field is touched.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps cell 0 of my plan strip: the purchase dialog (or a gate instead). */
    private static void tapAddPlan(Home home, SelfProfileFragment profile) {
        // The strip must already have laid out a child, since the tap is sent to real coordinates
        // inside cell 0.
        RecyclerView strip = profile.getView().findViewById(R.id.recycler_travel_plans);
        waitFor("the plan strip", () -> strip.getChildCount() > 0);
        View cell = strip.getChildAt(0);
        // Aims at the cell's centre; for a cell at left 0, top 0, 200 wide and 120 high, the touch
        // lands at (100, 60).
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        // tapAddPlan runs several times within one test, so the clock moves on a second between
        // taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point make a single tap. They go to
        // the RecyclerView, not the child, so its own touch handling decides what was hit.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the purchase dialog through the form: the cheapest product, a city and dates. Returns the pay button. */
    private static Button fillPlanForm(Home home, String expectedButton) {
        // Tag "PROMOTE" is the purchase dialog that tapAddPlan opens when no gate applies.
        DialogFragment purchase = shown(home, "PROMOTE");
        Button purchaseButton = purchase.getView().findViewById(R.id.purchase_button);
        // The purchase button stays hidden until the cheapest product is loaded, so its text is
        // checked only after it appears.
        waitFor("the cheapest product", () -> purchaseButton.getVisibility() == View.VISIBLE);
        // The caller passes the label it expects, which tells the paid path ("continue") apart
        // from the free one ("purchase").
        assertEquals(expectedButton, purchaseButton.getText().toString());
        purchaseButton.performClick();
        return fillForm(shown(home, "ADD_TRAVEL_PLAN"));
    }

    /** The form: a city from the place search and from/to dates. Returns the pay button. */
    private static Button fillForm(DialogFragment form) {
        AutoCompleteTextView city = form.getView().findViewById(R.id.location);
        Button pay = form.getView().findViewById(R.id.pay_button);
        // The text is typed only partly so the place search has something to complete; the tests
        // later expect the chosen city to be "London, UK" in GB.
        type(city, "London, U");
        // Moves the main-looper clock 300 ms before polling, so work posted with a delay after
        // typing gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("city suggestions", () -> city.getAdapter().getCount() > 0);
        // Calls the item listener directly for position 0, the first suggestion. The listener is
        // given null views, so it must not rely on them.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        pickDate(form.getView().findViewById(R.id.date_from));
        pickDate(form.getView().findViewById(R.id.date_to));
        // The pay button is enabled only once the details for the chosen place have arrived;
        // returning earlier would click a disabled button.
        waitFor("the place details", pay::isEnabled);
        return pay;
    }

    private static ParseObject savedPlan(ParseUser me) {
        ParseObject[] plan = new ParseObject[1];
        waitFor("the saved plan", () -> {
            try {
                // Each poll runs a fresh server query for this user's TravelPlan rows. A failed
                // query counts as "not yet", so a slow server delays the test rather than failing
                // it.
                List<ParseObject> plans = ParseQuery.getQuery("TravelPlan").whereEqualTo("user", me).find();
                // The assignment inside the condition stores the first plan for the return below.
                return !plans.isEmpty() && (plan[0] = plans.get(0)) != null;
            } catch (Exception e) {
                return false;
            }
        });
        return plan[0];
    }

    @Test
    public void travelPlanPaidThroughGooglePlayIsSaved() throws Exception {
        // The second argument differs between tests (false here, true in the women's gate test).
        ParseUser me = AppTestSupport.member("Traveller", false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        SelfProfileFragment profile = myProfile(home);
        // Registers a one-time ("inapp") product with the test store. The last argument is null
        // here, while the subscription test passes "P1M" for its monthly SKU.
        BillingClient.addTestSku("supportgirls_travel_purchase", "inapp", "Travel plan", "€4.99", "EUR", null);

        // From my plan strip, unpaid: the cheapest product's card checkout opens, and nothing is saved while it reports no payment.
        tapAddPlan(home, profile);
        // Drops activities started during setup, so nextStartedActivity returns the checkout and
        // not an earlier launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        fillPlanForm(home, home.getString(R.string.text_continue)).performClick();
        Intent checkout = nextStartedActivity("the checkout");
        assertEquals(SecurionPayPaymentPage.class.getName(), checkout.getComponent().getClassName());
        assertEquals("https://checkout.example/mc_promote_7", checkout.getStringExtra("response_extra_payment_url"));
        // Feeds the form fragment a cancelled result for request code 16963 directly, as if the
        // checkout page had closed without payment.
        home.getSupportFragmentManager().findFragmentByTag("ADD_TRAVEL_PLAN").onActivityResult(16963, Activity.RESULT_CANCELED, null);

        // From the Home overlay, with Google Play when Settings enable it: the purchase the store approves pays for the plan.
        UserRepository.getInstance().getSettings().put("sc_googlePayIsActive", true);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ADD_TRAVEL_PLAN")).dismiss();
        // Lets the dismissal finish before the overlay opens the same dialog tag again.
        shadowOf(Looper.getMainLooper()).idle();
        home.showOverlay("promote");
        home.findViewById(R.id.overlay_tv_header).performClick();
        Button pay = fillForm(shown(home, "ADD_TRAVEL_PLAN"));
        show(home, "travel_plan_form");
        // The store approves the next purchase, so the pay click below completes through Google
        // Play without a checkout activity.
        BillingClient.approveNextPurchase();
        pay.performClick();
        ParseObject plan = savedPlan(me);
        assertEquals("London, UK", plan.getString("city"));
        assertEquals("GB", plan.getString("countryISO"));
        // 0.001 degrees of tolerance on the latitude allows for rounding in the stored geopoint.
        assertEquals(51.5074, plan.getParseGeoPoint("location").getLatitude(), 0.001);
        assertEquals(1, plan.getInt("status"));
        // Exactly one plan for this user shows the cancelled checkout earlier saved nothing extra.
        assertEquals(1, ParseQuery.getQuery("TravelPlan").whereEqualTo("user", me).count());
    }

    @Test
    public void travelPlanGatesForWomenAndTheirFreePlan() throws Exception {
        ParseUser me = AppTestSupport.member("Voyager", true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        SelfProfileFragment profile = myProfile(home);

        // Not verified: the verification dialog instead.
        tapAddPlan(home, profile);
        // With an unverified user the tap opens the "VERIFICATION" dialog in place of the purchase
        // dialog.
        waitFor("the verification dialog", () -> home.getSupportFragmentManager().findFragmentByTag("VERIFICATION") != null);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("VERIFICATION")).dismiss();

        // Verified, two plans in the last day: the third is free and is saved.
        ParseUser.getCurrentUser().put(D129523.lookup(32), true);
        ParseUser.getCurrentUser().save();
        // The gates read the cached user, so without this refresh they would still see the old
        // value.
        UserRepository.getInstance().refreshCachedUser();
        IdListHolder recent = new IdListHolder();
        // Two plan timestamps one and two hours ago, both inside the last 24 hours; per the test's
        // comment, this makes the next plan free.
        recent.setIds(new ArrayList<>(Arrays.asList(System.currentTimeMillis() - 3600000L, System.currentTimeMillis() - 7200000L)));
        // saveTpCounts stores this list in AppSettings, where the plan gate reads its recent-plan
        // count.
        AppSettings.getInstance().saveTpCounts(recent);
        tapAddPlan(home, profile);
        fillPlanForm(home, home.getString(R.string.purchase)).performClick();
        assertEquals("London, UK", savedPlan(me).getString("city"));

        // A fourth within 24 hours: the limit dialog.
        tapAddPlan(home, profile);
        // Three plans now fall within 24 hours, so the tap shows the limit dialog under tag
        // "ERROR_DIALOG".
        ConfirmSupportDialog limit = shown(home, "ERROR_DIALOG");
        assertEquals(home.getString(R.string.purchase_limit_reached), ((TextView) limit.getView().findViewById(R.id.messageTV)).getText().toString());
        // The absent "PROMOTE" dialog confirms the limit replaced the purchase flow rather than
        // appearing on top of it.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("PROMOTE"));
    }

    @Test
    public void subscriptionPlansFromServerOpenTheCheckout() throws Exception {
        AppTestSupport.member("Subscriber", false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        SelfProfileFragment profile = myProfile(home);
        profile.getView().findViewById(R.id.verify_profile_layout).performClick();

        DialogFragment dialog = shown(home, "SPMC");
        View plan30 = dialog.getView().findViewById(R.id.subscription_layout_plan_30);
        waitFor("the plans", () -> plan30.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.subscription_subtitle_expired),
                ((TextView) dialog.getView().findViewById(R.id.subscription_text_subtitle)).getText().toString());
        // Spaces are removed before comparing, so the check does not depend on how the formatted
        // price is spaced.
        assertEquals("€19,99", ((TextView) dialog.getView().findViewById(R.id.subscription_text_price_30)).getText().toString().replace(" ", ""));
        assertTrue(dialog.getView().findViewById(R.id.subscription_layout_plan_180).isShown());
        // The cancel row stays hidden because this member has no active subscription.
        assertFalse(dialog.getView().findViewById(R.id.subscription_layout_plan_cancel).isShown());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent[] started = new Intent[1];
        // Clicks again on every poll until an activity has started, since a click before the plan
        // data is ready may start nothing.
        waitFor("the checkout", () -> { plan30.performClick(); return (started[0] = shadowOf(home).getNextStartedActivity()) != null; });
        Intent checkout = started[0];
        assertEquals(SecurionPayPaymentPage.class.getName(), checkout.getComponent().getClassName());
        assertEquals("mc_sub_30", checkout.getStringExtra("response_plan_id"));
        // Building the checkout page with the captured intent runs its onCreate, which hands the
        // payment to the browser and finishes.
        SecurionPayPaymentPage page = Robolectric.buildActivity(SecurionPayPaymentPage.class, checkout).setup().get();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser URL must carry the plan id both as productId and inside the checkoutRequest
        // value.
        assertTrue(browser.getDataString(), browser.getDataString().contains("productId=mc_sub_30&")
                && browser.getDataString().contains("checkoutRequest=checkout-mc_sub_30-"));
        assertTrue(page.isFinishing());

        // Google Play when Settings enable it: the store's plans; a purchase the server cannot verify buys nothing.
        dialog.dismiss();
        UserRepository.getInstance().getSettings().put("sc_googlePayIsActive", true);
        BillingClient.addTestSku("supportgirls_sub_30", "subs", "1 month", "€19.99", "EUR", "P1M");
        profile.getView().findViewById(R.id.verify_profile_layout).performClick();
        DialogFragment play = shown(home, "SPMC");
        View playPlan30 = play.getView().findViewById(R.id.subscription_layout_plan_30);
        waitFor("the store's plans", () -> playPlan30.getVisibility() == View.VISIBLE);
        assertEquals("€19.99", ((TextView) play.getView().findViewById(R.id.subscription_text_price_30)).getText().toString());
        BillingClient.approveNextPurchase();
        playPlan30.performClick();
        // Sleeps two seconds in all, idling the main looper after each step, so background billing
        // and server calls can post their results.
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        // The plan row still showing and no cancel row mean the unverified purchase granted no
        // subscription.
        assertTrue(playPlan30.isShown());
        assertFalse(play.getView().findViewById(R.id.subscription_layout_plan_cancel).isShown());
    }

    @Test
    public void cardFormValidatesAndShowsTheDeclineCodes() throws Exception {
        AppTestSupport.member("Payer", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), McPaymentForm.class)
                .putExtra("response_plan_id", "mc_sub_30").putExtra("response_price_id", "€19,99").putExtra("response_day_id", "1 Month");
        McPaymentForm form = Robolectric.buildActivity(McPaymentForm.class, intent).setup().get();
        EditText number = form.findViewById(R.id.activity_payment_form_card_no);
        EditText expiry = form.findViewById(R.id.activity_payment_form_exp_year);
        EditText cvc = form.findViewById(R.id.activity_payment_form_cvc);
        Button pay = form.findViewById(R.id.activity_payment_form_btn_pay);
        assertEquals("Pay €19,99", pay.getText().toString());
        show(form, "card_form");

        pay.performClick();
        // An empty form fails on the number and expiry fields before any network call.
        assertEquals("Please Fill Card Number", number.getError().toString());
        assertEquals("Please Fill Year", expiry.getError().toString());

        type(form.findViewById(R.id.activity_payment_form_email), "payer@example.com");
        // Only the last digit differs from the number used next, and only this one must draw the
        // "not a valid" error.
        type(number, "4242 4242 4242 4241");
        type(expiry, "07/29");
        type(cvc, "123");
        pay.performClick();
        waitFor("the card number error", () -> number.getError() != null && number.getError().toString().contains("not a valid"));

        type(number, "4242 4242 4242 4242");
        pay.performClick();
        // The decline arrives asynchronously, so the test waits for a visible AlertDialog.
        waitFor("the decline", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The card was declined for other reason.", message.getText().toString());
    }

    @Test
    public void memberCentreOpensTheWebPaymentAndReadsItsResult() throws Exception {
        ParseUser me = AppTestSupport.member("Member", false);
        MemberCenterMC centre = Robolectric.buildActivity(MemberCenterMC.class).setup().get();
        // A member with no Expiration row gets the "ready" text instead of a day count.
        assertEquals(centre.getString(R.string.member_center_days_count_ready),
                ((TextView) centre.findViewById(R.id.activity_memberequipped_tv_count)).getText().toString());
        centre.findViewById(R.id.mc_image_rect).performClick();
        Intent next = nextStartedActivity("the web payment");
        assertEquals(HiPayWebViewActivity.class.getName(), next.getComponent().getClassName());

        HiPayWebViewActivity web = Robolectric.buildActivity(HiPayWebViewActivity.class, next).setup().get();
        WebView view = web.findViewById(R.id.webView);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("https://member-portal.example/users/member-center?id=" + me.getObjectId() + "&appName=sampleapp", url);
        // The cookie is set before onPageFinished runs, because the page reads the payment status
        // from the cookie for the loaded URL.
        CookieManager.getInstance().setCookie(url, "paymentStatus=cancel");
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertTrue(web.isFinishing());
        // A "cancel" status finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
    }

    @Test
    public void serverTimeAndExpirationDriveTheDaysLeft() throws Exception {
        ParseUser me = AppTestSupport.member("Expiring", false);
        ParseObject expiration = ParseObject.create("Expiration");
        expiration.put(D129523.lookup(71), me);
        // Ten days minus one hour from now (864,000,000 − 3,600,000 = 860,400,000 ms ahead), which
        // the test expects ServerClock to report as 10 days.
        expiration.put(D129523.lookup(79), new Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000 - 3600 * 1000));
        expiration.save();
        // The user points at the Expiration row, which is where the days-left count is looked up.
        me.put("expiration", expiration);
        me.save();

        ServerClock.getInstance().requestRefresh();
        // requestRefresh is asynchronous, so the test polls until the server time and expiration
        // have both loaded.
        waitFor("the server time and expiration", () -> ServerClock.getInstance().getDaysUntilExpiry() == 10);
        MemberCenterMC centre = Robolectric.buildActivity(MemberCenterMC.class).setup().get();
        assertEquals(String.format(java.util.Locale.US, centre.getString(R.string.member_center_days_count), 10),
                ((TextView) centre.findViewById(R.id.activity_memberequipped_tv_count)).getText().toString());
        // Against a local server, the reported server time must lie within a minute of the device
        // clock.
        assertTrue(Math.abs(ServerClock.getInstance().getServerDate().getTime() - System.currentTimeMillis()) < 60000);
    }
}
