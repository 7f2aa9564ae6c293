/*
 * Shows a member payment portal in a WebView and turns the cookies it leaves behind into a result
 * for the calling activity. onCreate looks up an optional travel plan by the object id in the
 * launch intent. It then builds the portal URL from the cached user's id and the user type, and
 * installs clients that keep every link inside the WebView and track load progress. After each
 * page finishes, the cookies for that URL go through resolvePaymentStatus. A PROMOTE or CANCEL
 * outcome sets the activity result and finishes, while NONE leaves the page open. The pageFinished
 * flag, driven by load progress, gates the home and back handlers.
 */
package com.privemex.modelclub.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;

import java.io.Serializable;
import java.util.HashMap;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.UserRepository;
import unnamed.ServerClock;
import unnamed.UserType;

public class HiPayWebViewActivity extends Activity implements View.OnClickListener {

    /**
     * Result codes sent back to the caller as a Serializable extra under response_payment_type;
     * NONE means no outcome was found in the cookies and keeps the page open.
     */
    public enum PaymentStatus implements Serializable {
        NONE,
        PROMOTE,
        ONE_M,
        THREE_M,
        SIX_M,
        CANCEL
    }

    private WebView webView;
    private CookieManager cookieManager;
    private RelativeLayout progressLayout;
    /**
     * True when no load is under way. It starts true so the screen can be left before the first
     * progress callback, becomes false once progress drops below 50, and becomes true again above
     * 99.
     */
    private boolean pageFinished = true;
    private ParseTravelPlan travelPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        overridePendingTransition(0, 0);

        SGActionBar actionBar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        progressLayout = findViewById(R.id.ProgressCircleLayout);

        if (actionBar != null) {
            actionBar.setContainerVisibility(View.VISIBLE);
            actionBar.setContainerEnabled(true);
            actionBar.setLeftIconRes(R.drawable.left_icon);
            actionBar.setLeftIconTint(R.color.cbCompat);
            actionBar.setTitleContainerVisibility(View.VISIBLE);
            actionBar.setTitleRes(R.string.hipay_web_view_title);
            actionBar.setTitleColor(ContextCompat.getColor(this, R.color.cbCompat));
            actionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
            actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.sidemenu_colorComat));
            actionBar.setOnClickListener(this);
        }

        try {
            // The plan is matched by object id against the repository's cached list; if the extra
            // is missing, empty or not found, travelPlan stays null and the URL gets no product
            // parameter.
            String planId = getIntent().getStringExtra("travel_plan_object_id");
            if (planId != null && !planId.isEmpty()) {
                for (ParseTravelPlan travelPlan : UserRepository.getInstance().getTravelPlans()) {
                    if (travelPlan.getObjectId().equals(planId)) {
                        this.travelPlan = travelPlan;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while reading the plans is only logged, so the page still loads, just
            // without a plan.
            DebugLog.logException(ex);
        }

        String url = "https://member-portal.example/users/member-center?id=" + UserRepository.getInstance().getCachedUser().getObjectId();
        // The appName parameter depends on the user type; for any type other than MC or PG no
        // appName is added.
        switch (UserType.fromLabel("TravelClub")) {
            case MC:
                url += "&appName=sampleapp";
                break;
            case PG:
                url += "&appName=otherapp";
                break;
        }

        // A matched plan adds the product id, which is the value resolvePaymentStatus compares the
        // product cookie against for PROMOTE.
        if (travelPlan != null) url += "&ProductId=MCTravelPlan7";
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            // Every navigation is loaded into the same WebView, and returning true skips the
            // default handling, so links never leave the activity.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                try {
                    DebugLog.info("URL: " + url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Logging only; the cookies are read again below, so a failure here does not
                    // stop the result check.
                    String allCookies = CookieManager.getInstance().getCookie(url);
                    DebugLog.error("Url: " + url);
                    // Cookie values may hold session data, so only their size is logged
                    DebugLog.error("All the cookies in a string:" + (allCookies != null ? allCookies.length() + " chars" : "none"));
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }

                try {
                    // The cookies are read for the finished page's URL, so the result cookies must
                    // apply to that URL for a status to be found.
                    String allCookies = CookieManager.getInstance().getCookie(url);
                    Intent returnIntent = new Intent();
                    // NONE has no case, so the activity stays open and waits for the next finished
                    // page.
                    switch (resolvePaymentStatus(allCookies)) {
                        case PROMOTE:
                            returnIntent.putExtra("response_payment_type", PaymentStatus.PROMOTE);
                            // The plan id is echoed back only when a plan was matched in onCreate.
                            if (travelPlan != null)
                                returnIntent.putExtra("travel_plan_object_id", travelPlan.getObjectId());
                            setResult(RESULT_OK, returnIntent);
                            finish();
                            break;
                        case CANCEL:
                            // Cancel and error both end with RESULT_CANCELED and no data intent.
                            setResult(RESULT_CANCELED);
                            finish();
                            break;
                        case ONE_M:
                            returnIntent.putExtra("response_payment_type", PaymentStatus.ONE_M);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                            break;
                        case THREE_M:
                            returnIntent.putExtra("response_payment_type", PaymentStatus.THREE_M);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                            break;
                        case SIX_M:
                            returnIntent.putExtra("response_payment_type", PaymentStatus.SIX_M);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                            break;
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }

                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                DebugLog.error("ConsoleMessageee : " + cm);
                return super.onConsoleMessage(cm);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                DebugLog.info("Percent: " + newProgress);

                // Progress from 50 to 99 changes nothing, so the overlay and flag keep their last
                // state; for example 30 shows the overlay, 75 leaves it shown and 100 hides it.
                if (newProgress > 99) {
                    progressLayout.setVisibility(View.GONE);
                    pageFinished = true;
                }
                if (newProgress < 50) {
                    progressLayout.setVisibility(View.VISIBLE);
                    pageFinished = false;
                }
            }
        });

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Every stored cookie is removed at the end of onCreate, which also drops any product or
        // paymentStatus cookie left from an earlier visit.
        cookieManager.removeAllCookie();
        // The overlay starts hidden and is shown once a load reports progress under 50.
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home closes the screen only when no load is under way; the event is consumed either way.
        if (item.getItemId() == android.R.id.home && pageFinished)
            finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServerClock.getInstance().requestRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (pageFinished)
            finish();
    }

    @Override
    public void onClick(View v) {
        // Only a click on the action bar container closes the screen.
        if (v.getId() == R.id.SGActionBar_Container) finish();
    }

    // Reads the payment result from the "key=value;" cookies set by the payment page
    private PaymentStatus resolvePaymentStatus(String cookies) {
        try {
            if (cookies == null) return PaymentStatus.NONE;
            // Spaces are stripped before splitting. For example, "product=MCTravelPlan7;
            // paymentStatus=success" yields the keys product and paymentStatus, and that pair
            // returns PROMOTE.
            cookies = cookies.replaceAll(" ", "");
            String[] cookiesArray = cookies.split(";");
            HashMap<String, String> hashMap = new HashMap();
            for (String cookie : cookiesArray) {
                try {
                    // A cookie without "=" throws on keyValue[1] and is logged and skipped, which
                    // also covers an empty value such as "a=". For "a=b=c" only b is kept, and a
                    // repeated key keeps its last value.
                    String[] keyValue = cookie.split("=");
                    String key = keyValue[0];
                    String value = keyValue[1];
                    hashMap.put(key, value);
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }

            String product = hashMap.get("product");
            String paymentStatus = hashMap.get("paymentStatus");
            // PROMOTE needs both this product id and a success status; success for any other
            // product, or with no product cookie, falls through to NONE.
            if (product != null && paymentStatus != null) {
                if (product.equals("MCTravelPlan7") && paymentStatus.equals("success"))
                    return PaymentStatus.PROMOTE;
            }

            // Any other status value, or none at all, yields NONE.
            if (paymentStatus != null) {
                if (paymentStatus.equals("cancel") || paymentStatus.equals("error")) {
                    return PaymentStatus.CANCEL;
                }
            }

            return PaymentStatus.NONE;
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        return PaymentStatus.NONE;
    }
}
